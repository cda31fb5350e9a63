package rennevik.comapp.signaling_protocol;

import java.io.Serializable;
import java.net.Inet4Address;

import rennevik.action.ClientActionConfig;
import rennevik.client.ClientInstance;

/**
 * Model class for describing a signaling message between client and controller
 *
 */
public class SignalingMessage
implements Serializable {

	private static final long serialVersionUID = -9106107306825978374L;
	
	private final Inet4Address client_ip;
	private final int client_port;
	private final int priority;
	private final ClientActionConfig action_config;
	
	/**
	 * Constructor for a signaling message based on a client instance.
	 * 
	 * @param client_instance ClientInstance providing outgoing ip, port, priority and action config
	 */
	public SignalingMessage(ClientInstance client_instance) {
		this(client_instance.getOutgoingIp(), client_instance.getOutgoingPort(), client_instance.getInstanceConfig().getPriority(), client_instance.getInstanceConfig().getActionConfig());
	}
	
	/**
	 * Constructor for a signaling message.
	 * 
	 * @param client_ip Inet4Address of the client
	 * @param client_port int of the corresponding client port (TCP/UDP)
	 * @param priority int of the priority (use protocol definition to get min/max priority)
	 * @param action_config ClientActionConfig info
	 */
	public SignalingMessage(Inet4Address client_ip, int client_port, int priority, ClientActionConfig action_config) {
		this.client_ip = client_ip;
		this.client_port = client_port;
		this.priority = priority;
		this.action_config = action_config;
	}
	
	public Inet4Address getClientIp() {
		return client_ip;
	}

	public int getClientPort() {
		return client_port;
	}

	public int getPriority() {
		return priority;
	}

	public ClientActionConfig getAction() {
		return action_config;
	}
	
}
