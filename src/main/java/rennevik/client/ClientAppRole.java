/*
 * Turns a received client config into client instances, one for each unit of each instance
 * config's quantity. Each instance gets its own local port, counted up from FIRST_OUTGOING_PORT,
 * and the experiment IP of this hardware. After creating them it reports ConfigParseOK to the
 * experiment daemon and moves to CONFIG_RDY. The later states wait for the start signal and then
 * run the instances.
 */
package rennevik.client;

import rennevik.app.App;
import rennevik.app.AppRole;
import rennevik.app.AppState;
import rennevik.app.Log;
import rennevik.app.UniversalAppRole;
import rennevik.config.ClientConfig;
import rennevik.config.ClientInstanceConfig;
import rennevik.config.HardwareConfigType;
import rennevik.config.IHardwareConfig;
import rennevik.experiment_communication.ConfigParseOK;

public class ClientAppRole extends AppRole<ClientInstance> {

	/**
	 * Local port of the first client instance; each further instance takes the next port.
	 */
	public static final int FIRST_OUTGOING_PORT = 30000;

	private final ClientConfig client_config;

	/**
	 * A config of any other type is not cast: the role switches to UniversalAppRole in
	 * ERROR_RECOVER and keeps no config.
	 */
	public ClientAppRole(final IHardwareConfig config) {
		if (config == null) throw new NullPointerException();

		if (config.getConfigType() == HardwareConfigType.CLIENT) {
			client_config = (ClientConfig) config;
		} else {
			Log.write("Client-config had wrong format");
			setNextRole(new UniversalAppRole());
			setNextState(AppState.ERROR_RECOVER);
			client_config = null;
		}
	}

	@Override public void handle_config_rcv() {
		Log.create("ClientAppRole", client_config.isCollectLogsInFolder(),
				Log.convert_foldername(client_config.getExperimentIdentification()));

		// Ports continue across instance configs, so quantities 2 and 3 give 30000-30001 and then
		// 30002-30004.
		int outgoing_port = FIRST_OUTGOING_PORT;
		for (ClientInstanceConfig instance_config : client_config.getInstances()) {
			for (int i = 0; i < instance_config.getQuantity(); i++) {
				addInstance(new ClientInstance(instance_config, outgoing_port++, client_config.getHardware().getExperimentIp()));
			}
		}

		Log.write("Created " + getInstances().size() + " client instances");
		App.getExperimentDaemon().sendMessage(new ConfigParseOK(client_config.getHardware()));
		setNextState(AppState.CONFIG_RDY);
	}

	@Override public void handle_config_rdy() {
		waitForStartExperiment();
	}

	@Override public void handle_running() {
		runInstances(client_config);
	}
}
