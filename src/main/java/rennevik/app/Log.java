/*
 * A static file logger that keeps one current log file. create() chooses a time-stamped file name
 * and, optionally, a folder. write() puts an HH:mm:ss prefix on each message and appends it to
 * that file under one lock, and can also echo it to the console. The write(Exception) methods
 * break an exception into one entry for the message and one for each stack frame.
 * FileSystemExceptions are counted, and the next create() logs the count before it switches files,
 * so entries go to whichever name the last create() set.
 */
package rennevik.app;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Log {

	/**
	 * Printed to the console on every create(), marking where a new log file starts.
	 */
	public static final String SEPERATOR = "---------- ---------- ---------- ----------";

	/**
	 * Builds file names of the form yyyy-MM-dd_HH-mm-ss, to which create() adds ".txt".
	 */
	private final static SimpleDateFormat date =
			new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	/**
	 * Always yields eight characters, which the fixed offsets in write(String, boolean) depend on.
	 */
	private final static SimpleDateFormat date_logentry =
			new SimpleDateFormat("HH:mm:ss");

	private static String filename = null;
	private static String foldername = null;
	/**
	 * Counts write failures of type FileSystemException since the last create(); it is only
	 * changed inside the write_sync block.
	 */
	private static long fileSystemExceptionCounter = 0;

	/**
	 * Serializes file appends so that entries from different threads neither interleave nor race
	 * on the counter.
	 */
	private static Object write_sync = new Object();

	private Log() {}
	
	
	/**
	 * Copies additional into target starting at start_index and returns the same array; throws if
	 * it would run past the end, e.g. 8 bytes at index 9 need a length of at least 17.
	 */
	private static byte[] append(final byte[] target, final byte[] additional, int start_index) {
		if (target.length < (additional.length + start_index)) {
			throw new RuntimeException("Target array is not big enougth");
		}
		for (int i=0; i<additional.length; ++i) {
			target[start_index + i] = additional[i];
		}
		return target;
	}

	/**
	 * Replaces each space with an underscore, e.g. "exp run 1" becomes "exp_run_1".
	 */
	public static String convert_foldername(String foldername) {
		return foldername.replaceAll(" ", "_");
	}

	public static void create() {
		// Runs before filename changes, so the failure count lands in the file that is being
		// closed out.
		if (fileSystemExceptionCounter > 0) write("FileSystemException counter: " + fileSystemExceptionCounter);
		System.out.println(SEPERATOR);
		filename = date.format(new Date()) + ".txt";
		foldername = null;
		fileSystemExceptionCounter = 0;
	}
	public static void create(String name) {
		create();
		// Strips the four-character ".txt" and appends the name, e.g. "<stamp>_ComAppRole.txt".
		filename = filename.substring(0, filename.length() - 4)	// cut .txt
				+ "_" + name + ".txt";
	}
	public static void create(String name, String folder_name) {
		create(name);
		// Set after create(name), because create() resets foldername to null.
		foldername = folder_name;
	}
	public static void create(String name, boolean enable_folder, String folder_name) {
		if (enable_folder) create(name, folder_name);
		else create(name);
	}

	public static long getFileSystemExceptionCounter() {
		return fileSystemExceptionCounter;
	}

	/**
	 * Returns an empty list when the file does not exist or cannot be read.
	 */
	public static List<String> read(String filename) {
		final Path p = Paths.get(filename);
		if (Files.exists(p)) {
			try {
				return Files.readAllLines(p);
			} catch (IOException e) {
			}
		}
		return new ArrayList<>();
	}
	public static List<String> readCurrentFile() {
		return read(filename);
	}

	public static void write(String s) {
		write(s, true);
	}

	public static void write(String s, boolean syso) {
		String file_path_string = "";
		if (foldername != null) {
			final Path folder = Paths.get(foldername);
			// If creating the folder fails, the error is only printed; the write still goes ahead
			// against the missing folder and fails in the IOException branch.
			if (!Files.exists(folder)) {
				try {
					Files.createDirectories(folder);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (!Files.isDirectory(folder)) {
				/**
				 *  the path exists but is not a directory: drop the folder and skip this entry
				 */
				foldername = null;
				return;
			}

			file_path_string += foldername + "/";
		}
		file_path_string += filename;

		final Path file_path = Paths.get(file_path_string);

		OpenOption[] file_options = { StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND };

		byte[] message = s.getBytes();
		// Layout: bytes 0-7 hold the time, byte 8 a space, the message starts at 9, and the last
		// byte is a newline; "hi" gives 12 bytes, "12:34:56 hi\n".
		byte[] write_string = new byte[10 + message.length];
		// SimpleDateFormat is not thread-safe
		synchronized (date_logentry) {
			write_string = append(write_string, date_logentry.format(new Date()).getBytes(), 0);
		}
		write_string[8] = ' ';
		write_string = append(write_string, message, 9);

		// \n
		write_string[write_string.length-1] = 10;




		synchronized (write_sync) {
			// Clears the interrupt flag so the write is not aborted with
			// ClosedByInterruptException. The flag is restored after the write.
			boolean interrupt_flag = Thread.interrupted();
			try {

				Files.write(
						file_path,
						write_string,
						file_options
						);

				if (syso) System.out.print(new String(write_string, StandardCharsets.UTF_8));

			} catch (FileSystemException e) {
				// Reported and reset by the next create().
				++fileSystemExceptionCounter;

				// The "too many open files" case is matched on either the reason or the message
				// and printed as one line instead of a stack trace.
				if ("Too many open files".equals(e.getReason())
						|| "Too many open files".equals(e.getMessage())) {
					System.out.println("!!! - FileSystemException: Too many open files");
				} else {
					e.printStackTrace();
				}
			} catch (ClosedByInterruptException e) {
				System.out.println("ClosedByInterruptException-Bug");
			} catch (IOException e) {
				System.out.println("Cannot write the log file");
				e.printStackTrace();
			} finally {
				if (interrupt_flag) Thread.currentThread().interrupt();
			}
		}

	}

	public static void write(Exception e) {
		write(e, true);
	}

	/**
	 * This method may be called if an exception is thrown. It prints out the full stack trace to
	 * the console and to the log file
	 * @param e
	 */
	public static void write(Exception e, boolean syso) {
		// Entries are written with syso false, so only the file receives them; the console gets
		// the stack trace from printStackTrace when syso is set.
		if (e == null) throw new NullPointerException("The given Exception cannot be null. It is useless");

		System.out.println("An Exception was thrown! See below or in the log file...");

		if (syso) e.printStackTrace();

		if (e.getMessage() != null) {
			write(e.getMessage(), false);
		} else {
			write("Exception with no message", false);
		}

		for (StackTraceElement element : e.getStackTrace()) {
			write(element.toString(), false);
		}
	}

}
