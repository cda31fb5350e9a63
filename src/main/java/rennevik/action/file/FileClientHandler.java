/*
 * Runs one client file request. operate binds a new socket to the handler's outgoing port,
 * connects to the configured server within the timeout and writes the request for the configured
 * files. It then reads the reply one byte at a time until end of stream or interrupt, and returns
 * the byte count and the delay to the first byte. close may be called from another thread to close
 * the socket, which ends a blocking read through the IOException path.
 */
package rennevik.action.file;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import rennevik.action.ActionType;
import rennevik.action.ClientActionHandler;
import rennevik.app.App;
import rennevik.app.Log;
import rennevik.ressources.File;

public class FileClientHandler extends ClientActionHandler {
	
	private final int timeout;
	private final FileClientConfig action_config;
	
	public FileClientHandler(int port, int timeout, FileClientConfig action_config) { 
		
		super(port);
		this.timeout = timeout;
		this.action_config = action_config;
		
	}
	
	/**
	 * Shared by operate and close; it stays null until operate first runs.
	 */
	private Socket socket = null;
	/**
	 * An instance field that operate adds to and never resets.
	 */
	private long byte_counter = 0;
	
	@Override
	public String operate() {
		
		long start_time = System.currentTimeMillis();
		// Starts one below start_time, so a reported delay of -1ms means no reply arrived.
		long end_time = start_time-1;
		
		try {
			
			socket = new Socket();
			socket.setReuseAddress(true);
			// Binding fixes the local port. setReuseAddress must come before bind so that the port
			// can be bound again while an earlier connection on it is still in TIME_WAIT.
			socket.bind(new InetSocketAddress(outgoing_port));
			
            socket.connect(new InetSocketAddress(action_config.getRequestServer().getExperimentIp(), action_config.getRequestPort()), timeout);

            //Dateien anfordern
            DataOutputStream outputstream = new DataOutputStream(socket.getOutputStream());
            File.request(outputstream, action_config.getRequestRessources());

            //Dateien empfangen
            // ISO-8859-1 maps every byte to one char, so the counter counts bytes
            BufferedReader inputstream = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            
            // The delay ends when the first byte of the reply is there.
            if (inputstream.ready()) { end_time = System.currentTimeMillis(); }

            int incoming_data = 0; 
            // The loop ends on end of stream, on interrupt, or once the counter reaches
            // Long.MAX_VALUE.
            while (byte_counter < Long.MAX_VALUE) {
            	
            	if (isInterrupted()) { Log.write("Thread interrupt during receiving data"); break; }
            	incoming_data = inputstream.read();
            	if (incoming_data == -1) { break; }
            	// If ready() was still false, the first byte read sets the end time instead.
            	// Example: start at 1000 and first byte at 1040 gives a 40ms delay.
            	if (end_time < start_time) { end_time = System.currentTimeMillis(); }
            	byte_counter++;
            	
            }
            
            socket.close();

		} catch (IOException e) {

			Log.write("Connection break up at socket " + outgoing_port);
			Log.write(e, App.getDebug());
			try { socket.close(); } catch (IOException e1) { }

		}
		
		// When the connection fails, this reports 0B with a delay of -1ms.
		return (byte_counter + "B received with delay of " + (end_time -start_time) + "ms");
		
	}
	
	@Override
	public ActionType getActionType() { return action_config.getActionType(); }
	
	@Override
	public void close() {
		
		try {
			
			if (socket != null) {
				
				socket.close();
				
			}
			
		} catch (IOException e) { e.printStackTrace(); }
		
	}

}
