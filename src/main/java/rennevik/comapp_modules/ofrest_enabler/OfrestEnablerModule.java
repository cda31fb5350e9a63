package rennevik.comapp_modules.ofrest_enabler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.HashMap;

import rennevik.app.Log;
import rennevik.comapp.DB_mysql;
import rennevik.comapp.Module;
import rennevik.comapp.OFRestController;

/**
 * ofrest module that configures basic routes for ids (if) in between two engineering networks. Routes can be changed based on mode in runtime.
 */
public class OfrestEnablerModule
extends Module<OfrestEnablerConfig> {

	// whitelist mode FLOW information
	private final int hard_timeout_filter = 9;
	private final int priority_filter = 110;
	private final int packet_treshhold = 5;
	private final long whitelist_roundtrip = 20;					// runs per second
	private final int attack_flow_priority = 115;
	private final int attack_flow_hard_timeout = 8;
	private final int no_attack_flow_priority = 120;
	private final int no_attack_flow_hard_timeout = 10;
	
	// DB information
	private final int snort_database_tcpport = 3306;
	private final String snort_database_name = "snort";
	private final String snort_database_user = "rennevik";
	private final String snort_database_password = "<db-password>";

	public OfrestEnablerModule(OfrestEnablerConfig module_config) {
		super(module_config);
	}

	public static String whitelist_timestamp(int offset) {
		LocalDateTime datetime = LocalDateTime.now();
		datetime = datetime.minusSeconds(offset);
		return datetime.getYear() + "-" + (datetime.getMonthValue() < 10 ? "0" : "") + datetime.getMonthValue() + "-" + (datetime.getDayOfMonth() < 10 ? "0" : "") + datetime.getDayOfMonth()
		+ " " + (datetime.getHour() < 10 ? "0" : "") + datetime.getHour() + ":" + (datetime.getMinute() < 10 ? "0" : "") + datetime.getMinute() + ":" + (datetime.getSecond() < 10 ? "0" : "") + datetime.getSecond();
	}

	@Override
	public void moduleCleanup() {}

	@Override
	public void modulePreperations() {
		// Overwrite flowset at SDN Controller at start of test
		OFRestController controller = getModuleConfig().getController();
		controller.restFlowDelete(getModuleConfig().getDatapath());
		for (Flow f : getModuleConfig().getStartFlowset()) {
			getModuleConfig().getController().restFlowAdd(f.getDatapath(), f.getMatch(), f.getAction(), f.getOtherFields());
		}
	}

	@Override
	public void run() {
		// Only the whitelist mode needs a runtime loop
		if (getModuleConfig().getSDNmode() == OfrestEnablerConfig.SDNmode.WHITE) {
			long roundtrip_interval = 1000 / this.whitelist_roundtrip;

			// open DB connection
			DB_mysql db = new DB_mysql(getModuleConfig().getSnortDatabaseIp(), this.snort_database_tcpport, this.snort_database_name, this.snort_database_user, this.snort_database_password);

			// init Control communication
			OFRestController controller = getModuleConfig().getController();
			String datapath = getModuleConfig().getDatapath();

			while (!isInterrupted()) {

				// wait at the end of loop for stable roundtrip interval
				long start_time = System.currentTimeMillis();

				// get flowlist from controller
				HashMap<String,String> filter = new HashMap<String,String>();
				filter.put("match", "{\"in_port\":" + getModuleConfig().getPortExternal() + "}");
				String[] flows = controller.restFlowList(datapath, filter);

				for (String f : flows) {
					// filter flows based on priority and hard_timeout
					int duration_sec = 0;
					int hard_timeout = 0;
					int packet_count = 0;
					int priority = 0;

					String ip_src = "";
					String ip_dst = "";
					int tcp_src = 0;
					int tcp_dst = 0;

					// parse entities; the match is the last field, so its closing brace stands behind the last value
					String [] entities = f.replace("}", "").split(", ");
					for (String e : entities) {
						if (e.contains("duration_sec")) {				// format: ... , "duration_sec": 25, ...
							duration_sec = Integer.parseInt(e.split(":")[1].trim());
						} else if (e.contains("hard_timeout")) {		// format: ... , "hard_timeout": 9, ...
							hard_timeout = Integer.parseInt(e.split(":")[1].trim());
						} else if (e.contains("packet_count")) {		// format: ... , "packet_count": 23874, ...
							packet_count = Integer.parseInt(e.split(":")[1].trim());
						} else if (e.contains("priority")) {			// format: ... , "priority": 100, ...
							priority = Integer.parseInt(e.split(":")[1].trim());
						} else if (e.contains("nw_src")) {				// format: ... , "nw_src": "10.1.2.124", ...
							ip_src = e.split(":")[1].trim();
						} else if (e.contains("nw_dst")) {
							ip_dst = e.split(":")[1].trim();			// format: ... , "nw_dst": "10.1.2.125", ...
						} else if (e.contains("tp_src")) {				// format: ... , "tp_src": 53123, ...
							tcp_src = Integer.parseInt(e.split(":")[1].trim());
						} else if (e.contains("tp_dst")) {				// format: ... , "tp_dst": 443, ...
							tcp_dst = Integer.parseInt(e.split(":")[1].trim());
						}
					}

					// Start whitelist treat when active filters
					if (hard_timeout == this.hard_timeout_filter && priority == this.priority_filter && packet_count >= this.packet_treshhold) {
						// Get Snort messages for every client
						// Attention SQL query builton by concating strings: do not forget to check vulnorability using parameters if started
						String timestamp = whitelist_timestamp(duration_sec + 1);					// +1 as offset
						String query = "SELECT e.signature "
								+ "FROM event e "
								+ "INNER JOIN iphdr ip ON ip.cid = e.cid "
								+ "INNER JOIN tcphdr tcp ON tcp.cid = e.cid "
								+ "WHERE e.timestamp > '" + timestamp + "' "
								+ "AND ip.ip_src = " + ip_src + " "
								+ "AND ip.ip_dst = " + ip_dst + " "
								+ "AND tcp.tcp_sport = " + tcp_src + " "
								+ "AND tcp.tcp_dport = " + tcp_dst;

						// Check for attacks
						try (ResultSet rs = db.executeSQLwithResult(query)) {
							if (rs.next()) {
								Log.write("Attack was detected for " + ip_src + ":" + tcp_src + " duration_sec:" + duration_sec + " packet_count:" + packet_count);
								// add blocking flowrule for client (until called by timer again) by using individual name for identification
								HashMap<String,String> other_fields = new HashMap<String,String>();
								other_fields.put("priority", "" + this.attack_flow_priority);		// rather higher that current and probably updated filter flow-rule
								other_fields.put("hard_timeout", ""  + this.attack_flow_hard_timeout);
								controller.restFlowAdd(
										datapath, 
										"{\"in_port\":" + getModuleConfig().getPortExternal() + ", \"dl_type\":0x800, \"nw_proto\":6, \"nw_src\":" + ip_src + ", \"nw_dst\":" + ip_dst + ", \"tp_src\":" + tcp_src + ", \"tp_dst\":" + tcp_dst + "}", 
										"[{\"type\":\"OUTPUT\", \"port\":" + getModuleConfig().getPortIdsIn() + "}]", 
										other_fields
								);
							} else {
								Log.write("Connection whitelisted for " + ip_src + ":" + tcp_src + " duration_sec:" + duration_sec + " packet_count:" + packet_count);
								// add NOblocking flowrule for client (until called by timer again) by using individual name for identification
								HashMap<String,String> other_fields = new HashMap<String,String>();
								other_fields.put("priority", "" + this.no_attack_flow_priority);		// rather higher that current and probably updated filter flow-rule
								other_fields.put("hard_timeout", ""  + this.no_attack_flow_hard_timeout);
								controller.restFlowAdd(
										datapath, 
										"{\"in_port\":" + getModuleConfig().getPortExternal() + ", \"dl_type\":0x800, \"nw_proto\":6, \"nw_src\":" + ip_src + ", \"nw_dst\":" + ip_dst + ", \"tp_src\":" + tcp_src + ", \"tp_dst\":" + tcp_dst + "}", 
										"[{\"type\":\"OUTPUT\", \"port\":" + getModuleConfig().getPortInternal() + "}]", 
										other_fields
								);
							}
						} catch (SQLException e) {
							e.printStackTrace();
							continue;
						}
						// filter describing the filter flow-rule
						HashMap<String,String> delete_filter = new HashMap<String,String>();
						delete_filter.put("hard_timeout", "" + this.hard_timeout_filter);
						delete_filter.put("priority", "" + this.priority_filter);
						delete_filter.put("match", "{\"in_port\": " + getModuleConfig().getPortExternal() + ", \"dl_type\": 2048, \"nw_proto\": 6, \"nw_src\":" + ip_src + ", \"nw_dst\":" + ip_dst + ", \"tp_src\":" + tcp_src + ", \"tp_dst\": " + tcp_dst + "}");
					}
				}

				// wait for next check
				long diff = start_time + roundtrip_interval - System.currentTimeMillis();
				if (diff > 0) {
					try {
						Thread.sleep(diff);
					} catch (InterruptedException e) { return; }
				}
			}
		}
	}
}
