/*
 * Versions of the config format, recorded in ExperimentConfig as the version read.
 */
package rennevik.config;

public enum ConfigVersion {
	VERSION10,
	VERSION11;
}
