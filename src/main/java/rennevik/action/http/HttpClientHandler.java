/*
 * Fetches each URL of its config in order, counting the bytes received and the time until the
 * first input stream was returned, and gives both back as one result line that run() in
 * ClientActionHandler writes to the log. The open connection is kept in a field, so close(),
 * called from another thread, can disconnect it while operate() is reading.
 */
package rennevik.action.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rennevik.action.ActionType;
import rennevik.action.ClientActionHandler;
import rennevik.app.App;
import rennevik.app.Log;

public class HttpClientHandler extends ClientActionHandler {

    private final HttpClientConfig action_config;
    private HttpURLConnection connection = null;

    public HttpClientHandler(int port, HttpClientConfig action_config) {
        super(port);
        this.action_config = action_config;
    }

    @Override
    public ActionType getActionType() {
        return action_config.getActionType();
    }

    /**
     * Downloads every file of the config. The delay is the time until the first answer arrived.
     */
    @Override
    public String operate() {
        long start_time = System.currentTimeMillis();
        // One below start_time means no answer has arrived yet. If none ever arrives, for example
        // when there are no URLs, the reported delay is -1ms.
        long end_time = start_time - 1;
        long byte_counter = 0;
        byte[] buffer = new byte[8192];
        try {
            for (URL url : action_config.getUrl()) {
                connection = (HttpURLConnection) url.openConnection();
                InputStream inputstream = connection.getInputStream();
                // Only the first stream that opens sets end_time, so later URLs do not change the
                // delay.
                if (end_time < start_time) { end_time = System.currentTimeMillis(); }
                int read;
                // The bytes are counted and then dropped. The loop also stops once the thread's
                // interrupt flag is set.
                while (!isInterrupted() && (read = inputstream.read(buffer)) != -1) {
                    byte_counter += read;
                }
                inputstream.close();
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.write("Connection break up at HTTP client " + outgoing_port);
            Log.write(e, App.getDebug());
        }
        return (byte_counter + "B received with delay of " + (end_time - start_time) + "ms");
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
