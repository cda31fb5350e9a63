/*
 * Message of type CONFIG_PARSE_ERROR bound for the experiment controller, stamped with the sending
 * server's hardware.
 */
package rennevik.experiment_communication;

import rennevik.config.IHardware;

public class ConfigParseError extends ExperimentCommunicationProtocol {

    private static final long serialVersionUID = 5349015587977155328L;

    public ConfigParseError(IHardware this_server) {
        super(MessageType.CONFIG_PARSE_ERROR, this_server);
    }

}
