/*
 * Wraps the IOException from a failed server connection, which connectHardware catches to restart
 * the repetition.
 */
package rennevik.experiment_controller;

import java.io.IOException;

public class ServerNotFoundException extends IOException {

	private static final long serialVersionUID = -1809309814935421300L;

	ServerNotFoundException(Throwable cause) {
		super(cause);
	}
}
