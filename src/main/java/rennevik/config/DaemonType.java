/*
 * The role of a server, which picks the config type that generateConfigForHardware builds.
 */
package rennevik.config;

public enum DaemonType {
	CLIENT,
	SERVER,
	CONTROLLER;
}
