/*
 * Bundles what a server action config constructor reads: the instance's XML element, its instance
 * config and the resources it searches by id.
 */
package rennevik.action;

import rennevik.config.IRessource;
import rennevik.config.ServerInstanceConfig;

import org.w3c.dom.Element;

public interface IServerActionConfigArguments {
	
	public abstract Element getInstanceNode();
	
	public abstract ServerInstanceConfig getServerInstanceConfig();
	
	public abstract IRessource[] getRessources();

}
