/*
 * Server side of the HTTP action. The constructor gathers the File resources named under the
 * instance node's ressources element. instancePreperations writes each one with dd as a
 * zero-filled file in a fixed htdocs directory, and instanceCleanup deletes those files again.
 * Handlers created for each client socket share this config.
 */
package rennevik.action.http;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import rennevik.action.ActionType;
import rennevik.action.IServerActionConfigArguments;
import rennevik.action.ServerActionConfig;
import rennevik.action.ServerActionHandler;
import rennevik.app.Log;
import rennevik.config.IRessource;
import rennevik.ressources.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HttpServerConfig extends ServerActionConfig {

    private final ActionType action_type = ActionType.HTTP;
    private static final long serialVersionUID = 6503439316656792982L;
    private final File[] files;
    
    @Override
    public ActionType getActionType() { return action_type; }
    
    public HttpServerConfig(IServerActionConfigArguments args) {
        super(args);
        
        // Only the first ressources element is used. Whitespace text children are skipped by the
        // element-type check.
        NodeList ressources = args.getInstanceNode().getElementsByTagName("ressources").item(0).getChildNodes();
        ArrayList<File> list = new ArrayList<>();
        for (int i = 0; i < ressources.getLength(); i++) {
            if(ressources.item(i).getNodeType() == Node.ELEMENT_NODE) {
                IRessource[] available_ressources = args.getRessources();
                int file_id = Integer.parseInt(((Element) ressources.item(i)).getAttribute("id"));
                // Each File with the id is added, so repeated ids repeat the file and unknown ids
                // are dropped without error.
                for (IRessource ress : available_ressources) {
                    if (ress instanceof File && ress.getId() == file_id) {
                        list.add((File) ress);
                    }
                }
            }
        }
        File[] files = new File[list.size()];
        this.files = list.toArray(files);
    }

    public File[] getFiles() { return files; }

    @Override
    public ServerActionHandler generateActionHandler(Socket client_socket) {
        return new HttpServerHandler(client_socket, this);
    }

    @Override
    public void instanceCleanup() {
        // Each file is deleted on its own, so one failed delete does not stop the rest.
        for (File f : this.getFiles()) {
            deleteFile(f);
        }     
    }

    @Override
    public void instancePreperations() {
        for (File f : this.getFiles()) {
            createFile(f);
        }
    }
    
    private void createFile(File f) {
        String mulitplicator = "M";
        // The block-size suffix is lowercase when os.name contains "mac" and uppercase otherwise.
        if (System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0)
            mulitplicator = "m";
        Runtime rt = Runtime.getRuntime();
        try {
            // Sizes are truncated to whole MiB. For example, 5,242,880 bytes gives count 5 and a 5
            // MiB file, while anything below 1,048,576 gives count 0 and an empty file.
            long count = f.getSize() / 1048576;
            Process pr = rt.exec("dd if=/dev/zero of=/home/user/htdocs/"+f.getName()+" bs=1"+mulitplicator+" count="+count);
            // This waits for dd to exit, so the file is fully written before the log line reports
            // it.
            pr.waitFor();
            Log.write("Generated /home/user/htdocs/"+f.getName()+" with size " + f.getSize());
        } catch (IOException | InterruptedException e) {
            Log.write(e);
        } 
    }
    
    private void deleteFile(File f) {
        Path path = Paths.get("/home/user/htdocs/"+f.getName());
        try {
            // If the file is already gone, delete throws. That is logged, and cleanup carries on
            // with the other files.
            Files.delete(path);
        } catch (IOException e) {
            Log.write(e);
        }
    }
    
}
