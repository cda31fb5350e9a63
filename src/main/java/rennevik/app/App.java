/*
 * Entry point that runs the application as a state machine. It starts in STARTUP with a
 * UniversalAppRole. Each loop pass runs the current role for the current state, then adopts the
 * next state and role that the role chose, and the loop ends once the state is DEAD.
 */
package rennevik.app;

/**
 * Main class of the application, which handles all main role changes
 */
public class App {
    private static AppRole<?> role;
    private static AppState state;
    private static String[] args;
    private static boolean debug;
    private static boolean debug_set = false;
    /**
     * Package-visible so that code in rennevik.app can assign it; getExperimentDaemon returns null
     * until then.
     */
    static ExperimentDaemon experiment_daemon = null;
    
    public static final int WAIT_BETWEEN_ROLES = 150;
    
    public static AppRole<?> getRole() {
        return role;
    }
    
    public static AppState getState() {
        return state;
    }
    
    public static String[] getArgs() {
        return args;
    }
    
    public static boolean getDebug() {
        return debug;
    }
    
    public static ExperimentDaemon getExperimentDaemon() {
        return experiment_daemon;
    }
  
    private static void setDebug() {
        // A "-d" anywhere among the arguments turns debug on. Arguments are compared exactly, so
        // "-debug" does not count.
        for (String str : args) {
            if (str.equals("-d")) {
                setDebug(true);
                return;
            }
        }
        setDebug(false);
    }
    
    private static void setDebug(boolean b) {
        // Only the first call takes effect, so debug cannot change once main has set it.
        if (!debug_set) {
            debug = b;
            debug_set = true;
        }
    }

    public static void main(String[] args){
        System.out.println("Welcome to rennevik!");
        Log.create();
               
        // Stored before any role runs, because the no-argument ExperimentDaemon constructor reads
        // these arguments through getArgs.
        App.args = args;
        setDebug();        
        state = AppState.STARTUP;
        role = new UniversalAppRole();
        while (state != AppState.DEAD) {
          role.run();
          state = role.nextState();
          role = role.nextRole();
          // A null role would fail on the next run call, so the loop logs it and ends instead.
          if (role == null) {
              Log.write(new Exception("FATAL ERROR: Renewed role is NULL!"));
              state = AppState.DEAD;
          }
        }
        System.out.println("Thank you for using rennevik!");
    }
}
