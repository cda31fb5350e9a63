/*
 * Runs the communication-app role from a ComAppConfig. The constructor checks the config type and,
 * on a mismatch, schedules a fall back to UniversalAppRole in ERROR_RECOVER. On CONFIG_RCV it
 * opens the log, sets up the database, and builds instances from the configured modules, a
 * controller connection handler and two internal modules. It prepares each one, then reports
 * ConfigParseOK and moves to CONFIG_RDY. On RUNNING it starts the instances and waits until all
 * have stopped, whether they finish on their own, receive a QUIT or run past the time limit. It
 * then tells the controller the outcome, cleans up and returns to UniversalAppRole in IDLE.
 */
package rennevik.comapp;

import java.net.UnknownHostException;

import rennevik.app.App;
import rennevik.app.AppRole;
import rennevik.app.AppState;
import rennevik.app.IInstance;
import rennevik.app.Log;
import rennevik.app.UniversalAppRole;
import rennevik.comapp_modules.client_signaling.ClientSignalingConfig;
import rennevik.comapp_modules.server_communication.ServerCommunicationConfig;
import rennevik.config.ComAppConfig;
import rennevik.config.HardwareConfigType;
import rennevik.config.IHardwareConfig;
import rennevik.experiment_communication.ConfigParseOK;
import rennevik.experiment_communication.FinishedExperiment;
import rennevik.experiment_communication.IExperimentCommunicationProtocol;
import rennevik.experiment_communication.MessageType;
import rennevik.experiment_communication.QuitConfirmed;

public class ComAppRole extends AppRole<Module<?>> {

	private final ComAppConfig comapp_config;
	/**
	 * The absolute deadline in milliseconds, set when the run starts.
	 */
	private long end_time = 0;
	/**
	 * Decides whether the controller is sent QuitConfirmed or FinishedExperiment.
	 */
	private boolean received_quit = false;

	public ComAppRole(final IHardwareConfig config) {
		if (config == null) throw new NullPointerException();

		if (config.getConfigType() == HardwareConfigType.COMAPP) {
			comapp_config = (ComAppConfig) config;
		} else {
			Log.write("Comapp-config had wrong format");
			setNextRole(new UniversalAppRole());
			setNextState(AppState.ERROR_RECOVER);
			// The field is final, so it has to be assigned null on this path too.
			comapp_config = null;
		}
	}

	@Override public void handle_config_rcv() {
		Log.create("ComAppRole", comapp_config.isCollectLogsInFolder(),
				Log.convert_foldername(comapp_config.getExperimentIdentification()));
		// The config's reset flag is passed to the database constructor as its reset mode.
		DB.init( comapp_config.isReset() );

		for (ModuleConfig module_config : comapp_config.getModuleConfigs()) {
			Module<?> module = module_config.generateModule();
			// A module whose config yields null is logged and left out; setup goes on with the
			// rest.
			if (module == null) {
				Log.write("Module " + module_config.getClass().getSimpleName() + " could not been initialized");
			} else {
				addInstance( module );
				Log.write("Module " + module_config.getClass().getSimpleName() + " was initialized");
			}
		}

		try {
			addInstance( new ControllerCommunicationHandler(comapp_config.getControllerPort()) );
		} catch (UnknownHostException e) {
			Log.write(e, false);
			throw new RuntimeException("Cannot initialize connection to controller: "
					+ "ComApp was shut down!", e);
		}

		// internal modules:
		addInstance( new ServerCommunicationConfig(null).generateModule() );
		addInstance( new ClientSignalingConfig(null).generateModule() );


		// preperation of all initialized modules
		for (Module<?> module : getInstances()) {
			module.modulePreperations();
		}

		Log.write("Created instances");

		// ConfigParseOK is sent only after all modules have been prepared.
		App.getExperimentDaemon().sendMessage(new ConfigParseOK(comapp_config.getHardware()));
		setNextState(AppState.CONFIG_RDY);
	}
	
	@Override public void handle_config_rdy() {
		waitForStartExperiment();
	}

	@Override public void handle_running() {
		run_experiment_run();
		run_waiting_for_instances();
		run_notify_experiment_controller();
		run_cleanup();

		// The role switch comes only after notification and cleanup have finished.
		setNextRole(new UniversalAppRole());
		setNextState(AppState.IDLE);
	}
	
	/**
	 * The deadline is the current time plus the duration limit in seconds times 1000; a limit of
	 * 60 gives 60000 ms after start.
	 */
	private void run_experiment_run() {
		// start the process itself
		end_time = System.currentTimeMillis() +	// starttime
				(comapp_config.getDurationLimit() * 1000); // end in X sec

		startInstances();

		Log.write("Started listeners");
	}
	
	private void run_waiting_for_instances() {
		long completed_instances = 0;
		// Polls without sleeping and recounts the stopped instances on each pass until every
		// instance reports that it has stopped.
		while (completed_instances < getInstances().size()) {

			completed_instances
					= getInstances().stream().filter(e -> e.isStopped()).count();

			IExperimentCommunicationProtocol msg = App.getExperimentDaemon().popReceivedMessage();
			// A QUIT interrupts every instance and is recorded so that the controller gets
			// QuitConfirmed.
			if (msg != null && msg.getMessageType() == MessageType.QUIT) {
				Log.write("Received QUIT signal - stop all instances");
				getInstances().forEach(IInstance::setInterrupt);
				received_quit = true;
			}

			// Unless the duration type waits for completion, every instance is interrupted on each
			// pass once the deadline has passed.
			if (!comapp_config.getDurationType().getWaitForCompletion()) {
				if (end_time <= System.currentTimeMillis()) {
					getInstances().forEach(IInstance::setInterrupt);
				}
			}
		}
		// Closes the connection even if it is marked keep-alive.
		DB.forceDisconnect();

		Log.write("Finished stopp-process");
		Log.write("Peace and out! :D");
	}

	private void run_notify_experiment_controller() {
		if (received_quit) {
			App.getExperimentDaemon().sendMessage(new QuitConfirmed(comapp_config.getHardware()));
		} else {
			App.getExperimentDaemon().sendMessage(new FinishedExperiment(comapp_config.getHardware()));
		}
	}

	private void run_cleanup() {
		try {
			for (Module<?> module : getInstances()) {
				module.moduleCleanup();
			}

			// The pause follows module cleanup. An interrupt only cuts this pause short.
			Thread.sleep(App.WAIT_BETWEEN_ROLES);
		} catch (InterruptedException e) {
			// doesn't matter
		}
	}
	
}
