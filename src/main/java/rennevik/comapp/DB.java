package rennevik.comapp;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.sql.SQLException;

import rennevik.action.ActionType;
import rennevik.action.ClientActionConfig;
import rennevik.action.ServerActionConfig;
import rennevik.action.file.FileClientConfig;
import rennevik.app.Log;
import rennevik.config.IRessource;
import rennevik.config.LoadType;

/**
 * Über diese Klasse wird auf die Datenbank zugegriffen.
 */
public class DB {

	/**
	 * The class must have a public (String, boolean) constructor, which init looks up by
	 * reflection.
	 */
	public static final Class<? extends IDB>
		DB_CLASS = DB_mysql.class;

	/** Shared by all threads: the synchronized methods below take turns on it. */
	private static IDB db_connection = null;

	/**
	 * A keep-alive connection that is still held is used again; otherwise init(false) builds a new one.
	 * Throws InstantiationException when no connection could be built.
	 */
	private static void connect() throws InstantiationException, IllegalAccessException {
		if (db_connection == null && !init(false)) throw new InstantiationException("No database connection");
	}

	/**
	 * Keep-alive connections stay open. Others are closed and cleared.
	 */
	public static synchronized void disconnect() {
		if (db_connection == null) return;
		synchronized (db_connection) {
			if (!db_connection.isKeepAlive()) {
				forceDisconnect();
			}
		}
	}

	/**
	 * Errors while closing are ignored, and the reference is always cleared.
	 */
	public static synchronized void forceDisconnect() {
		if (db_connection == null) return;
		synchronized (db_connection) {
			try {
				db_connection.close();
			} catch (SQLException e) {}
		}
		db_connection = null;
	}

	public static boolean init() {
		return init(false);
	}


	@SuppressWarnings("unchecked")
	public static synchronized boolean init(boolean reset) {
		String database_name = "rennevik";

		Constructor<IDB> constructor;
		try {
			constructor = (Constructor<IDB>) DB_CLASS.getConstructor(
					String.class,
					boolean.class // reset mode
					);
		} catch (NoSuchMethodException | SecurityException e) {
			Log.write(e);
			return false;
		}
		try {
			// The constructor's second argument is the reset mode. Any failure is logged and
			// reported as false rather than thrown. A connection still held is closed first.
			forceDisconnect();
			db_connection = constructor.newInstance(
                    database_name,
                    reset
					);
			return true;
		} catch (Exception e) {
			Log.write("Cannot establish database connection. More information in error log:");
			Log.write(e);
			return false;
		}
	}

	/**
	 * Closes the connection but keeps the reference, unlike forceDisconnect.
	 */
	public static synchronized void close() {
		if (db_connection == null) return;
		synchronized (db_connection) {
			if (db_connection != null) {
				try {
					db_connection.close();
				} catch (SQLException e) {
					Log.write(e);
				}
			}
		}
	}

	/**
	 * Returns unix-timestamp in seconds rather than miliseconds!
	 * @return
	 */
	public static final long UNIX_TIMESTAMP() {
		// Integer division truncates, so 1999 ms gives 1.
		return (System.currentTimeMillis() / 1000);
	}


    /**
     * Returns -1 when no connection could be built. Each operation connects (a keep-alive
     * connection is used again) and disconnects afterwards.
     */
    public static synchronized int addServer(final InetAddress ip, final int port, final int max_connections, final LoadType load_type, final ServerActionConfig server_config) {
		int _return = -1;

		try {
			connect();
			_return = db_connection.addServer(ip, port, max_connections, load_type, server_config);
		} catch (InstantiationException | IllegalAccessException e) {
			Log.write("Cannot establish database connection for action: addServer(" +
                    ip + "," + port + "," + max_connections + "," + load_type + ","
                    + server_config.getActionType() + ")");
			Log.write(e);
		}

		disconnect();

		return _return;
	}

	public static synchronized void updateCurrentConnections(int server_id, long connections) {
		try {
			connect();
			db_connection.updateCurrentConnections(server_id, connections);
		} catch (InstantiationException | IllegalAccessException e) {
			Log.write("Cannot establish database connection for action: updateCurrentConnections(" +
					server_id + "," + connections + ")");
			Log.write(e);
		}
		disconnect();
	}
	public static synchronized void updateLoad(int server_id, String load_parameter, Double load_value) {
		try {
			connect();
			db_connection.updateLoad(server_id, load_parameter, load_value);
		} catch (InstantiationException | IllegalAccessException e) {
			Log.write("Cannot establish database connection for action: updateLoad(" +
					server_id + "," + load_parameter + "," + load_value + ")");
			Log.write(e);
		}
		disconnect();
	}


	/**
	 * Delete a server from database
	 * @param server_id
	 */
	public static synchronized void removeServer(int server_id) {
		try {
			connect();
			db_connection.removeServer(server_id);
		} catch (InstantiationException | IllegalAccessException e) {
			Log.write("Cannot establish database connection for action: removeServer(" +
					server_id + ")");
			Log.write(e);
		}
		disconnect();
	}

	/**
	 * Delete a server from database
	 * @param ip
	 * @param port
	 */
	public static synchronized void removeServer(InetAddress ip, int port) {
		try {
			connect();
			db_connection.removeServer(ip, port);
		} catch (InstantiationException | IllegalAccessException e) {
			Log.write("Cannot establish database connection for action: removeServer(" +
					ip + "," + port + ")");
			Log.write(e);
		}
		disconnect();
	}


	public static int addClient(InetAddress ip, int port,
			int priority, InetAddress requested_ip, int requested_port,
			ClientActionConfig client_config) {
		// Only FILE actions carry resources. Any other type returns -1 without touching the
		// database.
		if (client_config.getActionType() == ActionType.FILE) {
			return addClient(ip, port, priority, requested_ip, requested_port,
					((FileClientConfig) client_config).getRequestRessources());
		}

		return -1;
	}

	/**
	 * Returns -1 on connection failure. The error message lists only the number of resources.
	 */
	public static synchronized int addClient(InetAddress ip, int port,
			int priority, InetAddress requested_ip, int requested_port, IRessource[] ressources) {
		int _return = -1;
		try {
			connect();
			_return = db_connection.addClient(ip, port, priority, requested_ip, requested_port, ressources);
		} catch (InstantiationException | IllegalAccessException e) {
			Log.write("Cannot establish database connection for action: addClient(" +
					ip + "," + port + "," + priority + "," + requested_ip + ","
					+ requested_port + ",#" + ressources.length + ")");
			Log.write(e);
		}
		disconnect();


		return _return;
	}

}
