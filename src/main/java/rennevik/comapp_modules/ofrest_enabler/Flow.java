/*
 * Holds one flow rule for the switch named by datapath: a JSON match, a JSON action list and extra
 * fields such as priority. The short constructor builds an in_port match that forwards to a single
 * output port.
 */
package rennevik.comapp_modules.ofrest_enabler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Model class for a single flow
 *
 */
public class Flow 
implements Serializable {

	/**
	 * These special port values exceed Integer.MAX_VALUE, which is why ports are long throughout.
	 */
	public static final long PORT_NORMAL = 4294967290L;
	public static final long PORT_ALL = 4294967292L;
	public static final long PORT_CONTROLLER = 4294967293L;
	private static final long serialVersionUID = 2233869866468412426L;

	private final String datapath;
	private final String match;
	private final String action;
	private final Map<String, String> other_fields = new HashMap<String, String>();

	public Flow(String datapath, long in_port, long output_port, Map<String, String> other_fields) {
		this(datapath, "{\"in_port\":" + in_port + "}", "[{\"type\":\"OUTPUT\", \"port\":" + output_port + "}]", other_fields);
	}

	public Flow(String datapath, String match, String action, Map<String, String> other_fields) {
		if (datapath == null || match == null || action == null) {
			throw(new NullPointerException());
		}
		this.datapath = datapath;
		this.match = match;
		this.action = action;
		// The given map is copied, so a caller can change it afterwards without affecting this
		// flow; a null map throws NullPointerException.
		this.other_fields.putAll(other_fields);
	}

	public String getDatapath() {
		return datapath;
	}

	public String getMatch() {
		return match;
	}

	public String getAction() {
		return action;
	}

	public Map<String, String> getOtherFields() {
		return other_fields;
	}
}
