package rennevik.app;

/**
 * Interface for anything which has a start method and can be stopped
 */
public interface IInstance {
    /**
     * @return whether the respective object is stopped.
     */
    public boolean isStopped();
    /**
     * Command which starts the execution
     */
    public void start();
    /**
     * Command which advises an instance to stop execution.
     * This command can be ignored. To check if the instance has stopped
     * execution, use {@link IInstance.isStopped()}
     */
    public void setInterrupt();
}
