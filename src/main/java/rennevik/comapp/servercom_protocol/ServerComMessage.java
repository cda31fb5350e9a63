package rennevik.comapp.servercom_protocol;

import java.io.Serializable;

/**
 * Each implementation returns its own fixed MESSAGE_TYPE constant.
 */
public interface ServerComMessage extends Serializable{
  
  /**
   * Returns the message's type as int.
   */
  public int getType();
  
  public int getServerId();
  
}
