/*
 * Message of type CONFIG_MESSAGE that carries a hardware configuration and is tagged with the
 * hardware that configuration itself reports.
 */
package rennevik.experiment_communication;

import rennevik.config.IHardwareConfig;

public class ConfigMessage extends ExperimentCommunicationProtocol {

    private static final long serialVersionUID = -1148938640975911072L;
    private final IHardwareConfig config;

    /**
     * Null is rejected here because the constructor calls config.getHardware() before storing the
     * config.
     */
    public static ConfigMessage factory(IHardwareConfig config) {
        if (config == null)
            throw new IllegalArgumentException("Config was null");
        else
            return new ConfigMessage(config);
    }

    private ConfigMessage (IHardwareConfig config) {
        super(MessageType.CONFIG_MESSAGE, config.getHardware());
        this.config = config;
    }

    public IHardwareConfig getConfig () {
        return config;
    }
}
