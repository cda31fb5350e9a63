/*
 * Message of type ERROR_RECOVERED bound for the experiment controller, carrying the sending
 * server's hardware.
 */
package rennevik.experiment_communication;

import rennevik.config.IHardware;

public class ErrorRecovered extends ExperimentCommunicationProtocol {

    private static final long serialVersionUID = -8859205320813336853L;

    public ErrorRecovered(IHardware this_server) {
        super(MessageType.ERROR_RECOVERED, this_server);
    }

}
