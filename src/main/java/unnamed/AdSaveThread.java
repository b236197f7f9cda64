package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Threads off saving an ad while actual work can be done on the main thread.
 */
public final class AdSaveThread extends Thread
{
	/**
	 * Record numbers 1-6 written by run() match the per-ad layout that AdCache reads.
	 */
	private final String storeName;
	private final String url;
	private final String transactionIds;
	private final String gamePlacement;
	private final String count;
	private final String expiryDate;
	private byte[] data;
	public Exception error;

	public AdSaveThread(
		String storeName,
		String url,
		String transactionIds,
		String gamePlacement,
		String count,
		String expiryDate,
		byte[] data)
	{
		this.storeName = storeName;
		this.url = url;
		this.transactionIds = transactionIds;
		this.gamePlacement = gamePlacement;
		this.count = count;
		this.expiryDate = expiryDate;
		this.data = data;
	}

	public final void run()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(storeName, true);
			// Each yield lets the UI thread run between slow record store operations.
			Thread.yield();

			AdCache.writeStringRecord(store, 1, url);
			AdCache.writeStringRecord(store, 2, transactionIds);
			AdCache.writeStringRecord(store, 3, gamePlacement);
			AdCache.writeStringRecord(store, 4, count);
			AdCache.writeStringRecord(store, 5, expiryDate);

			Thread.yield();
			AdCache.writeBytesRecord(store, 6, data);
			// Frees the content while AdCache still holds this thread until the next waitForSave.
			data = null;
		}
		catch (Exception e)
		{
			// This variable will be threadsafe because it is only accessed
			// after this thread is complete.
			error = e;
		}
		finally
		{
			AdForm.closeStore(store);
		}
	}
}
