/*
 * STATUS_REQUEST message with null hardware, travelling away from the controller according to its
 * type's flag.
 */
package rennevik.experiment_communication;

public class StatusRequest extends ExperimentCommunicationProtocol {

    private static final long serialVersionUID = 6649983865270988225L;

    public StatusRequest() {
        super(MessageType.STATUS_REQUEST, null);
    }

}
