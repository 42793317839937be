/*
 * An output stream that buffers bytes in memory until the total would exceed `threshold`, then
 * copies the buffer to a randomly named file in `directory` and keeps writing there.
 * `toInputStream` closes the write side and returns the bytes from memory or from the file.
 * `clear` discards the buffered state for reuse, and `renewFile` also deletes the file and picks a
 * new name. The `memoryBuffer` field being null after a spill is what marks the stream as being in
 * file mode.
 */
package app.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class SpillOutputStream extends OutputStream {
	protected FileOutputStream fileOut = null;
	protected ByteArrayOutputStream memoryBuffer = null;
	protected FileInputStream readStream = null;
	protected OutputStream currentStream = null;
	/**
	 * Total bytes written since construction or the last `clear`; compared against `threshold`
	 * before each write.
	 */
	protected int count = 0;
	protected File file;
	protected int threshold;
	protected File directory;

    public SpillOutputStream(File directory, String filenamePrefix, int threshold) {
    	// The directory is created before any spill, so opening the file later only needs the
    	// directory to be writable.
    	directory.mkdirs();
    	this.directory = directory;
    	file = newTempFile();
    	this.threshold = threshold;
    }
    
    public int size() {
    	return count;
    }
    
    protected File newTempFile() {
    	// A random double scaled to the range of `long` names the file, so names differ between
    	// instances in the same directory with high probability.
    	double name = Math.random() * Long.MAX_VALUE;
    	return new File(directory, name + ".tft");
    }
    
    public void renewFile() {
    	clear();
    	if (file.isFile()) file.delete();
    	file = newTempFile();
    }
    
    protected void spillToFile() throws IOException {
    	fileOut = new FileOutputStream(file);
    	memoryBuffer.writeTo(fileOut);
    	// Dropping the buffer stops `shouldSpill` from firing again, so a stream spills at most
    	// once between clears.
    	memoryBuffer = null;
    	currentStream = fileOut;
    }
    
    public InputStream toInputStream() throws IOException {
    	// Nothing written yet, or since clear: an empty memory buffer gives an empty stream.
    	ensureMemoryBuffer();
    	// For a memory buffer this close has no effect; for a spilled stream it flushes and
    	// releases the file before it is reopened for reading.
    	currentStream.close();
    	if (memoryBuffer != null)
        	return new ByteArrayInputStream(memoryBuffer.toByteArray());
        else 
        	return (readStream = new FileInputStream(file));
    }

	@Override
	public void write(byte[] buffer, int offset, int length) {
		// Errors during the write, including a failed spill, are rethrown unchecked.
		ensureMemoryBuffer();
		try {
			// The check counts the incoming bytes; with a threshold of 10, a count of 8 and a
			// length of 5, 13 > 10, so all 13 bytes end up in the file.
			if (shouldSpill(length)) {
				spillToFile();
			}
			count += length;
			currentStream.write(buffer, offset, length);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	public void clear() {
		// The next write starts a fresh memory buffer, and a later spill reopens the same file
		// with `FileOutputStream`, which truncates it.
		memoryBuffer = null;
		currentStream = null;
		if (readStream != null) {
			try {
				readStream.close();
			} catch (IOException e) {}
			readStream = null;
		}
		count = 0;
	}

	@Override
	public void write(int oneByte) {
		try {
			ensureMemoryBuffer();
			if (shouldSpill(1)) {
				spillToFile();
			}
			++count;
			currentStream.write(oneByte);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	private boolean shouldSpill(int length) {
		// Spilling happens only when the total would go strictly above the threshold, so exactly
		// `threshold` bytes stay in memory.
		return count + length > threshold && memoryBuffer != null;
	}
	
	private void ensureMemoryBuffer() {
		if (currentStream == null) {
			currentStream = memoryBuffer = new ByteArrayOutputStream();
		}
	}
}
