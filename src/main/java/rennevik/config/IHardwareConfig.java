package rennevik.config;

/**
 * The part of an experiment config which is sent to one daemon
 */
public interface IHardwareConfig {
	public Server getHardware();
	public HardwareConfigType getConfigType();
}
