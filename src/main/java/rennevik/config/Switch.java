/*
 * Holds a switch's id, configuration and experiment addresses, and SNMP settings; the id and the
 * SNMP connection port are validated when it is built.
 */
package rennevik.config;

import java.net.Inet4Address;

public class Switch implements IHardware {
	/**
	 * Available to callers as a default value; the constructor does not apply it.
	 */
	public final static int SNMP_STANDARD_TCP_PORT = 161;
	
	private int id;
	private Inet4Address config_ip;
	private Inet4Address experiment_ip;
	private boolean snmp_active;
	private int snmp_connection_port;
	private int[] snmp_tracking_ports;
	
	public Switch(int id, Inet4Address config_ip, Inet4Address experiment_ip, boolean snmp_active, int snmp_connection_port, int[] snmp_tracking_ports) {
		if(id < 1) throw new ConfigException("Hardware-identifier (id) can't be lower than one (1)");
		// The port must lie in 1..65535 even when snmp_active is false, so an inactive switch
		// still needs a valid port such as 161.
		if(snmp_connection_port < 1 || snmp_connection_port > 65535)
			throw new ConfigException("SNMP-TCP-port can't be lower than 1 or higher than 65535");
		this.id = id;
		this.config_ip = config_ip;
		this.experiment_ip = experiment_ip;
		this.snmp_active = snmp_active;
		this.snmp_connection_port = snmp_connection_port;
		this.snmp_tracking_ports = snmp_tracking_ports;
	}
	
	@Override
	public int getId() {
		return id;
	}
	public Inet4Address getConfigIp() {
		return config_ip;
	}
	@Override
	public Inet4Address getExperimentIp() {
		return experiment_ip;
	}
	public boolean isSnmpActive() {
		return snmp_active;
	}
	public int getSnmpConnectionPort() {
		return snmp_connection_port;
	}
	public int[] getSnmpTrackingPorts() {
		return snmp_tracking_ports;
	}
}
