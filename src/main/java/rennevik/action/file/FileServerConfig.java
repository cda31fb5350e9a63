/*
 * Builds the server side of a file transfer. The constructor resolves each child of the instance
 * element's first ressources element to File resources by id, and instancePreperations initializes
 * each of those files once before serving. Every accepted socket gets its own FileServerHandler,
 * all sharing this config's file array.
 */
package rennevik.action.file;

import java.net.Socket;
import java.util.ArrayList;

import rennevik.action.ActionType;
import rennevik.action.IServerActionConfigArguments;
import rennevik.action.ServerActionConfig;
import rennevik.action.ServerActionHandler;
import rennevik.config.IRessource;
import rennevik.ressources.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileServerConfig extends ServerActionConfig {
	
	private static final long serialVersionUID = 3938896950122805514L;
	private final File[] files;

	public FileServerConfig(IServerActionConfigArguments args) {
		
		super(args);
		
		// Only the first ressources element is read; if there is none, item(0) gives null and this
		// throws NullPointerException.
		NodeList ressources = args.getInstanceNode().getElementsByTagName("ressources").item(0).getChildNodes();
		ArrayList<File> list = new ArrayList<>();
		for (int i = 0; i < ressources.getLength(); i++) {
			if (ressources.item(i).getNodeType() == Node.ELEMENT_NODE) {
				IRessource[] available_ressources = args.getRessources();
				int file_id = Integer.parseInt(((Element) ressources.item(i)).getAttribute("id"));
				for (IRessource ress : available_ressources) {
					// Every File with the id is added, and an id with no matching resource is
					// dropped without error.
					if (ress instanceof File && ress.getId() == file_id) {
						list.add((File) ress);
					}
				}
			}
		}
		
		File[] files = new File[list.size()];
		this.files = list.toArray(files);
		
	}
	
	private final ActionType action_type = ActionType.FILE;
	
	@Override public ActionType getActionType() { return action_type; }
	
	public File[] getFiles() { return files; }
	
	@Override
	public ServerActionHandler generateActionHandler(Socket socket) {
		
		return new FileServerHandler(socket, this);
		
	}
	
	@Override
	public void instancePreperations() {
		
		File[] files = this.getFiles();
		for (File f : files) {
			
			// Locking on the File object keeps instances that share a file from initializing it
			// twice, which is why the check is made inside the lock.
			synchronized (f) {
				if (!f.isInitialized()) {
					
					f.initialize((int) f.getSize());
					
				}
			}
			
		}
		
	}
}
