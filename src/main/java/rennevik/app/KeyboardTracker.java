package rennevik.app;

import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Class which tracks user input via command line
 */
public class KeyboardTracker extends Thread {
	private LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
	
	public KeyboardTracker() {
		this.setDaemon(true);
	}
	
	/**
	 * @return Whether there is a next entry.
	 */
	public boolean hasNext(){
		return queue.size() > 0;
	}
	
	/**
	 * @return Returns the next command
	 */
	public String popNext() {
		return queue.poll();
	}
	
	@Override
	public void run() {
		Scanner scanner = new Scanner(System.in);
		while (!this.isInterrupted()) {
			if (scanner.hasNextLine()) {
				try {
					String line = scanner.nextLine();
					queue.put(line);
				} catch (InterruptedException e) {
					break;
				}
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}			
		}
		scanner.close();
	}
}
