/*
 * HELLO_REPLY message bound for the experiment controller; the hardware it carries identifies the
 * replying source server.
 */
package rennevik.experiment_communication;

import rennevik.config.IHardware;

public class HelloReply extends ExperimentCommunicationProtocol {

    private static final long serialVersionUID = -3991028457936167045L;

    public HelloReply(IHardware source_server) {
        super(MessageType.HELLO_REPLY, source_server);
    }
}
