/*
 * Maps each action kind to two factories, one building its client-side config and one its
 * server-side config from a parsed XML element. parseString turns a config word into a constant.
 * The build methods wrap their arguments in a small holder object and pass it to that constant's
 * factory, so every config constructor reads its inputs through one interface. A word other than
 * the three listed makes parseString throw, so configs must use exactly those spellings.
 */
package rennevik.action;

import java.util.function.Function;

import rennevik.action.file.FileClientConfig;
import rennevik.action.file.FileServerConfig;
import rennevik.action.http.HttpClientConfig;
import rennevik.action.http.HttpServerConfig;
import rennevik.action.tcpdump.TcpdumpClientConfig;
import rennevik.action.tcpdump.TcpdumpServerConfig;
import rennevik.config.ClientInstanceConfig;
import rennevik.config.IHardware;
import rennevik.config.IRessource;
import rennevik.config.ServerInstanceConfig;

import org.w3c.dom.Element;

public enum ActionType {
	
	/**
	 * Each constant stores its own pair of constructors, so adding an action kind means adding a
	 * constant with its two factories and a case in parseString.
	 */
	FILE (FileClientConfig::new, (n) -> new FileServerConfig(n)),
	HTTP (HttpClientConfig::new, (n) -> new HttpServerConfig(n)),
	TCPDUMP (TcpdumpClientConfig::new, (n) -> new TcpdumpServerConfig(n));
	
	private final Function<IClientActionConfigArguments, ClientActionConfig> client_config_factory;
	private final Function<IServerActionConfigArguments, ServerActionConfig> server_config_factory;
	
	private ActionType(Function<IClientActionConfigArguments, ClientActionConfig> client_config_factory, Function<IServerActionConfigArguments, ServerActionConfig> server_config_factory) {
		
		this.client_config_factory = client_config_factory;
		this.server_config_factory = server_config_factory;
		
	}
	
	/**
	 * The match is case-sensitive, so "File" or "HTTP" throws IllegalArgumentException, and a null
	 * string throws NullPointerException from the switch.
	 */
	public static ActionType parseString(String string) {
		
		switch(string) {
			case("file"): return FILE;
			case("http"): return HTTP;
			case("tcpdump"): return TCPDUMP;
			default: throw new IllegalArgumentException("Cannot identify ActionType");
		}
		
	}
	
	/**
	 * The hardware and resource arrays are passed on as they are; the client config constructors
	 * search them by id to resolve the server and files named in action_node.
	 */
	public ClientActionConfig buildClientActionConfig(ClientInstanceConfig cic, Element action_node, IHardware[] hw, IRessource[] res) {
		
		return client_config_factory.apply(new ClientActionConfigArguments(cic, action_node, hw, res)); 
		
	}
	
	public ServerActionConfig buildServerActionConfig(ServerInstanceConfig sic, Element instance_node, IRessource[] res) {
		
		// ServerActionConfigArguments takes the node first and the config second, which is the
		// reverse of this method's parameter order.
		return server_config_factory.apply(new ServerActionConfigArguments(instance_node, sic, res));
		
	}
	
	/**
	 * An inner class of the enum that only holds references for the factory call, so a config
	 * constructor sees exactly the objects passed to buildClientActionConfig.
	 */
	private class ClientActionConfigArguments implements IClientActionConfigArguments {
		
		private final ClientInstanceConfig cic;
		private final Element action_node;
		private final IHardware[] hw;
		private final IRessource[] res;
		
		public ClientActionConfigArguments(ClientInstanceConfig cic, Element action_node, IHardware[] hw, IRessource[] res) {
			
			this.cic = cic;
			this.action_node = action_node;
			this.hw = hw;
			this.res = res;
			
		}
		
		@Override public Element getActionNode() { return action_node; }
		@Override public ClientInstanceConfig getClientInstanceConfig() { return cic; }
		@Override public IHardware[] getHardware() { return hw; }
		@Override public IRessource[] getRessources() { return res; }
		
	}
	
	/**
	 * Same role as the client holder, but carries the instance element instead of an action
	 * element and no hardware list.
	 */
	private class ServerActionConfigArguments implements IServerActionConfigArguments {
		
		private final Element instance_node;
		private final ServerInstanceConfig sic;
		private final IRessource[] res;
		
		public ServerActionConfigArguments(Element instance_node, ServerInstanceConfig sic, IRessource[] res) {
			
			this.instance_node = instance_node;
			this.sic = sic;
			this.res = res;
			
		}
		
		@Override public Element getInstanceNode() { return instance_node; }
		@Override public ServerInstanceConfig getServerInstanceConfig() { return sic; }
		@Override public IRessource[] getRessources() { return res; }
		
	}

}
