/*
 * A background task that sends a request for its URL and parameters through the form, acting as
 * the response handler so that each ad read back is forwarded to the form's handleAd.
 */
package unnamed;

import java.io.InputStream;

public final class AdFetchTask extends BackgroundTask implements ResponseHandler
{
    private final String url;
    private final String params;

    public AdFetchTask(AdForm form, String url, String params)
    {
        super(form);

        this.url = url;
        this.params = params;
    }

    public final void doWork() throws Exception
    {
        AdForm.sendRequest(form, this, url, params);
    }

    public final void handleAd(
            int logIndex, String contentType,
            String transactionId, InputStream in)
        throws Exception
    {
        form.handleAd(logIndex, contentType, transactionId, in);
    }
}
