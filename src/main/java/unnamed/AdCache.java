/*
 * Caches downloaded ads in record stores: one table-of-contents store at fixed record ids and one
 * store per ad, named by a prefix plus a byte id. A batch runs begin, then receiveAd once per
 * response part, then commit. Ad bodies are written by a background thread, one save at a time,
 * and commit waits for the last save before writing the table of contents. As a task listener,
 * onSuccess then loads ads into the form or returns to the game. The static helpers read the cache
 * back, and numbers are stored as strings and parsed with a default on failure.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Performs all of the functions involved in caching, including loading all ads
 * for the current cache into the form when requested.
 */
public final class AdCache implements AdLoader, TaskListener
{
	private final AdForm form;
	/**
	 * Incremented once per ad and never reset, so store names continue across batches (AdCache1,
	 * AdCache2, ...); past 127 the byte wraps to -128.
	 */
	private byte nextAdId;
	/**
	 * Set by commit from the ShowAdsImmediately header and read by onSuccess.
	 */
	private boolean showImmediately;
	/**
	 * Null until begin and again after commit, so begin must come before any ad part.
	 */
	private Vector adIds;
	/**
	 * At most one save runs; each new ad waits for the previous one.
	 */
	private AdSaveThread saveThread;
	/**
	 * Headers of the menu part; commit reads its settings from these, so a batch needs a menu part
	 * or commit throws the caching error.
	 */
	private Hashtable headers;
	private byte[] menuData;

	public AdCache(AdForm form)
	{
		this.form = form;
	}

	//# ----------------------------------------------------------------------
	//# AdLoader
	//# ----------------------------------------------------------------------

	public final void receiveAd(Hashtable headers, String contentType,
			long length, InputStream in)
		throws IOException
	{
		// Cache the ad if possible
		if (contentType.equals("application/vnd.hovr.menu+options"))
		{
			// Kept for commit, which copies Interval, ConcurrentAds and MaxReports from these
			// headers.
			this.headers = headers;

			// Read everything into memory
			menuData = new byte[(int) length];
			AdForm.readFully(in, menuData);
		}
		else if (contentType.equals("application/vnd.hovr.binary+xhtml"))
		{
			// Header values are passed through unparsed and become records 2, 3, 4 and 5 of the
			// ad's store.
			String count = (String) headers.get("Count");
			String transactionIds = (String) headers.get("TransactionIDs");
			String gamePlacement = (String) headers.get("GamePlacement");
			String expiryDate = (String) headers.get("ExpiryDate");

			// Read everything into memory
			byte[] data = new byte[(int) length];
			AdForm.readFully(in, data);

			// Incremented before naming, so the first ad of a fresh cache is stored as AdCache1.
			nextAdId++;
			// Waiting here means a failed earlier save surfaces as a RuntimeException before the
			// next save starts.
			waitForSave();
			saveThread = new AdSaveThread(
				"AdCache" + nextAdId, form.adUrl,
				transactionIds, gamePlacement, count, expiryDate, data);
			// The body is written in the background while the next response part is read.
			saveThread.start();

			// Record this ad's id for the TOC.
			adIds.addElement(new Byte(nextAdId));
		}
	}

	/**
	 * Joins the running save, rethrows its stored error as a RuntimeException, and clears the
	 * thread only on success.
	 */
	private void waitForSave()
	{
		if (saveThread != null)
		{
			if (saveThread.isAlive()) try
			{
				saveThread.join();
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e.toString());
			}

			Throwable error = saveThread.error;
			if (error != null) throw new RuntimeException(error.toString());
			else saveThread = null;
		}
	}

	/**
	 * Table of contents records: 4 ad ids, 5 log, 6 commit time, 7 Interval, 8 ConcurrentAds, 9
	 * MaxReports, 10 an int reset to 0, 11 menu data.
	 */
	public final void commit()
	{
		waitForSave();

		// Write table of contents
		RecordStore store = null;
		try
		{
			store = openTocStore(true);

			// Write in TOC
			writeBytesRecord(store, 4, toByteArray(adIds));

			// Empty log
			writeStringRecord(store, 5, "");
			writeLongRecord(store, 6, new Date().getTime());
			writeStringRecord(store, 7, (String) headers.get("Interval"));
			writeStringRecord(store, 8, (String) headers.get("ConcurrentAds"));
			writeStringRecord(store, 9, (String) headers.get("MaxReports"));
			writeIntRecord(store, 10, 0);
			writeBytesRecord(store, 11, menuData);

			// Passes true as the default for this header.
			showImmediately = AdForm.parseBoolean(
				(String) headers.get("ShowAdsImmediately"), true);
		}
		catch (RecordStoreException e)
		{
			throw new RuntimeException("Failed to create record store.\n"
				+ "\n" + e.toString());
		}
		catch (Exception e)
		{
			throw new RuntimeException("Error encountered caching ads.\n"
				+ "\n" + e.toString());
		}
		finally
		{
			// Batch state is dropped even on failure, so the next batch must call begin again.
			menuData = null;
			headers = null;
			adIds = null;
			AdForm.closeStore(store);
		}
	}

	public final void begin()
	{
		adIds = new Vector();
	}

	/**
	 * Short-circuits: when showImmediately is false, loadAds is never called and control goes
	 * straight back to the game.
	 */
	public final void onSuccess()
	{
		// Log failures
		if (!showImmediately || !loadAds(form, true))
		{
			appendLogEntry("TransactionID", "0");
			form.callback.restartGame();
		}
	}

	/**
	 * Appends a key=value@time entry to the log kept in the table of
	 * contents.
	 */
	public static void appendLogEntry(String key, String value)
	{
		// Missing key or value logs nothing.
		if (value == null || key == null) return;

		RecordStore store = null;
		try
		{
			// Opened without create, so a missing table of contents silently skips logging.
			store = openTocStore(false);

			StringBuffer log = new StringBuffer(getStringRecord(store, 5, ""));
			if (log.length() > 0) log.append(' ');
			// Example: log "a=1@100", then key b, value 2 at time 200 gives "a=1@100 b=2@200".
			log.append(key).append('=').append(value);
			log.append('@').append(new Date().getTime());

			writeStringRecord(store, 5, log.toString());
		}
		catch (RecordStoreException e)
		{
			return;
		}
		finally
		{
			AdForm.closeStore(store);
		}
	}

	//# ----------------------------------------------------------------------
	//# TaskListener
	//# ----------------------------------------------------------------------

	public final void onStart()
	{
	}

	public final void onError(Exception e)
	{
		// A SecurityException gets the network error screen; any other error is logged and the
		// form is replaced by a Goto Game prompt.
		if (e instanceof SecurityException)
		{
			form.showNetworkError();
		}
		else
		{
			appendLogEntry("TransactionID", "0");
			form.showException(e);
			form.deleteAll();
			form.setTitle("Info");
			form.append("Please press Goto Game to continue.");
			form.addCommand(form.gotoGameCommand);
		}
	}

	//# ----------------------------------------------------------------------
	//# Static Helper Functions
	//# ----------------------------------------------------------------------

	/**
	 * Determines if the cache is ready for use.
	 */
	public static boolean isCacheReady()
	{
		// Ready means login records 1 to 3 all exist; an empty record still counts, since it reads
		// back as "" and not as the null default.
		RecordStore store = null;
		try
		{
			store = openTocStore(false);

			// Does TOC exist?
			if (getStringRecord(store, 1, null) == null
				|| getStringRecord(store, 2, null) == null
				|| getStringRecord(store, 3, null) == null)
				return false;

			return true;
		}
		catch (RecordStoreException e)
		{
			return false;
		}
		finally
		{
			AdForm.closeStore(store);
		}
	}

	/**
	 * Loads ads from the cache into the form. If none of the cached ads can
	 * be shown, all cached ads are deleted and false is returned.
	 */
	public static boolean loadAds(AdForm form, boolean startupAds)
	{
		// Returns false when the table of contents is missing, when no ad qualifies, or on store
		// errors, which except not-found are shown on the form.
		RecordStore store = null;
		try
		{
			store = openTocStore(false);

			// Number of ads we want showing
			int picks = getIntRecord(store, 8, 1);

			// Load the list of ad IDs
			byte[] adIds = getBytesRecord(store, 4, null);
			// Record 8 holds ConcurrentAds; it falls back to 1 if missing or not a number.
			byte[] selectedAds = pickAds(adIds, picks, startupAds);
			if (selectedAds.length == 0)
			{
				// Delete all of the ads if none can be shown.
				if (adIds != null) for (int i = 0; i < adIds.length; i++)
				{
					// If a listed store is already gone, this throws, ends the loop, and the
					// not-found handler still returns false.
					RecordStore.deleteRecordStore("AdCache" + adIds[i]);
				}
				return false;
			}

			// Activate the menu screen if it has been defined
			byte[] menuData = getBytesRecord(store, 11, null);
			// A menu that fails to parse is skipped, and the ads still load.
			if (menuData != null)
			{
				try
				{
					form.readMenuOptions(new DataInputStream(
						new ByteArrayInputStream(menuData)));
				}
				catch (IOException e)
				{
					// This is not fatal - just don't show the menu.
				}
			}

			form.loadAds(selectedAds, startupAds);
			return true;
		}
		catch (RecordStoreFullException e)
		{
			form.showException(e);
			return false;
		}
		catch (RecordStoreNotFoundException e)
		{
			return false;
		}
		catch (RecordStoreException e)
		{
			form.showException(e);
			return false;
		}
		finally
		{
			AdForm.closeStore(store);
		}
	}

	/**
	 * Each call uses up one view: the count in record 4 is decremented and written back before the
	 * body in record 6 is returned.
	 */
	public static byte[] loadAdRecord(AdForm form, String storeName)
	{
		RecordStore store = null;
		try
		{
			// Open the cache, closed in the finally clause below
			store = RecordStore.openRecordStore(storeName, false);

			// View count
			int adCount = getIntRecord(store, 4, 1) - 1;
			writeIntRecord(store, 4, adCount);

			// Transaction ID
			String transactionIds = getStringRecord(store, 2, null);
			if (transactionIds != null)
			{
				Vector transactions = splitList(transactionIds, ',');
				// Example: ids "a, b, c" with a count of 3 give adCount 2 and index 0 ("a"), then
				// 1 ("b"), then 2 ("c"); an out-of-range index falls back to 0.
				int index = transactions.size() - adCount - 1;
				if (index < 0 || index >= transactions.size()) index = 0;
				// Trimmed because splitList keeps spaces around separators.
				form.transactionId = ((String) transactions.elementAt(index))
					.trim();
			}

			return getBytesRecord(store, 6, null);
		}
		catch (RecordStoreException e)
		{
			form.showException(e);
			return null;
		}
		finally
		{
			AdForm.closeStore(store);
		}
	}

	/**
	 * Always yields at least one item: "" gives [""], and "a,,b" gives ["a", "", "b"].
	 */
	private static Vector splitList(String text, char separator)
	{
		Vector list = new Vector();
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < text.length(); i++)
		{
			char c;
			if ((c = text.charAt(i)) == separator)
			{
				// Separator found, add substring as a new list item
				list.addElement(buf.toString());
				buf.setLength(0);
			}
			else
			{
				// Append to current buffer of text
				buf.append(c);
			}
		}

		list.addElement(buf.toString());
		return list;
	}

	public static RecordStore openTocStore(boolean create)
		throws RecordStoreNotFoundException, RecordStoreException
	{
		// With create false, a missing store throws RecordStoreNotFoundException.
		return RecordStore.openRecordStore("AdCacheTOC", create);
	}

	/**
	 * Keeps ads with views left, not expired, and of a matching type ("st" only at startup, "en"
	 * only otherwise, other types both). Returns them all in cached order if maxPicks covers them,
	 * otherwise maxPicks distinct ids at random.
	 */
	private static byte[] pickAds(byte[] cachedAds, int maxPicks,
			boolean startupAds)
	{
		if (cachedAds == null) return new byte[0];

		long time = new Date().getTime();

		RecordStore store = null;
		Vector ads = new Vector();
		for (int i = 0; i < cachedAds.length; i++)
		{
			byte b = cachedAds[i];
			int adCount;

			try
			{
				store = RecordStore.openRecordStore("AdCache" + b, false);

				// This ad has views remaining, yes?
				if ((adCount = getIntRecord(store, 4, 1)) <= 0)
				{
					// The finally block still closes the store on continue.
					continue;
				}

				// Check that this ad has not expired
				long expiry = getLongRecord(store, 5, Long.MAX_VALUE);
				if (expiry < time)
				{
					continue;
				}

				// Check that the ad type matches the requested ads
				String type = getStringRecord(store, 3, null);
				if ("st".equals(type) && !startupAds) continue;
				else if ("en".equals(type) && startupAds) continue;

				ads.addElement(new Byte(b));
			}
			catch (RecordStoreException e)
			{
				// Skip ads that cannot be read
			}
			finally
			{
				AdForm.closeStore(store);
			}
		}

		// All ads selected.
		if (maxPicks >= ads.size()) return toByteArray(ads);

		// Select maxPicks ads at random
		Vector selectedAds = new Vector();
		Random rand = new Random();

		for (int i = 0; i < maxPicks; i++)
		{
			Byte randomAdId;
			// Draws again until it gets an id not yet chosen.
			do
			{
				int index = AdForm.randomBelow(rand, ads.size());
				randomAdId = (Byte) ads.elementAt(index);
			}
			while (selectedAds.contains(randomAdId));
			selectedAds.addElement(randomAdId);
		}

		return toByteArray(selectedAds);
	}

	//# ----------------------------------------------------------------------
	//# Raw Record Store Access
	//# ----------------------------------------------------------------------

	private static byte[] getBytesRecord(RecordStore store, int id, byte[] def)
	{
		// Any failure, including a missing record, returns def.
		try
		{
			return store.getRecord(id);
		}
		catch (Exception e)
		{
			return def;
		}
	}

	private static int getIntRecord(RecordStore store, int id, int def)
	{
		try
		{
			return Integer.parseInt(getStringRecord(store, id, null));
		}
		catch (Exception e)
		{
			return def;
		}
	}

	public static long getLongRecord(RecordStore store, int id, long def)
	{
		try
		{
			return Long.parseLong(getStringRecord(store, id, null));
		}
		catch (Exception e)
		{
			return def;
		}
	}

	/**
	 * Decodes with the platform default encoding, matching getBytes in writeStringRecord.
	 */
	public static String getStringRecord(RecordStore store, int id, String def)
	{
		try
		{
			return new String(store.getRecord(id));
		}
		catch (Exception e)
		{
			return def;
		}
	}

	public static boolean storeLogin(
			String userName, String passwordHash, String subscriberId)
		throws RecordStoreException
	{
		// All three must be non-null; records are 1 user name, 2 subscriber id, 3 password hash,
		// which differs from the parameter order.
		if (userName == null || passwordHash == null || subscriberId == null)
		{
			return false;
		}

		RecordStore store = null;
		try
		{
			store = openTocStore(true);
			writeStringRecord(store, 1, userName);
			writeStringRecord(store, 2, subscriberId);
			writeStringRecord(store, 3, passwordHash);
		}
		finally
		{
			AdForm.closeStore(store);
		}
		return true;
	}

	/**
	 * Record ids start at 1 and are assigned in sequence, so writing at a fixed id pads with empty
	 * records. Example: with next id 3, writing id 5 adds empty records 3 and 4, then the data as
	 * 5.
	 */
	public static void writeBytesRecord(RecordStore store, int id, byte[] data)
		throws RecordStoreException
	{
		if (data == null) data = new byte[0];

		// The record already exists, overwrite it
		if (store.getNextRecordID() > id)
		{
			store.setRecord(id, data, 0, data.length);
		}
		else
		{
			// Fill any missing records before this id.
			while (store.getNextRecordID() < id)
			{
				try
				{
					store.addRecord(new byte[0], 0, 0);
				}
				catch (RecordStoreException e)
				{
					throw new RecordStoreException(
						"Failed at addRecord part 1.\n\n" + e);
				}
			}

			try
			{
				store.addRecord(data, 0, data.length);
			}
			catch (RecordStoreException e)
			{
				throw new RecordStoreException(
					"Failed at addRecord part 2.\n\n" + e);
			}
		}
	}

	private static void writeIntRecord(RecordStore store, int id, int i)
		throws RecordStoreException
	{
		writeStringRecord(store, id, Integer.toString(i));
	}

	private static void writeLongRecord(RecordStore store, int id, long i)
		throws RecordStoreException
	{
		writeStringRecord(store, id, Long.toString(i));
	}

	public static void writeStringRecord(
			RecordStore store, int id, String value)
		throws RecordStoreException
	{
		// A null value is stored as an empty record and reads back as "".
		byte[] data = null;
		if (value != null) data = value.getBytes();
		writeBytesRecord(store, id, data);
	}

	private static byte[] toByteArray(Vector values)
	{
		// Every element must be a Byte.
		byte[] result = new byte[values.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = ((Byte) values.elementAt(i)).byteValue();
		}
		return result;
	}
}
