package rennevik.comapp;

import java.net.InetAddress;
import java.sql.SQLException;

import rennevik.action.ServerActionConfig;
import rennevik.config.IRessource;
import rennevik.config.LoadType;

/** This interface needs to be implemented by all database classes */


public interface IDB {
	
	/** closes database connecetion */
	public void close() throws SQLException;
	
	/** @returns caching for the database is allowed */
	public boolean getAllowCaching();
	
	/** @returns if the database connection should be kept alive */
	public boolean isKeepAlive();

	/** allows (if linked to DB object) or denies caching (default is denial) 
	 * @param value is the value of caching */
	public void setAllowCaching(boolean value);
	
	/** adds a server to the DB, @returns server_id, @returns -1 if no server was added
	 * @param ip ip address of the server, port port on which server is running, @param max_connections number of maximum connections to server
	 * @param load_type which load algorithm should be used for that server, @param action_config is an optional config for the server */
	public int addServer(InetAddress ip, int port, int max_connections, LoadType load_type, ServerActionConfig action_config);
	
	/** updates the current number of connections to serverid, @connections is the number of current connections */
	public void updateCurrentConnections(int server_id, long connections);
	
	/** updates one parameter having an impact on the load value of this server, is ignored if parameter null is specified */
	public void updateLoad(int server_id, String load_parameter, Double load_value);
	
	/** removes server from DB
	 * @param server_id is the id that was used to communicate with the DB */
	public void removeServer(int server_id);
	
	/** removes server from DB
	 * @param ip this value is ignored, port should be 0, so this feature is currently not offered */
	public void removeServer(InetAddress ip, int port);

	/** adds a new client to the DB, @returns the client id if successful, @returns -1 otherwise
	 * @param ip with his port which connects to (requested_ip with requested_port) to retrieve IRessource ressource with priority priority */
	public int addClient(InetAddress ip, int port, int priority, InetAddress requested_ip, int requested_port, IRessource[] ressource);
	
}
