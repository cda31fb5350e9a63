/*
 * Drives ServerAppRole through its states with a real ExperimentDaemon, while the test plays the
 * experiment controller over an object stream. After a Hello the daemon relays each role message
 * to the controller socket, so every state change is matched by a message read here. One test
 * serves a client until the role finishes; the other shows that a bound port sends the role back
 * to IDLE.
 */
package rennevik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rennevik.TestConfig;
import rennevik.action.ClientActionHandler;
import rennevik.app.App;
import rennevik.app.AppState;
import rennevik.app.ExperimentDaemon;
import rennevik.app.Log;
import rennevik.config.ClientConfig;
import rennevik.config.ExperimentConfig;
import rennevik.experiment_communication.Hello;
import rennevik.experiment_communication.IExperimentCommunicationProtocol;
import rennevik.experiment_communication.MessageType;
import rennevik.experiment_communication.StartExperiment;

/**
 * The server role as the daemon runs it, with this test as the experiment controller
 */
class ServerAppRoleTest {

	/**
	 * Shared by all tests; App reaches it through a static field set in startDaemon.
	 */
	private static ExperimentDaemon daemon;
	private static int daemon_port;

	@BeforeAll
	static void startDaemon() throws Exception {
		Log.create("test");
		daemon_port = TestConfig.freePort();
		daemon = new ExperimentDaemon(daemon_port);
		daemon.setDaemon(true);
		daemon.start();
		// App has no setter for the daemon, so reflection installs this instance; roles then send
		// their replies through it.
		Field field = App.class.getDeclaredField("experiment_daemon");
		field.setAccessible(true);
		field.set(null, daemon);
		// Lets the daemon thread open its listening socket before the first test connects.
		Thread.sleep(300);
	}

	private static IExperimentCommunicationProtocol read(ObjectInputStream input) throws Exception {
		return (IExperimentCommunicationProtocol) input.readObject();
	}

	@Test
	void servesUntilTheEndOfTheDuration() throws Exception {
		int port = TestConfig.freePort();
		ExperimentConfig config = TestConfig.experiment(TestConfig.FILES, TestConfig.serverInstance("file", port, 5, ""),
				TestConfig.clientInstance("file", port, 0, 0, "fixed", false));
		try (Socket controller = new Socket("127.0.0.1", daemon_port)) {
			ObjectOutputStream output = new ObjectOutputStream(controller.getOutputStream());
			ObjectInputStream input = new ObjectInputStream(controller.getInputStream());
			// The controller names hardware server 1, and the role run below uses config index 2,
			// the server config.
			output.writeObject(new Hello(config.getHardwareServers()[1]));
			assertEquals(MessageType.HELLO_REPLY, read(input).getMessageType());

			// Built only after HELLO_REPLY, so its CONFIG_PARSE_OK has a controller connection to
			// go to.
			ServerAppRole role = new ServerAppRole(TestConfig.configOf(config, 2));
			role.handle_config_rcv();
			assertEquals(AppState.CONFIG_RDY, role.nextState());
			assertEquals(MessageType.CONFIG_PARSE_OK, read(input).getMessageType());
			// Sent before handle_config_rdy runs, so the start message is already waiting and the
			// test needs no extra thread.
			output.writeObject(new StartExperiment());
			role.handle_config_rdy();
			assertEquals(AppState.RUNNING, role.nextState());

			// The client runs on its own thread because handle_running blocks the test thread
			// until the role finishes.
			Thread client = new Thread(() -> {
				ClientActionHandler handler = ((ClientConfig) TestConfig.configOf(config, 3)).getInstances()[0]
						.getActionConfig().generateActionHandler(30100);
				Log.write("client: " + handler.operate());
			});
			long start = System.currentTimeMillis();
			client.start();
			role.handle_running();
			client.join();
			// The role must keep serving for at least five seconds and not return as soon as the
			// only client is done.
			assertTrue(System.currentTimeMillis() - start >= 5000);
			assertEquals(AppState.IDLE, role.nextState());
			assertEquals(MessageType.FINISHED_EXPERIMENT, read(input).getMessageType());
			// The client's log line proves it got the full 800 bytes while the role ran.
			assertTrue(Log.readCurrentFile().stream().anyMatch(l -> l.contains("client: 800B received")));
		}
	}

	@Test
	void refusesAConfigWhosePortIsTaken() throws Exception {
		// Port 0 takes a free ephemeral port, and the open socket keeps it taken while the role
		// parses its config.
		try (ServerSocket taken = new ServerSocket(0)) {
			ExperimentConfig config = TestConfig.experiment(TestConfig.FILES,
					TestConfig.serverInstance("file", taken.getLocalPort(), 5, ""), "");
			ServerAppRole role = new ServerAppRole(TestConfig.configOf(config, 2));
			role.handle_config_rcv();
			assertEquals(AppState.IDLE, role.nextState());
		}
	}
}
