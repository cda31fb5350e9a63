package rennevik.config;

import java.io.Serializable;

/**
 * Common part of server and client instances: how many, on which hardware, from which port on
 */
public abstract class AbstractInstance implements Serializable {
	private static final long serialVersionUID = 1405418413741389493L;

	private final int quantity;
	private final Server[] hardware;
	private int first_port;

	public AbstractInstance(int quantity, Server[] hardware) {
		this.quantity = quantity;
		this.hardware = hardware;
	}

	protected void setFirstPort(int first_port) {
		this.first_port = first_port;
	}
	public int getQuantity() {
		return quantity;
	}
	public Server[] getHardware() {
		return hardware;
	}
	public int getFirstPort() {
		return first_port;
	}
}
