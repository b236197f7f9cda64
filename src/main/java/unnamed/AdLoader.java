package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Receives ads from HTTP responses and stores them.
 */
public interface AdLoader
{
	/**
	 * Receives an ad from an HTTP response and reads it from the stream.
	 */
	void receiveAd(Hashtable headers, String contentType, long length,
			InputStream in) throws IOException;

	/**
	 * Informs the ad loader that subsequent calls will concern a particular
	 * batch of advertisements.
	 */
	void begin();

	/**
	 * Informs the ad loader that all ads have been read successfully.
	 */
	void commit();
}
