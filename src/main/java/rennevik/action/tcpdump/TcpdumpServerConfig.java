/*
 * Server side of the tcpdump action. instancePreperations builds a tcpdump command line from fixed
 * settings and starts it as a child process that writes packets to a dump file. instanceCleanup
 * stops that process. The process handle is the only state the two calls share, so preparation has
 * to come first for cleanup to act.
 */
package rennevik.action.tcpdump;

import java.io.IOException;
import java.net.Socket;

import rennevik.action.ActionType;
import rennevik.action.IServerActionConfigArguments;
import rennevik.action.ServerActionConfig;
import rennevik.action.ServerActionHandler;
import rennevik.app.Log;

public class TcpdumpServerConfig extends ServerActionConfig {

    private static final long serialVersionUID = 5959817037131865786L;
    private final static ActionType action_type = ActionType.TCPDUMP;
    
    private final boolean flag_nameresolve;
    private final boolean flag_absolutevalues;
    private final boolean flag_ethernet;
    private final String filename;
    private final String interfacename;
    private final int packet_count;
    private final int packet_snaplength;
    
    /**
     * The field is transient, so a deserialized copy starts with no process, and cleanup on it
     * returns at once.
     */
    private transient Process process = null;
    
    public TcpdumpServerConfig(IServerActionConfigArguments args) {
        super(args);
        flag_nameresolve = false;
        flag_absolutevalues = true;
        flag_ethernet = false;
        filename = "rennevik.dump";
        interfacename = "bond0";
        packet_count = 0;
        // These values give tcpdump -nn and -S, writing to rennevik.dump on bond0. The -c and -s
        // options are left out because count 0 and snap length -1 fail their checks below.
        packet_snaplength = -1;
    }

    @Override
    public ActionType getActionType() {
        return action_type;
    }

    @Override
    public ServerActionHandler generateActionHandler(Socket accept) {
        return new TcpdumpServerHandler(accept);
    }
    
    @Override
    public void instanceCleanup() {
        if (process == null)
            return;
        if (process.isAlive()) {
            process.destroy();
            Log.write("Stopped tcpdump command line process");
        } else {
            Log.write("tcpdump command line process was already stopped");
        }
    }
    
    @Override
    public void instancePreperations() {
        // Cleanup does not reset this field, so a second preparation on the same object throws,
        // even after cleanup.
        if (process != null)
            throw new RuntimeException();
        
        String flags = new String();
        if (!flag_nameresolve)
            flags += " -nn";
        if (flag_absolutevalues)
            flags += " -S";
        if (flag_ethernet)
            flags += " -e";
        // Only a positive count limits the capture; zero captures until the process is stopped.
        if (packet_count > 0)
            flags += " -c " + this.packet_count;
        // A snap length of zero is passed on, while negative values leave tcpdump's own default.
        if (packet_snaplength >= 0)
            flags += " -s " + this.packet_snaplength;
        
        Runtime rt = Runtime.getRuntime();
        try {
            process = rt.exec("tcpdump " + flags  + " -w "+this.filename+ " -i " + this.interfacename);
            Log.write("Started tcpdump command line process");
        } catch (IOException e) {
            Log.write("Failed starting tcpdump command line process");
            Log.write(e);
            // After a failed start the handle is null, so a later cleanup does nothing.
            process = null;
        }
    }
}
