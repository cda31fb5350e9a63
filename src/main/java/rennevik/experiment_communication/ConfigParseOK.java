/*
 * Message of type CONFIG_PARSE_OK bound for the experiment controller, carrying the sending
 * server's hardware.
 */
package rennevik.experiment_communication;

import rennevik.config.IHardware;

public class ConfigParseOK extends ExperimentCommunicationProtocol {

    private static final long serialVersionUID = 1274264128324380675L;

    public ConfigParseOK(IHardware this_server) {
        super(MessageType.CONFIG_PARSE_OK, this_server);
    }

}
