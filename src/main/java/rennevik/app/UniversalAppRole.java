/*
 * The default role: it waits for a hardware configuration and then hands control to the role that
 * fits it. At startup the argument "expcontr" switches to the experiment controller role;
 * otherwise it starts the ExperimentDaemon, which later supplies configurations. In IDLE it
 * busy-waits for a config and picks a client, comapp or server role, moving to CONFIG_RCV. The
 * states it cannot serve lead to ERROR_RECOVER, which returns to IDLE.
 */
package rennevik.app;

import rennevik.client.ClientAppRole;
import rennevik.comapp.ComAppRole;
import rennevik.config.IHardwareConfig;
import rennevik.experiment_controller.ExperimentControllerAppRole;
import rennevik.server.ServerAppRole;

public class UniversalAppRole extends AppRole<IInstance> {

	@Override public void handle_startup() {
		boolean experiment_controller = false;
		// In the controller case the daemon is not started, but IDLE is still set as the next
		// state.
		if (App.getArgs().length > 0 && App.getArgs()[0].equals("expcontr")) {
			experiment_controller = true;
			setNextRole(new ExperimentControllerAppRole());
		}
		if (!experiment_controller) {
			App.experiment_daemon = new ExperimentDaemon();
			App.experiment_daemon.start();
		}
		setNextState(AppState.IDLE);
	}

	@Override public void handle_idle() {
		Log.write("Listens for ExpContr connection");
		// Spins without sleeping until a config arrives, which occupies this thread the whole
		// time.
		while (!App.experiment_daemon.isConfigAvailable()) {}
		final IHardwareConfig received_config = App.experiment_daemon.popReceivedConfig();

		switch (received_config.getConfigType()) {
		case CLIENT:
			Log.write("Identified a client-config object");
			setNextRole(new ClientAppRole(received_config));
			setNextState(AppState.CONFIG_RCV);
			break;
		case COMAPP:
			Log.write("Identified a comapp-config object");
			setNextRole(new ComAppRole(received_config));
			setNextState(AppState.CONFIG_RCV);
			break;
		case SERVER:
			Log.write("Identified a server-config object");
			setNextRole(new ServerAppRole(received_config));
			setNextState(AppState.CONFIG_RCV);
			break;
		// An unknown type sets neither a role nor a state.
		default:
			Log.write("Type of received config is unknown");
			break;
		}
	}

	@Override public void handle_config_rcv() {
		Log.write("UniversalAppRole cant handle CONFIG_RECEIVED-state");
		setNextState(AppState.ERROR_RECOVER);
	}

	@Override
	public void handle_config_rdy() {
		Log.write("UniversalAppRole cant handle CONFIG_READY-state");
		setNextState(AppState.ERROR_RECOVER);
	}

	@Override public void handle_running() {
		Log.write("UniversalAppRole cant handle RUNNING-state");
		setNextState(AppState.ERROR_RECOVER);
	}


	/**
	 * QUIT goes back to IDLE and waits for the next config rather than ending.
	 */
	@Override public void handle_quit() {
		setNextState(AppState.IDLE);
	}

	@Override public void handle_error_recover() {
		Log.write("Rennevik will recover from ERROR");
		setNextState(AppState.IDLE);
	}

}
