/*
 * Client side of the tcpdump action, with no settings of its own. Each generateActionHandler call
 * yields a TcpdumpClientHandler on the given port, and its debug message is the empty string.
 */
package rennevik.action.tcpdump;

import rennevik.action.ActionType;
import rennevik.action.ClientActionConfig;
import rennevik.action.ClientActionHandler;
import rennevik.action.IClientActionConfigArguments;

public class TcpdumpClientConfig extends ClientActionConfig {

    private static final long serialVersionUID = 994503226996531523L;
    private final static ActionType action_type = ActionType.TCPDUMP;
    
    public TcpdumpClientConfig(IClientActionConfigArguments args) {
        super(args);
    }

    @Override
    public ActionType getActionType() { return action_type; }
    
    @Override
    public ClientActionHandler generateActionHandler(int port) {
        // The handler receives only the port; no configuration is passed on.
        return new TcpdumpClientHandler(port);
    }

    @Override
    public String comAppDebugMsg() {
        return "";
    }
}
