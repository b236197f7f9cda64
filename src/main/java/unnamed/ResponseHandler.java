package unnamed;

import java.io.InputStream;

/**
 * Receives a single ad read from a response.
 */
public interface ResponseHandler
{
	/**
	 * Handles an ad.
	 * @param in ad data
	 */
	void handleAd(int logIndex, String contentType, String transactionId,
            InputStream in) throws Exception;
}
