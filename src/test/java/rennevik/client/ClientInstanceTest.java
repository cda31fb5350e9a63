/*
 * Runs ClientInstance threads against local sockets: a ServerInstance serving the file action, a
 * plain ServerSocket on port 28997 that receives the client's signaling message, and a slow
 * accepting socket that records when each connection starts and ends. client builds the instance
 * of hardware 3 with a free outgoing port and the loopback address.
 */
package rennevik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectInputStream;
import java.net.Inet4Address;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rennevik.TestConfig;
import rennevik.action.ActionType;
import rennevik.app.Log;
import rennevik.comapp.signaling_protocol.SignalingMessage;
import rennevik.config.ClientConfig;
import rennevik.config.ExperimentConfig;
import rennevik.config.ServerConfig;
import rennevik.server.ServerInstance;

class ClientInstanceTest {

	@BeforeEach
	void log() {
		Log.create("test");
	}

	static ClientInstance client(ExperimentConfig config) throws Exception {
		// The outgoing port is a free port, which announcesItselfToTheComApp compares with
		// getOutgoingPort.
		return new ClientInstance(((ClientConfig) TestConfig.configOf(config, 3)).getInstances()[0], TestConfig.freePort(),
				(Inet4Address) Inet4Address.getByName("127.0.0.1"));
	}

	@Test
	void runsItsActionOnceAndThenRepeatMoreTimes() throws Exception {
		int port = TestConfig.freePort();
		ExperimentConfig config = TestConfig.experiment(TestConfig.FILES, TestConfig.serverInstance("file", port, 5, ""),
				TestConfig.clientInstance("file", port, 2, 100, "fixed", false));
		ServerInstance server = new ServerInstance(((ServerConfig) TestConfig.configOf(config, 2)).getInstances()[0], port, false);
		server.start();
		// Lines logged after this go to a new log, which the count at the end reads.
		Log.create("client_repeat");
		ClientInstance client = client(config);
		client.start();
		client.join(10000);
		server.setInterrupt();
		server.join(5000);

		// A repeat of 2 means one first run plus two repeats, so three lines report 800B (300 plus
		// 500); the delay can be negative, which the optional minus allows.
		assertEquals(3, Log.readCurrentFile().stream().filter(l -> l.matches("\\S+ 800B received with delay of -?\\d+ms")).count());
	}

	@Test
	void announcesItselfToTheComApp() throws Exception {
		ExperimentConfig config = TestConfig.experiment(TestConfig.FILES, "",
				TestConfig.clientInstance("file", TestConfig.freePort(), 0, 0, "fixed", true));
		// The client instance sends its signaling message to this port, as the accept below shows.
		try (ServerSocket comapp = new ServerSocket(28997)) {
			comapp.setSoTimeout(5000);
			ClientInstance client = client(config);
			client.start();
			try (Socket socket = comapp.accept()) {
				SignalingMessage message = (SignalingMessage) new ObjectInputStream(socket.getInputStream()).readObject();
				// The announced client port is the outgoing port the instance was built with.
				assertEquals(client.getOutgoingPort(), message.getClientPort());
				assertEquals(3, message.getPriority());
				assertEquals(ActionType.FILE, message.getAction().getActionType());
			}
			client.join(5000);
		}
	}

	/**
	 * Times between the end of the first run and the start of the second, against a server which
	 * takes 600ms for each request; the interval is 400ms.
	 */
	static long gapAfterSlowRun(String interval_type) throws Exception {
		// Each accepted connection adds two entries, the accept time and the close time, so index
		// 1 is the end of the first run and index 2 the start of the second.
		List<Long> times = new ArrayList<>();
		try (ServerSocket server = new ServerSocket(0)) {
			Thread slow_server = new Thread(() -> {
				for (int i = 0; i < 2; i++) {
					try (Socket socket = server.accept()) {
						times.add(System.currentTimeMillis());
						// Holding each request for 600ms, longer than the 400ms interval, is what
						// separates the two interval types.
						Thread.sleep(600);
					} catch (Exception e) {
						// Ends the thread if accept or the sleep throws.
						return;
					}
					times.add(System.currentTimeMillis());
				}
			});
			slow_server.start();
			ClientInstance client = client(TestConfig.experiment(TestConfig.FILES, "",
					TestConfig.clientInstance("file", server.getLocalPort(), 1, 400, interval_type, false)));
			client.start();
			client.join(10000);
			slow_server.join(10000);
		}
		return times.get(2) - times.get(1);
	}

	@Test
	void fixedIntervalsCountFromTheStartDynamicFromTheEnd() throws Exception {
		// With a dynamic interval the second request starts at least 400ms after the first ends;
		// with a fixed interval counted from the first start at t=0 it is due at 400ms, which has
		// passed by the 600ms end, so the gap is under 400.
		assertTrue(gapAfterSlowRun("dynamic") >= 400);
		assertTrue(gapAfterSlowRun("fixed") < 400);
	}
}
