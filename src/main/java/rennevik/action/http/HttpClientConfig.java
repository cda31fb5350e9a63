/*
 * Builds the client side of an HTTP action from an XML action node. The constructor finds the
 * referenced server among the known hardware, reads the required port, and collects the File
 * resources listed under the files element. getUrl then joins the server's experiment IP, that
 * port and each file name into one request URL per file. generateActionHandler passes this
 * configuration to an HttpClientHandler on the given port.
 */
package rennevik.action.http;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import rennevik.action.ActionType;
import rennevik.action.ClientActionConfig;
import rennevik.action.ClientActionHandler;
import rennevik.action.IClientActionConfigArguments;
import rennevik.config.IHardware;
import rennevik.config.IRessource;
import rennevik.config.Server;
import rennevik.ressources.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class which implements the HTTP-Action
 */
public class HttpClientConfig extends ClientActionConfig {

    private static final long serialVersionUID = 3025203286389419739L;
    private final ActionType action_type = ActionType.HTTP;
    private final String urlParameters = "";
    private final File[] request_ressources;
        
    /**
     * Generates an instance of this class with the given {@link IClientActionConfigArguments}
     * @param args
     */
    public HttpClientConfig(IClientActionConfigArguments args) {
        super(args);
        Server request_server = null;
        // Only the first server element is read, and its id must parse as an integer.
        Element server_info = (Element) args.getActionNode().getElementsByTagName("server").item(0);
        int server_id = Integer.parseInt(server_info.getAttribute("id"));
        for (IHardware hw : args.getHardware()) {
            // A match needs both the id and the Server type, and the first match wins, so other
            // hardware with the same id is passed over.
            if (hw.getId() == server_id && hw instanceof Server) {
                request_server = (Server) hw;
                break;
            }
        }
        if (request_server == null) {
            throw new RuntimeException("Server not found");
        }
        this.request_server = request_server;
        
        // Without a port the action cannot form URLs, so construction stops here instead of
        // defaulting.
        if (!server_info.hasAttribute("port")) {
            throw new RuntimeException("No server port given");
        }
        this.request_port = Integer.parseInt(server_info.getAttribute("port"));
        
        // Only the first files element is used. Whitespace text children are skipped by the
        // element-type check below.
        NodeList files_node = args.getActionNode().getElementsByTagName("files").item(0).getChildNodes();
        ArrayList<File> list = new ArrayList<>();
        for (int i = 0; i < files_node.getLength(); i++) {
            if(files_node.item(i).getNodeType() == Node.ELEMENT_NODE) {
                IRessource[] available_ressources = args.getRessources();
                int search_id = Integer.parseInt(((Element) files_node.item(i)).getAttribute("id"));
                // Every File with the searched id is added, so an id listed twice adds the file
                // twice. An id with no File match adds nothing and raises no error.
                for (IRessource ress : available_ressources) {
                    if (ress instanceof File && ress.getId() == search_id) {
                        list.add((File) ress);
                    }
                }
            }
        }
        this.request_ressources = list.toArray(new File[list.size()]);
    }
    
    @Override
    public ActionType getActionType() { return action_type; }
    
    /**
     * @return The destination to connect to
     */
    public URL[] getUrl() {
        URL[] url = new URL[request_ressources.length];
        int url_iterator = 0;
        for (File file : request_ressources) {
            try {
                url[url_iterator++] = new URL("http://" + this.request_server.getExperimentIp().getHostAddress() + ":" + this.request_port
                                + "/" + file.getName());
            } catch (MalformedURLException e) {
                // A malformed URL is only printed. Its slot stays null because the index has
                // already advanced.
                e.printStackTrace();
            }
        }
        return url;
    }
    
    /**
     * @return The URL-parameters to send as POST or GET - parameters
     */
    public String getUrlParameters() {
        // This is always the empty string, since the field is fixed at declaration.
        return urlParameters;
    }

    @Override
    public ClientActionHandler generateActionHandler(int port) {
        return new HttpClientHandler(port, this);
    }

    @Override
    public String comAppDebugMsg() {
        // This action supplies null rather than a debug message.
        return null;
    }
}
