/*
 * Reads one serialized SignalingMessage from an accepted client socket, logs it, stores it through
 * DB.addClient and queues a ClientSignaling with the returned id for
 * ControllerCommunicationHandler. ClientSignalingModule starts one handler per accepted socket,
 * and run ends by calling back closeConnection, which closes the socket again and unregisters the
 * handler.
 */
package rennevik.comapp_modules.client_signaling;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.Socket;

import rennevik.app.Instance;
import rennevik.app.Log;
import rennevik.comapp.ControllerCommunicationHandler;
import rennevik.comapp.DB;
import rennevik.comapp.controllercom_protocol.ClientSignaling;
import rennevik.comapp.signaling_protocol.SignalingMessage;

/**
 * Every client will be handled by this class after each connection
 *
 */
public class ClientConnectionHandler
extends Instance {
	
	private Socket connection;
	private final ClientSignalingModule notify_instance;
	
	public ClientConnectionHandler(Socket socket, ClientSignalingModule instance) {
		super();
		connection = socket;
		notify_instance = instance;
	}
	
	/**
	 * Also runs after run has already closed the socket, and closing a closed Socket does nothing;
	 * after an IOException, this is the close that releases the socket.
	 */
	void finalClose() {
		try {
			connection.close();
		} catch (Exception e) {
			Log.write("Server:ConnectionHandler:finalClose() hat eine Exe geworfen");
			Log.write(e);
		}
	}

	@Override
	public void run() {
		// --- Init ---
		try {
			// initialize input stream
			connection.setReuseAddress(true);
			ObjectInputStream inputstream = new ObjectInputStream(connection.getInputStream());
			// accept only classes of the application and the Java platform in signaling messages
			inputstream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("rennevik.**;java.**;!*"));
			
			// read input . . .
			try {
				// read signaling message
				SignalingMessage signaling_message = (SignalingMessage)inputstream.readObject();
				Log.write(
						"Request " + signaling_message.getAction().getActionType()
							+ " at " + signaling_message.getAction().getRequestServer() + ":" + signaling_message.getAction().getRequestPort()
							+ " from " + signaling_message.getClientIp() + ":" + signaling_message.getClientPort()
							+ " with instance_id " + signaling_message.getClientPort()
							+ " with priority " + signaling_message.getPriority());
				
				// Only the id returned here travels in the queued ClientSignaling message.
				int client_id = DB.addClient(
						signaling_message.getClientIp(),
						signaling_message.getClientPort(),
						signaling_message.getPriority(),
						signaling_message.getAction().getRequestServer().getExperimentIp(),
						signaling_message.getAction().getRequestPort(),
						signaling_message.getAction()
				);
				
				// notify controller communication instance
				ControllerCommunicationHandler.addMessage(new ClientSignaling(client_id));
			} catch (ClassNotFoundException | ClassCastException e) {
				Log.write("Received signaling does not match with protocol message definition");
			}
			
			inputstream.close();
			connection.close();
		} catch (IOException e) {
			Log.write("Server:ConnectionHandler:run() hat eine Exe geworfen");
			Log.write(e, false);
		}
		
		// Reached after success and after an IOException alike, so a failed connection is
		// unregistered too.
		notify_instance.closeConnection(this);
	}
}
