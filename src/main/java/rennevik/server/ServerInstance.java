/*
 * Binds its port in the constructor. Its run loop then repeats three steps until interrupted: drop
 * stopped handlers from the inherited list, register at the ComApp or send a load report when one
 * is due, and accept one connection for a new handler thread. Afterwards it stops listening and
 * waits for all handlers, interrupting and closing them first unless it should wait for
 * completion. It then says Bye and runs the action cleanup.
 */
package rennevik.server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import rennevik.action.ServerActionConfig;
import rennevik.action.ServerActionHandler;
import rennevik.app.IInstance;
import rennevik.app.InstanceManager;
import rennevik.app.Log;
import rennevik.comapp.servercom_protocol.Bye;
import rennevik.comapp.servercom_protocol.Hello;
import rennevik.comapp.servercom_protocol.HelloReply;
import rennevik.comapp.servercom_protocol.LoadMsg;
import rennevik.comapp_modules.server_communication.ServerCommunicationConfig;
import rennevik.config.LoadType;
import rennevik.config.ServerInstanceConfig;

/**
 * One server on one port: every accepted connection is served by a handler of the action, with at
 * most max_connections handlers at once. With a load type it reports its load to the ComApp.
 */
public class ServerInstance extends InstanceManager<ServerActionHandler> {

	/**
	 * In milliseconds; limits both the accept wait and the connect wait towards the ComApp.
	 */
	private static final int ACCEPT_TIMEOUT = 350;

	private final ServerInstanceConfig instance_config;
	private final int port;
	private final boolean wait_for_completion;
	private final ServerSocket server_socket = new ServerSocket();
	private Socket comapp = null;
	private ObjectOutputStream comapp_output;
	/**
	 * Stays -1 until a HelloReply supplies the id.
	 */
	private int server_id = -1;
	/**
	 * Makes the unreachable-ComApp message appear only once, however often registration fails.
	 */
	private boolean comapp_missing = false;

	/**
	 * @throws IOException if the port cannot be bound
	 */
	public ServerInstance(ServerInstanceConfig instance_config, int port, boolean wait_for_completion) throws IOException {
		this.instance_config = instance_config;
		this.port = port;
		this.wait_for_completion = wait_for_completion;
		server_socket.setReuseAddress(true);
		server_socket.bind(new InetSocketAddress(port));
		// Accept has to return in time for the next load report: a load interval of 100 gives a
		// 100ms timeout, and one of 1000 gives 350ms.
		server_socket.setSoTimeout(instance_config.getLoadType() == null ? ACCEPT_TIMEOUT : Math.min(ACCEPT_TIMEOUT, instance_config.getLoadInterval()));
	}

	/**
	 * Stops listening on the port
	 */
	public void close() {
		try {
			server_socket.close();
		} catch (IOException e) {
			Log.write(e);
		}
	}

	private void connectComApp(ServerActionConfig action_config) {
		try {
			comapp = new Socket();
			comapp.connect(new InetSocketAddress(instance_config.getComAppAddress(), ServerCommunicationConfig.SERVER_LISTENER_PORT), ACCEPT_TIMEOUT);
			comapp_output = new ObjectOutputStream(comapp.getOutputStream());
			comapp_output.writeObject(new Hello(port, instance_config.getMaxConnections(), instance_config.getLoadType(), action_config));
			// The id from the reply tags every later LoadMsg and the Bye.
			server_id = ((HelloReply) new ObjectInputStream(comapp.getInputStream()).readObject()).getServerId();
			Log.write("Server instance " + port + " registered at the ComApp with id " + server_id);
		} catch (IOException | ClassNotFoundException e) {
			if (!comapp_missing) {
				Log.write("Server instance " + port + " cannot reach the ComApp, it serves without load reports until it can");
			}
			comapp_missing = true;
			closeComApp();
		}
	}

	private void sendToComApp(Object message) {
		try {
			comapp_output.writeObject(message);
		} catch (IOException e) {
			Log.write("Server instance " + port + " lost the ComApp connection");
			closeComApp();
		}
	}

	private void closeComApp() {
		try {
			comapp.close();
		} catch (IOException e) {
			Log.write(e);
		}
		// The run loop treats null as not connected, so no load report or Bye is sent after this.
		comapp = null;
	}

	private void sendLoad() {
		if (instance_config.getLoadType() == LoadType.TRUELOAD) {
			// The load is the count of live handlers, since stopped ones were removed earlier in
			// the same loop pass. TRUELOAD adds the system load average.
			sendToComApp(new LoadMsg(server_id, (long) getInstances().size(), LoadType.TRUELOAD.toString(),
					ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage()));
		} else {
			sendToComApp(new LoadMsg(server_id, (long) getInstances().size(), null, null));
		}
	}

	@Override
	public void run() {
		final ServerActionConfig action_config = instance_config.getActionConfig();
		action_config.instancePreperations();
		Log.write("Server instance listening on port " + port);

		long next_load = System.currentTimeMillis();
		while (!isInterrupted()) {
			getInstances().stream().filter(IInstance::isStopped).forEach(this::removeInstance);
			if (instance_config.getLoadType() != null && next_load <= System.currentTimeMillis()) {
				// The ComApp starts listening with its run, which may begin after this instance's
				if (comapp == null && server_id == -1) {
					// Only reached before a successful registration; once server_id is set, a lost
					// connection is not opened again.
					connectComApp(action_config);
				}
				if (comapp != null) {
					sendLoad();
				}
				// Adding to the previous due time keeps the reports on a fixed grid, for example
				// every 500ms from the start, rather than shifting by the loop's own delays.
				next_load += instance_config.getLoadInterval();
			}
			try {
				if (getInstances().size() >= instance_config.getMaxConnections()) {
					// At capacity no accept is made. New connections wait in the socket's backlog
					// while this re-checks every 5ms for stopped handlers.
					Thread.sleep(5);
					continue;
				}
				ServerActionHandler handler = action_config.generateActionHandler(server_socket.accept());
				addInstance(handler);
				handler.start();
			} catch (SocketTimeoutException e) {
				// check interrupt and load interval
			} catch (IOException e) {
				Log.write(e);
				break;
			} catch (InterruptedException e) {
				break;
			}
		}
		close();

		if (!wait_for_completion) {
			interruptInstances();
			getInstances().forEach(ServerActionHandler::close);
		}
		waitForInstances();
		if (comapp != null) {
			sendToComApp(new Bye(server_id));
		}
		// Checked again because a failed Bye closes the connection and sets comapp to null.
		if (comapp != null) {
			closeComApp();
		}
		// Pairs with instancePreperations at the start of run, and comes after every handler has
		// stopped.
		action_config.instanceCleanup();
		Log.write("Server instance on port " + port + " stopped");
	}
}
