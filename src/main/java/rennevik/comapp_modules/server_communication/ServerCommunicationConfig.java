package rennevik.comapp_modules.server_communication;

import rennevik.comapp.ModuleConfig;

import org.w3c.dom.Element;

/**
 * Parsed configuration for server communication module
 */
public class ServerCommunicationConfig
extends ModuleConfig {

	private static final long serialVersionUID = -3528606209871545530L;
	public static final int SERVER_LISTENER_PORT = 28998;

	private final boolean wait_for_completion;

	/**
	 * Constructor
	 *
	 * @param wait_for_completion boolean defines if, in case the module receives an interrupt, should wait for next completion of active server connections (true), or interrupt them immediately (false)
	 */
	public ServerCommunicationConfig(boolean wait_for_completion) {
		this.wait_for_completion = wait_for_completion;
	}

	/**
	 * Constructor based on XML element
	 *
	 * @param e XML element
	 */
	public ServerCommunicationConfig(Element e) {
		this(true);
	}

	public boolean getWaitForCompletion() {
		return this.wait_for_completion;
	}
}
