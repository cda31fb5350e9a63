/*
 * Serves one file request on an accepted socket. operate reads the requested ids from the client,
 * maps each to a File held by the config, and writes the found files back in request order before
 * closing the socket. A SocketException while sending one file is logged and the loop goes on to
 * the next file. Other IO failures end the exchange and are logged, with an interrupted thread
 * logged as a shutdown. The only return value is null.
 */
package rennevik.action.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import rennevik.action.ActionType;
import rennevik.action.ServerActionHandler;
import rennevik.app.Log;
import rennevik.ressources.File;

public class FileServerHandler extends ServerActionHandler {
		
	private final FileServerConfig action_config;
	
	public FileServerHandler(Socket socket, FileServerConfig action_config) {
		
		super(socket);
		this.action_config = action_config;
		
	}
	
	@Override
	public ActionType getActionType() { return this.action_config.getActionType(); }
	
	@Override
	public String operate() {
		try {

			DataOutputStream outputstream = new DataOutputStream(socket.getOutputStream());
			DataInputStream inputstream = new DataInputStream(socket.getInputStream());

			// GEFORDETE DATEIEN EINLESEN
			int[] ressources = File.requestedFiles(inputstream);
			
			// The array has the request's length, so slots keep the request order and a repeated
			// id is sent twice. Example: request [2,5,2] with only file 2 held gives [2,null,2].
			File[] resolved_files = new File[ressources.length];
			for (int i = 0; i < ressources.length; i++) {
				
				int id = ressources[i];
				// There is no break, so if two held files share an id, the later one fills the
				// slot.
				for (File file : action_config.getFiles()) {
					if (file.getId() == id) {
						resolved_files[i] = file;
					}
				}
				
			}
			
			// DATEN VERSCHICKEN
			for (File file : resolved_files) {

				// An id that the config does not hold is skipped
				if (file == null) continue;
				try { file.reply(outputstream); } 
				catch (SocketException e) { Log.write("Connection from " + socket.getRemoteSocketAddress() + " at server-port " + socket.getLocalPort() + " was closed by client"); }

			}

			// isConnected stays true once a connection was made, even after the peer closes, so
			// this closes any socket that ever connected.
			if (socket.isConnected()) { socket.close(); }

		} catch (IOException e) {

			// The interrupt flag tells a shutdown apart from an ordinary network error.
			if (this.isInterrupted()) {

				//Double interrupt
				Log.write("Server instance shut down by double interrupt");

			} else {

				Log.write("Server:ConnectionHandler:run() hat eine Exe geworfen");
				Log.write(e, false);

			}

		}
		
		return null;
		
	}

}
