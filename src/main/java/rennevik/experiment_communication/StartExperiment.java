/*
 * START_EXPERIMENT message carrying no hardware; toString labels it ExpContr because its type is
 * not bound for the controller.
 */
package rennevik.experiment_communication;

public class StartExperiment extends ExperimentCommunicationProtocol {

    private static final long serialVersionUID = 5244296359128517991L;


    public StartExperiment() {
        super(MessageType.START_EXPERIMENT, null);
    }

}
