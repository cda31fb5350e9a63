package rennevik.comapp_modules.client_signaling;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import rennevik.app.IInstance;
import rennevik.app.Instance;
import rennevik.app.Log;
import rennevik.comapp.Module;

/**
 * Thread to listen to incoming client connections
 *
 */
public class ClientSignalingModule
extends Module<ClientSignalingConfig> {

	/**
	 * Constructor with config file information
	 * 
	 * @param module_config ClientSignalingConfig which holds the configurations for module
	 */
	public ClientSignalingModule(ClientSignalingConfig module_config) {
		super(module_config);
	}

	public void closeConnection(ClientConnectionHandler connection) {
		connection.finalClose();
		removeInstance(connection);
	}

	@Override
	public void run() {
		ServerSocket server_socket = null;
		
		try {
			server_socket = new ServerSocket();
			server_socket.setReuseAddress(true);  
			server_socket.setSoTimeout(350);			// configure server timeout to avoid low blockings
			server_socket.bind(new InetSocketAddress(ClientSignalingConfig.CLIENT_LISTENER_PORT));
			removeAllInstances();

			// --- As long as the Thread is not stopped / No shutdown initiated ---
			while (!isInterrupted()) {
				try {
					ClientConnectionHandler temp_connection = new ClientConnectionHandler(server_socket.accept(), this);
					addInstance(temp_connection); 	// removing the connections is managed by Thread itself!
					temp_connection.start();
				} 
				// after 350ms the accept command is left again
				// (needed as exit strategy off the loop)
				// set via ".setSoTimeout(350)"
				catch (SocketTimeoutException ste) {
					// Do nothing . . . 
				}
			}
			
			// Do not accept new clients anymore
			server_socket.close();

		} catch (IOException e) {
			try {
				if (server_socket!=null) {
					Log.write("IOException at ClientCommunication Thread. Lets close the port immediately");
					server_socket.close();
				}
			} catch (IOException e1) {
				Log.write("Exception in an Exception");
				e1.printStackTrace();
			}
			Log.write(e);
		}
		
		// After "loop break": Clean up
		// --- Wait for running connection treads if wanted to join threads ---
		if (!getModuleConfig().getWaitForCompletion()) {
			getInstances().forEach(i -> i.setInterrupt());
		}
		Log.write("Wait for " + getInstances().size() + " client connections");
		for (IInstance client_connection_handler : getInstances()) {
			try {
				((Instance) client_connection_handler).join();
			} catch (InterruptedException ex) {
			}
		}
	}

}
