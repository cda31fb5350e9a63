package rennevik.comapp.controllercom_protocol;

/**
 * Message to the controller, supplied as raw body bytes.
 */
public interface ControllerComMessage{
  
  /**
   * Returns the message body as byte[].
   */
  public byte[] getMessageBody();
  
}
