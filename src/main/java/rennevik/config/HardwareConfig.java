/*
 * Fields every daemon config shares: the hardware it is for, its config type, the run duration,
 * the reset flag, and the experiment identification together with the log folder choice.
 * Subclasses fix the type through the constructor, and the whole object is Serializable.
 */
package rennevik.config;

import java.io.Serializable;

public abstract class HardwareConfig implements Serializable {
	private static final long serialVersionUID = -4470423931549734553L;

	private final Server hardware;
	/**
	 * App roles compare this with their own type before casting, so it has to match the subclass.
	 */
	private final HardwareConfigType config_type;
	private final TimeType duration_type;
	private final int duration_limit;
	private final boolean notify_expcontr;
	private final boolean reset;
	private final String experiment_identification;
	/**
	 * Set by ExperimentConfig when the experiment has repetitions. The app roles pass it to
	 * Log.create.
	 */
	private final boolean collect_logs_in_folder;

	public HardwareConfig(Server hardware, HardwareConfigType config_type, TimeType duration_type, int duration_limit, boolean notify_expcontr, boolean reset, String experiment_identification, boolean collect_logs_in_folder) {
		this.hardware = hardware;
		this.config_type = config_type;
		this.duration_type = duration_type;
		this.duration_limit = duration_limit;
		this.notify_expcontr = notify_expcontr;
		this.reset = reset;
		this.experiment_identification = experiment_identification;
		this.collect_logs_in_folder = collect_logs_in_folder;
	}

	public Server getHardware() {
		return hardware;
	}
	public HardwareConfigType getConfigType() {
		return config_type;
	}
	public TimeType getDurationType() {
		return duration_type;
	}
	/**
	 * @return the duration in seconds
	 */
	public int getDurationLimit() {
		return duration_limit;
	}
	public boolean isReset() {
		return reset;
	}
	public String getExperimentIdentification() {
		return experiment_identification;
	}
	public boolean isCollectLogsInFolder() {
		return collect_logs_in_folder;
	}
}
