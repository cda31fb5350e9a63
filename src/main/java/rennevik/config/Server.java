/*
 * Holds a server's id, daemon type, daemon address and port, and experiment address; only the id
 * is validated when it is built.
 */
package rennevik.config;

import java.io.Serializable;
import java.net.Inet4Address;

public class Server implements IHardware, Serializable {
	private static final long serialVersionUID = 7980656214581474800L;
	
	private int id;
	private DaemonType daemon;
	private Inet4Address daemon_ip;
	private int daemon_port;
	private Inet4Address experiment_ip;
	
	
	/**
	 * Delegates with daemon port 0, which is stored as is.
	 */
	public Server(int id, DaemonType daemon, Inet4Address daemon_ip, Inet4Address experiment_ip) throws ConfigException {
		this(id, daemon, daemon_ip, 0, experiment_ip);
	}
	public Server(int id, DaemonType daemon, Inet4Address daemon_ip, int daemon_port, Inet4Address experiment_ip) throws ConfigException {
		// Rejects ids below 1; for example, 0 throws ConfigException before any field is set.
		if(id < 1) throw new ConfigException("Hardware-identifier (id) can't be lower than one (1)");
		this.id = id;
		this.daemon = daemon;
		this.daemon_ip = daemon_ip;
		// The port is not range-checked here, unlike the SNMP port in Switch.
		this.daemon_port = daemon_port;
		this.experiment_ip = experiment_ip;
	}
	
	@Override
	public int getId() {
		return id;
	}
	public DaemonType getDaemonType() {
		return daemon;
	}
	public Inet4Address getDaemonIp() {
		return daemon_ip;
	}
	public int getDaemonPort() {
		return daemon_port;
	}
	@Override
	public Inet4Address getExperimentIp() {
		return experiment_ip;
	}
}
