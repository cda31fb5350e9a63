/*
 * Configures a group of server instances: it validates the load interval, stores load and
 * connection settings, builds the action config through the action type, then sets the first port.
 */
package rennevik.config;

import java.net.InetAddress;

import rennevik.action.ActionType;
import rennevik.action.ServerActionConfig;

import org.w3c.dom.Element;

public class ServerInstanceConfig extends AbstractInstance {
	private static final long serialVersionUID = -598339841941898276L;
	
	private final LoadType load_type;
	private final int load_interval;
	private final InetAddress comapp_address;
	private final int max_connections;
	private final ServerActionConfig action_config;
	
	public ServerInstanceConfig(int quantity, Server[] hardware, LoadType load_type, int load_interval, InetAddress comapp_address, int max_connections, int first_port, ActionType action_type, Element instance_node, IRessource[] available_ressources) throws ConfigException {
		super(quantity, hardware);
		// The 5 ms floor applies only when a load type is set; with load_type null, any interval,
		// such as 0, is accepted.
		if(load_type != null && load_interval < 5) {
			throw new ConfigException("Less than 5ms is too frequent for load message interval");
		}
		this.load_type = load_type;
		this.load_interval = load_interval;
		this.comapp_address = comapp_address;
		this.max_connections = max_connections;
		// The action type receives this partly built object, so the load and connection fields are
		// already assigned but the first port is not yet set.
		this.action_config = action_type.buildServerActionConfig(this, instance_node, available_ressources);
		this.setFirstPort(first_port);
	}
	public LoadType getLoadType() {
		return load_type;
	}
	public int getLoadInterval() {
		return load_interval;
	}
	public InetAddress getComAppAddress() {
		return comapp_address;
	}
	public int getMaxConnections() {
		return max_connections;
	}
	public ServerActionConfig getActionConfig() {
		return action_config;
	}
}
