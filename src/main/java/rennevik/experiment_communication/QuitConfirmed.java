/*
 * Message of type QUIT_CONFIRMED bound for the experiment controller, carrying the confirming
 * server's hardware.
 */
package rennevik.experiment_communication;

import rennevik.config.IHardware;

public class QuitConfirmed extends ExperimentCommunicationProtocol {

    private static final long serialVersionUID = 6039629174265782081L;

    public QuitConfirmed(IHardware this_server) {
        super(MessageType.QUIT_CONFIRMED, this_server);
    }

}
