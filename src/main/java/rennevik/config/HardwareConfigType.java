/*
 * The kind of a daemon config; each app role checks it before casting.
 */
package rennevik.config;

public enum HardwareConfigType {
	CLIENT,
	COMAPP,
	SERVER;
}
