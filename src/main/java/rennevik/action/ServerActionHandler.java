/*
 * Runs one server-side exchange on an already accepted socket in its own Instance thread: run sets
 * address reuse and then calls the subclass's operate. close shuts the socket and logs a failure
 * instead of throwing it.
 */
package rennevik.action;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import rennevik.app.Instance;
import rennevik.app.Log;

public abstract class ServerActionHandler extends Instance implements Action {
		
	protected final Socket socket;
	
	public ServerActionHandler(Socket socket) { this.socket = socket; }
	
	public SocketAddress getRemoteAddress() { return socket.getRemoteSocketAddress(); }
	
	public abstract String operate();
	
	public void close() {
		
		try { socket.close(); }
		catch (IOException e) { Log.write("ServerActionHandler:close() hat eine Exe geworfen"); Log.write(e); }
		
	}
	
	@Override
	public void run() {
				
		// A failure here is ignored so that operate still runs.
		try{ socket.setReuseAddress(true); } catch (SocketException e) { }
		
		// The summary string operate returns is dropped here.
		operate();
		
	}

}
