package rennevik.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
		Server server = config.getHardwareServers()[1];

		int port = TestConfig.freePort();
		ExperimentDaemon daemon = new ExperimentDaemon(port);
		daemon.setDaemon(true);
		daemon.start();
		Thread.sleep(300);

		try (Socket socket = new Socket("127.0.0.1", port)) {
			ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
			ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
			output.writeObject(new Hello(server));
			IExperimentCommunicationProtocol reply = (IExperimentCommunicationProtocol) input.readObject();
			assertEquals(MessageType.HELLO_REPLY, reply.getMessageType());
			assertEquals(2, reply.getHardware().getId());

			output.writeObject(ConfigMessage.factory(config.generateConfigForHardware(server)));
			for (int i = 0; i < 50 && !daemon.isConfigAvailable(); i++) {
				Thread.sleep(100);
			}
			assertTrue(daemon.isConfigAvailable());
			IHardwareConfig received = daemon.popReceivedConfig();
			assertEquals(HardwareConfigType.SERVER, received.getConfigType());
			assertEquals(2, received.getHardware().getId());
		}
	}
}
