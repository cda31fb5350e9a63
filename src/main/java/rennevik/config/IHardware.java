package rennevik.config;

import java.net.Inet4Address;

/**
 * Any hardware of an experiment, a server or a switch
 */
public interface IHardware {
	public int getId();
	public Inet4Address getExperimentIp();
}
