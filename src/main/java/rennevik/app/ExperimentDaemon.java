/*
 * Background thread that links this node to the experiment controller over TCP, using
 * Java-serialized protocol objects. run serves one controller connection at a time and reads
 * messages with a short timeout. It answers HELLO and STATUS_REQUEST itself, keeps the newest
 * configuration, and queues every other inbound message. Other threads consume this through
 * popReceivedConfig, isConfigAvailable and popReceivedMessage. They send through sendMessage,
 * which works only while a connection is up. The connected flag, the output stream and the
 * controller address are shared between the reading thread and senders.
 */
package rennevik.app;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rennevik.config.IHardwareConfig;
import rennevik.experiment_communication.ConfigMessage;
import rennevik.experiment_communication.ExperimentCommunicationProtocol;
import rennevik.experiment_communication.HelloReply;
import rennevik.experiment_communication.IExperimentCommunicationProtocol;
import rennevik.experiment_communication.StatusUpdate;

public class ExperimentDaemon extends Thread {
    
    /**
     * Default listening port, used when no positive -p argument is given.
     */
    public static final int EXPERIMENT_DAEMON_PORT = 28999;
    /**
     * This is the total number of write attempts per message, not a count of retries after the
     * first.
     */
    private static final int SEND_RETRIES = 2;
    
    private final int daemon_port;
    /**
     * Guards taking and replacing received_config, so a pop cannot interleave with an arriving
     * config.
     */
    private Object config_lock = new Object();
    /**
     * Holds only the newest config; a second one arriving before a pop replaces the first.
     */
    private volatile IHardwareConfig received_config = null;
    private volatile boolean connected = false;
    private ObjectOutputStream output;
    private InetAddress experiment_controller_address;
    private LinkedBlockingQueue<IExperimentCommunicationProtocol> received_messages = new LinkedBlockingQueue<IExperimentCommunicationProtocol>();
       
    public ExperimentDaemon() {
        // App.main must have stored the arguments first, because App.getArgs is read here.
        this(findDaemonPortArgument());
    }
    
    public ExperimentDaemon(final int daemon_port) {
        // Zero or negative ports fall back to EXPERIMENT_DAEMON_PORT, including the 0 returned
        // when there is no -p argument.
        if (daemon_port < 1) {
            this.daemon_port = EXPERIMENT_DAEMON_PORT;
        } else {
            this.daemon_port = daemon_port;
        }
    }
    
    private static int findDaemonPortArgument() {
        final String[] args = App.getArgs();
        for (final String str : args) {
            // The first argument starting with -p wins, and the text after the prefix must be an
            // integer. For example, -p30000 gives 30000; text that is not a number makes parseInt
            // throw.
            if (str.startsWith("-p"))
            return Integer.parseInt(str.substring(2));
        }
        return 0;
    }
    
    public boolean isConfigAvailable() {
        return received_config != null;
    }
    
    /**
     * Checks a serialized class name against the allowed package prefixes, after unwrapping array
     * and descriptor forms.
     */
    private static boolean isAcceptedClassName(String name) {
        String n = name;
        // For example, [Ljava.lang.String; loses the [ and becomes Ljava.lang.String;. It then
        // loses the L and ; to give java.lang.String, which is accepted.
        while (n.startsWith("[")) {
            n = n.substring(1);
        }
        // A single letter left after stripping is a primitive type code, as in [B for byte arrays,
        // and is accepted.
        if (n.length() == 1) {
            return true;
        }
        if (n.startsWith("L") && n.endsWith(";")) {
            n = n.substring(1, n.length() - 1);
        }
        // Names outside the rennevik and java packages are rejected.
        return n.startsWith("rennevik.") || n.startsWith("java.");
    }
    
    public IHardwareConfig popReceivedConfig() {
        synchronized (config_lock) {
            // Returns null when nothing has arrived. The returned config is consumed, so
            // isConfigAvailable reports false afterwards.
            final IHardwareConfig config = this.received_config;
            this.received_config = null;
            return config;
        }
    }
    
    public IExperimentCommunicationProtocol popReceivedMessage() {
        try {
            // Blocks up to 500 ms and returns null on timeout or interrupt, so callers loop and
            // must handle null.
            return received_messages.poll(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }
    
    /**
     * Sends a {@link IExperimentCommunicationProtocol} to the Experiment Controller.
     * This Method will only send it, if its message type is meant for the
     * Experiment Controller.
     * @param msg
     * @return Whether the transmission was successfull or not
     */
    public boolean sendMessage(IExperimentCommunicationProtocol msg) {
        if (!connected) {
            Log.write("ServerConnectionHandler: Failed sending msg, because there is no connection " + msg, App.getDebug());
            return false;
        }
        if (msg == null) {
            Log.write("Experiment Daemon: Cant send null message");
            return false;
        }
        // A message type not meant for the controller is refused with false, and nothing is
        // written.
        if (msg.getMessageType().getMessageToExpcontr()) {
            // Locking the stream keeps concurrent senders from interleaving serialized objects.
            synchronized (output) {
                int try_counter = 1;
                // With SEND_RETRIES at 2, a message is written at most twice, and a second failure
                // returns false.
                while (try_counter <= SEND_RETRIES) {
                    try {
                        output.writeObject(msg);
                        Log.write("Experiment Daemon: Sended message " + msg, App.getDebug());
                        return true;
                    } catch (IOException e) {
                        Log.write("Experiment Daemon: (Try: " + try_counter + ") Failed during sending message " + msg, App.getDebug());
                        Log.write(e);
                        try_counter++;
                    }
                }
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * @return The Experiment Controllers' address (if there is any connected)
     */
    public InetAddress getExperimentControllerAddress() {
        return experiment_controller_address;
    }
    
    @Override
    public void run() {
        try (final ServerSocket server_socket = new ServerSocket()) {
            server_socket.setReuseAddress(true);
            server_socket.bind(new InetSocketAddress(daemon_port));
            while (server_socket.isBound() && !this.isInterrupted()) {
                // accept blocks until a controller connects. Only one connection is served at a
                // time, and the next is accepted after the current one ends.
                final Socket connectionSocket = server_socket.accept();
                // The 200 ms read timeout keeps the inner loop cycling, so urgent-data probes and
                // interrupt checks run even when no message arrives.
                connectionSocket.setSoTimeout(200);
                // Recorded before the streams exist, so the address reflects the latest connection
                // attempt, even one that is then dropped.
                experiment_controller_address = connectionSocket.getInetAddress();
                final ObjectInputStream input;
                // A connection whose streams cannot be set up is dropped, and the next one waited for
                try {
                    input = new ObjectInputStream(connectionSocket.getInputStream()) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            // Runs for every class descriptor in the stream, so a class outside
                            // the allowed prefixes fails the read before it is loaded.
                            if (!isAcceptedClassName(desc.getName())) {
                                throw new InvalidClassException(desc.getName(), "Unexpected class in message stream");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    // Replaced for each connection; sendMessage writes to whichever stream the
                    // current connection set up.
                    output = new ObjectOutputStream(connectionSocket.getOutputStream());
                } catch (IOException e) {
                    Log.write("Experiment Daemon: No message stream from " + experiment_controller_address, App.getDebug());
                    connectionSocket.close();
                    continue;
                }
                connected = true;
                while (!connectionSocket.isInputShutdown() && !this.isInterrupted()) {
                    // Detect socket-death by send some single bytes
                    try {
                        connectionSocket.sendUrgentData(1);
                    } catch (IOException e1) {
                        Log.write("Experiment Daemon: Failed sending urgend data", App.getDebug());
                        break;
                    }
                    // Read the next message
                    try {
                        final Object object = input.readObject();
                        // An object of any other type raises ClassCastException, which the catch
                        // below skips.
                        IExperimentCommunicationProtocol msg = ((ExperimentCommunicationProtocol) object);
                        msg.setReceivedTime();
                        // Messages that are meant for the controller are ignored when they arrive
                        // here.
                        if (!msg.getMessageType().getMessageToExpcontr()) {
                            Log.write(msg.toString());
                            switch (msg.getMessageType()) {
                            case HELLO:
                                // The reply goes back on the same connection through sendMessage;
                                // HELLO and STATUS_REQUEST never reach the queue.
                                this.sendMessage(new HelloReply(msg.getHardware()));
                                break;
                            case CONFIG_MESSAGE:
                                synchronized (config_lock) {
                                    // Overwrites any config that has not yet been popped.
                                    this.received_config = ((ConfigMessage) msg).getConfig();
                                    Log.write("Received a config object for Hardware " + received_config.getHardware().getId());
                                }
                                break;
                            case STATUS_REQUEST:
                                this.sendMessage(new StatusUpdate(msg.getHardware()));
                                break;
                            default:
                                // put on this unbounded queue does not block in practice;
                                // everything not handled above waits for popReceivedMessage.
                                received_messages.put(msg);
                                break;
                            }
                        }
                    } catch (SocketTimeoutException | ClassNotFoundException | ClassCastException e) {
                        // Read timeouts and unknown objects are skipped; keep polling
                    } catch (IOException e) {
                        // A broken or closed stream cannot be read on: drop the connection
                        Log.write("Experiment Daemon: Message stream closed or broken", App.getDebug());
                        break;
                    } catch (InterruptedException e) {
                        // An interrupt ends this connection, and the outer loop's interrupt check
                        // then ends the daemon.
                        Log.write("Experiment Daemon: Detected Interrupt", App.getDebug());
                        break;
                    }
                }
                // Cleared before the socket closes, so sendMessage stops writing to the closed
                // stream.
                connected = false;
                connectionSocket.close();
            }
            server_socket.close();
        } catch (IOException e) {
            Log.write(e);
        }
    }
}
