/*
 * Reads the example localhost config and checks the parsed values and the config that
 * generateConfigForHardware gives each of the three hardware servers: controller settings and
 * modules for the ComApp, instances and ressources for the server, and for the client an instance
 * whose action points at the server's port. The second test shows inputs that end in
 * ConfigException: an unsupported version, text that is not XML, a missing file, and a server
 * without a daemon type. Every read goes through App's args, so setArgs has to come before
 * readConfig.
 */
package rennevik.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Inet4Address;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rennevik.TestConfig;
import rennevik.action.file.FileClientConfig;
import rennevik.action.file.FileServerConfig;
import rennevik.app.Log;
import rennevik.comapp_modules.ofrest_enabler.OfrestEnablerConfig;

class ExperimentConfigTest {

	@BeforeAll
	static void log() {
		Log.create("test");
	}

	@Test
	void readsTheExampleAndGivesEachDaemonItsConfig() throws Exception {
		TestConfig.setArgs("expcontr", "examples/localhost.xml");
		ExperimentConfig config = ExperimentConfig.readConfig();

		assertEquals(1, config.getRepetitionNumber());
		assertTrue(config.isSnmpActive());
		assertEquals(1, config.getSnmpVersion());
		assertEquals(2, config.getSnmpOids().length);
		assertEquals(3, config.getHardwareServers().length);
		Switch sw = config.getHardwareSwitches()[0];
		assertEquals(1161, sw.getSnmpConnectionPort());
		// The switch tracks only port 1 over SNMP.
		assertArrayEquals(new int[] {1}, sw.getSnmpTrackingPorts());
		// Only the start of the identification is checked: the title followed by a value beginning
		// with 20.
		assertTrue(config.getExperimentIdentification().startsWith("Localhost experiment 20"));

		ComAppConfig comapp = (ComAppConfig) TestConfig.configOf(config, 1);
		assertEquals(HardwareConfigType.COMAPP, comapp.getConfigType());
		assertEquals(28990, comapp.getControllerPort());
		assertTrue(comapp.isReset());
		// The first module of the ComApp is an ofrest_enabler.
		assertTrue(comapp.getModuleConfigs()[0] instanceof OfrestEnablerConfig);

		ServerConfig server = (ServerConfig) TestConfig.configOf(config, 2);
		assertEquals(HardwareConfigType.SERVER, server.getConfigType());
		assertEquals(2, server.getRessources().length);
		assertEquals(1, server.getInstances().length);
		ServerInstanceConfig server_instance = server.getInstances()[0];
		// The example has quantity 2, unlike the 1 that TestConfig.serverInstance writes.
		assertEquals(2, server_instance.getQuantity());
		assertEquals(28100, server_instance.getFirstPort());
		assertEquals(LoadType.MAX_CONNECTIONS, server_instance.getLoadType());
		assertEquals(2, ((FileServerConfig) server_instance.getActionConfig()).getFiles().length);
		assertTrue(server.isCollectLogsInFolder());
		assertEquals(5, server.getDurationLimit());

		ClientConfig client = (ClientConfig) TestConfig.configOf(config, 3);
		assertEquals(HardwareConfigType.CLIENT, client.getConfigType());
		ClientInstanceConfig client_instance = client.getInstances()[0];
		assertEquals(2, client_instance.getRepeat());
		assertTrue(client_instance.isInformController());
		// The client informs the experiment IP of hardware 1, the ComApp.
		assertEquals(config.getHardwareServers()[0].getExperimentIp(), client_instance.getInformControllerAddress());
		FileClientConfig action = (FileClientConfig) client_instance.getActionConfig();
		// The request port equals the server instance's first port, 28100.
		assertEquals(28100, action.getRequestPort());
		assertEquals(2, action.getRequestRessources().length);
	}

	@Test
	void refusesUnusableConfigs() throws Exception {
		String example = Files.readString(Path.of("examples/localhost.xml"));
		// version 1.1 does not take server instances
		ConfigException e = assertThrows(ConfigException.class, () -> TestConfig.read(example.replace("<experiment version=\"1.0\">", "<experiment version=\"1.1\">")));
		// The message names the version that was refused.
		assertEquals("Config version 1.1 not yet supported", e.getMessage());
		// Version 2.0 fails as well; its message is not checked.
		assertThrows(ConfigException.class, () -> TestConfig.read(example.replace("<experiment version=\"1.0\">", "<experiment version=\"2.0\">")));
		assertThrows(ConfigException.class, () -> TestConfig.read("no xml"));
		// missing.xml does not exist, so readConfig fails.
		TestConfig.setArgs("expcontr", "missing.xml");
		assertThrows(ConfigException.class, ExperimentConfig::readConfig);

		ExperimentConfig config = TestConfig.read(example);
		// A server with id 9, a null daemon type and no experiment IP, which
		// generateConfigForHardware has to reject.
		Server without_daemon = new Server(9, null, (Inet4Address) Inet4Address.getByName("127.0.0.1"), null);
		assertThrows(ConfigException.class, () -> config.generateConfigForHardware(without_daemon));
	}
}
