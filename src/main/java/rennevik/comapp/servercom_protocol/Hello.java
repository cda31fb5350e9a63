/*
 * A serializable message of type 1 that carries a server's port, connection limit, load type and
 * action configuration. Every field except the server id is fixed at construction. The server id
 * starts at 0 and can be set afterwards through setServerId.
 */
package rennevik.comapp.servercom_protocol;

import rennevik.action.ServerActionConfig;
import rennevik.config.LoadType;

public class Hello implements ServerComMessage{
  
  private static final long           serialVersionUID = -8315937560325227671L;
  
  public static final int             MESSAGE_TYPE = 1;
  /**
   * Not final and not set by the constructor, so it reads 0 until setServerId is called.
   */
  private int                         server_id    = 0;
  private final int                   port;
  private final int                   max_connections;
  private final LoadType              load_type;
  private final ServerActionConfig    server_action_config;
  
  public Hello(
    int port, int max_connections,
    LoadType load_type, ServerActionConfig server_action_config){
    
    this.port = port;
    this.max_connections = max_connections;
    this.load_type = load_type;
    this.server_action_config = server_action_config;
  }
  
  @Override
  public int getType(){
    return MESSAGE_TYPE;
  }
  
  @Override
  public int getServerId(){
    return server_id;
  }
  
  public void setServerId(int server_id){
    this.server_id = server_id;
  }
  
  public int getPort(){
    return port;
  }
  
  public int getMaxConnections(){
    return max_connections;
  }
  
  public LoadType getLoadType(){
    return load_type;
  }
  
  public ServerActionConfig getServerActionConfig(){
    return server_action_config;
  }
  
}
