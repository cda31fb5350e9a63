/*
 * Writes XML experiment configs to temporary files and reads them back through the same argument
 * path the program uses, so tests get real ExperimentConfig objects. experiment places the file,
 * server-instance and client-instance fragments from serverInstance and clientInstance into a
 * fixed layout of three daemons, and configOf then picks out one daemon's share. read stores the
 * file path in App's static args field, so each call replaces the arguments that any later
 * readConfig call sees.
 */
package rennevik;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import rennevik.app.App;
import rennevik.config.ExperimentConfig;
import rennevik.config.IHardwareConfig;

/**
 * Builds configs for the tests the way the controller does: an XML file read by
 * ExperimentConfig.readConfig, split by generateConfigForHardware.
 */
public final class TestConfig {

	/**
	 * Two files of 300 and 500 bytes, so a client that fetches both reports 800 bytes in total.
	 */
	public static final String FILES = "<file id=\"1\" name=\"a.bin\" size=\"300\"/><file id=\"2\" name=\"b.bin\" size=\"500\"/>";
	/**
	 * Refers to the two files of FILES by id only; both instance builders use it as their
	 * ressource or file list.
	 */
	public static final String BOTH_FILES = "<file id=\"1\"/><file id=\"2\"/>";

	private TestConfig() {}

	/** Sets the program arguments as App.main does. */
	public static void setArgs(String... args) throws ReflectiveOperationException {
		// App keeps args in a private static field, so reflection sets it without running main;
		// passing null as the target works because the field is static.
		Field field = App.class.getDeclaredField("args");
		field.setAccessible(true);
		// The cast to Object passes the array as the single value instead of spreading it as
		// varargs.
		field.set(null, (Object) args);
	}

	public static ExperimentConfig read(String xml) throws Exception {
		// Each call writes a new temporary file, so configs from different tests never share a
		// file.
		Path file = Files.createTempFile("rennevik", ".xml");
		Files.writeString(file, xml);
		// readConfig loads the config from the second argument.
		setArgs("expcontr", file.toString());
		return ExperimentConfig.readConfig();
	}

	/**
	 * A version 1.0 config with a ComApp (1), a server (2) and a client (3) daemon on this machine.
	 */
	public static ExperimentConfig experiment(String files, String server_instance, String client_instance) throws Exception {
		return read("<experiment version=\"1.0\"><title>Test</title><time type=\"fixed\" limit=\"5\"/><hardware>"
				+ "<server id=\"1\" daemon=\"controller\" daemon_ip=\"127.0.0.1\" experiment_ip=\"127.0.0.1\"/>"
				+ "<server id=\"2\" daemon=\"server\" daemon_ip=\"127.0.0.1\" experiment_ip=\"127.0.0.1\"/>"
				+ "<server id=\"3\" daemon=\"client\" daemon_ip=\"127.0.0.1\" experiment_ip=\"127.0.0.1\"/>"
				+ "</hardware><ressources><files>" + files + "</files></ressources><config><servers>" + server_instance
				+ "</servers><clients>" + client_instance + "</clients>"
				+ "<controller port=\"28990\"><reset>true</reset></controller></config></experiment>");
	}

	/**
	 * Builds one server_instance on first_port with both files as ressources; load is inserted as
	 * raw text, so pass an XML element or an empty string.
	 */
	public static String serverInstance(String type, int port, int max_connections, String load) {
		return "<server_instance><quantity>1</quantity><max_connections>" + max_connections + "</max_connections><first_port>"
				+ port + "</first_port>" + load + "<ressource_type>" + type + "</ressource_type><ressources>" + BOTH_FILES
				+ "</ressources></server_instance>";
	}

	/**
	 * Builds one client_instance with priority 3 whose action targets hardware 2 at server_port
	 * and requests both files; the boolean prints as true or false.
	 */
	public static String clientInstance(String type, int server_port, int repeat, int interval, String interval_type, boolean inform_controller) {
		return "<client_instance><quantity>1</quantity><repeat>" + repeat + "</repeat><interval>" + interval
				+ "</interval><interval_type>" + interval_type + "</interval_type><priority>3</priority><inform_controller>"
				+ inform_controller + "</inform_controller><inform_controller_delay>0</inform_controller_delay><action><type>"
				+ type + "</type><server id=\"2\" port=\"" + server_port + "\"/><files>" + BOTH_FILES + "</files></action></client_instance>";
	}

	/** The config of hardware id (1 ComApp, 2 server, 3 client) */
	public static IHardwareConfig configOf(ExperimentConfig config, int id) {
		// The ids in experiment run 1 to 3 in order, so id 2 maps to index 1, the server daemon.
		return config.generateConfigForHardware(config.getHardwareServers()[id - 1]);
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system choose a free port; the socket closes before the method returns,
		// so the port is free when chosen but not reserved afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
