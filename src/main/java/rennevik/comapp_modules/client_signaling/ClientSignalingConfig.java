package rennevik.comapp_modules.client_signaling;

import rennevik.comapp.ModuleConfig;

import org.w3c.dom.Element;

/**
 * Parsed configuration for clientsignaling module
 */
public class ClientSignalingConfig
extends ModuleConfig {

	private static final long serialVersionUID = 7492864926972672049L;
	public static final int CLIENT_LISTENER_PORT = 28997;
	
	private final boolean wait_for_completion;

	/**
	 * Constructor
	 * 
	 * @param wait_for_completion boolean defines if, in case the module receives an interrupt, should wait for next completion of active instances (true), or interrupt them immediately (false). true equals default runtime
	 */
	public ClientSignalingConfig(boolean wait_for_completion) {
		this.wait_for_completion = wait_for_completion;
	}
	
	/**
	 * Constructor based on XML element
	 * 
	 * @param e XML element
	 */
	public ClientSignalingConfig(Element e) {
		this(true);
	}

	public boolean getWaitForCompletion() {
		return this.wait_for_completion;
	}
}
