/*
 * Client handler for the tcpdump action that does no work: operate returns the empty string, and
 * close has nothing to release because nothing is opened.
 */
package rennevik.action.tcpdump;

import rennevik.action.ActionType;
import rennevik.action.ClientActionHandler;

public class TcpdumpClientHandler extends ClientActionHandler {

    private final static ActionType action_type = ActionType.TCPDUMP;
    
    public TcpdumpClientHandler(int port) {
        super(port);
    }

    @Override
    public ActionType getActionType() {
        return action_type;
    }

    @Override
    public String operate() {
        return "";
    }

    @Override
    public void close() {
        // Do nothing here, because we have nothing to close
    }
}
