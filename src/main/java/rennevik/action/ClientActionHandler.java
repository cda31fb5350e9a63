package rennevik.action;

import rennevik.app.Instance;
import rennevik.app.Log;

public abstract class ClientActionHandler extends Instance implements Action {

	/**
	 * The local port the handler binds to
	 */
	protected final int outgoing_port;

	public ClientActionHandler(int port) { this.outgoing_port = port; }

	/**
	 * Runs the action once.
	 * @return the result line, which run() writes to the log
	 */
	public abstract String operate();

	/**
	 * Releases what the handler holds, so that a running operate() ends.
	 */
	public abstract void close();

	@Override
	public void run() {

		Log.write(operate());

	}

}
