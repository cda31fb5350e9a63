/*
 * Handles one tcpdump client socket on the server side. The capture is started and stopped by
 * TcpdumpServerConfig, so operate only returns the empty string.
 */
package rennevik.action.tcpdump;

import java.net.Socket;

import rennevik.action.ActionType;
import rennevik.action.ServerActionHandler;

public class TcpdumpServerHandler extends ServerActionHandler {

    private final static ActionType action_type = ActionType.TCPDUMP;
    
    public TcpdumpServerHandler(Socket accept) {
        super(accept);
    }

    @Override
    public ActionType getActionType() {
        return action_type;
    }

    @Override
    public String operate() {
        return "";
    }
}
