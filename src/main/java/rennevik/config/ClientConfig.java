/*
 * The config a client daemon receives: the shared hardware config fields with type CLIENT, plus
 * the client instance configs assigned to that hardware, which ClientAppRole expands into
 * instances.
 */
package rennevik.config;

public class ClientConfig extends HardwareConfig implements IHardwareConfig {
	private static final long serialVersionUID = -2212853838226616925L;

	private ClientInstanceConfig[] instances;

	public ClientConfig(Server hardware, TimeType duration_type, int duration_limit, ClientInstanceConfig[] instances, boolean notify_expcontr, boolean reset, String experiment_identification, boolean collect_logs_in_folder) {
		super(hardware, HardwareConfigType.CLIENT, duration_type, duration_limit, notify_expcontr, reset, experiment_identification, collect_logs_in_folder);
		this.instances = instances;
	}

	public ClientInstanceConfig[] getInstances() {
		return instances;
	}
}
