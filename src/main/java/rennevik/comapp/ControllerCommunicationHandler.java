package rennevik.comapp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rennevik.app.Log;
import rennevik.comapp.controllercom_protocol.ControllerComMessage;

/**
 * Passes the queued messages (client ids) to the SDN controller, which runs beside the ComApp.
 */
public class ControllerCommunicationHandler extends Module<ModuleConfig> {

	private static final LinkedBlockingQueue<ControllerComMessage> messages = new LinkedBlockingQueue<ControllerComMessage>();

	private final InetAddress controller_address;
	private final int controller_port;

	public ControllerCommunicationHandler(int controller_port) throws UnknownHostException {
		super(null);
		this.controller_address = InetAddress.getByName("localhost");
		this.controller_port = controller_port;
	}

	/**
	 * Queues a message for the controller; it may be called from any thread.
	 */
	public static void addMessage(ControllerComMessage message) {
		messages.add(message);
	}

	@Override
	public void run() {
		try (Socket socket = new Socket(controller_address, controller_port)) {
			OutputStream output = socket.getOutputStream();
			while (!isInterrupted()) {
				ControllerComMessage message = messages.poll(350, TimeUnit.MILLISECONDS);
				if (message != null) {
					output.write(message.getMessageBody());
					output.flush();
				}
			}
		} catch (IOException e) {
			Log.write("Cannot reach the SDN controller at " + controller_address + ":" + controller_port);
		} catch (InterruptedException e) {
			// end of the experiment
		}
	}
}
