/*
 * Bundles a server's instance configs and resources with the shared hardware settings that the
 * superclass stores under the SERVER type.
 */
package rennevik.config;

public class ServerConfig extends HardwareConfig implements IHardwareConfig {
	private static final long serialVersionUID = 3752834045436631407L;
	
	private ServerInstanceConfig[] instances;
	private IRessource[] ressources;
	
	public ServerConfig(Server hardware, TimeType duration_type, int duration_limit, ServerInstanceConfig[] instances, IRessource[] ressources, boolean notify_expcontr, boolean reset, String experiment_identification, boolean collect_logs_in_folder) {
		super(hardware, HardwareConfigType.SERVER, duration_type, duration_limit, notify_expcontr, reset, experiment_identification, collect_logs_in_folder);
		// Both arrays are stored as passed, so the getters return the caller's own arrays.
		this.instances = instances;
		this.ressources = ressources;
	}
	
	public ServerInstanceConfig[] getInstances() {
		return instances;
	}
	public IRessource[] getRessources() {
		return ressources;
	}
}
