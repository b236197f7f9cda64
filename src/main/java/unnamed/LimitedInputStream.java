/*
 * Wraps a stream and stops at a byte limit, counting bytes actually delivered in bytesRead.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the first x number of bytes from another input stream, then pretends
 * that it has no more data.
 */
public final class LimitedInputStream extends InputStream
{
	private final InputStream source;
	public int bytesRead;
	private final int length;

	public LimitedInputStream(InputStream in, long length)
	{
		this.source = in;
		this.length = (int) length;
	}

	public final int read() throws IOException
	{
		if (bytesRead >= length) return -1;
		int output = source.read();
		// End of stream is not counted, so bytesRead stays at the real total.
		if (output != -1) bytesRead++;
		return output;
	}

	public final int read(byte[] b, int off, int len) throws IOException
	{
		if (bytesRead >= length) return -1;
		// Example: length 10, bytesRead 8, len 5 clamps len to 2, so at most the 2 remaining bytes
		// are requested.
		if (bytesRead + len >= length) len = length - bytesRead;
		int read = source.read(b, off, len);
		if (read > 0) bytesRead += read;
		return read;
	}

	public final long skip(long n) throws IOException
	{
		// Clamped the same way, and bytesRead adds only what the source actually skipped.
		if ((n + bytesRead) > length) n = length - bytesRead;
		long totalSkipped = source.skip(n);
		bytesRead += totalSkipped;
		return totalSkipped;
	}
}
