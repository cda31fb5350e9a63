/*
 * QUIT message carrying no hardware, so getHardware returns null.
 */
package rennevik.experiment_communication;

public class Quit extends ExperimentCommunicationProtocol {

    private static final long serialVersionUID = 4607104952373810713L;

    public Quit() {
        super(MessageType.QUIT, null);
    }
}
