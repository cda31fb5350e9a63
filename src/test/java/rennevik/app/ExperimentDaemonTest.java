/*
 * Drives an ExperimentDaemon over a real socket with Java object streams. A Hello for the server
 * hardware must get a HELLO_REPLY with the same id, and a ConfigMessage must come out as a config
 * the daemon hands over. The second test shows that the daemon keeps accepting after a connection
 * that never sends a stream header, skips an object that is not a protocol message, and ends a
 * connection whose stream is corrupt. Both tests use the example localhost config and run the
 * daemon as a daemon thread.
 */
package rennevik.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import rennevik.TestConfig;
import rennevik.config.ExperimentConfig;
import rennevik.config.HardwareConfigType;
import rennevik.config.IHardwareConfig;
import rennevik.config.Server;
import rennevik.experiment_communication.ConfigMessage;
import rennevik.experiment_communication.Hello;
import rennevik.experiment_communication.IExperimentCommunicationProtocol;
import rennevik.experiment_communication.MessageType;

class ExperimentDaemonTest {

	@Test
	void answersHelloAndTakesAConfig() throws Exception {
		Log.create("test");
		TestConfig.setArgs("expcontr", "examples/localhost.xml");
		ExperimentConfig config = ExperimentConfig.readConfig();
		// Index 1 is the second hardware server, which the assertions below expect to have id 2.
		Server server = config.getHardwareServers()[1];

		int port = TestConfig.freePort();
		ExperimentDaemon daemon = new ExperimentDaemon(port);
		daemon.setDaemon(true);
		daemon.start();
		// Gives the daemon thread time to open its listening socket before the client connects.
		Thread.sleep(300);

		try (Socket socket = new Socket("127.0.0.1", port)) {
			// The output stream is built before the input stream because the ObjectInputStream
			// constructor blocks until it reads the peer's stream header; if both sides built
			// their input first, each would wait for the other.
			ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
			ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
			output.writeObject(new Hello(server));
			IExperimentCommunicationProtocol reply = (IExperimentCommunicationProtocol) input.readObject();
			assertEquals(MessageType.HELLO_REPLY, reply.getMessageType());
			assertEquals(2, reply.getHardware().getId());

			output.writeObject(ConfigMessage.factory(config.generateConfigForHardware(server)));
			// The config arrives asynchronously, so this polls up to 50 times at 100ms, about five
			// seconds, before asserting.
			for (int i = 0; i < 50 && !daemon.isConfigAvailable(); i++) {
				Thread.sleep(100);
			}
			assertTrue(daemon.isConfigAvailable());
			// The config taken from the daemon keeps the server type and the hardware id of the
			// one that was sent.
			IHardwareConfig received = daemon.popReceivedConfig();
			assertEquals(HardwareConfigType.SERVER, received.getConfigType());
			assertEquals(2, received.getHardware().getId());
		}
	}

	@Test
	void dropsABrokenConnectionAndWaitsForTheNext() throws Exception {
		Log.create("test");
		TestConfig.setArgs("expcontr", "examples/localhost.xml");
		Server server = ExperimentConfig.readConfig().getHardwareServers()[1];
		int port = TestConfig.freePort();
		ExperimentDaemon daemon = new ExperimentDaemon(port);
		daemon.setDaemon(true);
		daemon.start();
		Thread.sleep(300);

		// a connection that sends no stream header in time
		try (Socket silent = new Socket("127.0.0.1", port)) {
			// The silent socket stays open for 500ms and closes without writing; the connection
			// after it succeeds only if the daemon went back to accepting.
			Thread.sleep(500);
		}
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// A read timeout keeps the test from hanging if the daemon stops answering.
			socket.setSoTimeout(5000);
			ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
			ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
			// an object that is no message is passed over
			output.writeObject("no message");
			output.writeObject(new Hello(server));
			assertEquals(MessageType.HELLO_REPLY, ((IExperimentCommunicationProtocol) input.readObject()).getMessageType());

			// a corrupt stream ends the connection
			socket.getOutputStream().write(1);
			// After the single stray byte the daemon drops the connection, so the next read meets
			// end of stream as EOFException.
			assertThrows(EOFException.class, input::readObject);
		}
	}
}
