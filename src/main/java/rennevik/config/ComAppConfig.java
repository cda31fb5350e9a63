/*
 * The config of the ComApp daemon: the shared hardware config fields with type COMAPP, the module
 * configs, and the port of the SDN controller. ExperimentConfig gives the experiment's full module
 * list, unfiltered, to any server whose daemon type is neither client nor server.
 */
package rennevik.config;

import rennevik.comapp.ModuleConfig;

public class ComAppConfig extends HardwareConfig implements IHardwareConfig {
	private static final long serialVersionUID = 8160911470944364791L;

	private ModuleConfig[] module_configs;
	private int controller_port;

	public ComAppConfig(Server hardware, TimeType duration_type, int duration_limit, ModuleConfig[] module_configs, int controller_port, boolean notify_expcontr, boolean reset, String experiment_identification, boolean collect_logs_in_folder) {
		super(hardware, HardwareConfigType.COMAPP, duration_type, duration_limit, notify_expcontr, reset, experiment_identification, collect_logs_in_folder);
		this.module_configs = module_configs;
		this.controller_port = controller_port;
	}

	public ModuleConfig[] getModuleConfigs() {
		return module_configs;
	}
	/**
	 * @return the port of the SDN controller which takes the client ids
	 */
	public int getControllerPort() {
		return controller_port;
	}
}
