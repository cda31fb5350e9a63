package rennevik.app;

/**
 * A thread that can be asked to stop, see {@link IInstance}
 */
public abstract class Instance extends Thread implements IInstance {

	private volatile boolean interrupt = false;

	@Override
	public void setInterrupt() {
		interrupt = true;
		interrupt();
	}

	public boolean isInterrupt() {
		return interrupt;
	}

	/**
	 * An instance that was never started counts as stopped as well.
	 */
	@Override
	public boolean isStopped() {
		return !isAlive();
	}
}
