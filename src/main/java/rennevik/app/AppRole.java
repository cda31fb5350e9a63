/*
 * Base for the application's roles. run dispatches on the global App state to one handler per
 * state, and each handler records the state and role App.main should use next. A handler that is
 * not overridden logs that its state is unsupported and moves to ERROR_FATAL. The ERROR_FATAL
 * handler moves to DEAD, so an unsupported state ends the program after two loop passes.
 * waitForStartExperiment and runInstances are shared steps for subclass handlers; when they finish
 * they hand control to a fresh UniversalAppRole.
 */
package rennevik.app;

import rennevik.config.HardwareConfig;
import rennevik.experiment_communication.FinishedExperiment;
import rennevik.experiment_communication.IExperimentCommunicationProtocol;
import rennevik.experiment_communication.MessageType;
import rennevik.experiment_communication.QuitConfirmed;

public abstract class AppRole<C extends IInstance> extends InstanceManager<C> { 

    /**
     * Starts as this role, so nextRole keeps the current role unless a handler picks another.
     */
    private AppRole<?> next_role = this;
    private AppState next_state;
    
    public AppRole(){
        
    }
        
    /**
     * The config argument is not used here.
     */
    public AppRole(HardwareConfig config) {
    }
    
    public AppRole<?> nextRole() {
        return this.next_role;
    }
    
    public final AppState nextState() {
        return this.next_state;
    }
    
    protected final void setNextRole(AppRole<?> role) {
        this.next_role = role;
    }
    
    protected final void setNextState(AppState state) {
        this.next_state = state;
    }
    
    @Override
    public final void run() {
        // Both values are reset on each run so that a choice from an earlier pass does not carry
        // over. A handler that sets nothing keeps the same role and state, so the same handler
        // runs again on the next pass.
        this.next_role = this;
        this.next_state = App.getState();
        
        switch (App.getState()) {
        case STARTUP:
            this.handle_startup();
            break;
        case IDLE:
            this.handle_idle();
            break;
        case CONFIG_RCV:
            this.handle_config_rcv();
            break;
        case CONFIG_RDY:
            this.handle_config_rdy();
            break;
        case RUNNING:
            this.handle_running();
            break;
        case QUIT:
            this.handle_quit();
            break;
        case ERROR_RECOVER:
            this.handle_error_recover();
            break;
        case ERROR_FATAL:
            this.handle_error_fatal();
            break;
        default:
            // A state with no case here is treated like an unsupported one and leads to
            // ERROR_FATAL.
            this.setNextState(AppState.ERROR_FATAL);
        }
    }

    /**
     * Waits in CONFIG_RDY for START_EXPERIMENT. A newly arrived config ends the wait and hands
     * back to UniversalAppRole, which takes it.
     * @return whether the experiment starts
     */
    protected boolean waitForStartExperiment() {
        do {
            // Each poll waits up to 500 ms. Any message other than START_EXPERIMENT is taken off
            // the queue and dropped.
            IExperimentCommunicationProtocol msg = App.getExperimentDaemon().popReceivedMessage();
            if (msg != null && msg.getMessageType() == MessageType.START_EXPERIMENT) {
                this.setNextState(AppState.RUNNING);
                return true;
            }
        } while (!App.getExperimentDaemon().isConfigAvailable());
        this.setNextRole(new UniversalAppRole());
        this.setNextState(AppState.IDLE);
        return false;
    }

    /**
     * Runs the instances until all of them have stopped. They are interrupted at the end of the
     * duration unless the duration type waits for completion, and at once on QUIT. Then the
     * controller is told and the role hands back to UniversalAppRole.
     */
    protected void runInstances(HardwareConfig config) {
        // The duration limit is in seconds. A limit of 30 puts the end 30,000 ms from now, and a
        // limit of 0 interrupts on the first pass.
        final long end_time = System.currentTimeMillis() + (config.getDurationLimit() * 1000L);
        boolean received_quit = false;
        this.startInstances();
        Log.write("Started " + this.getInstances().size() + " instances");

        // With no instances the loop is skipped and FinishedExperiment is sent at once. Otherwise
        // each pass is paced by the message poll of up to 500 ms.
        while (this.getInstances().stream().anyMatch(e -> !e.isStopped())) {
            IExperimentCommunicationProtocol msg = App.getExperimentDaemon().popReceivedMessage();
            if (msg != null && msg.getMessageType() == MessageType.QUIT) {
                Log.write("Received QUIT signal - stop all instances");
                this.interruptInstances();
                received_quit = true;
            }
            // After the end time, interruptInstances is called again on every pass until all
            // instances stop. Duration types that wait for completion stop early only on QUIT.
            if (!config.getDurationType().getWaitForCompletion() && end_time <= System.currentTimeMillis()) {
                this.interruptInstances();
            }
        }

        // A QUIT at any point makes the reply QuitConfirmed, even if the time limit also ran out.
        if (received_quit) {
            App.getExperimentDaemon().sendMessage(new QuitConfirmed(config.getHardware()));
        } else {
            App.getExperimentDaemon().sendMessage(new FinishedExperiment(config.getHardware()));
        }
        this.setNextRole(new UniversalAppRole());
        this.setNextState(AppState.IDLE);
    }

    public void handle_startup() {
        Log.write("This AppRole does not support STARTUP-state");
        this.setNextState(AppState.ERROR_FATAL);
    }    
    public void handle_idle() {
        Log.write("This AppRole does not support IDLE-state");
        this.setNextState(AppState.ERROR_FATAL);
    }
    public void handle_config_rcv() {
        Log.write("This AppRole does not support CONFIG_RECEIVED-state");
        this.setNextState(AppState.ERROR_FATAL);
    }
    public void handle_config_rdy() {
        Log.write("This AppRole does not support CONFIG_READY-state");
        this.setNextState(AppState.ERROR_FATAL);
    }
    public void handle_running() {
        Log.write("This AppRole does not support RUNNING-state");
        this.setNextState(AppState.ERROR_FATAL);
    }
    public void handle_quit() {
        Log.write("This AppRole does not support QUIT-state");
        this.setNextState(AppState.ERROR_FATAL);
    }
    public void handle_error_recover() {
        Log.write("This AppRole does not support ERROR_RECOVER-state");
        this.setNextState(AppState.ERROR_FATAL);
    }
    public void handle_error_fatal() {
        // ERROR_FATAL always leads to DEAD, which ends the main loop.
        this.setNextState(AppState.DEAD);
    }
}
