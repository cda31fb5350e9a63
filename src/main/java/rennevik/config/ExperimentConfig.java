/*
 * Holds the whole experiment as read from an XML file and splits it into one config per daemon.
 * readConfig parses the file named by the second program argument. It hands the root element to
 * the parser matching the version attribute, whose generateConfig builds this object.
 * generateConfigForHardware then picks a config class by the server's daemon type. It fills that
 * config with the shared timing and reset settings, the instances whose hardware list includes
 * that server, and one experiment identification made from the title and the moment of reading.
 */
package rennevik.config;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import rennevik.app.App;
import rennevik.comapp.ModuleConfig;
import rennevik.config.parser.Version10Parser;
import rennevik.config.parser.Version11Parser;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The whole experiment as read from the config file. It stays at the experiment controller, which
 * sends each daemon its part (see generateConfigForHardware).
 */
public class ExperimentConfig {

	private final ConfigVersion config_version;
	private final String title;
	private final TimeType time_type;
	private final int time_limit;
	private final int repetition_number;
	private final int repetition_min_wait;
	private final boolean repetition_wait_for_clients;
	private final boolean snmp_active;
	private final int snmp_interval;
	private final int snmp_version;
	private final int snmp_ignore_beginning;
	private final int snmp_ignore_end;
	private final String[] snmp_oids;
	private final IHardware[] hardware;
	private final IRessource[] ressources;
	private final ServerInstanceConfig[] server_instances;
	private final ClientInstanceConfig[] client_instances;
	private final ModuleConfig[] modules;
	private final boolean controller_reset;
	private final int controller_port;
	/**
	 * Taken once when the object is built, so every daemon config and log folder name made from
	 * this config carries the same time.
	 */
	private final Date read_time = new Date();

	public ExperimentConfig(ConfigVersion config_version, String title, TimeType time_type, int time_limit,
			int repetition_number, int repetition_min_wait,
			boolean repetition_wait_for_clients, boolean snmp_active,
			int snmp_interval, int snmp_version, int snmp_ignore_beginning, int snmp_ignore_end,
			String[] snmp_oids, IHardware[] hardware, IRessource[] ressources, ServerInstanceConfig[] server_instances,
			ClientInstanceConfig[] client_instances, ModuleConfig[] modules, boolean controller_reset, int controller_port) {
		this.config_version = config_version;
		this.title = title;
		this.time_type = time_type;
		this.time_limit = time_limit;
		this.repetition_number = repetition_number;
		this.repetition_min_wait = repetition_min_wait;
		this.repetition_wait_for_clients = repetition_wait_for_clients;
		this.snmp_active = snmp_active;
		this.snmp_interval = snmp_interval;
		this.snmp_version = snmp_version;
		this.snmp_ignore_beginning = snmp_ignore_beginning;
		this.snmp_ignore_end = snmp_ignore_end;
		this.snmp_oids = snmp_oids;
		this.hardware = hardware;
		this.ressources = ressources;
		this.server_instances = server_instances;
		this.client_instances = client_instances;
		this.modules = modules;
		this.controller_reset = controller_reset;
		this.controller_port = controller_port;
	}

	/**
	 * Reads the config file given as second program argument. The version attribute of its root
	 * element selects the parser.
	 */
	public static ExperimentConfig readConfig() {
		final String filename = App.getArgs()[1];
		final Element root;
		try {
			// Read errors, and XML or parser setup errors, each become a ConfigException and
			// differ only in the message.
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filename)).getDocumentElement();
		} catch (IOException e) {
			throw new ConfigException("Cannot read config file " + filename);
		} catch (SAXException | ParserConfigurationException e) {
			throw new ConfigException("Config file " + filename + " is no valid XML");
		}
		// Only the exact values 1.0 and 1.1 are accepted; any other value of the attribute ends in
		// a ConfigException.
		switch (root.getAttribute("version")) {
		case "1.0":
			return new Version10Parser(root).generateConfig();
		case "1.1":
			return new Version11Parser(root).generateConfig();
		default:
			throw new ConfigException("Unsupported config version '" + root.getAttribute("version") + "'");
		}
	}

	/**
	 * Builds the config of one daemon by its daemon type.
	 */
	public IHardwareConfig generateConfigForHardware(Server server) {
		// Checked first because a switch on a null enum would throw a NullPointerException instead
		// of a ConfigException naming the server id.
		if (server.getDaemonType() == null) {
			throw new ConfigException("Server " + server.getId() + " has no daemon type");
		}
		// Logs are gathered in a folder only when the experiment is repeated, that is, when
		// repetition_number is above zero.
		final boolean collect_logs_in_folder = repetition_number > 0;
		switch (server.getDaemonType()) {
		case SERVER:
			// A server daemon gets its own server instances and the resources of the whole
			// experiment.
			return new ServerConfig(server, time_type, time_limit, instancesOf(server, server_instances).toArray(new ServerInstanceConfig[0]),
					ressources, true, controller_reset, getExperimentIdentification(), collect_logs_in_folder);
		case CLIENT:
			return new ClientConfig(server, time_type, time_limit, instancesOf(server, client_instances).toArray(new ClientInstanceConfig[0]),
					true, controller_reset, getExperimentIdentification(), collect_logs_in_folder);
		// Every type other than SERVER and CLIENT, which here means CONTROLLER, gets the ComApp
		// config with all modules and the controller port.
		default:
			return new ComAppConfig(server, time_type, time_limit, modules, controller_port,
					true, controller_reset, getExperimentIdentification(), collect_logs_in_folder);
		}
	}

	/**
	 * Keeps the instances whose hardware array contains the server, compared by equals, in input
	 * order. An instance listed for two servers goes to both, and no match gives an empty list and
	 * so a zero-length array.
	 */
	private static <I extends AbstractInstance> List<I> instancesOf(Server server, I[] instances) {
		List<I> list = new ArrayList<>();
		for (I instance : instances) {
			if (Arrays.asList(instance.getHardware()).contains(server)) {
				list.add(instance);
			}
		}
		return list;
	}

	public String getTitle() {
		return title;
	}
	/**
	 * @return the title and the time when the config was read
	 */
	public String getExperimentIdentification() {
		// A new formatter on each call still gives the same text, because read_time is fixed. The
		// result is the title, a space, and a stamp in the form year-month-day_hour-minute-second.
		return title + " " + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(read_time);
	}
	public int getRepetitionNumber() {
		return repetition_number;
	}
	/**
	 * @return the time to wait between repetitions in milliseconds
	 */
	public int getRepetitionMinWait() {
		return repetition_min_wait;
	}
	public boolean isSnmpActive() {
		return snmp_active;
	}
	public int getSnmpInterval() {
		return snmp_interval;
	}
	public int getSnmpVersion() {
		return snmp_version;
	}
	public int getSnmpIgnoreBeginning() {
		return snmp_ignore_beginning;
	}
	public String[] getSnmpOids() {
		return snmp_oids;
	}
	public Server[] getHardwareServers() {
		// Splits the hardware by class; an entry that is neither a Server nor a Switch appears in
		// neither array.
		return Arrays.stream(hardware).filter(h -> h instanceof Server).toArray(Server[]::new);
	}
	public Switch[] getHardwareSwitches() {
		return Arrays.stream(hardware).filter(h -> h instanceof Switch).toArray(Switch[]::new);
	}
}
