/*
 * Common base for the serializable messages exchanged between the experiment controller and
 * servers, holding the message type, the related hardware and two timestamps. The send-side time
 * is taken from the local clock when the object is built. The receive time stays 0 until the
 * receiving side calls setReceivedTime.
 */
package rennevik.experiment_communication;

import rennevik.config.IHardware;

public abstract class ExperimentCommunicationProtocol implements IExperimentCommunicationProtocol {

    private static final long serialVersionUID = 6980828283291057390L;

    private final MessageType message_type;
    private final IHardware hardware;
    private final long local_time;
    private long received_time = 0;

    public ExperimentCommunicationProtocol(MessageType message_type, IHardware hardware) {
        this.message_type = message_type;
        this.hardware = hardware;
        this.local_time = System.currentTimeMillis();
    }


    @Override
    public MessageType getMessageType() {
        return message_type;
    }

    @Override
    public IHardware getHardware() {
        return hardware;
    }

    @Override
    public long getLocalTime() {
        return local_time;
    }

    @Override
    public long getReceivedTime() {
        return received_time;
    }

    @Override
    public void setReceivedTime() {
        // Zero marks the time as unset, so only the first call records a time and later calls
        // leave it unchanged.
        if (received_time==0)
            received_time = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        String server_id;
        // Messages not bound for the controller are labelled ExpContr; others show the hardware
        // id, or 0 when there is no hardware, e.g. Server-ID=3 Message-Type=HELLO_REPLY.
        if (!message_type.getMessageToExpcontr())
            server_id = "ExpContr";
        else {
            if (getHardware()!=null)
                server_id = getHardware().getId()+"";
            else
                server_id = "0";
        }

        return "Server-ID="+server_id+" Message-Type="+getMessageType();
    }
}
