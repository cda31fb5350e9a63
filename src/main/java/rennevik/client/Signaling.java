/*
 * A one-shot thread that announces a client instance to a listener. After an optional delay it
 * connects to the configured announcement address on CLIENT_LISTENER_PORT, writes a single
 * serialized SignalingMessage and closes the socket.
 */
package rennevik.client;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

import rennevik.app.Log;
import rennevik.comapp.signaling_protocol.SignalingMessage;
import rennevik.comapp_modules.client_signaling.ClientSignalingConfig;

public class Signaling extends Thread {

	/**
	 * In milliseconds; passed to setSoTimeout, so it bounds reads, while connect() here is called
	 * without a timeout.
	 */
	private static final int COMAPP_TIMEOUT = 1500;

	private final ClientInstance client_instance;

	public Signaling(ClientInstance client_instance) {
		if (client_instance == null) throw new IllegalArgumentException("");
		this.client_instance = client_instance;
	}

	@Override
	public void run() {
		try {
			// The delay is in milliseconds; an interrupt during the sleep cancels the announcement
			// entirely.
			if (client_instance.getInstanceConfig().getInformControllerDelay() > 0) {
				try {
					Thread.sleep(client_instance.getInstanceConfig().getInformControllerDelay());
				} catch (InterruptedException e) {
					Log.write("Got an exception during wait with the announcement");
					return;
				}
			}

			Socket socket = new Socket();
			socket.setSoTimeout(COMAPP_TIMEOUT);
			socket.connect(new InetSocketAddress(client_instance.getInstanceConfig().getInformControllerAddress(), ClientSignalingConfig.CLIENT_LISTENER_PORT));
			SignalingMessage signaling_message = new SignalingMessage(client_instance);
			ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
			os.writeObject(signaling_message);
			os.flush();
			socket.close();
		} catch (ConnectException e) {
			rennevik.app.Log.write("Connection for Signaling of instance " +
					client_instance.getOutgoingPort() +
					" could not been established");
		} catch (IOException e) {
			Log.write(e);
		}
	}
}
