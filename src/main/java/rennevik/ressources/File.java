/*
 * Describes a payload resource by id, name, size and size distribution, and serves bytes from it.
 * initialize must run first: it fills a buffer of at most the given memory size with random bytes
 * and builds the distribution adapter from which reply draws each reply length. reply then writes
 * that many bytes by repeating the buffer. The static helpers encode a request as a count byte
 * followed by one byte per id, and requestedFiles reads that back.
 */
package rennevik.ressources;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

import rennevik.app.Log;
import rennevik.config.IRessource;
import rennevik.distribution.DistributionAdapter;
import rennevik.distribution.DistributionType;

public class File implements IRessource {
	private static final long serialVersionUID = -1617223318928591186L;
	private final int id;
	private final String name;
	private final long size;
	private final DistributionType distribution_type;
	private final Double distribution_parameter;

	/**
	 * initialized is read and set under the object's lock. data and distribution_adapter are
	 * transient, so Java serialization does not write them and they exist only after initialize.
	 */
	private Boolean initialized = false;
	private transient byte[] data = null;
	private transient DistributionAdapter distribution_adapter;
	
	public File(int id, String name, long size)
	{
		this(id, name, size, DistributionType.DEFAULT());
	}

	public File(int id, String name, long size, DistributionType distribution)
	{
		this(id, name, size, distribution, null);
	}

	public File(int id, String name, long size, DistributionType distribution, Double distribution_parameter)
	{
		if (id < 1) {
			throw new RuntimeException("Ressource-id cant be lower than one");
		}
		if (size < 1) {
			throw new RuntimeException("File-size cant be lower than one byte");
		}
		this.id = id;
		this.name = name;
		this.size = size;
		this.distribution_type = distribution;
		this.distribution_parameter = distribution_parameter;
	}
	
	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public Class<? extends IRessource> getType() {
		return File.class;
	}
	
	public String getName()
	{
		return name;
	}
	
	public long getSize() 
	{
		return size;
	}
	
	public DistributionType getDistributionType()
	{
		return distribution_type;
	}
	
	public Double getDistributionParameter()
	{
		return distribution_parameter;
	}
	
	/**
	 * Returns true if this file is ready to use in distribution operations
	 */
	public boolean isInitialized() {
		synchronized(this) {
			return initialized;
		}
	}
	
	/**
	 * Returns the data contained in this file
	 */
	public byte[] getData() {
		if (!isInitialized()) {
			throw new RuntimeException("Initialize the ressource before using");
		}
		return data;
	}
	
	public static int[] requestedFiles(InputStream is) {	
		int[] ids = null;
		try {
			// Stream values come back unsigned, 0 to 255, or -1 at end of stream; both 0 and -1
			// count as no resources.
			int quantity = is.read();
			if (quantity < 1) {
				throw new RuntimeException("There are no requested ressources");
			}
			ids = new int[quantity];
			for (int i = 0; i < quantity; i++) {
				int next_value = is.read();
				if (next_value == -1) {
					throw new RuntimeException("There are not enough ressources specified");
				}
				ids[i] = next_value;
			}
		} catch (IOException e) {
			// An IOException is only logged. The result is then null if it hit the count byte, or
			// otherwise the array with the unread slots still 0.
			Log.write(e);
		}
		return ids;
	}

	/**
	 * Sends a ressources's request to the specified stream
	 */
	public static void request(OutputStream os, IRessource[] ressources)
	{
		if (null == os) {
			throw new IllegalArgumentException("socket cant be null");
		}
		if (null == ressources) {
			throw new IllegalArgumentException("ressources cant be null");
		}
		if (ressources.length == 0) {
			throw new IllegalArgumentException("ressources list should not be empty");
		}
		// Request layout is the count followed by one byte per id; for example, ids 3 and 7 give
		// {2, 3, 7}. byteValue keeps the low 8 bits, so an id of 300 is sent as 44, while
		// requestedFiles reads ids 1 to 255 back unchanged.
		byte[] request = new byte[ressources.length+1];
		Integer i = new Integer(ressources.length);
		request[0] = i.byteValue();
		for (int count = 0; count < ressources.length;) {
			// count is advanced before the write, so the id at position i lands in request[i+1],
			// after the count byte.
			i = ressources[count++].getId();
			request[count] = i.byteValue();
		}
		try {
			os.write(request);
		} catch (IOException e) {
			Log.write(e);
		}
	}
	
	/**
	 * Sends specified ressources file-details to the controller 
	 * 
	 * @throws IOException
	 */
	public static void informController(ObjectOutputStream os, IRessource[] ressources) throws IOException {
		for (IRessource ressource : ressources) {
			// Whole objects are written, and the transient buffer and adapter are left out.
			os.writeObject(ressource);
		}
	}
	
	/**
	 * Initialize the ressource with memory allocation and data generation.
	 * The number of bytes which could be used by thed App (could imply the data is cutted)
	 * 
	 * @param memory_size the maximum heap memory this process could use
	 */
	public void initialize(int memory_size) {
		synchronized(this) {
			if (isInitialized()) {
				throw new RuntimeException("Ressource is already initialized");
			}
			int array_size;
			// The buffer is the smaller of memory_size and the file size; for example, size
			// 10,000,000 with memory_size 1,000,000 gives a 1,000,000-byte buffer. The int cast is
			// reached only when size is at most memory_size, so the value fits.
			if (memory_size < this.getSize()) {
				array_size = memory_size;
			} else {
				array_size = (int) this.getSize();
			}
			
			data = new byte[array_size];
			Random r = new Random();
			r.nextBytes(data);
			// The adapter gets the parameter when the distribution requires one, or allows one and
			// it is set. Either way the adapter is built from the full file size, not the possibly
			// smaller buffer.
			if (getDistributionType().getParameterRequired() || (getDistributionType().getParameterOptional() && (getDistributionParameter()!=null))) {
				distribution_adapter = distribution_type.generateAdapter(this.getSize(), getDistributionParameter().doubleValue());
			} else {
				distribution_adapter = distribution_type.generateAdapter(this.getSize());
			}
			// The flag is set last, inside the lock, so isInitialized reports true only once the
			// data and adapter exist.
			initialized = true;
		}
	}

	/**
	 * Replies (sends) the ressource to the socket
	 * 
	 * @throws IOException
	 */
	@Override
	public void reply(OutputStream os) throws IOException {
		if (!isInitialized()) {
			throw new RuntimeException("Initialize the ressource before using");
		}
		// Each reply draws a fresh length from the adapter, independent of the buffer size.
		int loadsize = distribution_adapter.getInt();
		reply_helper(os, loadsize);
	}
	
	/**
	 * Sends the reply repetitively (recursive)
	 * 
	 * @param loadsize the remaining byte-quantity to send
	 * @throws IOException
	 */
	private void reply_helper(OutputStream os, int loadsize) throws IOException {
		// Example with a 1,000-byte buffer and loadsize 2,500: write 1,000 and recurse with 1,500,
		// write 1,000 and recurse with 500, then write the first 500 bytes. Recursion depth grows
		// with loadsize divided by the buffer length.
		if (loadsize >= getData().length) {
			os.write(getData());
			if (loadsize > getData().length)
				reply_helper(os, loadsize - getData().length);
		} else {
			os.write(Arrays.copyOf(getData(), loadsize));
		}
	}
	
	@Override
	public int hashCode() {
		// Hash and equals use only id, name and size; the distribution and the buffer do not
		// affect identity.
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (int) (size ^ (size >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		File other = (File) obj;
		if (id != other.id) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (size != other.size) {
			return false;
		}
		return true;
	}

}
