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
import rennevik.experiment_communication.FinishedExperiment;
import rennevik.experiment_communication.IExperimentCommunicationProtocol;
import rennevik.experiment_communication.MessageType;
import rennevik.experiment_communication.QuitConfirmed;

public class ClientAppRole extends AppRole<ClientInstance> {

	/**
	 * Local port of the first client instance; each further instance takes the next port.
	 */
	public static final int FIRST_OUTGOING_PORT = 30000;

	private final ClientConfig client_config;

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
		do {
			IExperimentCommunicationProtocol msg = App.getExperimentDaemon().popReceivedMessage();
			if (msg != null && msg.getMessageType() == MessageType.START_EXPERIMENT) {
				setNextState(AppState.RUNNING);
				return;
			}
		} while (!App.getExperimentDaemon().isConfigAvailable());

		setNextRole(new UniversalAppRole());
		setNextState(AppState.IDLE);
	}

	@Override public void handle_running() {
		final long end_time = System.currentTimeMillis() + (client_config.getDurationLimit() * 1000L);
		boolean received_quit = false;
		startInstances();
		Log.write("Started client instances");

		while (getInstances().stream().anyMatch(e -> !e.isStopped())) {
			IExperimentCommunicationProtocol msg = App.getExperimentDaemon().popReceivedMessage();
			if (msg != null && msg.getMessageType() == MessageType.QUIT) {
				Log.write("Received QUIT signal - stop all instances");
				interruptInstances();
				received_quit = true;
			}
			if (!client_config.getDurationType().getWaitForCompletion() && end_time <= System.currentTimeMillis()) {
				interruptInstances();
			}
		}

		if (received_quit) {
			App.getExperimentDaemon().sendMessage(new QuitConfirmed(client_config.getHardware()));
		} else {
			App.getExperimentDaemon().sendMessage(new FinishedExperiment(client_config.getHardware()));
		}
		setNextRole(new UniversalAppRole());
		setNextState(AppState.IDLE);
	}
}
