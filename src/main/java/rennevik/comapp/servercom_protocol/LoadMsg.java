/*
 * A serializable message of type 4 that reports a server's current connection count together with
 * one named load value. The boxed Long and Double fields allow either figure to be null.
 */
package rennevik.comapp.servercom_protocol;

public class LoadMsg implements ServerComMessage{
  
  private static final long  serialVersionUID = -8331558267183982079L;
  
  public static final int    MESSAGE_TYPE     = 4;
  private final int          server_id;
  private final Long         current_connections;
  private final String       load_parameter;
  private final Double       load_value;
  
  public
  LoadMsg(
    int server_id, Long current_connections,
    String load_parameter, Double load_value){
    
    this.server_id = server_id;
    this.current_connections = current_connections;
    this.load_parameter = load_parameter;
    this.load_value = load_value;
  }
  
  @Override
  public int getType(){
    return MESSAGE_TYPE;
  }
  
  @Override
  public int getServerId(){
    return server_id;
  }
  
  public Long getCurrentConnections(){
    return current_connections;
  }
  
  public String getLoadParameter(){
    return load_parameter;
  }
  
  public Double getLoadValue(){
    return load_value;
  }
  
}
