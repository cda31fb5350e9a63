/*
 * Settings for one group of identical client instances: how often and at what pace the action
 * repeats, whether and when the SDN controller is told, and the action itself. The constructor
 * builds the action config last, through the action type, from the XML node and with this object
 * passed in. This way the builder can read every other field already set. Quantity, hardware and
 * ports come from AbstractInstance.
 */
package rennevik.config;

import java.net.InetAddress;

import rennevik.action.ActionType;
import rennevik.action.ClientActionConfig;
import rennevik.distribution.DistributionType;

import org.w3c.dom.Element;

public class ClientInstanceConfig extends AbstractInstance {
	private static final long serialVersionUID = 5125370325936396462L;

	/**
	 * The number of runs after the first one. ClientInstance performs repeat + 1 runs, so 0 means
	 * a single run.
	 */
	private final int repeat;
	private final int interval;
	private final DistributionType interval_distribution;
	/**
	 * May be null; ClientInstance then builds the distribution adapter from the interval alone.
	 */
	private final Double interval_distribution_parameter;
	private final IntervalType interval_type;
	private final int priority;
	/**
	 * When true, ClientInstance starts a Signaling thread before its first run.
	 */
	private final boolean inform_controller;
	private final InetAddress inform_controller_address;
	private final int inform_controller_delay;
	private final ClientActionConfig action_config;

	/**
	 * Only building the action config can fail here; every other field is just stored.
	 */
	public ClientInstanceConfig(int quantity, Server[] hardware, int repeat, int interval, DistributionType interval_distribution, Double interval_distribution_parameter, IntervalType interval_type, int priority, boolean inform_controller, InetAddress inform_controller_address, int inform_controller_delay, ActionType action_type, Element action_node, IHardware[] available_hardware, IRessource[] available_ressources) throws ConfigException {
		super(quantity, hardware);
		this.repeat = repeat;
		this.interval = interval;
		this.interval_distribution = interval_distribution;
		this.interval_distribution_parameter = interval_distribution_parameter;
		this.interval_type = interval_type;
		this.priority = priority;
		this.inform_controller = inform_controller;
		this.inform_controller_address = inform_controller_address;
		this.inform_controller_delay = inform_controller_delay;
		// As for server instances, the builder receives this instance after the other fields are assigned.
		this.action_config = action_type.buildClientActionConfig(this, action_node, available_hardware, available_ressources);
	}
	public int getRepeat() {
		return repeat;
	}
	/**
	 * @return the interval between two runs in milliseconds
	 */
	public int getInterval() {
		return interval;
	}
	public DistributionType getIntervalDistribution() {
		return interval_distribution;
	}
	public Double getIntervalDistributionParameter() {
		return interval_distribution_parameter;
	}
	public IntervalType getIntervalType() {
		return interval_type;
	}
	public int getPriority() {
		return priority;
	}
	public boolean isInformController() {
		return inform_controller;
	}
	public InetAddress getInformControllerAddress() {
		return inform_controller_address;
	}
	/**
	 * @return the delay before the announcement in milliseconds
	 */
	public int getInformControllerDelay() {
		return inform_controller_delay;
	}
	public ClientActionConfig getActionConfig() {
		return action_config;
	}
}
