/*
 * Serves one client connection by reading a single SignalingMessage and passing its client
 * address, priority and requested server fields to DB.addClient. It then queues a ClientSignaling
 * with the returned id through ControllerCommunicationHandler.addMessage. Deserialization uses a
 * stream that resolves only classes under rennevik. or java. and primitive arrays. After a success
 * or a logged IOException, run calls closeConnection on the owning ClientCommunication, which
 * closes the socket again and removes this handler from its list.
 */
package rennevik.comapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;

import rennevik.app.Instance;
import rennevik.app.Log;
import rennevik.comapp.controllercom_protocol.ClientSignaling;
import rennevik.comapp.signaling_protocol.SignalingMessage;

public class ClientConnectionHandler extends Instance {

    private Socket connection;
    /**
     * Owner told through closeConnection when run ends, so it stops tracking this handler.
     */
    private final ClientCommunication notify_instance;

    public ClientConnectionHandler(Socket socket, ClientCommunication instance) { //Constructor
        this.connection = socket;
        this.notify_instance = instance;
    }

    /**
     * resolveClass strips array markers before the prefix check: for "[[Ljava.lang.String;" dims
     * is 2 and charAt(2) is 'L', so the substring from 3 up to the last character gives
     * "java.lang.String", which passes. A name such as "[I" has no 'L' after the brackets and is
     * resolved directly. Any other class outside the two prefixes throws InvalidClassException,
     * which run handles as an IOException.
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
                    throw new InvalidClassException(desc.getName(), "Class not permitted in signaling stream");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Called from ClientCommunication.closeConnection after run has already closed the socket;
     * closing a closed socket has no further effect.
     */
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
            ObjectInputStream inputstream = openMessageStream(connection.getInputStream());
            //associates a deserializing stream with the socket's input stream
            //receiving Message
            try {
                // Only one message is read per connection; a permitted class of the wrong type
                // fails the cast and is only logged, and the socket is still closed.
                SignalingMessage signaling_message = (SignalingMessage) (inputstream.readObject());//readObject returns a plain Object, so it is cast to SignalingMessage
                //unmarshalling
                Log.write("Request "+signaling_message.getAction().getActionType() +" at "+
                        signaling_message.getAction().getRequestServer() + ":" +
                        signaling_message.getAction().getRequestPort() + " from " +
                        signaling_message.getClientIp() +":"+
                        signaling_message.getClientPort()+ " with instance_id "+
                        signaling_message.getClientPort() + " with priority " + signaling_message.getPriority() );
                int client_id = DB.addClient(
                        signaling_message.getClientIp(),
                        signaling_message.getClientPort(),
                        signaling_message.getPriority(),
                        signaling_message.getAction().getRequestServer().getExperimentIp(),
                        signaling_message.getAction().getRequestPort(),
                        signaling_message.getAction());
                ControllerCommunicationHandler.addMessage(new ClientSignaling(client_id));


            } catch (ClassNotFoundException | ClassCastException e) {
                Log.write("Received signaling does not match with protocol message definition"); //unexpected case
            }

            inputstream.close();

            connection.close();

        } catch (IOException e) {
            Log.write("Server:ConnectionHandler:run() hat eine Exe geworfen");
            Log.write(e,false);
        }

        // Reached both after success and after a logged IOException, so the owner drops this
        // handler in either case.
        notify_instance.closeConnection(this);

    }
}
