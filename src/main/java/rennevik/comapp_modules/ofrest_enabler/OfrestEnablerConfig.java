/*
 * Reads the flow-enabler settings from an XML element: an optional mode attribute and optional
 * child elements for the datapath, four switch ports, the controller host and the Snort database
 * host. A fixed default is used for each missing child. getStartFlowset turns the mode and ports
 * into the initial flow rules, which OfrestEnablerModule installs after deleting the datapath's
 * existing flows. The module's run loop reads the Snort database host only in WHITE mode.
 */
package rennevik.comapp_modules.ofrest_enabler;

import java.util.HashMap;
import java.util.Map;

import rennevik.comapp.ModuleConfig;
import rennevik.comapp.OFRestController;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Config for OFrest enabler module
 */
public class OfrestEnablerConfig
extends ModuleConfig {
	
	private static final long serialVersionUID = -6343485203943978375L;

	/**
	 * Modes as named in the mode attribute; getStartFlowset builds a different start flowset for
	 * each mode.
	 */
	enum SDNmode {
		SNORT, 
		SNORT_ONEWAY, 
		BLACK, 
		WHITE, 
		SELECTIVE_FILTERING, 
		NO_IDS;

		/**
		 * The comparison ignores case, so mode="snort_oneway" selects SNORT_ONEWAY. An unknown
		 * name gives null, and null later yields an empty start flowset.
		 */
		static SDNmode parseString(String s) {
			for (SDNmode mode : SDNmode.values()) {
				if (mode.toString().toLowerCase().equals(s.toLowerCase())) {
					return mode;
				}
			}
			return null;
		}
	}

	private final SDNmode sdn_mode; 
	private final String datapath;
	private final long port_external;
	private final long port_internal;
	private final long port_ids_in;
	private final long port_ids_out;
	private final OFRestController controller;
	private final String snort_database_ip;
	
	/**
	 * Constructor based on XML element
	 * 
	 * @param e XML element with mode attribute and optional datapath and port elements
	 */
	public OfrestEnablerConfig(Element e) {
		// get values
		NodeList nl_datapath = e.getElementsByTagName("datapath");
		// getElementsByTagName searches all descendants, and only the first match of each tag is
		// read.
		NodeList nl_port_external = e.getElementsByTagName("port_external");
		NodeList nl_port_internal = e.getElementsByTagName("port_internal");
		NodeList nl_port_ids_in = e.getElementsByTagName("port_ids_in");
		NodeList nl_port_ids_out = e.getElementsByTagName("port_ids_out");
		NodeList nl_controller_ip = e.getElementsByTagName("controller_ip");
		NodeList nl_snort_database_ip = e.getElementsByTagName("snort_database_ip");
		
		// get mode
		if (e.hasAttribute("mode")) {
			String mode_string = e.getAttribute("mode");
			this.sdn_mode = SDNmode.parseString(mode_string);
		} else {
			this.sdn_mode = null;
		}

		// Get Value for Engineering Network
		if (nl_datapath.getLength() == 0) {
			this.datapath = "21081990";
		} else {
			this.datapath = nl_datapath.item(0).getTextContent();
		}
		if (nl_port_external.getLength() == 0) {
			// When all port elements are missing, the ports are external 1, internal 3, IDS-in 10
			// and IDS-out 11; the examples in getStartFlowset use these values.
			this.port_external = 1;
		} else {
			// The element text goes straight to Long.parseLong, so it must be a bare decimal
			// number. Surrounding whitespace or any other text throws NumberFormatException out of
			// the constructor.
			this.port_external = Long.parseLong(nl_port_external.item(0).getTextContent());
		}
		if (nl_port_internal.getLength() == 0) {
			this.port_internal = 3;
		} else {
			this.port_internal = Long.parseLong(nl_port_internal.item(0).getTextContent());
		}
		if (nl_port_ids_in.getLength() == 0) {
			this.port_ids_in = 10;
		} else {
			this.port_ids_in = Long.parseLong(nl_port_ids_in.item(0).getTextContent());
		}
		if (nl_port_ids_out.getLength() == 0) {
			this.port_ids_out = 11;
		} else {
			this.port_ids_out = Long.parseLong(nl_port_ids_out.item(0).getTextContent());
		}

		if (nl_controller_ip.getLength() == 0) {
			// The element gives only the host; the REST port is fixed at 8080 in both branches.
			this.controller = new OFRestController("10.1.3.16", 8080);
		} else {
			this.controller = new OFRestController(nl_controller_ip.item(0).getTextContent(), 8080);
		}
		if (nl_snort_database_ip.getLength() == 0) {
			this.snort_database_ip = "10.1.3.36";
		} else {
			this.snort_database_ip = nl_snort_database_ip.item(0).getTextContent();
		}
	}

	public SDNmode getSDNmode() {
		return sdn_mode;
	}

	public String getDatapath() {
		return datapath;
	}

	public long getPortExternal() {
		return port_external;
	}

	public long getPortInternal() {
		return port_internal;
	}

	public long getPortIdsIn() {
		return port_ids_in;
	}

	public long getPortIdsOut() {
		return port_ids_out;
	}
	
	public OFRestController getController() {
		return controller;
	}

	public String getSnortDatabaseIp() {
		return snort_database_ip;
	}

	/**
	 * A new array is built on each call. Every flow starts at priority 100, and each Flow copies
	 * other_fields, so a later priority change affects only the flows created after it.
	 */
	public Flow[] getStartFlowset() {
		String prio = new String("priority");
		Map<String, String> other_fields = new HashMap<String, String>();
		other_fields.put(prio, "100");
		Flow[] start_flowset;

		// Prepare Flows for modes: SNORT, SNORT_ONEWAY, BLACK, WHITE, SELECTIVE_FILTERING, NO_IDS;
		// without a known mode there is none, as in the default case
		if (this.sdn_mode == null) return new Flow[0];
		// The early return above keeps null out of this switch, since switching on a null enum
		// throws NullPointerException.
		switch (this.sdn_mode) {
		case SNORT:
			start_flowset = new Flow[4];
			// For example, Flow(datapath, 1, 10, ...) gives match {"in_port":1} with an OUTPUT
			// action to port 10. The four rules link external with IDS-in and internal with
			// IDS-out, in both directions.
			start_flowset[0] = new Flow(this.datapath, this.port_external, this.port_ids_in, other_fields);			// bidirectional
			start_flowset[1] = new Flow(this.datapath, this.port_ids_in, this.port_external, other_fields);
			start_flowset[2] = new Flow(this.datapath, this.port_internal, this.port_ids_out, other_fields);
			start_flowset[3] = new Flow(this.datapath, this.port_ids_out, this.port_internal, other_fields);
			break;
		case SNORT_ONEWAY:
			start_flowset = new Flow[4];
			// Inbound traffic goes from external to IDS-in and returns from IDS-out to internal,
			// while internal traffic goes straight to external.
			start_flowset[0] = new Flow(this.datapath, this.port_external, this.port_ids_in, other_fields);			// BEWARE: including Port 8080
			start_flowset[1] = new Flow(this.datapath, this.port_internal, this.port_external, other_fields);		// BEWARE: including Port 8080
			start_flowset[2] = new Flow(this.datapath, this.port_ids_out, this.port_internal, other_fields);
			start_flowset[3] = new Flow(this.datapath, this.port_ids_in, this.port_external, other_fields);
			break;
		case BLACK:
			start_flowset= new Flow[5];
			// External traffic reaches internal directly at priority 100. The priority 110 rule
			// built below instead sends IPv4 TCP packets to port 8080 from the external port to
			// the controller.
			start_flowset[0] = new Flow(this.datapath, this.port_external, this.port_internal, other_fields);		// BEWARE: including Port 8080
			start_flowset[1] = new Flow(this.datapath, this.port_ids_in, this.port_external, other_fields);
			start_flowset[2] = new Flow(this.datapath, this.port_internal, this.port_external, other_fields);
			start_flowset[3] = new Flow(this.datapath, this.port_ids_out, this.port_internal, other_fields);
			// Direct Black flow
			other_fields.put(prio, "110");
			start_flowset[4] = new Flow(this.datapath, "{\"in_port\":" + this.port_external + ",\"dl_type\":0x800,\"nw_proto\":6,\"tp_dst\":" + 8080 + "}", "[{\"type\":\"OUTPUT\", \"port\":" + Flow.PORT_CONTROLLER + "}]", other_fields);
			break;
		case WHITE:
			start_flowset = new Flow[4];
			// All external traffic goes to the controller; the other three rules equal those of
			// BLACK.
			start_flowset[0] = new Flow(this.datapath, this.port_external, Flow.PORT_CONTROLLER, other_fields);
			start_flowset[1] = new Flow(this.datapath, this.port_ids_in, this.port_external, other_fields);
			start_flowset[2] = new Flow(this.datapath, this.port_internal, this.port_external, other_fields);
			start_flowset[3] = new Flow(this.datapath, this.port_ids_out, this.port_internal, other_fields);
			break;
		case SELECTIVE_FILTERING:
			start_flowset= new Flow[5];
			start_flowset[0] = new Flow(this.datapath, this.port_external, this.port_internal, other_fields);		// BEWARE: including Port 8080
			// Direct Black flow
			other_fields.put(prio, "110");
			// Unlike in BLACK, this 110 rule sends external TCP traffic to port 8080 to IDS-in;
			// the reset below returns the remaining three flows to 100.
			start_flowset[1] = new Flow(this.datapath, "{\"in_port\":" + this.port_external + ",\"dl_type\":0x800,\"nw_proto\":6,\"tp_dst\":" + 8080 + "}", "[{\"type\":\"OUTPUT\", \"port\":" + this.port_ids_in + "}]", other_fields);
			other_fields.put(prio, "100");
			start_flowset[2] = new Flow(this.datapath, this.port_internal, this.port_external, other_fields);
			start_flowset[3] = new Flow(this.datapath, this.port_ids_out, this.port_internal, other_fields);
			start_flowset[4] = new Flow(this.datapath, this.port_ids_in, this.port_external, other_fields);
			break;
		case NO_IDS:
			start_flowset = new Flow[2];
			// Only two rules, linking external and internal directly both ways; the IDS ports are
			// unused.
			start_flowset[0] = new Flow(this.datapath, this.port_external, this.port_internal, other_fields);		// BEWARE: including Port 8080
			start_flowset[1] = new Flow(this.datapath, this.port_internal, this.port_external, other_fields);
			break;
		default:
			start_flowset = new Flow[0];
			break;
		}

		return start_flowset;
	}
}
