/*
 * Bundles what a client action config constructor reads: the action's XML element, its instance
 * config, and the hardware and resource lists it searches by id.
 */
package rennevik.action;

import rennevik.config.ClientInstanceConfig;
import rennevik.config.IHardware;
import rennevik.config.IRessource;

import org.w3c.dom.Element;

public interface IClientActionConfigArguments {
	
	public abstract Element getActionNode();
	
	public abstract ClientInstanceConfig getClientInstanceConfig();
	
	public abstract IHardware[] getHardware();
	
	public abstract IRessource[] getRessources();

}
