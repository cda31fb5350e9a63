package rennevik.app;

/**
 * Enumerator which lists all possible application states.
 */
public enum AppState { 
    /**
     * This state is entered when the application starts up.
     */
    STARTUP,
    IDLE,
    /**
     * A configuration object has been received
     */
    CONFIG_RCV,
    CONFIG_RDY,
    /**
     * The Action is running and a experiment is executed
     */
    RUNNING,
    /**
     * The Application is about to shut down
     */
    QUIT,
    /**
     * The Application will attempt to recover from an error
     */
    ERROR_RECOVER,
    /**
     * Fatal error encountered. Application will be shut down
     * immediately
     */
    ERROR_FATAL,
    /**
     * Final state when application is shutting down
     */
    DEAD };
