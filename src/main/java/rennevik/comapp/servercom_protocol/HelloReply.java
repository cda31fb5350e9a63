/*
 * A serializable message of type 2 that carries a single server id.
 */
package rennevik.comapp.servercom_protocol;

public class HelloReply implements ServerComMessage{
  
  private static final long serialVersionUID = 3629096661682639020L;
  public static final int   MESSAGE_TYPE     = 2;
  private final int         server_id;
  
  public
  HelloReply(int server_id){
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
