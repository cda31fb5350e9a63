/*
 * Turns a received server config into server instances, one for each unit of quantity, on
 * consecutive ports starting at each instance config's first port. Each ServerInstance binds its
 * port while being built, so one bind failure aborts the whole config. In that case the instances
 * already made are closed, ConfigParseError goes to the experiment daemon, and the role falls back
 * to UniversalAppRole in IDLE. On success ConfigParseOK is sent and the state moves to CONFIG_RDY.
 * If waitForStartExperiment returns false, the ports are closed.
 */
package rennevik.server;

import java.io.IOException;

import rennevik.app.App;
import rennevik.app.AppRole;
import rennevik.app.AppState;
import rennevik.app.Log;
import rennevik.app.UniversalAppRole;
import rennevik.config.HardwareConfigType;
import rennevik.config.IHardwareConfig;
import rennevik.config.ServerConfig;
import rennevik.config.ServerInstanceConfig;
import rennevik.experiment_communication.ConfigParseError;
import rennevik.experiment_communication.ConfigParseOK;

public class ServerAppRole extends AppRole<ServerInstance> {

	private final ServerConfig server_config;

	public ServerAppRole(final IHardwareConfig config) {
		if (config == null) throw new NullPointerException();

		if (config.getConfigType() == HardwareConfigType.SERVER) {
			server_config = (ServerConfig) config;
		} else {
			Log.write("Server-config had wrong format");
			setNextRole(new UniversalAppRole());
			setNextState(AppState.ERROR_RECOVER);
			server_config = null;
		}
	}

	@Override public void handle_config_rcv() {
		Log.create("ServerAppRole", server_config.isCollectLogsInFolder(),
				Log.convert_foldername(server_config.getExperimentIdentification()));

		try {
			for (ServerInstanceConfig instance_config : server_config.getInstances()) {
				// With a first port of 8080 and a quantity of 3, the ports are 8080, 8081 and
				// 8082.
				for (int i = 0; i < instance_config.getQuantity(); i++) {
					addInstance(new ServerInstance(instance_config, instance_config.getFirstPort() + i,
							server_config.getDurationType().getWaitForCompletion()));
				}
			}
		} catch (IOException e) {
			// A port that cannot be bound makes the config unusable on this server
			Log.write(e);
			// Only instances built before the failure are in the list, since the failing
			// constructor threw.
			getInstances().forEach(ServerInstance::close);
			App.getExperimentDaemon().sendMessage(new ConfigParseError(server_config.getHardware()));
			setNextRole(new UniversalAppRole());
			setNextState(AppState.IDLE);
			return;
		}

		Log.write("Created " + getInstances().size() + " server instances");
		App.getExperimentDaemon().sendMessage(new ConfigParseOK(server_config.getHardware()));
		setNextState(AppState.CONFIG_RDY);
	}

	@Override public void handle_config_rdy() {
		if (!waitForStartExperiment()) {
			// the ports are bound again for the new config
			getInstances().forEach(ServerInstance::close);
		}
	}

	@Override public void handle_running() {
		runInstances(server_config);
	}
}
