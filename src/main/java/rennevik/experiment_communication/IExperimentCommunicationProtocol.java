package rennevik.experiment_communication;

import java.io.Serializable;

import rennevik.config.IHardware;

/**
 * Serializable so messages can travel as objects. Every non-transient field, including the
 * hardware and any payload, must be serializable too.
 */
public interface IExperimentCommunicationProtocol extends Serializable {

    MessageType getMessageType ();
    IHardware getHardware ();

    long getLocalTime();

    /**
     *
     * @return The time when this message arrived on the experiment controller/server.
     * 0 is returned if setReceivedTime() was not called.
     */
    long getReceivedTime();
    /**
     * Has to be set when this message arrives on the experiment controller/server.
     */
    void setReceivedTime ();



}
