/*
 * Builds the client side of a file transfer from an action element. The constructor finds the
 * target server among the hardware by the id on the first server element, reads its port, and
 * resolves each child of the first files element to File resources by id. The handler it creates
 * later reads server, port and files from this object. A server id with no Server match, a missing
 * port attribute or a non-numeric id throws and stops construction.
 */
package rennevik.action.file;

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

public class FileClientConfig extends ClientActionConfig {

	private static final long serialVersionUID = -3645924566808556152L;
	private final ActionType action_type = ActionType.FILE;
	private final File[] request_ressources;
	
	public FileClientConfig(IClientActionConfigArguments args) {

		super(args);
		
		/*
		 * Get server
		 */
		Server request_server = null;
		// Only the first server element counts; if there is none, item(0) gives null and the next
		// line throws NullPointerException.
		Element server_info = (Element) args.getActionNode().getElementsByTagName("server").item(0);
		int server_id = Integer.parseInt(server_info.getAttribute("id"));
		for (IHardware hw : args.getHardware()) {
			// The id must belong to a Server, so hardware of another type with the same id is
			// passed over.
			if (hw.getId() == server_id && hw instanceof Server) {
				request_server = (Server) hw;
				break;
			}
		}
		if (request_server == null) { throw new RuntimeException("Server not found"); }
		this.request_server = request_server;
		
		/*
		 * Get port
		 */
		if (!server_info.hasAttribute("port")) { throw new RuntimeException("No server port given"); }
		request_port = Integer.parseInt(server_info.getAttribute("port"));
		
		/*
		 * Get ressources
		 */
		NodeList files_node = args.getActionNode().getElementsByTagName("files").item(0).getChildNodes();
		ArrayList<File> list = new ArrayList<>();
		for (int i = 0; i < files_node.getLength(); i++) {
			if (files_node.item(i).getNodeType() == Node.ELEMENT_NODE) {
				IRessource[] available_ressources = args.getRessources();
				int search_id = Integer.parseInt(((Element) files_node.item(i)).getAttribute("id"));
				// There is no break, so every File with the id is added, and an id with no match
				// adds nothing. Example: ids 1 and 3 listed with only file 1 defined gives a
				// one-element array.
				for (IRessource ress : available_ressources) {
					if (ress instanceof File && ress.getId() == search_id) {
						list.add((File) ress);
					}
				}
			}
		}
		this.request_ressources = list.toArray(new File[list.size()]);
		
	}
	
	@Override public ActionType getActionType() { return action_type; }
	
	public File[] getRequestRessources() { return request_ressources; }

	@Override
	public ClientActionHandler generateActionHandler(int port) {

		// The instance interval serves as the connect timeout.
		return this.generateActionHandler(port, this.getInstanceConfig().getInterval());
		
	}

	@Override
	public String comAppDebugMsg() { return ""; }

	public ClientActionHandler generateActionHandler(int port, int timeout) {
		
		return new FileClientHandler(port, timeout, this);
		
	}

}
