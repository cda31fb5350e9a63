/*
 * Kinds of experiment messages, each flagged with whether it travels to the experiment controller;
 * the first five travel away from the controller and the other seven travel back to it.
 */
package rennevik.experiment_communication;

public enum MessageType {

    HELLO (false),
    STATUS_REQUEST (false),
    CONFIG_MESSAGE (false),
    START_EXPERIMENT (false),
    QUIT(false),

    HELLO_REPLY (true),
    STATUS_UPDATE (true),
    CONFIG_PARSE_OK (true),
    CONFIG_PARSE_ERROR (true),
    FINISHED_EXPERIMENT (true),
    QUIT_CONFIRMED (true),
    ERROR_RECOVERED (true);


    private final boolean message_to_expcontr;

    private MessageType(boolean message_to_expcontr) {
        this.message_to_expcontr = message_to_expcontr;
    }

    public boolean getMessageToExpcontr () {
        return message_to_expcontr;
    }


};
