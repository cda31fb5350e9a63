/*
 * Builds an ExperimentConfig from a DOM element that describes an experiment. generateConfig runs
 * the parse methods in a fixed order. The time type is read before the time limit, and the SNMP
 * active flag before the other SNMP values. Hardware and resources are read before the server and
 * client instances, which look hardware up by id. Every parse method queries the stored element
 * again with getElementsByTagName, which searches all descendants, not only direct children, and
 * uses the first match in document order. The only state the methods share is that element.
 */
package rennevik.config.parser;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import rennevik.action.ActionType;
import rennevik.app.Log;
import rennevik.comapp.ModuleConfig;
import rennevik.comapp.ModuleLoader;
import rennevik.config.ClientInstanceConfig;
import rennevik.config.ConfigException;
import rennevik.config.ConfigVersion;
import rennevik.config.DaemonType;
import rennevik.config.ExperimentConfig;
import rennevik.config.IHardware;
import rennevik.config.IRessource;
import rennevik.config.IntervalType;
import rennevik.config.LoadType;
import rennevik.config.Server;
import rennevik.config.ServerInstanceConfig;
import rennevik.config.Switch;
import rennevik.config.TimeType;
import rennevik.distribution.DistributionType;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the parser for configuration version 10. Callers pass in the root element and then
 * call generateConfig, or any single parse method, since none of them depends on a previous call
 * apart from the arguments it is given.
 */
public class Version10Parser implements IConfigParser {
    /**
     * The version is a constant, not read from the document. parseConfigVersion returns VERSION10
     * whatever the element contains.
     */
    public final ConfigVersion CONFIG_VERSION = ConfigVersion.VERSION10;
    /**
     * The element every parse method searches. It is set once in the constructor and never
     * replaced.
     */
    private final Element master_subnodes;

    public Version10Parser(Element master_subnodes) {
        // Rejecting null here lets every parse method dereference master_subnodes without its own
        // check.
        if (master_subnodes == null) {
            throw new IllegalArgumentException("Master node cannot be null");
        } else {
            this.master_subnodes = master_subnodes;
        }
    }

    public Element getMasterSubnodes() {
        return master_subnodes;
    }

    /**
     * The call order matters because later values are passed into later methods. The time type
     * decides whether a limit is required, the SNMP flag gates every SNMP value, and the hardware
     * and resource arrays are what the instance parsers search by id and then pass on.
     */
    @Override
    public ExperimentConfig generateConfig() {
        ConfigVersion config_version = parseConfigVersion();
        String title = parseTitle();
        TimeType time_type = parseTimeType();
        // FIXED and FIXED_OPEN need the limit attribute, so the type has to be known before this
        // call.
        int time_limit = parseTimeLimit(time_type);

        int repetition_number = parseRepetitionNumber();
        int repetition_min_wait = parseRepetitionMinWait();
        boolean repetition_wait_for_clients = parseRepetitionWaitForClients();

        boolean snmp_active = parseSnmpActive();
        // When snmp_active is false, the following SNMP calls do not touch the document and return
        // defaults: interval 0, version 1, ignore values 0 and an empty oid array.
        int snmp_interval = parseSnmpInterval(snmp_active);
        int snmp_version = parseSnmpVersion(snmp_active);
        int snmp_ignore_beginning = parseSnmpIgnoreBeginning(snmp_active);
        int snmp_ignore_end = parseSnmpIgnoreEnd(snmp_active);
        String[] snmp_oids = parseSnmpOids(snmp_active);

        IHardware[] hardware = parseHardware();
        IRessource[] ressources = parseRessources();

        // Instances refer to hardware by id, so both arrays must already hold every server and
        // switch before this call.
        ServerInstanceConfig[] server_instances = parseServerInstances(hardware, ressources);
        ClientInstanceConfig[] client_instances = parseClientInstances(hardware, ressources);

        ModuleConfig[] modules = parseModules();
        boolean controller_reset = parseControllerReset();
        int controller_port = parseControllerPort();

        return new ExperimentConfig(config_version, title, time_type, time_limit,
                repetition_number, repetition_min_wait,
                repetition_wait_for_clients, snmp_active,
                snmp_interval, snmp_version, snmp_ignore_beginning, snmp_ignore_end,
                snmp_oids, hardware, ressources, server_instances, client_instances, modules, controller_reset, controller_port);
    }

    public ConfigVersion parseConfigVersion() {
        return CONFIG_VERSION;
    }

    public String parseTitle() {
        // Expects at least one title element. The text of the first one is returned as it is,
        // including any surrounding whitespace.
        NodeList title_node = master_subnodes.getElementsByTagName("title");
        return title_node.item(0).getTextContent();
    }

    public TimeType parseTimeType() {

        NodeList time_node = master_subnodes.getElementsByTagName("time");
        Element time_element = (Element) time_node.item(0);
        // A time element must exist, and its type attribute is required. Its value is turned into
        // an enum constant by TimeType.parseString.
        if (!time_element.hasAttribute("type")) {
            throw new ConfigException("Time-type could not been found");
        } else {
            String time_type = time_element.getAttribute("type");
            return TimeType.parseString(time_type);
        }
    }

    public int parseTimeLimit(TimeType time_type) {
        NodeList time_node = master_subnodes.getElementsByTagName("time");
        Element time_element = (Element) time_node.item(0);
        // Worked cases: FIXED without a limit throws, and FIXED with limit="60" returns 60. Any
        // other type returns the limit if the attribute is present, or 0 otherwise.
        if ((time_type == TimeType.FIXED || time_type == TimeType.FIXED_OPEN) && !time_element.hasAttribute("limit")) {
                throw new ConfigException("At Time-type FIXED and FIXED_OPEN there must be an limit-attribute at time-tag in config");
        } else if (time_element.hasAttribute("limit")) {
            return Integer.parseInt(time_element.getAttribute("limit"));
        } else {
            return 0;
        }
    }

    /**
     * The repetition tag is optional. Without it, this method returns 0, the min wait is 0 and
     * wait_for_clients is false. With it, all three attributes (number, interval_min_wait,
     * wait_for_clients) are required, and each of the three methods throws if its own attribute is
     * missing.
     */
    public int parseRepetitionNumber() {
        NodeList repetition_node = master_subnodes.getElementsByTagName("repetition");
        if (repetition_node.getLength() > 0) {
            Element repetition_element = (Element) repetition_node.item(0);
            if (!repetition_element.hasAttribute("number")) {
                throw new ConfigException("Some attributes are required when you use Repetition-tag");
            } else {
                return Integer.parseInt(repetition_element.getAttribute("number"));
            }

        } else {
            return 0;
        }
    }

    public int parseRepetitionMinWait() {
        NodeList repetition_node = master_subnodes.getElementsByTagName("repetition");
        if (repetition_node.getLength() > 0) {
            Element repetition_element = (Element) repetition_node.item(0);
            if (!repetition_element.hasAttribute("interval_min_wait")) {
                throw new ConfigException("Some attributes are required when you use Repetition-tag");
            } else {
                return Integer.parseInt(repetition_element.getAttribute("interval_min_wait"));
            }
        } else {
            return 0;
        }
    }

    public boolean parseRepetitionWaitForClients() {
        NodeList repetition_node = master_subnodes.getElementsByTagName("repetition");
        if (repetition_node.getLength() > 0) {
            Element repetition_element = (Element) repetition_node.item(0);
            if (!repetition_element.hasAttribute("wait_for_clients")) {
                throw new ConfigException("Some attributes are required when you use Repetition-tag");
            } else {
                // Boolean.parseBoolean yields true only for "true" in any letter case. Any other
                // text, such as "yes" or "1", gives false rather than an error.
                return Boolean.parseBoolean(repetition_element.getAttribute("wait_for_clients"));
            }
        } else {
            return false;
        }
    }

    /**
     * Only the first snmp_tracking element is checked. When it exists, it must contain an active
     * element, whose text must be "true" in any letter case to switch tracking on.
     */
    public boolean parseSnmpActive() {
        NodeList snmp_node = master_subnodes.getElementsByTagName("snmp_tracking");
        if (snmp_node.getLength() > 0) {
            Element element_list = (Element) snmp_node.item(0);
            NodeList active_node = element_list.getElementsByTagName("active");
            if (Boolean.parseBoolean(active_node.item(0).getTextContent()))
                return true;
        }
        return false;
    }

    /**
     * The interval is required only when tracking is active. Its text must be a plain integer,
     * because surrounding whitespace makes Integer.parseInt throw.
     */
    public int parseSnmpInterval(boolean snmp_active) {
        if (snmp_active) {
            NodeList snmp_node = master_subnodes.getElementsByTagName("snmp_tracking");
            Element element_list = (Element) snmp_node.item(0);
            NodeList interval_node = element_list.getElementsByTagName("interval");
            if (interval_node.getLength() == 0) {
                //that snmp-tag is required if the snmp-active-tag is true
                throw new ConfigException("The required snmp-tag 'interval' is missing");
            } else {
                String snmp_interval_string = interval_node.item(0).getTextContent();
                int snmp_interval = Integer.parseInt(snmp_interval_string);
                return snmp_interval;
            }
        } else {
            // No snmp tracking configured.
            return 0;
        }
    }

    public int parseSnmpVersion(boolean snmp_active) {
        int snmp_version;
        if (snmp_active) {
            // SNMP version
            NodeList snmp_node = master_subnodes.getElementsByTagName("snmp_tracking");
            Element element_list = (Element) snmp_node.item(0);
            NodeList version_node = element_list.getElementsByTagName("version");
            if (version_node.getLength() == 0) {
                // This tag is required if the snmp-active-tag is true
                throw new ConfigException("The required snmp-tag 'version' is missing");
            } else {
                String snmp_version_string = version_node.item(0).getTextContent();
                // The text must match exactly, with no trimming and no case folding. "1" maps to
                // 0, "2c" maps to 1, "3" maps to 3, and "2C" or " 1" throws.
                switch (snmp_version_string) {
                    case "1":
                        snmp_version = 0;
                        break;
                    case "2c":
                        snmp_version = 1;
                        break;
                    case "3":
                        snmp_version = 3;
                        break;
                    default:
                        throw new ConfigException("Unsupported SNMP-version");
                }
            }

        } else {
            // set default version (2c)
            snmp_version = 1;
        }
        return snmp_version;
    }

    /**
     * Optional. The value is read only when exactly one ignore_beginning element is found. If
     * there are none, or two or more, the result stays 0 without an error.
     */
    public int parseSnmpIgnoreBeginning(boolean snmp_active) {
        int snmp_ignore_beginning=0;
        if (snmp_active) {
            NodeList snmp_node = master_subnodes.getElementsByTagName("snmp_tracking");
            Element element_list = (Element) snmp_node.item(0);
            NodeList ignore_beginning_node = element_list.getElementsByTagName("ignore_beginning");
            if(ignore_beginning_node.getLength()==1){
                snmp_ignore_beginning = Integer.parseInt(ignore_beginning_node.item(0).getTextContent());
            }
        }
        return snmp_ignore_beginning;
    }

    /**
     * Same rule as ignore_beginning: exactly one ignore_end element is read, and any other count
     * leaves 0.
     */
    public int parseSnmpIgnoreEnd(boolean snmp_active) {
        int snmp_ignore_end=0;
        if (snmp_active) {
            NodeList snmp_node = master_subnodes.getElementsByTagName("snmp_tracking");
            Element element_list = (Element) snmp_node.item(0);
            NodeList ignore_end_node = element_list.getElementsByTagName("ignore_end");
            if(ignore_end_node.getLength()==1){
                snmp_ignore_end = Integer.parseInt(ignore_end_node.item(0).getTextContent());
            }
        }
        return snmp_ignore_end;
    }

    /**
     * When tracking is active, an oid_values element is required. Its direct element children
     * supply the value attributes in document order. Whitespace and other non-element children are
     * skipped.
     */
    public String[] parseSnmpOids(boolean snmp_active) {
        if (snmp_active) {
            NodeList snmp_node = master_subnodes.getElementsByTagName("snmp_tracking");
            Element element_list = (Element) snmp_node.item(0);
            NodeList oid_node = element_list.getElementsByTagName("oid_values");
            if (oid_node.getLength() == 0) {
                //that snmp-tag is required
                throw new ConfigException("The required snmp-tag 'oid' is missing");
            } else {
                NodeList oid_nodes = oid_node.item(0).getChildNodes();
                ArrayList<String> oid_values_unfiltered = new ArrayList<>();
                for (int i = 0; i < oid_nodes.getLength(); i++) {
                    if (oid_nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    Element oid_value_node = (Element) oid_nodes.item(i);
                    // A child without a value attribute is only logged and left out. So an
                    // oid_values tag whose children all lack value gives an empty array, not an
                    // error.
                    if (oid_value_node.hasAttribute("value")) {
                        oid_values_unfiltered.add(oid_value_node.getAttribute("value"));
                    } else {
                        Log.write("This oid-node should have a value attribute");
                    }
                }
                return oid_values_unfiltered.toArray(new String[oid_values_unfiltered.size()]);
            }

        } else {
            //No snmp tracking configured. Return empty table of snmp oids
            return new String[0];
        }
    }

    /**
     * Expects a hardware element. Servers and switches are gathered by two separate searches over
     * all of its descendants, so the result always lists every server first and then every switch,
     * whatever their order in the document.
     */
    public IHardware[] parseHardware() {
        NodeList hardware_node = master_subnodes.getElementsByTagName("hardware");
        NodeList hardware_servernodes = ((Element) hardware_node.item(0)).getElementsByTagName("server");
        NodeList hardware_switchnodes = ((Element) hardware_node.item(0)).getElementsByTagName("switch");
        ArrayList<IHardware> hardware = new ArrayList<>();

        for(int i = 0; i < hardware_servernodes.getLength(); i++) {
            //remove newlines, etc
            if (hardware_servernodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            } else if (!hardware_servernodes.item(i).getNodeName().equals("server")) {
                continue;
            }
            Element server_element = (Element) hardware_servernodes.item(i);
            // Each server element becomes a Server through parseServer. A malformed id there fails
            // the whole hardware parse.
            Server server_obj = parseServer(server_element);
            hardware.add(server_obj);
        }

        for (int i = 0; i < hardware_switchnodes.getLength(); i++) {
            //remove newlines, etc
            if (hardware_switchnodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            } else if (!hardware_switchnodes.item(i).getNodeName().equals("switch")) {
                continue;
            }
            Element switch_element = (Element) hardware_switchnodes.item(i);
            Switch switch_obj = parseSwitch(switch_element);
            hardware.add(switch_obj);
        }

        return hardware.toArray(new IHardware[hardware.size()]);
    }

    /**
     * Expects a ressources element that contains a files element. Each direct element child of the
     * first files element is handed to IRessource.parse, whatever its tag name, and the results
     * keep document order.
     */
    public IRessource[] parseRessources() {
        NodeList ressource_node = master_subnodes.getElementsByTagName("ressources");
        NodeList ressource_filenodes = ((Element) ressource_node.item(0)).getElementsByTagName("files").item(0).getChildNodes();

        ArrayList<IRessource> ressources = new ArrayList<>();

        for(int i = 0; i < ressource_filenodes.getLength(); i++) {
            //remove newlines, etc
            if (ressource_filenodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element ressource = (Element) ressource_filenodes.item(i);
            IRessource f = IRessource.parse(ressource);
            ressources.add(f);
        }

        return ressources.toArray(new IRessource[ressources.size()]);
    }

    /**
     * Expects config and, inside it, servers. Each direct element child of the first servers
     * element is parsed as one server instance, whatever its tag name, against the hardware and
     * resources already parsed.
     */
    public ServerInstanceConfig[] parseServerInstances(IHardware[] available_hardware, IRessource[] available_ressources) {
        NodeList config_node = master_subnodes.getElementsByTagName("config");
        NodeList server_nodes = ((Element) config_node.item(0)).getElementsByTagName("servers").item(0).getChildNodes();

        ArrayList<ServerInstanceConfig> server_instances_list = new ArrayList<>();

        for (int i = 0; i < server_nodes.getLength(); i++) {
            //remove newlines, etc
            if (server_nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element server_instance_element = (Element) server_nodes.item(i);
            ServerInstanceConfig instance = parseServerInstance(server_instance_element, available_hardware, available_ressources);
            server_instances_list.add(instance);
        }

        return server_instances_list.toArray(new ServerInstanceConfig[server_instances_list.size()]);
    }

    /**
     * The client counterpart of parseServerInstances. It reads the element children of the first
     * clients element inside config.
     */
    public ClientInstanceConfig[] parseClientInstances(IHardware[] available_hardware, IRessource[] available_ressources) {
        NodeList config_node = master_subnodes.getElementsByTagName("config");
        NodeList client_nodes = ((Element) config_node.item(0)).getElementsByTagName("clients").item(0).getChildNodes();

        ArrayList<ClientInstanceConfig> client_instances_list = new ArrayList<>();

        for (int i = 0; i < client_nodes.getLength(); i++) {
            //remove newlines, etc
            if (client_nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element client_instance_element = (Element) client_nodes.item(i);
            ClientInstanceConfig instance = parseClientInstance(client_instance_element, available_hardware, available_ressources);
            client_instances_list.add(instance);
        }

        return client_instances_list.toArray(new ClientInstanceConfig[client_instances_list.size()]);
    }

    /**
     * Modules are optional. A config without a comapp element, or a comapp element with no child
     * nodes at all, gives an empty array.
     */
    public ModuleConfig[] parseModules() {
        NodeList config_node = master_subnodes.getElementsByTagName("config");
        NodeList comapp_node = ((Element) config_node.item(0)).getElementsByTagName("comapp");

        //Check if nessesary fields are existing
        if (comapp_node.getLength() == 0) {
            return new ModuleConfig[0];
        }
        NodeList module_nodes = comapp_node.item(0).getChildNodes();
        // Whitespace between tags counts as a child node, so this early return applies only to a
        // literally empty comapp element. Otherwise the loop runs and skips the text nodes.
        if (module_nodes.getLength() == 0) {
            return new ModuleConfig[0];
        }


        ArrayList<ModuleConfig> modules = new ArrayList<>();

        //Loop over module nodes
        for (int i = 0; i < module_nodes.getLength(); i++) {
            //remove newlines, etc
            if (module_nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            //TODO: Check for errors in user input

            Element module_element = (Element) module_nodes.item(i);
            // getAttribute returns an empty string when type is absent. That string is still
            // handed to ModuleLoader, which decides what to build from it.
            String module_type = module_element.getAttribute("type");

            ModuleLoader module_loader = new ModuleLoader(module_type);
            ModuleConfig module = module_loader.generateModuleConfig(module_element);
            // A loader that cannot build a configuration returns null here. That stops parsing
            // with a ConfigException naming the requested type.
            if(module==null){
                throw new ConfigException("Module "+module_type+" is null!");
            }
            modules.add(module);
        }

        return modules.toArray(new ModuleConfig[modules.size()]);
    }

    /**
     * Requires a controller element inside config, with a reset child. Its text follows the
     * parseBoolean rule, so anything other than "true" means false.
     */
    public boolean parseControllerReset() {
        NodeList config_node = master_subnodes.getElementsByTagName("config");
        Element controller = (Element) ((Element) config_node.item(0)).getElementsByTagName("controller").item(0);
        return Boolean.parseBoolean(controller.getElementsByTagName("reset").item(0).getTextContent());
    }

    public int parseControllerPort() {
        NodeList config_node = master_subnodes.getElementsByTagName("config");
        Element controller = (Element) ((Element) config_node.item(0)).getElementsByTagName("controller").item(0);
        // The port attribute is required. When it is missing, getAttribute returns an empty string
        // and Integer.parseInt throws NumberFormatException.
        return Integer.parseInt(controller.getAttribute("port"));
    }

    // Parser for Server hardware.
    public Server parseServer(Element e) throws ConfigException {
        // Id
        int id = 0;
        DaemonType daemon = null;
        Inet4Address daemon_ip = null;
        int daemon_port = 0;
        Inet4Address experiment_ip = null;

        // id must be an integer, because a missing or non-numeric id throws NumberFormatException.
        id = Integer.parseInt(e.getAttribute("id"));

        // Daemon type
        String daemon_string = e.getAttribute("daemon");
        // The match is exact and case sensitive. Any other value, such as "Client", leaves daemon
        // null, so the server matches none of the daemon checks made by the instance parsers.
        if (daemon_string.equals("client")){
            daemon = DaemonType.CLIENT;
        } else if (daemon_string.equals("server")) {
            daemon = DaemonType.SERVER;
        } else if (daemon_string.equals("controller")) {
            daemon = DaemonType.CONTROLLER;
        }

        // Daemon ip-address.
        try {
            // getByName accepts a literal address or a host name. A name may trigger a lookup, and
            // a name that cannot be resolved leaves daemon_ip null rather than failing.
            daemon_ip = (Inet4Address) Inet4Address.getByName(e.getAttribute("daemon_ip"));
        } catch (UnknownHostException ex) {
            // Address stays null if it cannot be resolved
        }

        // Daemon port, 0 if not given
        if (e.hasAttribute("daemon_port")) {
            daemon_port = Integer.parseInt(e.getAttribute("daemon_port"));
        }

        // Ip address for experiment
        try {
            // Same handling as daemon_ip: an unresolvable experiment_ip stays null. A null
            // experiment address on a controller makes instance parsing fail later when that
            // address is needed.
            experiment_ip = (Inet4Address) Inet4Address.getByName(e.getAttribute("experiment_ip"));
        } catch (UnknownHostException ex) {
            // Address stays null if it cannot be resolved
        }

        return new Server(id, daemon, daemon_ip, daemon_port, experiment_ip);
    }

    // Parser for Switch hardware.

    public Switch parseSwitch(Element e) throws ConfigException {
        Inet4Address config_ip = null;
        Inet4Address experiment_ip = null;
        // The standard SNMP agent port, used when no port is configured.
        int snmp_connection_port = Switch.SNMP_STANDARD_TCP_PORT;

        int id = Integer.parseInt(e.getAttribute("id"));

        // Configuration ip-address
        try {
            config_ip = (Inet4Address) Inet4Address.getByName(e.getAttribute("config_ip"));
        } catch (UnknownHostException ex) {
            // Address stays null if it cannot be resolved
        }

        // Ip address for experiment
        try {
            experiment_ip = (Inet4Address) Inet4Address.getByName(e.getAttribute("experiment_ip"));
        } catch (UnknownHostException ex) {
            // Address stays null if it cannot be resolved
        }

        // SNMP

        boolean snmp_active = Boolean.parseBoolean(e.getAttribute("snmp_active"));
        // The connection port is read only when snmp_active is true. Otherwise it stays at the standard port
        // even if the attribute is present.
        if (snmp_active && e.hasAttribute("snmp_connection_port")) {
            snmp_connection_port = Integer.parseInt(e.getAttribute("snmp_connection_port"));         // Connection port
        }
        int[] snmp_tracking_ports;
        // With tracking off, or without the attribute, the array is empty. With
        // snmp_tracking_ports="1,2,3" it becomes [1, 2, 3]. "1, 2" throws, because
        // Integer.parseInt rejects the leading space in " 2".
        if (!snmp_active || !e.hasAttribute("snmp_tracking_ports")) {
            snmp_tracking_ports = new int[0];                                                         // Tracking ports
        } else {
            String[] liste = e.getAttribute("snmp_tracking_ports").split(",");
            snmp_tracking_ports = new int[liste.length];
            for (int i = 0; i < liste.length; i++) {
                snmp_tracking_ports[i] = Integer.parseInt(liste[i]);
            }
        }

        return new Switch(id, config_ip, experiment_ip, snmp_active,
                snmp_connection_port, snmp_tracking_ports);
    }

    // Parser for ClientInstanceConfig
    public ClientInstanceConfig parseClientInstance(Element e, IHardware[] available_hardware, IRessource[] available_ressources)
            throws ConfigException {
        // quantity and repeat are required integers. When repeat is 0, the interval element is
        // never read, so it may be left out.
        int quantity = Integer.parseInt(e.getElementsByTagName("quantity").item(0).getTextContent());
        int repeat = Integer.parseInt(e.getElementsByTagName("repeat").item(0).getTextContent());
        int interval;
        if (repeat == 0) {
            interval = 0;
        } else {
            interval = Integer.parseInt(e.getElementsByTagName("interval").item(0).getTextContent());
        }

        DistributionType interval_distribution;
        // interval_distribution is optional, and DistributionType.DEFAULT() is used when it is
        // absent.
        if (e.getElementsByTagName("interval_distribution").getLength() > 0) {
            interval_distribution = DistributionType.parseString(e.getElementsByTagName("interval_distribution").item(0).getTextContent());
        } else {
            interval_distribution = DistributionType.DEFAULT();
        }

        Double interval_distribution_parameter;
        // The parameter is read when the distribution requires one, or when it accepts one and the
        // tag is present. A required parameter with no tag makes item(0) null and the call fails.
        if (interval_distribution.getParameterRequired() || (interval_distribution.getParameterOptional() && e.getElementsByTagName("interval_distribution_parameter").getLength() > 0)) {
            interval_distribution_parameter = Double.parseDouble(e.getElementsByTagName("interval_distribution_parameter").item(0).getTextContent());
        } else {
            interval_distribution_parameter = null;
        }

        IntervalType interval_type;
        // interval_type is read only for repeating clients. With repeat 0, the default is used
        // even if the tag is present.
        if (repeat != 0 && e.getElementsByTagName("interval_type").getLength() > 0) {
            interval_type = IntervalType.parseString(e.getElementsByTagName("interval_type").item(0).getTextContent());
        } else {
            interval_type = IntervalType.DEFAULT();
        }

        // priority is required and must be an integer.
        int priority = Integer.parseInt(e.getElementsByTagName("priority").item(0).getTextContent());

        boolean inform_controller = Boolean.parseBoolean(e.getElementsByTagName("inform_controller").item(0).getTextContent());
        InetAddress inform_controller_address = null;
        int inform_controller_delay = 0;
        // The delay is required only when inform_controller is true. A missing tag makes item(0)
        // null, and the resulting NullPointerException is turned into a ConfigException with a
        // readable message.
        if (inform_controller) {
            try {
                inform_controller_delay = Integer.parseInt(e.getElementsByTagName("inform_controller_delay").item(0).getTextContent());
            } catch (NullPointerException exe) {
                throw new ConfigException("If inform_controller flag is true, you must give an delay");
            }

        }

        Server[] hardware;
        // With hardware="1,3", each id is matched against the Server entries in order, and the
        // first Server with that id is taken. A Switch with the same id is ignored. The matched
        // server must have daemon type CLIENT or parsing throws, and an id with no Server throws
        // too. A repeated id puts the same server in the array twice.
        if (e.hasAttribute("hardware")) {
            String[] servers = e.getAttribute("hardware").split(",");
            hardware = new Server[servers.length];
            for (int i = 0; i < servers.length; i++) {

                //lookup the ids of the servers and add this to servers-array:
                int server_id = Integer.parseInt(servers[i]);
                for (IHardware hw : available_hardware) {
                    if (hw instanceof Server) {
                        if (hw.getId() == server_id) {
                            Server s = (Server) hw;
                            if (s.getDaemonType() != DaemonType.CLIENT) {
                                throw new ConfigException("Server does not accept ClientInstances; Server-DaemonType is " + s.getDaemonType());
                            }

                            hardware[i] = s;
                            break;
                        }
                    }
                }
                if (hardware[i] == null) throw new ConfigException("No server with id " + server_id);
            }

        } else {
            //if we have no explicit list; take all hardware which is type-correct:
            ArrayList<Server> found_servers = new ArrayList<>();
            for (IHardware hw : available_hardware) {
                if (hw instanceof Server && ((Server) hw).getDaemonType() == DaemonType.CLIENT) {
                    found_servers.add((Server) hw);
                }
            }
            hardware = found_servers.toArray(new Server[found_servers.size()]);
        }

        /* Resolve inform_controller address from hardware daemons*/
        if (inform_controller) {
            for (IHardware hw : available_hardware) {
                if (hw instanceof Server) {
                    if (((Server) hw).getDaemonType() == DaemonType.CONTROLLER) {
                        inform_controller_address = hw.getExperimentIp();
                        break;
                    }
                }
            }
            if (inform_controller_address == null) {
                throw new ConfigException("No comapp server was found but inform_controller flag was true");
            }
        }

        // Create the action node from action type and action parameters

        Element action_node = (Element) e.getElementsByTagName("action").item(0);
        String action_type_string = action_node.getElementsByTagName("type").item(0).getTextContent();
        ActionType action_type = ActionType.parseString(action_type_string);

        // The full hardware and resource arrays are passed along, as well as the selected servers.
        return new ClientInstanceConfig(quantity, hardware, repeat, interval, interval_distribution,
                interval_distribution_parameter, interval_type, priority, inform_controller, inform_controller_address,
                inform_controller_delay, action_type, action_node, available_hardware, available_ressources);
    }

    /**
     * Builds one server instance. quantity, max_connections, first_port and ressource_type are
     * required. The load type is optional, and when it is given, a load interval and a CONTROLLER
     * server are required as well.
     */
    public ServerInstanceConfig parseServerInstance(Element e, IHardware[] available_hardware, IRessource[] available_ressources) throws ConfigException {
        int quantity = Integer.parseInt(e.getElementsByTagName("quantity").item(0).getTextContent());

        LoadType load_type = null;
        int load_interval = 0;
        InetAddress comapp_address = null;

        // max_connections: The maximum amount of connections the server can serve simultaneously.
        int max_connections = Integer.parseInt(e.getElementsByTagName("max_connections").item(0).getTextContent());

        int first_port = Integer.parseInt(e.getElementsByTagName("first_port").item(0).getTextContent());

        Server[] hardware;
        // Same id lookup as for clients, except that the matched server must have daemon type
        // SERVER. For example, hardware="2" fails if server 2 is a CLIENT.
        if (e.hasAttribute("hardware")) {
            String[] servers = e.getAttribute("hardware").split(",");
            hardware = new Server[servers.length];
            for (int i = 0; i < servers.length; i++) {

                //lookup the ids of the servers and add this to servers-array:
                int server_id = Integer.parseInt(servers[i]);
                for (IHardware hw : available_hardware) {
                    if (hw instanceof Server) {
                        if (hw.getId() == server_id) {
                            Server s = (Server) hw;
                            if (s.getDaemonType() != DaemonType.SERVER) {
                                throw new ConfigException("Server does not accept ServerInstances; Server-DaemonType is " + s.getDaemonType());
                            }

                            hardware[i] = s;
                            break;
                        }
                    }
                }
                if (hardware[i] == null) throw new ConfigException("No server with id " + server_id);
            }

        } else {
            // Try to use all hardware.
            ArrayList<Server> found_servers = new ArrayList<>();
            for (IHardware hw : available_hardware) {
                if (hw instanceof Server && ((Server) hw).getDaemonType() == DaemonType.SERVER) {
                    found_servers.add((Server) hw);
                }
            }
            hardware = found_servers.toArray(new Server[found_servers.size()]);
        }

        // Optional load type; requires a load interval
        if (e.getElementsByTagName("load").getLength() > 0) {
            String load_type_string = e.getElementsByTagName("load").item(0).getTextContent();
            load_type = LoadType.parseString(load_type_string);
            if (e.getElementsByTagName("load_interval").getLength() == 0) throw new ConfigException("No load interval given (but load type was declared)");
            load_interval = Integer.parseInt(e.getElementsByTagName("load_interval").item(0).getTextContent());
        }
        // Only a declared load type needs the controller's experiment address. It comes from the
        // first CONTROLLER server, and a null address there throws.
        if (load_type != null) {
            //try if controller is given:
            for (IHardware hw : available_hardware) {
                if (hw instanceof Server) {
                    if (((Server) hw).getDaemonType() == DaemonType.CONTROLLER) {
                        comapp_address = hw.getExperimentIp();
                        break;
                    }
                }
            }

            if (comapp_address == null) {
                throw new ConfigException("No comapp server was found but load_type was specified");
            }
        }

        // The whole server instance element is passed as action node
        Element action_node = e;
        String ressource_type_string = e.getElementsByTagName("ressource_type").item(0).getTextContent();
        ActionType action_type = ActionType.parseString(ressource_type_string);


        return new ServerInstanceConfig(quantity, hardware, load_type,
                load_interval, comapp_address, max_connections, first_port, action_type, action_node, available_ressources);


    }

}
