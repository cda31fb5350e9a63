/*
 * Checks three action types end to end: an HTTP client that downloads from a web server inside the
 * test, an HTTP server action that creates and deletes its file, and a tcpdump server action that
 * starts and stops a process. Server actions come from a config with one instance through
 * serverAction. Each test gets a new log named action, and the tcpdump test reads that log back.
 */
package rennevik.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import rennevik.TestConfig;
import rennevik.app.Log;
import rennevik.config.ClientConfig;
import rennevik.config.ExperimentConfig;
import rennevik.config.ServerConfig;

class ActionTest {

	@BeforeEach
	void log() {
		Log.create("action");
	}

	/**
	 * Builds a server instance of the given type on port 28200 with five connections and no load
	 * element, then returns the action config of the first instance of hardware 2.
	 */
	private static ServerActionConfig serverAction(String type, String files) throws Exception {
		ExperimentConfig config = TestConfig.experiment(files, TestConfig.serverInstance(type, 28200, 5, ""), "");
		return ((ServerConfig) TestConfig.configOf(config, 2)).getInstances()[0].getActionConfig();
	}

	@Test
	void httpClientDownloadsEveryFile() throws Exception {
		HttpServer web_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web_server.createContext("/", exchange -> {
			// Answers /a.bin with 300 zero bytes and any other path with 500, the sizes given in
			// TestConfig.FILES.
			byte[] body = new byte[exchange.getRequestURI().getPath().equals("/a.bin") ? 300 : 500];
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		web_server.start();
		ExperimentConfig config = TestConfig.experiment(TestConfig.FILES, "",
				TestConfig.clientInstance("http", web_server.getAddress().getPort(), 0, 0, "fixed", false));
		ClientActionHandler handler = ((ClientConfig) TestConfig.configOf(config, 3)).getInstances()[0].getActionConfig()
				.generateActionHandler(TestConfig.freePort());
		// The result of operate starts with the byte count, so 300 plus 500 gives 800B.
		assertEquals("800B", handler.operate().split(" ")[0]);
		web_server.stop(0);
	}

	@Test
	void httpServerPreparesAndRemovesItsFiles() throws Exception {
		// instancePreperations writes into this directory, so the directory has to exist first.
		Files.createDirectories(Path.of("/home/user/htdocs"));
		Path file = Path.of("/home/user/htdocs/rennevik-test.bin");
		ServerActionConfig action = serverAction("http", "<file id=\"1\" name=\"rennevik-test.bin\" size=\"2097152\"/>");
		action.instancePreperations();
		// 2097152 bytes is 2 MiB, the size given in the file element.
		assertEquals(2097152, Files.size(file));
		action.instanceCleanup();
		assertFalse(Files.exists(file));
	}

	@Test
	void tcpdumpRunsFromPreparationsToCleanup() throws Exception {
		ServerActionConfig action = serverAction("tcpdump", TestConfig.FILES);
		action.instancePreperations();
		// a server instance with a load type sends its action config in the Hello to the ComApp
		new ObjectOutputStream(OutputStream.nullOutputStream()).writeObject(action);
		// Gives the process time to start before cleanup stops it.
		Thread.sleep(1000);
		action.instanceCleanup();
		// Both the start and the stop are checked through the log lines that the action writes.
		assertTrue(Log.readCurrentFile().stream().anyMatch(l -> l.endsWith(" Started tcpdump command line process")));
		assertTrue(Log.readCurrentFile().stream().anyMatch(l -> l.endsWith(" Stopped tcpdump command line process")));
	}
}
