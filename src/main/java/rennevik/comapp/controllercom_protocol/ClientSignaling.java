/*
 * Encodes a client signal as a single byte holding the client id, or -1 when it is built without
 * an id.
 */
package rennevik.comapp.controllercom_protocol;

public class ClientSignaling implements ControllerComMessage{
  
  private final int client_id;
  
  public ClientSignaling(){
    client_id = -1;
  }
  
  public ClientSignaling(int client_id){
    this.client_id = client_id;
  }

  @Override
  public byte[] getMessageBody(){
    byte[] _return;
    
    if(client_id == -1){
      _return = new byte[1];
      _return[0] = -1;
    }else{
      _return = new byte[1];
      // The cast keeps only the low 8 bits: 200 becomes -56, and 255 gives the same byte as the
      // no-id case.
      _return[0] = (byte) client_id;
    }
    
    return _return;
  }
  
}
