package rennevik.app;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An instance which holds other instances. The list may be changed from other threads, for
 * example by handlers which remove themselves.
 */
public abstract class InstanceManager<C extends IInstance> extends Instance {

	private final List<C> instances = new CopyOnWriteArrayList<C>();

	public void addInstance(C instance) {
		instances.add(instance);
	}

	public void removeInstance(C instance) {
		instances.remove(instance);
	}

	public void removeAllInstances() {
		instances.clear();
	}

	public List<C> getInstances() {
		return instances;
	}

	public void startInstances() {
		instances.forEach(IInstance::start);
	}

	public void interruptInstances() {
		instances.forEach(IInstance::setInterrupt);
	}

	/**
	 * Blocks until every instance has stopped. Interrupts of the waiting thread do not end the wait.
	 */
	public void waitForInstances() {
		while (instances.stream().anyMatch(i -> !i.isStopped())) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// keep waiting
			}
		}
	}
}
