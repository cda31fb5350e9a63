/*
 * HELLO message from the controller side; the hardware it carries is the destination server, not
 * the sender.
 */
package rennevik.experiment_communication;

import rennevik.config.IHardware;

public class Hello extends ExperimentCommunicationProtocol {

    private static final long serialVersionUID = 4455328914046283072L;

    public Hello(IHardware destination_server) {
        super(MessageType.HELLO, destination_server);
    }
}
