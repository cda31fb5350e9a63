package rennevik.comapp;

import rennevik.app.IInstance;
import rennevik.app.InstanceManager;

public abstract class Module<C extends ModuleConfig> extends InstanceManager<IInstance> {

	private final C module_config;
	
	public Module(C module_config) {
		this.module_config = module_config;
	}

	public C getModuleConfig() {
		return this.module_config;
	}
	
	public void moduleCleanup() {
		//THIS METHOD IS MEANT TO BE OVERWRITTEN
	}
	
	public void modulePreperations() {
		//THIS METHOD IS MEANT TO BE OVERWRITTEN
	}

}
