/*
 * Runs App.main as the experiment controller against three daemons inside the test, each a thread
 * answering the experiment protocol on its own ServerSocket. daemons rewrites the daemon ports of
 * the example config to those sockets and saves the result as a temporary file, and System.setIn
 * supplies the controller's standard input. In one test both repetitions finish, and the log must
 * show each daemon finishing and in state RUNNING. In the other the daemons refuse every config
 * after the first, and the log must show a single start, a close by MAX_PENALTY and two end
 * summaries.
 */
package rennevik.experiment_controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import rennevik.app.App;
import rennevik.app.AppState;
import rennevik.app.Log;
import rennevik.config.IHardware;
import rennevik.experiment_communication.ConfigParseError;
import rennevik.experiment_communication.ConfigParseOK;
import rennevik.experiment_communication.FinishedExperiment;
import rennevik.experiment_communication.HelloReply;
import rennevik.experiment_communication.IExperimentCommunicationProtocol;
import rennevik.experiment_communication.StatusUpdate;

/**
 * The controller as App runs it, against in-test daemons that answer the protocol. A daemon finishes
 * its first repetition only after it was asked for its status, or, if it refuses later configs, at
 * once.
 */
class ExperimentControllerTest {

	/**
	 * Loops over connections forever; asked and configs live across connections, so a later
	 * repetition sees what earlier ones did.
	 */
	private static void daemon(ServerSocket server_socket, boolean refuse_later_configs) {
		boolean asked = false;
		int configs = 0;
		while (true) {
			// Each accepted connection is one repetition's session; the read fails when the
			// controller closes, which drops to the catch.
			try (Socket socket = server_socket.accept()) {
				ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
				ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
				// Set by the Hello and echoed in every later reply of the session.
				IHardware hardware = null;
				while (true) {
					IExperimentCommunicationProtocol msg = (IExperimentCommunicationProtocol) input.readObject();
					switch (msg.getMessageType()) {
					case HELLO:
						hardware = msg.getHardware();
						output.writeObject(new HelloReply(hardware));
						break;
					case CONFIG_MESSAGE:
						configs++;
						// With refusal on, the first config gets ConfigParseOK and the second and
						// every later one gets ConfigParseError.
						output.writeObject(refuse_later_configs && configs > 1 ? new ConfigParseError(hardware) : new ConfigParseOK(hardware));
						break;
					case STATUS_REQUEST:
						output.writeObject(new StatusUpdate(AppState.RUNNING, null));
						// The status reply is followed at once by the finish, and asked makes any
						// later START_EXPERIMENT finish at once.
						asked = true;
						output.writeObject(new FinishedExperiment(hardware));
						break;
					case START_EXPERIMENT:
						// Without an earlier status request a start gets no answer, so in the
						// first repetition the controller only sees a finish after asking for
						// status.
						if (asked || refuse_later_configs) output.writeObject(new FinishedExperiment(hardware));
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				// the controller closed the connection: wait for the next repetition
			}
		}
	}

	/** Starts the daemons of the config and returns the config with their ports */
	private static Path daemons(String xml, boolean refuse_later_configs) throws Exception {
		// For ids 1 to 3, replaces daemon_port 2900 followed by the id with the port of a new
		// socket, which stays open for the daemon thread.
		for (int id = 1; id <= 3; id++) {
			ServerSocket server_socket = new ServerSocket(0);
			xml = xml.replace("daemon_port=\"2900" + id + "\"", "daemon_port=\"" + server_socket.getLocalPort() + "\"");
			Thread daemon = new Thread(() -> daemon(server_socket, refuse_later_configs));
			// Daemon threads, because their loops never end and must not keep the JVM running.
			daemon.setDaemon(true);
			daemon.start();
		}
		Path config = Files.createTempFile("rennevik", ".xml");
		Files.writeString(config, xml);
		return config;
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void runsEveryRepetitionAndLogsTheStateOfEachDaemon() throws Exception {
		// Every active element set to true in the example is switched to false before the daemons
		// start.
		Path config = daemons(Files.readString(Path.of("examples/localhost.xml")).replace("<active>true</active>", "<active>false</active>"), false);
		// The single status line is what makes each daemon report RUNNING and then finish its
		// first repetition.
		System.setIn(new ByteArrayInputStream("status\n".getBytes()));

		App.main(new String[] {"expcontr", config.toString()});

		List<String> log = Log.readCurrentFile();
		// The preparation line of the last repetition ends with 2 of 2.
		assertTrue(log.stream().anyMatch(l -> l.contains("Prepare experiment 'Localhost experiment") && l.endsWith(" 2 of 2")));
		for (int id = 1; id <= 3; id++) {
			String finished = "Server " + id + " finished experiment";
			// One finish per daemon and repetition, two repetitions in all.
			assertEquals(2, log.stream().filter(l -> l.endsWith(finished)).count());
			String state = "Server " + id + " is in state RUNNING";
			assertTrue(log.stream().anyMatch(l -> l.endsWith(state)), state);
		}
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void stopsOnConfigErrorsAndSummarisesTheRepetitionsRun() throws Exception {
		Path config = daemons(Files.readString(Path.of("examples/localhost.xml")), true);
		// Empty input sends no status command, so the first repetition finishes only because
		// refusing daemons answer the start at once.
		System.setIn(new ByteArrayInputStream(new byte[0]));

		App.main(new String[] {"expcontr", config.toString()});

		List<String> log = Log.readCurrentFile();
		// Only the first repetition starts; the config errors of the second stop the run before
		// another start.
		assertEquals(1, log.stream().filter(l -> l.endsWith("Start experiment now")).count());
		assertTrue(log.stream().anyMatch(l -> l.endsWith(" Closed by MAX_PENALTY")));
		// Two summary lines for port 1 of switch 4, as many as the example's SNMP OIDs.
		assertEquals(2, log.stream().filter(l -> l.contains(" End-Summary SWITCH 4 PORT 1 OID ")).count());
	}
}
