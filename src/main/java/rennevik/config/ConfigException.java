package rennevik.config;

/**
 * Thrown when a config cannot be read or used
 */
public class ConfigException extends RuntimeException {
	private static final long serialVersionUID = -2706178327207364207L;

	public ConfigException(String message) {
		super(message);
	}
}
