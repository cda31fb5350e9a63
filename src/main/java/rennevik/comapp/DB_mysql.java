/*
 * Stores servers, clients and their resources in a MySQL database through one shared JDBC
 * Connection that every method uses. Constructors either connect straight to a named database, or
 * connect to the server, create the database if needed, switch to it and optionally truncate the
 * tables. Writes and reads go through executeSQLwithoutResult and executeSQLwithResult, except
 * updateLoad, which binds its values with a PreparedStatement. addServer and addClient insert a
 * row and then select the newest matching row to learn its generated id. addClient then links the
 * client's resources through addRessources.
 */
package rennevik.comapp;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import rennevik.action.ServerActionConfig;
import rennevik.app.Log;
import rennevik.config.IRessource;
import rennevik.config.LoadType;


public class DB_mysql implements IDB {
	/**
	 * Loaded with Class.forName in each constructor that opens a connection, before
	 * DriverManager.getConnection is called.
	 */
	private static final String DATABASE_DRIVER = "com.mysql.jdbc.Driver";
	
	private static final String DATABASE_NAME = "rennevik";
	private static final int DATABASE_PORT = 3306;
	private static final String DATABASE_URL = "jdbc:mysql://" + "localhost" + ":" + DATABASE_PORT + "/" + DATABASE_NAME;
	/** The server without a database, to create the database */
	private static final String DATABASE_SERVER_URL = "jdbc:mysql://" + "localhost" + ":" + DATABASE_PORT + "/";
	
	/** Settings -Drennevik.db.user and -Drennevik.db.password, defaulting to the built-in account */
	private static final String USERNAME = System.getProperty("rennevik.db.user", "l7sdntestuser");
	private static final String PASSWORD = System.getProperty("rennevik.db.password", "root");
	
	/**
	 * Picks the table prefix in addRessources: CLIENT writes to client_ressources and SERVER
	 * writes to server_ressources.
	 */
	private enum Machine_type {CLIENT, SERVER}

	//INITIAL SETTING
	private int database_port=DATABASE_PORT;
	/**
	 * These defaults are what the boolean constructor connects with, because that constructor
	 * never assigns these fields itself.
	 */
	private String database_name = DATABASE_NAME;
	private String database_user = USERNAME;
	private String database_user_password = PASSWORD;

	/**
	 * Field initializers run in declaration order, so database_port already holds 3306 and
	 * database_name holds rennevik when this string is built.
	 */
	private String database_uri = "jdbc:mysql://" + "localhost" + ":" + this.database_port + "/" + this.database_name;


	//DEFAULTS
	private final String max_pool="25";


	/**
	 * Used by both reset constructors, which issue TRUNCATE for each table in this order. If one
	 * TRUNCATE fails, the SQLException leaves the constructor and the tables after it are not
	 * emptied.
	 */
	private static final String DATABASE_RESET_TABLES[] = {"client_ressources", "server_ressources", "ressources", "clients", "servers"};

	/** Holds connection to the database: */
	private Connection connection;
	/** Holds the Properties to connect to the DB */
	private Properties properties;

	//BUILDER: related to JDBC (new driver), using default levels
	public DB_mysql(String database_name) {this("localhost", database_name);}
	public DB_mysql(String database_uri, String database_name) {this(database_uri, DATABASE_PORT, database_name);}
	/**
	 * Connects to the bare server URL, so the database can be created before it is selected. It
	 * sends CREATE DATABASE and treats any SQLException there as "already exists", then setCatalog
	 * makes later statements use that database.
	 */
	public DB_mysql(boolean reset) throws Exception {
		if (this.connection == null) {

			try {
				Class.forName(DATABASE_DRIVER);
				this.properties = this.getProperties();
				this.properties.setProperty("useSSL", "false");
				this.connection = DriverManager.getConnection(DATABASE_SERVER_URL, this.properties);

				try {
                                    PreparedStatement ps = this.connection.prepareStatement("CREATE DATABASE "+ DATABASE_NAME);
                                    int result= ps.executeUpdate();
                                    System.out.println(result);
                                } catch (SQLException e) {
                                    System.out.println("Database already created");
                                }
				this.connection.setCatalog(DATABASE_NAME);
        
			} catch (SQLException e) {
				// If the first attempt fails, the same load, connect, create and select steps run
				// once more with the same properties. A second failure propagates to the caller.
				e.printStackTrace();
				System.out.println("Second Attempt with SSL Disabled"); 
				Class.forName(DATABASE_DRIVER);
				this.properties = this.getProperties();
				this.properties.setProperty("useSSL", "false");
				this.connection = DriverManager.getConnection(DATABASE_SERVER_URL, this.properties);
				try {
                                    PreparedStatement ps = this.connection.prepareStatement("CREATE DATABASE "+ DATABASE_NAME);
                                    int result= ps.executeUpdate();
                                    System.out.println(result);
                                } catch (SQLException e1) {
				    System.out.println("Database already created");
				}
				this.connection.setCatalog(DATABASE_NAME);
			}

		}
		if (reset) {
			for (String table: DATABASE_RESET_TABLES) {
				this.executeSQLwithoutResult("TRUNCATE "+table+";");
			}
		}
	}
	

	//BUILDER: related to JDBC (new driver), using default levels
	public DB_mysql(String database_uri, int database_port, String database_name){this(database_uri, database_port, database_name, "root", PASSWORD);}

	public DB_mysql(String database_uri, int database_port, String database_name, String database_user, String database_user_password) {

		//NONE OR NEGATIVE IS NOT ALLOWED:
		if (database_uri==null || (database_uri.length()==0)) //WRONG PATH SPECIFIED
			throw new NullPointerException("Database URI cannot be null or zero length");
		// Ports outside 1 to 65536 are rejected here.
		if (database_port<1 || database_port>65536) //WRONG PORT SPECIFIED
			throw new IllegalArgumentException("Database port must be between 1 and 65536");
		if (database_name==null || database_name.length()==0) //INVALID NAME SPECIFIED
			throw new NullPointerException("Database name cannot be null or zero length");
		if (database_user==null || database_user.length()==0)
			throw new NullPointerException("Database user cannot be null or zero length");
		if (database_user_password==null || database_user_password.length()==0)
			throw new NullPointerException("Database user password cannot be null or zero length");

		//SET LOCAL VALUES
		this.database_uri = database_uri; //database uri
		this.database_port = database_port; //database port
		this.database_name = database_name; //database name
		
		// The password and user fields must be set before getProperties is called at the connect
		// step, since that method reads them.
		this.database_user_password=database_user_password;

		//the supplied user is ignored, the default user is always used
		this.database_user = USERNAME; //database user


		//CREATE ACTUAL URL
		String DATABASE_URL = "jdbc:mysql://" + database_uri + ":" + database_port;
		DATABASE_URL+="/"+database_name;

		try {
			Class.forName(DATABASE_DRIVER);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Rennevik-JDBC-Connector: Cannot load DB class", e);
		}
		try {
			this.properties=this.getProperties();
			this.properties.setProperty("useSSL", "false");
			this.connection = DriverManager.getConnection(DATABASE_URL, this.properties);
		} catch (SQLException e) {
			throw new RuntimeException("Rennevik-JDBC-Connector: Cannot connect to DB", e);
		}

	}
	
		//BUILDER: related to JDBC (new driver), using default levels
		public DB_mysql(String database_name, boolean reset) throws Exception {
			// The chain runs this("localhost", name), then the three-argument form with port 3306,
			// then the five-argument form, so the connection is open before any TRUNCATE runs.
			this(database_name);
			if (reset) {
				for (String table: DATABASE_RESET_TABLES) {
					String sql = "TRUNCATE "+table+";";
					this.executeSQLwithoutResult(sql);
				}
			}
		}

	/** Returns the database URI */
	public String getDatabaseUri() {return this.database_uri;}

	/** Returns the database port */
	public int getDatabasePort() {return this.database_port;}

	/** returns the database name used for the database */
	public String getDatabaseName() {return this.database_name;}

	/** returns the database user who connects to the database */
	public String getDatabaseUser() {return this.database_user;}

	/** Builds the Properties for the Connection */
	private Properties getProperties() {
		// Builds a fresh Properties on each call. Callers add useSSL=false to the returned object
		// before they connect.
		Properties _return = new Properties();
		_return.setProperty("user", this.database_user);
		_return.setProperty("password", this.database_user_password);

		//ADD ADDITIONAL PROPERTIES IF NOT DEFAULT:
		_return.setProperty("MaxPooledStatements", this.max_pool);

		return _return;
	}

	/**
	 * Always true for this class, and it takes no account of the connection state.
	 */
	public boolean isKeepAlive() {return true;}

	@Override
	public void close() throws SQLException {
		// Setting the field to null even after a failed close makes a second close call do
		// nothing.
		if (this.connection != null) {
			
			try {
				this.connection.close();
			} catch (Exception e) {
				System.out.println("known bug with Java 11 (SSL Exception), occurs in connection.close()");
				e.printStackTrace();
			}
			
			this.connection = null;
		}
	}
	
	public void executeSQLwithoutResult(String sql_query) throws SQLException {
		// Only statements that do not return rows belong here. The try-with-resources closes the
		// Statement even when executeUpdate throws.
		if (this.connection.isClosed()) throw new RuntimeException("Rennevik-JDBC-Connector: DB is already closed");
		try (Statement statement = this.connection.createStatement()) {
			statement.executeUpdate(sql_query);
		}
	}

	/**
	 * The caller must close the returned ResultSet. closeOnCompletion ties the Statement's
	 * lifetime to it, so the Statement is released at that point.
	 */
	public ResultSet executeSQLwithResult(String sql_query) throws SQLException {
		if (this.connection.isClosed()) throw new RuntimeException("Rennevik-JDBC-Connector: DB is already closed");
		Statement statement = this.connection.createStatement();
		ResultSet _return = statement.executeQuery(sql_query);
		// Closing the result set closes the statement too
		statement.closeOnCompletion();
		return _return;
	}

	/**
	 * Inserts the resource only when no row in ressources has its id, so a duplicate id is
	 * skipped. A new row gets type FILE, the name F_ID_ followed by the id, and a fixed parameter
	 * literal.
	 */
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

	/**
	 * For each resource, ensures the ressources row exists and then adds a link row. For CLIENT,
	 * id 7 and resource 3 this gives INSERT INTO client_ressources (client_id, ressource_id)
	 * VALUES ('7', '3'). The link insert runs on every call, and a null array throws
	 * NullPointerException from the loop.
	 */
	private void addRessources(IRessource[] ressources, Machine_type machine_type, int id) {
		for (IRessource ressource:ressources) {
			//Check if ressource is in DB or add it to db
			this.addRessource(ressource);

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

	/**
	 * Caching is always reported as off, and setAllowCaching ignores its argument.
	 */
	public boolean getAllowCaching() {return false;}

	public void setAllowCaching(boolean value) {}

	public int addServer(InetAddress ip, int port, int max_connections, LoadType load_type, ServerActionConfig action_config) {
		int _return = -1;
		try {
			String sql = "SELECT * FROM servers";
			ResultSet result = this.executeSQLwithResult(sql);
			result.close();

		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException("debug-error-1", e);
		}

		try {
			// load_type fills both the load_type and the load_parameter columns, and
			// current_connections starts at 0.
			String sql = "INSERT INTO servers (ip, port, max_connections, current_connections, load_type, load_parameter, load_value, first_time, last_time)"
					+ " VALUES ('"+ip+"','"+port+"','"+max_connections+"','0','"+load_type+"','"+load_type+"','99','"+DB.UNIX_TIMESTAMP()+"','"+DB.UNIX_TIMESTAMP()+"')";
			this.executeSQLwithoutResult(sql);
			Log.write("INSERTED: " + sql);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException("debug-error-2", e);
		}

		//RETURN THE ID OF THE NEWLY CREATED SERVER
		try {
			// The ip text comes from InetAddress.toString, the same form the insert wrote, so the
			// strings match. Ordering by id descending picks the newest row for this ip and port,
			// and if no row matches, -1 is returned.
			String sql = "SELECT * FROM servers WHERE ip='"+ip+"' AND port = '"+port+"' ORDER BY id DESC LIMIT 1";
			ResultSet result = this.executeSQLwithResult(sql);
			Log.write("#Rows: " + result.getFetchSize() + " for:"+ sql);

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

	public void updateCurrentConnections(int server_id, long connections) {
		try {
			// Also sets last_time to the DB.UNIX_TIMESTAMP() value on each update.
			String sql = "UPDATE servers SET current_connections='"+connections+"', last_time='"+DB.UNIX_TIMESTAMP()+"' WHERE id='"+server_id+"'";
			this.executeSQLwithoutResult(sql);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException("DB-Update current-connection failed", e);
		}
	}

	public void updateLoad(int server_id, String load_parameter, Double load_value) {
		// With both arguments null the method returns before touching the database.
		if (load_parameter==null && load_value==null) return;
		String sql = "UPDATE servers SET ";
		if (load_parameter!=null) sql+="load_parameter=?";
		if (load_value!=null) {
			if (load_parameter!=null) sql+=",";
			sql+="load_value=?";
		}
		// With both values set, this gives UPDATE servers SET load_parameter=?,load_value=? WHERE
		// id='5'. With only load_value set, its placeholder is index 1. The index counter below
		// follows the same order, so the placeholders and bindings stay aligned.
		sql+=" WHERE id='"+server_id+"'";
		try {
			if (this.connection.isClosed()) throw new RuntimeException("Rennevik-JDBC-Connector: DB is already closed");
			PreparedStatement statement = this.connection.prepareStatement(sql);
			int index = 1;
			if (load_parameter!=null) statement.setString(index++, load_parameter);
			// The Double is bound as text, for example 0.5 becomes "0.5".
			if (load_value!=null) statement.setString(index++, String.valueOf(load_value));
			statement.executeUpdate();
			statement.close();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException("DB-Update current-connection failed", e);
		}
	}

	public void removeServer(int server_id) {
		//NOT IMPLEMENTED YET
	}

	public void removeServer(InetAddress ip, int port) {
		//NOT IMPLEMENTED YET
	}

	public int addClient(InetAddress ip, int port, int priority, InetAddress requested_ip, int requested_port, IRessource[] ressources) {
		int _return = -1;
		try {
			// DB.UNIX_TIMESTAMP() is called four times, once for each of the time and signal
			// columns.
			String sql = "INSERT INTO clients (ip, port, priority, requested_ip, requested_port, first_time, last_time, first_signal, last_signal)"
					+ "VALUES ('"+ip+"','"+port+"','"+priority+"','"+requested_ip+"','"+requested_port+"','"+DB.UNIX_TIMESTAMP()+"','"+DB.UNIX_TIMESTAMP()+"','"+DB.UNIX_TIMESTAMP()+"','"+DB.UNIX_TIMESTAMP()+"')";
			this.executeSQLwithoutResult(sql);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException("DB-Update add-client failed in first instance", e);
		}

		try { 
			// Matches on all four address fields and takes the row with the greatest last_time. If
			// none matches, _return stays -1.
			String sql = "SELECT * FROM clients WHERE ip='"+ip+"' AND port='"+port+"' AND requested_ip='"+requested_ip+"' AND requested_port='"+requested_port+"' ORDER BY last_time DESC LIMIT 1";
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

		//ADD CLIENT RESSOURCES (if not already added):
		this.addRessources(ressources, Machine_type.CLIENT, _return);

		return _return;
	}

}
