/*
 * Runs a ServerInstance on a free port and talks to it with raw sockets, an action handler and a
 * MySQL table. A request is a count byte followed by that many file ids; the server writes the
 * reply bytes and closes the connection. The tests cover reply sizes, skipping unknown ids, the
 * max_connections limit and load reports written to the database by the server communication
 * module. Each test stops its server with setInterrupt and a bounded join.
 */
package rennevik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rennevik.TestConfig;
import rennevik.action.ClientActionHandler;
import rennevik.app.Log;
import rennevik.comapp.DB;
import rennevik.comapp.Module;
import rennevik.comapp_modules.server_communication.ServerCommunicationConfig;
import rennevik.config.ClientConfig;
import rennevik.config.ExperimentConfig;
import rennevik.config.ServerConfig;

class ServerInstanceTest {

	@BeforeAll
	static void log() {
		Log.create("test");
	}

	static ServerInstance startServer(ExperimentConfig config, int port) throws Exception {
		// Index 2 of the experiment is the server config; its first instance is the one under
		// test.
		ServerInstance server = new ServerInstance(((ServerConfig) TestConfig.configOf(config, 2)).getInstances()[0], port, false);
		server.start();
		return server;
	}

	static void stop(ServerInstance server) throws InterruptedException {
		// The join waits at most five seconds, so a server that does not stop cannot hang the run.
		server.setInterrupt();
		server.join(5000);
	}

	@Test
	void servesTheRequestedFiles() throws Exception {
		int port = TestConfig.freePort();
		ExperimentConfig config = TestConfig.experiment(TestConfig.FILES, TestConfig.serverInstance("file", port, 5, ""),
				TestConfig.clientInstance("file", port, 0, 0, "fixed", false));
		ServerInstance server = startServer(config, port);

		ClientActionHandler handler = ((ClientConfig) TestConfig.configOf(config, 3)).getInstances()[0].getActionConfig()
				.generateActionHandler(TestConfig.freePort());
		// The handler's result starts with the bytes received, 800 for the files the client asks
		// for.
		assertEquals("800B", handler.operate().split(" ")[0]);
		stop(server);
	}

	/**
	 * Returns how many bytes arrive before the server closes; the five-second timeout turns a
	 * stalled reply into a failure.
	 */
	static int replyLength(int port, byte... request) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(request);
			return socket.getInputStream().readAllBytes().length;
		}
	}

	@Test
	void drawsReplyLengthsFromTheDistributionsAndSkipsUnknownFiles() throws Exception {
		int port = TestConfig.freePort();
		ServerInstance server = startServer(TestConfig.experiment(
				"<file id=\"1\" name=\"a.bin\" size=\"1000\" distribution=\"normal\" distribution_parameter=\"1\"/>"
				+ "<file id=\"2\" name=\"b.bin\" size=\"100\" distribution=\"hypergeometric\" distribution_parameter=\"50\"/>",
				TestConfig.serverInstance("file", port, 5, ""), ""), port);
		// id 3 is no file of the server
		int normal = replyLength(port, (byte) 2, (byte) 3, (byte) 1);
		// Count 2 names ids 3 and 1; id 3 is skipped, so only file 1 is sent, about 1000 bytes
		// with spread 1.
		assertTrue(normal >= 990 && normal <= 1010, "normal, mean 1000: " + normal);
		int hypergeometric = replyLength(port, (byte) 1, (byte) 2);
		// Count 1 names id 2, so the reply length is drawn for file 2, between 1 and 50 bytes.
		assertTrue(hypergeometric > 0 && hypergeometric <= 50, "hypergeometric, 50 of 100 drawn 50 times: " + hypergeometric);
		stop(server);
	}

	@Test
	void servesAtMostMaxConnectionsAtOnce() throws Exception {
		int port = TestConfig.freePort();
		ServerInstance server = startServer(TestConfig.experiment(TestConfig.FILES,
				TestConfig.serverInstance("file", port, 1, ""), ""), port);
		try (Socket first = new Socket("127.0.0.1", port); Socket second = new Socket("127.0.0.1", port)) {
			// Lets the server accept both connections, so the first holds the single handler and
			// the second waits.
			Thread.sleep(200);
			// the first connection holds the only handler while it sends no request
			second.getOutputStream().write(new byte[] {1, 2});
			second.setSoTimeout(700);
			InputStream second_input = second.getInputStream();
			// The second request is queued, not served, so no byte arrives within 700 ms.
			assertThrows(SocketTimeoutException.class, second_input::read);

			first.getOutputStream().write(new byte[] {1, 1});
			// File 1 is 300 bytes; once this reply is done and the handler is free, the second
			// connection is served.
			assertEquals(300, first.getInputStream().readAllBytes().length);
			second.setSoTimeout(5000);
			// The queued request for file 2 is answered with 500 bytes after the first connection
			// closes.
			assertEquals(500, second_input.readAllBytes().length);
		}
		stop(server);
	}

	@Test
	void reportsItsLoadToTheComApp() throws Exception {
		DB.init(true);
		int port = TestConfig.freePort();
		ServerInstance server = startServer(TestConfig.experiment(TestConfig.FILES,
				TestConfig.serverInstance("file", port, 5, "<load>max_connections</load><load_interval>50</load_interval>"), ""), port);
		// the ComApp may start listening after the server instances
		Thread.sleep(300);
		// Started after the server so the server's first load report can reach it.
		Module<?> server_communication = new ServerCommunicationConfig(true).generateModule();
		server_communication.start();

		try (Socket connection = new Socket("127.0.0.1", port);
				Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/rennevik", "l7sdntestuser", "root")) {
			// an open connection without a request keeps one handler running
			Thread.sleep(800);
			ResultSet row = db.createStatement().executeQuery("SELECT * FROM servers");
			row.next();
			assertEquals(port, row.getInt("port"));
			assertEquals(5, row.getInt("max_connections"));
			// The one open connection without a request is the only one counted.
			assertEquals(1, row.getLong("current_connections"));
		}
		stop(server);
		// The module is stopped after the server, so it cannot receive reports once it has gone.
		server_communication.setInterrupt();
		server_communication.join(5000);
	}
}
