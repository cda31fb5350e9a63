/*
 * Base for server-side action configs. It keeps the instance config, offers setup and teardown
 * hooks that do nothing unless a subclass overrides them, and builds one handler per accepted
 * socket.
 */
package rennevik.action;

import java.io.Serializable;
import java.net.Socket;

import rennevik.config.ServerInstanceConfig;

public abstract class ServerActionConfig implements Action, Serializable {

	private static final long serialVersionUID = 1L;
	private final ServerInstanceConfig instance_config;
	
	public ServerActionConfig(IServerActionConfigArguments args) { 
		
		this.instance_config = args.getServerInstanceConfig();
		
	}
		
	public ServerInstanceConfig getInstanceConfig() { return instance_config; }
	
	/**
	 * Empty by default; FileServerConfig overrides it to prepare its files before serving.
	 */
	public void instancePreperations() { }
	public void instanceCleanup() { }
	
	public abstract ServerActionHandler generateActionHandler(Socket socket);

}
