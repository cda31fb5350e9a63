/*
 * Base for client-side action configs. It keeps the owning instance config, while request_server
 * and request_port are filled in by the subclass constructor and read back by the handler it
 * creates.
 */
package rennevik.action;

import java.io.Serializable;

import rennevik.config.ClientInstanceConfig;
import rennevik.config.Server;

public abstract class ClientActionConfig implements Action, Serializable {

	private static final long serialVersionUID = -1394360397212879910L;

	private final ClientInstanceConfig instance_config;
	/**
	 * Stays null, and the port stays 0, unless a subclass constructor sets them.
	 */
	protected Server request_server;
	protected int request_port;
	
	public ClientActionConfig(IClientActionConfigArguments args) { 
		
		this.instance_config = args.getClientInstanceConfig();
		
	}
	
	public ClientInstanceConfig getInstanceConfig() { return instance_config; }
	
	public Server getRequestServer() { return request_server; }
	
	public int getRequestPort() { return request_port; }
		
	/**
	 * Builds a fresh handler for each run, bound to the given local port.
	 */
	public abstract ClientActionHandler generateActionHandler(int port);
	public abstract String comAppDebugMsg();
	
}
