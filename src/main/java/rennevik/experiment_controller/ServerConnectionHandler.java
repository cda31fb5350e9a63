package rennevik.experiment_controller;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rennevik.app.App;
import rennevik.app.AppState;
import rennevik.app.ExperimentDaemon;
import rennevik.app.Instance;
import rennevik.app.Log;
import rennevik.config.Server;
import rennevik.experiment_communication.ExperimentCommunicationProtocol;
import rennevik.experiment_communication.Hello;
import rennevik.experiment_communication.IExperimentCommunicationProtocol;
import rennevik.experiment_communication.MessageType;
import rennevik.experiment_communication.StatusUpdate;

public class ServerConnectionHandler extends Instance {

	public static final int CONNECTION_RETRIES = 2;

	/**
	 * Every connection belongs to one server
	 */
	private final Server server;

	private Socket communication;

	private volatile boolean connected = false;

	/**
	 * The state of the last status update from this server, null before any
	 */
	private volatile AppState server_state = null;
	
	private ObjectOutputStream output;
	private ObjectInputStream input;

	/**
	 * Buffers incoming message from socket as long as they
	 * are not removed from at the handling thread.
	 */
	private LinkedBlockingQueue<IExperimentCommunicationProtocol> received_messages =
			new LinkedBlockingQueue<IExperimentCommunicationProtocol>();
	

	ServerConnectionHandler(Server server) throws ServerNotFoundException {
		this.server = server;
		try {
			communication = new Socket();
			communication.setSoTimeout(200);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		try {
			System.out.println("DaemonIP and DaemonPort: " + this.server.getDaemonIp() + ":" + this.server.getDaemonPort());
			// Port 0 means no port configured: fall back to the default daemon port
			communication.connect(new InetSocketAddress(this.server.getDaemonIp(), this.server.getDaemonPort() == 0 ? ExperimentDaemon.EXPERIMENT_DAEMON_PORT : this.server.getDaemonPort()));
			output = new ObjectOutputStream(communication.getOutputStream());
			input = new ObjectInputStream(communication.getInputStream());
			output.writeObject(new Hello(server));
			try {
				final Object object = input.readObject();
				Log.write(object.toString(), App.getDebug());
			} catch (ClassNotFoundException e) {
				Log.write("ServerConnectionHandler: Invalid Hello reply by server " + server.getId());
			}
			// The config is sent before run() starts, so the connection counts from here on
			connected = true;
		} catch (IOException e) {
			System.out.println(Arrays.toString(e.getStackTrace()));
			hardShutdown();
			throw new ServerNotFoundException(e);
		}
	}

	Server getServer() {
		return server;
	}

	public AppState getServerState() {
		return server_state;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Closes the socket to interrupt hanging connections.
	 */
	void hardShutdown() {
		try {
			communication.close();
		} catch (IOException e) {
			Log.write("SCH: Was not able to kill socket");
			e.printStackTrace();
		}
	}

	/**
	 * Get another processed message from the buffer and remove it
	 *
	 * @return null if no messages pending
	 */
	public IExperimentCommunicationProtocol popReceivedMessage() {
		return received_messages.poll();
	}

	/**
	 * Get another processed message from the buffer and remove it
	 *
	 * @return null if no messages pending
	 */
	public IExperimentCommunicationProtocol popReceivedMessage(long milliseconds) {
		try {
			return received_messages.poll(milliseconds, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/**
	 * Send message over socket to this hardware server
	 *
	 * @param message
	 *            to be send
	 * @return true if send over socket correctly
	 */
	public boolean sendMessage(final IExperimentCommunicationProtocol message) {
		if (!isConnected())
			return false;
		if (!message.getMessageType().getMessageToExpcontr()) {
			synchronized (output) {
				try {
					output.writeObject(message);
					Log.write("ServerConnectionHandler: Sended message " + message, App.getDebug());
					return true;
				} catch (IOException e) {
					Log.write("ServerConnectionHandler: Could not send message ", App.getDebug());
					return false;
				}
			}
		} else {
			return false;
		}
	}

	@Override
	public void run() {
		connected = true;
		
		while (!communication.isInputShutdown() && !this.isInterrupted()) {
			// Check if the socket is still open.
			// If the socket fails here, we exit but stay still listening too
			// long for
			// new data, while the server already shut down the connection.
			// But: If only sending fails: This signal won't be generated.
			try {
				communication.sendUrgentData(1);
			} catch (IOException e1) {
				Log.write("ServerConnectionHandler: urgent data failed", App.getDebug());
				break;
			}
			try {
				final Object object = input.readObject();
				IExperimentCommunicationProtocol msg = (ExperimentCommunicationProtocol) object;
				msg.setReceivedTime();
				if(msg.getMessageType().getMessageToExpcontr()){
					received_messages.put(msg);
				}
				Log.write("ServerConnectionHandler: Incoming message: " + msg, App.getDebug());
				if (msg.getMessageType() == MessageType.STATUS_UPDATE) {
					server_state = ((StatusUpdate) msg).getState();
					Log.write("Server " + server.getId() + " is in state " + server_state);
				}
			} catch (final SocketTimeoutException e) {
				continue;
			} catch (final IOException e) {
				// A broken or closed stream cannot be read on
				Log.write("ServerConnectionHandler: Message stream of server " + server.getId() + " closed or broken", App.getDebug());
				break;
			} catch (final ClassNotFoundException | ClassCastException e) {
				continue;
			} catch (InterruptedException e) {
				Log.write("ServerConnectionHandler: Interrupt detected", App.getDebug());
				break;
			}
		}
		connected = false;
		try {
			communication.close();
		} catch (IOException e) {
			Log.write(e);
		}
		Log.write("SCH was shut down", App.getDebug());
	}

}
