/*
 * Parser for configuration version 1.1 that keeps the inherited parsing but overrides
 * server-instance parsing to reject it.
 */
package rennevik.config.parser;

import rennevik.config.ConfigException;
import rennevik.config.ConfigVersion;
import rennevik.config.IHardware;
import rennevik.config.IRessource;
import rennevik.config.ServerInstanceConfig;

import org.w3c.dom.Element;

public class Version11Parser extends Version10Parser {

    public Version11Parser(Element master_subnodes) {
        super(master_subnodes);
    }

    final public ConfigVersion CONFIG_VERSION = ConfigVersion.VERSION11;

    @Override
    public ServerInstanceConfig parseServerInstance(Element e,IHardware[] available_hardware, IRessource[] available_ressources) throws ConfigException {
        
        // Every call fails, whatever element, hardware or resources are passed.
        throw new ConfigException("Config version 1.1 not yet supported");
    }
}
