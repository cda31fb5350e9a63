/*
 * Message of type FINISHED_EXPERIMENT bound for the experiment controller, carrying the sending
 * server's hardware.
 */
package rennevik.experiment_communication;

import rennevik.config.IHardware;

public class FinishedExperiment extends ExperimentCommunicationProtocol {

    private static final long serialVersionUID = 2647850121204181800L;

    public FinishedExperiment(IHardware this_server) {
        super(MessageType.FINISHED_EXPERIMENT, this_server);
    }

}
