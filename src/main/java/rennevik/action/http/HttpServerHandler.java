/*
 * Handles one HTTP client socket on the server side. It takes its action type from the shared
 * HttpServerConfig, and its operate step returns null, so it yields no result text.
 */
package rennevik.action.http;

import java.net.Socket;

import rennevik.action.ActionType;
import rennevik.action.ServerActionHandler;

public class HttpServerHandler extends ServerActionHandler {

    private final HttpServerConfig action_config;
    
    public HttpServerHandler(Socket socket, HttpServerConfig action_config) {
        super(socket);
        this.action_config = action_config;
    }

    @Override
    public ActionType getActionType() {
        return action_config.getActionType();
    }

    @Override
    public String operate() {
        return null;
    }

}
