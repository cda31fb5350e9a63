package rennevik.comapp;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import rennevik.action.ServerActionConfig;
import rennevik.app.Log;
import rennevik.config.IRessource;
import rennevik.config.LoadType;


public class DB_sqlite implements IDB {
	private final String database_filename; //database filename

	private static final String DATABASEDUMMY_FILENAME = "comappdb_dummy.sqlite";

	/** Holds connection to the database: */
	private Connection connection;

	private enum Machine_type {CLIENT, SERVER}

	//CACHING INFRASTRUCTURE
	private boolean allow_caching = false; //default is FALSE



	/** Constructor using the default connection string. */
	public DB_sqlite() throws Exception {
		this(false);
	}

	/** Constructor using the default connection string. */
	public DB_sqlite(boolean reset) throws Exception {
		this("comappdb.sqlite",reset);
	}

	/** Constructor supplying a custom filename of the database to be used. */
	public DB_sqlite(String database_filename, boolean reset) throws Exception {

		//NONE OR NEGATIVE IS NOT ALLOWED:
		if (database_filename==null || database_filename.length()==0) //INVALID NAME SPECIFIED
			throw new NullPointerException();


		//SET LOCAL VALUES
		this.database_filename = database_filename; //database name
		File db_file = new File(this.database_filename);

		//clone the dummy database if a reset is requested or no database exists yet
		if (reset || !db_file.exists()) {
			File dummy_file = new File(DATABASEDUMMY_FILENAME);
			if (dummy_file.exists()) {
				try {
					Files.copy(dummy_file.toPath(), db_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch(Exception e) {throw new Exception("Was not able to duplicate database dummy", e);}
			} else {throw new Exception("Cannot clone from dummy database");}
		}
		try {
			//GET MANAGER CLASS AND CONNECT TO DB:
			Class.forName("org.sqlite.JDBC");
			this.connection = DriverManager.getConnection("jdbc:sqlite:"+this.database_filename);
		} catch(Exception e) {
			Log.write(e);
			throw new Exception("Could not connect to database");
		}
		Log.write("Connected successfully to the database", false);
	}


	/** returns the database name used for the database */
	public String getDatabaseFilename() {return this.database_filename;}

	// GET Caching

	public boolean getAllowCaching() {return this.allow_caching;}

	// IS Keep Alive


	public boolean isKeepAlive() {return false;}

	//SET Caching:

	public void setAllowCaching(boolean value) {this.allow_caching = value;}


	// HELPER Function:

	/** executes query without result
	 * 
	 * @param sql_query is the query in SQL language without ; at the end (is added by the function automatically)
	 * @throws SQLException 
	 */
	private void executeSQLwithoutResult(String sql_query) throws SQLException {
		sql_query+=";"; //NECESSARY ENDING
		Statement query = this.connection.createStatement();
		query.executeUpdate(sql_query);
		query.close();
	}
	/** executes query with result
	 * 
	 * @param sql_query is the query in SQL language without ; at the end (is added by the function automatically)
	 * @throws SQLException 
	 */
	private ResultSet executeSQLwithResult(String sql_query) throws SQLException {
		sql_query+=";"; //NECESSARY ENDING
		Statement query = this.connection.createStatement();
		ResultSet _return = query.executeQuery(sql_query);
		query.closeOnCompletion();
		return _return;
	}

	private void addRessource(IRessource ressource) {
		//Check if ressource is already in DB (by watching id)
		boolean in_db=false;
		try {
			String sql = "SELECT * FROM ressources WHERE id='"+ressource.getId()+"'";
			ResultSet result = this.executeSQLwithResult(sql);
			while (result.next()) { 
				in_db=true;
				break;
			}
			result.close();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException("debug-error-1", e);
		}

		if (!in_db) {
			//Store ressource in DB
			try {
				String sql = "INSERT INTO ressources (id, type, name, parameter)"
						+ " VALUES ('"+ressource.getId()+"', 'FILE', 'F_ID_"+ressource.getId()+"', '42')";
				this.executeSQLwithoutResult(sql);
			} catch (SQLException e) {
				e.printStackTrace();
				throw new RuntimeException("debug-error-2", e);
			}
		}
	}

	private void addRessources(IRessource[] ressources, Machine_type machine_type, int id) {
		for (IRessource ressource:ressources) {
			//Check if ressource is in DB or add it to db
			addRessource(ressource);

			//Create link in server_ressources or client_ressources
			try {
				String name_cache="";
				if (machine_type==Machine_type.CLIENT) name_cache="client";
				else if (machine_type==Machine_type.SERVER) name_cache="server";
				String sql = "INSERT INTO "+name_cache+"_ressources ("+name_cache+"_id, ressource_id)"
						+ " VALUES ('"+id+"', '"+ressource.getId()+"')";
				this.executeSQLwithoutResult(sql);
			} catch (SQLException e) {
				e.printStackTrace();
				throw new RuntimeException("debug-error-3", e);
			}
		}

	}

	// CLOSE Functions:

	public void close() throws SQLException {
		if (this.connection != null) {
			if (!this.connection.isClosed()) {
				this.connection.close();
			}
		}
	}


	// INSERT Functions:

	/** adds a server to the DB in the table servers, @returns server_id, @returns -1 if no matching server was found
	 * after the insert, returns the id of the server added to the database otherwise. */
	public int addServer(InetAddress ip, int port, int max_connections, LoadType load_type, ServerActionConfig action_config) {
		int _return = -1;
		try {
			String sql = "INSERT INTO servers (ip, port, max_connections, current_connections, load_type, load_parameter, load_value, first_time, last_time)"
					+ " VALUES ('"+ip+"','"+port+"','"+max_connections+"','0','"+load_type+"','lol','99','"+DB.UNIX_TIMESTAMP()+"','"+DB.UNIX_TIMESTAMP()+"')";
			this.executeSQLwithoutResult(sql);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException("debug-error-2", e);
		}

		//RETURN THE ID OF THE NEWLY CREATED SERVER
		try {
			String sql = "SELECT * FROM servers WHERE ip='"+ip+"' AND port = '"+port+"' ORDER BY last_time DESC LIMIT 1";
			ResultSet result = this.executeSQLwithResult(sql);

			while (result.next()) {
				_return = result.getInt("id");
				break;
			}
			result.close();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException("debug-error-3", e);
		}
		return _return;
	}

	/** updates the current number of connections of the server and its last_time */
	public void updateCurrentConnections(int server_id, long connections) {
		try {
			String sql = "UPDATE servers SET current_connections='"+connections+"', last_time='"+DB.UNIX_TIMESTAMP()+"' WHERE id='"+server_id+"'";
			this.executeSQLwithoutResult(sql);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException("DB-Update current-connection failed", e);
		}
	}


	/** updates one parameter having an impact on the load value of this server, is ignored if parameter null is specified */
	public void updateLoad(int server_id, String load_parameter, Double load_value) {
		if (load_parameter==null && load_value==null) return;
		String sql = "UPDATE servers SET ";
		if (load_parameter!=null) sql+="load_parameter=?";
		if (load_value!=null) {
			if (load_parameter!=null) sql+=",";
			sql+="load_value=?";
		}
		sql+=" WHERE id='"+server_id+"'";
		try {
			PreparedStatement statement = this.connection.prepareStatement(sql);
			int index = 1;
			if (load_parameter!=null) statement.setString(index++, load_parameter);
			if (load_value!=null) statement.setString(index++, String.valueOf(load_value));
			statement.executeUpdate();
			statement.close();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException("DB-Update current-connection failed", e);
		}
	}

	/** removes the server from the DB
	 * @param server_id is the id that was used to communicate with the DB */
	public void removeServer(int server_id) {
		//NOT IMPLEMENTED YET
	}

	/** removes server from DB
	 * @param ip this value is ignored, port should be 0, so this feature is currently not offered */
	public void removeServer(InetAddress ip, int port) {
		//NOT IMPLEMENTED YET
	}

	/** adds a new client to the DB, @returns the client id if successful, @returns -1 otherwise */
	public int addClient(InetAddress ip, int port, int priority, InetAddress requested_ip, int requested_port, IRessource[] ressources) {
		int _return = -1;

		try { //insert into client table
			String sql = "INSERT INTO clients (ip, port, priority, requested_ip, requested_port, first_time, last_time, first_signal, last_signal)"
					+ "VALUES ('"+ip+"','"+port+"','"+priority+"','"+requested_ip+"','"+requested_port+"','"+DB.UNIX_TIMESTAMP()+"','"+DB.UNIX_TIMESTAMP()+"','"+DB.UNIX_TIMESTAMP()+"','"+DB.UNIX_TIMESTAMP()+"')";
			this.executeSQLwithoutResult(sql);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException("DB-Update add-client failed in first instance", e);
		}

		try { 
			String sql = "SELECT * FROM clients WHERE ip='"+ip+"' AND port='"+port+"' AND requested_ip='"+requested_ip+"' AND requested_port='"+requested_port+"' ORDER BY last_time DESC LIMIT 1";
			ResultSet result = this.executeSQLwithResult(sql);

			while (result.next()) {
				_return = result.getInt("id");
				break;
				//INFO: Always take the last object, as then it will definitly be the client that was just added!
			}
			result.close();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException("debug-error-3", e);
		}

		//ADD CLIENT RESSOURCES (if not already added):
		this.addRessources(ressources, Machine_type.CLIENT, _return);

		return _return;
	}
}
