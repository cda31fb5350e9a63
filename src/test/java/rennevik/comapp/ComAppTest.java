/*
 * Exercises the ComApp's DB class and two of its network modules against a local MySQL database
 * and real sockets. Each test opens its own JDBC connection to read the tables directly, and
 * DB.init(true) empties the tables so that counts start at zero. The database tests check the rows
 * for servers, clients and their ressources, and that many updates, also from concurrent threads
 * after forceDisconnect, run over few server connections. The module tests check that the server
 * communication module closes on an object that is not a message, and that the row id of a
 * signaled client reaches a controller socket.
 */
package rennevik.comapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rennevik.TestConfig;
import rennevik.app.Log;
import rennevik.client.ClientInstance;
import rennevik.comapp_modules.client_signaling.ClientSignalingConfig;
import rennevik.comapp_modules.server_communication.ServerCommunicationConfig;
import rennevik.config.ClientConfig;
import rennevik.config.ClientInstanceConfig;
import rennevik.config.ExperimentConfig;
import rennevik.config.LoadType;
import rennevik.config.ServerConfig;

class ComAppTest {

	private Connection db;

	@BeforeEach
	void connect() throws SQLException {
		Log.create("test");
		// This connection is separate from DB's own, so THREADS_CONNECTED also counts it.
		db = DriverManager.getConnection("jdbc:mysql://localhost:3306/rennevik", "l7sdntestuser", "root");
	}

	@AfterEach
	void close() throws SQLException {
		db.close();
	}

	/**
	 * Reads column 1 of the first row as a long; used for COUNT(*) and for lookups of a single
	 * value.
	 */
	private long count(String sql) throws SQLException {
		ResultSet result = db.createStatement().executeQuery(sql);
		result.next();
		return result.getLong(1);
	}

	@Test
	void keepsServersAndClientsWithTheirRessources() throws Exception {
		ExperimentConfig config = TestConfig.experiment(TestConfig.FILES, TestConfig.serverInstance("file", 28100, 5, ""),
				TestConfig.clientInstance("file", 28100, 0, 0, "fixed", false));
		InetAddress localhost = InetAddress.getByName("127.0.0.1");
		// init(true) clears the tables, as the zero total after the second call shows.
		assertTrue(DB.init(true));
		int server_id = DB.addServer(localhost, 28100, 5, LoadType.MAX_CONNECTIONS,
				((ServerConfig) TestConfig.configOf(config, 2)).getInstances()[0].getActionConfig());
		int client_id = DB.addClient(localhost, 30000, 3, localhost, 28100,
				((ClientConfig) TestConfig.configOf(config, 3)).getInstances()[0].getActionConfig());
		assertTrue(server_id > 0);
		assertTrue(client_id > 0);
		// a server registering again on the same address and port gets the new row
		int again_id = DB.addServer(localhost, 28100, 5, LoadType.MAX_CONNECTIONS,
				((ServerConfig) TestConfig.configOf(config, 2)).getInstances()[0].getActionConfig());
		// The second registration gets a higher id while the first row stays, as the next count
		// checks.
		assertTrue(again_id > server_id);
		assertEquals(1, count("SELECT COUNT(*) FROM servers WHERE id=" + server_id + " AND port=28100"));
		assertEquals(1, count("SELECT COUNT(*) FROM clients WHERE id=" + client_id + " AND port=30000 AND requested_port=28100"));
		// Two ressource rows, one for each file in BOTH_FILES.
		assertEquals(2, count("SELECT COUNT(*) FROM client_ressources WHERE client_id=" + client_id));

		ClientInstanceConfig http = ((ClientConfig) TestConfig.configOf(TestConfig.experiment(TestConfig.FILES, "",
				TestConfig.clientInstance("http", 28080, 0, 0, "fixed", false)), 3)).getInstances()[0];
		// A client with an http action gives -1 and adds no row, so clients still holds only the
		// earlier one.
		assertEquals(-1, DB.addClient(localhost, 30001, 3, localhost, 28080, http.getActionConfig()));
		assertEquals(1, count("SELECT COUNT(*) FROM clients"));

		assertTrue(DB.init(true));
		// Summing the four counts makes one assertion that all four tables are empty.
		assertEquals(0, count("SELECT COUNT(*) FROM servers") + count("SELECT COUNT(*) FROM clients")
				+ count("SELECT COUNT(*) FROM client_ressources") + count("SELECT COUNT(*) FROM ressources"));

		DB.addServer(localhost, 28100, 5, LoadType.MAX_CONNECTIONS,
				((ServerConfig) TestConfig.configOf(config, 2)).getInstances()[0].getActionConfig());
		// Building DB_mysql with true and closing it also leaves servers empty.
		new DB_mysql(true).close();
		assertEquals(0, count("SELECT COUNT(*) FROM servers"));
	}

	@Test
	void keepsOneConnectionOverManyOperations() throws Exception {
		assertTrue(DB.init(true));
		ExperimentConfig config = TestConfig.experiment(TestConfig.FILES, TestConfig.serverInstance("file", 28100, 5, ""), "");
		int server_id = DB.addServer(InetAddress.getByName("127.0.0.1"), 28100, 5, LoadType.MAX_CONNECTIONS,
				((ServerConfig) TestConfig.configOf(config, 2)).getInstances()[0].getActionConfig());
		// MySQL's count of open client connections, used to see whether DB opens a new connection
		// for each call.
		String threads = "SELECT VARIABLE_VALUE FROM information_schema.GLOBAL_STATUS WHERE VARIABLE_NAME='THREADS_CONNECTED'";
		long before = count(threads);
		for (int i = 1; i <= 300; i++) {
			DB.updateCurrentConnections(server_id, i);
		}
		assertEquals(300, count("SELECT current_connections FROM servers WHERE id=" + server_id));
		// If 300 updates raise THREADS_CONNECTED by less than 10, DB reuses its connection instead
		// of opening one per call.
		assertTrue(count(threads) < before + 10);

		// threads that find no connection build one between them
		DB.forceDisconnect();
		// The latch holds all 12 threads until countDown, so they reach DB together while no
		// connection exists.
		CountDownLatch start = new CountDownLatch(1);
		AtomicInteger failures = new AtomicInteger();
		Thread[] handlers = new Thread[12];
		for (int i = 0; i < handlers.length; i++) {
			handlers[i] = new Thread(() -> {
				try {
					start.await();
					DB.updateCurrentConnections(server_id, 7);
				} catch (Exception e) {
					failures.incrementAndGet();
				}
			});
			handlers[i].start();
		}
		start.countDown();
		for (Thread handler : handlers) {
			handler.join(10000);
		}
		assertEquals(0, failures.get());
		// Every thread writes 7, so the stored value is 7 whichever thread finishes last.
		assertEquals(7, count("SELECT current_connections FROM servers WHERE id=" + server_id));
		// Fewer than 3 new connections across 12 threads shows that they shared the connection
		// they rebuilt.
		assertTrue(count(threads) < before + 3);
		DB.forceDisconnect();
	}

	@Test
	void closesTheConnectionOfAServerThatSendsNoProtocolMessage() throws Exception {
		// The module listens on port 28998, the port the socket below connects to.
		Module<?> server_communication = new ServerCommunicationConfig(true).generateModule();
		server_communication.start();
		Thread.sleep(300);
		try (Socket socket = new Socket("127.0.0.1", 28998)) {
			socket.setSoTimeout(5000);
			new ObjectOutputStream(socket.getOutputStream()).writeObject("no message");
			// the stream header of the ComApp, then the end of the connection
			assertEquals(4, socket.getInputStream().readAllBytes().length);
		}
		// Stops the module so that its port is free for later tests.
		server_communication.setInterrupt();
		server_communication.join(5000);
	}

	@Test
	void passesTheIdOfASignaledClientToTheController() throws Exception {
		// Empty tables, so the row found by port 30005 is the one this client creates.
		DB.init(true);
		ExperimentConfig config = TestConfig.experiment(TestConfig.FILES, "",
				TestConfig.clientInstance("file", TestConfig.freePort(), 0, 0, "fixed", true));
		try (ServerSocket controller = new ServerSocket(TestConfig.freePort())) {
			controller.setSoTimeout(5000);
			Module<?> signaling = new ClientSignalingConfig(true).generateModule();
			// The handler gets the test's own listening port, so this ServerSocket takes the
			// controller's side of the exchange.
			ControllerCommunicationHandler controller_communication = new ControllerCommunicationHandler(controller.getLocalPort());
			signaling.start();
			controller_communication.start();
			try (Socket socket = controller.accept()) {
				// The port 30005 and the experiment IP of hardware 3 are given directly, so the
				// row can be found by port.
				new ClientInstance(((ClientConfig) TestConfig.configOf(config, 3)).getInstances()[0], 30005,
						config.getHardwareServers()[2].getExperimentIp()).start();
				socket.setSoTimeout(5000);
				// The id arrives through a single-byte read, so the comparison holds while the id
				// stays below 256.
				int client_id = socket.getInputStream().read();
				assertEquals(client_id, count("SELECT id FROM clients WHERE port=30005"));
			}
			signaling.setInterrupt();
			controller_communication.setInterrupt();
			signaling.join(5000);
			controller_communication.join(5000);
		}
	}
}
