/*
 * Listens on SERVER_LISTENER_PORT and gives each accepted connection its own
 * ServerConnectionHandler thread, remembering every handler it starts. The accept call times out
 * every 350ms, so the loop can notice an interrupt. Once the loop ends, the listening socket is
 * closed. The handlers are then interrupted if the config does not ask to wait for completion, and
 * in either case they are joined one by one before run returns.
 */
package rennevik.comapp_modules.server_communication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import rennevik.app.Log;
import rennevik.comapp.Module;
import rennevik.comapp.ServerConnectionHandler;

public class ServerCommunicationModule extends Module<ServerCommunicationConfig> {

    /**
     * Copied from the config at construction. At shutdown it decides between interrupting the open
     * connections and letting them finish.
     */
    private final boolean wait_for_completion;
    private long end_time = 0;
    private ArrayList<ServerConnectionHandler> connections = new ArrayList<>();

    public ServerCommunicationModule (ServerCommunicationConfig module_config) {
        super(module_config);
        this.wait_for_completion = module_config.getWaitForCompletion();
    }

    public boolean isWaitForCompletion() {
        return wait_for_completion;
    }

    public long getEndTime() {
        return end_time;
    }

    public void setEndTime (long time) {
        this.end_time = time;
    }


    @Override

    public void run() {
        ServerSocket server_socket = null;

        try {

            server_socket = new ServerSocket(); //create Socket
            server_socket.setReuseAddress(true);
            // Reuse and timeout are set before bind; reuse lets the port be bound again soon after
            // an earlier run closed it.
            server_socket.setSoTimeout(350);
            server_socket.bind(new InetSocketAddress(ServerCommunicationConfig.SERVER_LISTENER_PORT));

            // Each run starts with an empty list, so only the connections of this run are waited
            // for.
            this.connections = new ArrayList<>();

            while (!this.isInterrupted()) {

                try {


                    Socket incoming_connection = server_socket.accept(); //Wait and listen for Connections
                    ServerConnectionHandler temp_connection = new ServerConnectionHandler(incoming_connection);

                    this.connections.add(temp_connection);
                    temp_connection.start(); // Creates a new Object and thread for each incoming connection

                } catch (SocketTimeoutException e) {
                    // this is ok.
                }


            }

            server_socket.close();

        } catch (IOException e) {
            // On a setup or accept failure the socket is closed here. Any handlers started so far
            // are still interrupted or joined below.
            try {
                if (server_socket != null) {
                    Log.write("IOException at ServerCommunication Thread. Lets close the port immediately");
                    server_socket.close();
                }
            } catch (IOException e1) {
                Log.write ("Exception in an Exception");
                e1.printStackTrace();
            }
            Log.write(e);
        }

        if (!wait_for_completion) {
            for (ServerConnectionHandler sch : this.connections)
                sch.interrupt();
        }

        for (ServerConnectionHandler sch : this.connections) {
            Log.write ("Wait for "+this.connections.size()+" server connections");
            try {
                sch.join();
            } catch (InterruptedException e) {
                Log.write("Got an Interrupt Exception during waiting for closing a server connection - see below");
                Log.write(e);
            }
        }

    }
}
