/*
 * A serializable message of type 3 that carries only the sending server's id.
 */
package rennevik.comapp.servercom_protocol;

public class Bye implements ServerComMessage{

  private static final long serialVersionUID = 8899049680301263181L;
  
  public static final int  MESSAGE_TYPE = 3;
  private final int        server_id;
  
  public
  Bye(int server_id){
    this.server_id = server_id;
  }
  
  @Override
  public int getType(){
    return MESSAGE_TYPE;
  }
  
  @Override
  public int getServerId(){
    return server_id;
  }
  
}
