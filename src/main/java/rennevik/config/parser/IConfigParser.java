/*
 * Contract for producing a complete ExperimentConfig from some configuration source.
 */
package rennevik.config.parser;

import rennevik.config.ExperimentConfig;

public interface IConfigParser {
	public ExperimentConfig generateConfig();
}
