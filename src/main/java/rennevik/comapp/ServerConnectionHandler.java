/*
 * Serves one server connection as a session of ServerComMessage objects until a Bye arrives, the
 * thread is interrupted or reading fails. A Hello passes the peer's address and the announced
 * port, connection limit, load type and action config to DB.addServer, stores the returned id and
 * answers with a HelloReply carrying it. Load messages then update current connections and load
 * for that id, and a Bye removes it. state follows this sequence so that the error path removes
 * the server only after a Hello and before any Bye.
 */
package rennevik.comapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;

import rennevik.app.Instance;
import rennevik.app.Log;
import rennevik.comapp.servercom_protocol.Bye;
import rennevik.comapp.servercom_protocol.Hello;
import rennevik.comapp.servercom_protocol.HelloReply;
import rennevik.comapp.servercom_protocol.LoadMsg;
import rennevik.comapp.servercom_protocol.ServerComMessage;

public class ServerConnectionHandler extends Instance {

    private Socket connection;
    private enum State {
        UNCONNECTED,
        CONNECTED ,
        DISCONNECTED
    }

    /**
     * UNCONNECTED until a Hello, CONNECTED after it, DISCONNECTED after a Bye, which ends the read
     * loop.
     */
    private State state = State.UNCONNECTED;

    /**
     * Stays -1 until a Hello is handled, so Load or Bye messages arriving earlier act on -1.
     */
    private int server_id = -1;

    public ServerConnectionHandler(Socket socket) { //Constructor
        this.connection = socket;
    }

    /**
     * Allows only classes under rennevik. or java., arrays of them and primitive arrays; for
     * example "[Ljava.lang.Integer;" is reduced to "java.lang.Integer" before the check. A refused
     * class throws InvalidClassException, which ends the session through the catch in run.
     */
    private static ObjectInputStream openMessageStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                int dims = 0;
                while (dims < name.length() && name.charAt(dims) == '[') {
                    dims++;
                }
                if (dims > 0) {
                    if (name.charAt(dims) != 'L') {
                        return super.resolveClass(desc); // array of primitives
                    }
                    name = name.substring(dims + 1, name.length() - 1);
                }
                if (!name.startsWith("rennevik.") && !name.startsWith("java.")) {
                    throw new InvalidClassException(desc.getName(), "Class not permitted in server stream");
                }
                return super.resolveClass(desc);
            }
        };
    }

    void finalClose() {
        try {
            connection.close();
        } catch (Exception e) {
            Log.write("Server:ConnectionHandler:finalClose() hat eine Exe geworfen");
            Log.write(e);
        }
    }

    @Override
    public void run() {

        try {


            connection.setReuseAddress(true);
            // The ObjectInputStream constructor reads the peer's stream header, so this blocks
            // until the peer has created its output stream; the output stream here is created only
            // afterwards.
            ObjectInputStream inputstream = openMessageStream(connection.getInputStream());
            ObjectOutputStream outputstream = new ObjectOutputStream(connection.getOutputStream());

            // The interrupt check runs only between messages, because readObject blocks until a
            // message or an error arrives.
            while ((!isInterrupt()) && state != State.DISCONNECTED) { //schleife bis bye oder interrupt
                Object raw_message = inputstream.readObject();
                if (!(raw_message instanceof ServerComMessage)) {
                    // Thrown so that the catch below logs it, removes a connected server and
                    // closes the socket.
                    throw new RuntimeException(); //error
                }

                ServerComMessage converted_message = (ServerComMessage) raw_message;

                if (converted_message.getType() == Hello.MESSAGE_TYPE) {

                    Hello message = (Hello) converted_message;
                    // A later Hello on the same connection overwrites server_id with whatever
                    // DB.addServer returns then.
                    this.server_id = DB.addServer(
                            connection.getInetAddress(),
                            message.getPort(),
                            message.getMaxConnections(),
                            message.getLoadType(),
                            message.getServerActionConfig()

                    );


                    // The reply tells the server its id, which it is expected to put into its Load
                    // and Bye messages.
                    HelloReply reply_message = new HelloReply(this.server_id);

                    outputstream.writeObject(reply_message);

                    Log.write("Server " + connection.getRemoteSocketAddress() + " connected (id" + this.server_id + ")");

                    state = State.CONNECTED;

                } else if (converted_message.getType() == HelloReply.MESSAGE_TYPE) {
                    Log.write("Server send type 2 message to ComApp. That is unhealthy!!!");
                } else if (converted_message.getType() == Bye.MESSAGE_TYPE) {
                    Bye message = (Bye) converted_message;

                    // A mismatched id is only logged; the id stored from the Hello is used
                    // regardless.
                    if (message.getServerId() != this.server_id) {
                        Log.write ("Warning: Server_id does not equal. BYE-Message for " + this.server_id + " (or "+message.getServerId() + "?)" );
                    }
                    // delete server
                    DB.removeServer(this.server_id);
                    state = State.DISCONNECTED;

                } else if (converted_message.getType() == LoadMsg.MESSAGE_TYPE) {
                    LoadMsg message = (LoadMsg) converted_message;

                    if (message.getServerId() != this.server_id) {
                        Log.write ("Warning: Server_id does not equal. LOAD-Message for " + this.server_id + " (or "+message.getServerId() + "?)" );
                    }

                    // A null connection count skips that update, and the load value is still
                    // written.
                    if (message.getCurrentConnections() != null) {
                        DB.updateCurrentConnections(this.server_id, message.getCurrentConnections());
                    }

                    // Load parameter and value are written as received for the id stored from the
                    // Hello.
                    DB.updateLoad (this.server_id, message.getLoadParameter(), message.getLoadValue());

                } else {
                    // Unknown types are logged and skipped, so the session keeps reading.
                    Log.write ("Can not identify message type for "+ connection.getRemoteSocketAddress() + ". This number was given: " + converted_message.getType() );
                }
            }

            outputstream.close();
            inputstream.close();
            connection.close();


        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            Log.write("Server:ConnectionHandler:run() hat eine Exe geworfen");
            // A Bye followed by a read error leaves state DISCONNECTED, so the server is not
            // removed twice.
            Log.write(e);
            // A server gone without a bye is removed as with one
            if (state == State.CONNECTED) DB.removeServer(this.server_id);
            finalClose();
        }
    }
}
