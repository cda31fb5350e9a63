/*
 * Listens on ClientSignalingConfig.CLIENT_LISTENER_PORT until the end time set through setEndTime
 * passes or the thread is interrupted, and starts one ClientConnectionHandler thread for each
 * accepted socket. Each handler calls closeConnection when it finishes, which closes its socket
 * and drops it from the connections list. Once the listener closes, run either interrupts the
 * remaining handlers or lets them finish, depending on the constructor flag, and then joins every
 * handler still in the list.
 */
package rennevik.comapp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import rennevik.app.IInstance;
import rennevik.app.InstanceManager;
import rennevik.app.Log;
import rennevik.comapp_modules.client_signaling.ClientSignalingConfig;

public class ClientCommunication extends InstanceManager implements IInstance {

    private final boolean wait_for_completion;
    /**
     * Deadline in epoch milliseconds, compared with System.currentTimeMillis(); left at 0 the
     * accept loop never runs, so setEndTime must be called before the thread starts.
     */
    private long end_time = 0;
    private ArrayList<ClientConnectionHandler> connections = new ArrayList<>();

    public ClientCommunication (boolean wait_for_completion) {
        this.wait_for_completion = wait_for_completion;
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

    /**
     * Called by each handler from its own thread as the last step of its run, so finished handlers
     * are not joined again below.
     */
    public void closeConnection(ClientConnectionHandler connection) { //connection to client closed and deleting connection object
        connection.finalClose();
        this.connections.remove(connection);
    }

    @Override
    public void run() {
        ServerSocket server_socket = null;
        try {

            server_socket = new ServerSocket(); //create Socket
            // Address reuse has to be set before bind for it to apply to the bound port.
            server_socket.setReuseAddress(true);
            // accept gives up after 350 ms with a SocketTimeoutException, so the deadline and the
            // interrupt flag are rechecked about that often even when no client connects.
            server_socket.setSoTimeout(350);
            server_socket.bind(new InetSocketAddress(ClientSignalingConfig.CLIENT_LISTENER_PORT));

            // Each run starts with an empty list, so the joins below cover only handlers accepted
            // in this run.
            this.connections = new ArrayList<>();
            while (!this.isInterrupted() && System.currentTimeMillis() < getEndTime()) {
                try {


                    Socket incoming_connection = server_socket.accept(); //Wait and listen for Connections

                    ClientConnectionHandler temp_connection = new ClientConnectionHandler(incoming_connection, this);
                    this.connections.add(temp_connection);
                    temp_connection.start(); // Creates a new Object and thread for each incoming connection
                } catch (SocketTimeoutException e) {
                    // this is ok.
                }
            }

            server_socket.close();


        } catch (IOException e) {
            try {
                if (server_socket != null) {
                    Log.write("IOException at ClientCommunication Thread. Lets close the port immediately");
                }
                server_socket.close();
            } catch (IOException e1) {
                Log.write ("Exception in an Exception");
                e1.printStackTrace();
            }
            Log.write(e);
        }

        // Without wait_for_completion the handlers are interrupted, but they are still joined
        // afterwards.
        if (!wait_for_completion) {
            for (ClientConnectionHandler cch : this.connections)
                cch.interrupt();
        }

        Log.write ("Wait for "+this.connections.size()+" client connections");
        for (ClientConnectionHandler cch : this.connections) {
            try {
                // Blocks until the handler thread ends; an InterruptedException skips to the next
                // handler.
                cch.join();
            } catch (InterruptedException e) {
            }
        }
    }
}
