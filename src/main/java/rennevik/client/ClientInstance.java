/*
 * Drives one client through repeat + 1 runs of its action, each on a new action handler thread
 * that this thread joins. Between runs it sleeps until the next start time, which comes from an
 * interval distribution adapter built once from the config. When the config asks for it, a
 * Signaling thread is started first. An interrupt while sleeping ends the instance, and an
 * interrupt while joining also interrupts and closes the running handler.
 */
package rennevik.client;

import java.net.Inet4Address;

import rennevik.action.ClientActionHandler;
import rennevik.app.Instance;
import rennevik.app.Log;
import rennevik.config.ClientInstanceConfig;
import rennevik.config.IntervalType;
import rennevik.distribution.DistributionAdapter;

/**
 * One client: runs its action once and then repeat more times, with the interval between the runs
 */
public class ClientInstance extends Instance {

	private final ClientInstanceConfig instance_config;
	private final int outgoing_port;
	private final Inet4Address outgoing_ip;

	public ClientInstance(ClientInstanceConfig instance_config, int outgoing_port, Inet4Address outgoing_ip) {
		this.instance_config = instance_config;
		this.outgoing_port = outgoing_port;
		this.outgoing_ip = outgoing_ip;
	}

	public ClientInstanceConfig getInstanceConfig() {
		return instance_config;
	}

	public int getOutgoingPort() {
		return outgoing_port;
	}

	public Inet4Address getOutgoingIp() {
		return outgoing_ip;
	}

	@Override
	public void run() {
		if (instance_config.isInformController()) {
			new Signaling(this).start();
		}
		// The distribution parameter is optional; when it is null, the adapter is built from the
		// interval alone.
		DistributionAdapter interval = (instance_config.getIntervalDistributionParameter() == null)
				? instance_config.getIntervalDistribution().generateAdapter(instance_config.getInterval())
				: instance_config.getIntervalDistribution().generateAdapter(instance_config.getInterval(), instance_config.getIntervalDistributionParameter());
		long next_start = System.currentTimeMillis();
		// The counter goes from 0 to repeat inclusive, so repeat 2 gives three runs.
		for (int run = 0; run <= instance_config.getRepeat(); run++) {
			try {
				// A run that lasts longer than the interval gives a negative wait, and the next
				// run starts at once. For example, FIXED with an interval of 1000 and a run of
				// 1500ms.
				long wait = next_start - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
			} catch (InterruptedException e) {
				return;
			}
			long start_time = System.currentTimeMillis();
			ClientActionHandler handler = instance_config.getActionConfig().generateActionHandler(outgoing_port);
			handler.start();
			try {
				handler.join();
			} catch (InterruptedException e) {
				Log.write("Client instance " + outgoing_port + " was interrupted");
				handler.setInterrupt();
				handler.close();
				return;
			}
			// FIXED counts the interval from the start of a run, DYNAMIC from its end
			next_start = ((instance_config.getIntervalType() == IntervalType.FIXED) ? start_time : System.currentTimeMillis())
					+ interval.getInt();
		}
	}
}
