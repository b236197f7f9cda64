/*
 * An MIDP form that fetches ad pages over HTTP through a single gateway URL, or replays ad records
 * from the cache, and turns their binary page format into form items and commands. Requests start
 * in openUrl, openUrlWith or fetchAd, go through openScreen, and run as an AdFetchTask on one
 * loader thread. sendRequest opens the gateway, follows redirects, unwraps a status-100 body that
 * carries its own status line and headers, and passes the stream to a ResponseHandler such as this
 * form's handleAd. handleAd picks a reader by content type: plain text, a page reader, or a batch
 * reader whose entries come back through receiveAd. The page readers share pageStack (the open
 * form groups) and the adImage slot, cached ads advance through cacheKeys and cacheIndex, and
 * commands added here are also kept in a vector so they can be cleared and restored.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Form that shows ad pages, loaded from the server or from the ad cache,
 * inside the game's MIDlet.
 */
public final class AdForm extends javax.microedition.lcdui.Form implements ResponseHandler, AdLoader, CommandListener
{
    /**
     * ASCII marker that readMenuOptions requires at the start of a menu-options body; expectBytes
     * throws a RuntimeException on the first byte that differs.
     */
    public final static byte[] menuOptionsTag = new byte[]
        {
            'M', 'e', 'n', 'u', 'O', 'p', 't', 'i', 'o', 'n', 's'
        };
    /**
     * Marker read once at the start of a response batch, before any entry.
     */
    public final static byte[] binaryResponsesTag = new byte[]
        {
            'B', 'i', 'n', 'a', 'r', 'y', 'R', 'e', 's', 'p', 'o', 'n', 's', 'e', 's'
        };
    /**
     * Marker that opens each entry of a response batch; an end of stream while reading it ends the
     * batch normally.
     */
    public final static byte[] contentTag = new byte[]
        {
            'C', 'o', 'n', 't', 'e', 'n', 't'
        };
    /**
     * Marker required at the start of every page that readPage reads, whether the bytes come from
     * the network or from a cached record.
     */
    public final static byte[] binaryXhtmlTag = new byte[]
        {
            'B', 'i', 'n', 'a', 'r', 'y', 'X', 'H', 'T', 'M', 'L'
        };
    /**
     * Set by receiveAd when an entry holds an image; readElement takes it for a picture element
     * and then sets it back to null.
     */
    private Image adImage;
    /**
     * Used for application properties, platform requests, the display for alerts, and
     * notifyDestroyed.
     */
    public final MIDlet midlet;

    /**
     * From the GameID property; it is sent in every ad request body and in the login post.
     */
    public String gameId;
    /**
     * From the Debug property, false by default; when true, alerts are shown and the title shows
     * the raw response code, otherwise showAlert does nothing.
     */
    private boolean debugMode;
    private String distributorId;
    private String screenSize;
    /**
     * Every request connects to this URL; the real target travels percent-encoded in the "Url"
     * request header.
     */
    private String gatewayUrl;
    public String adUrl;
    /**
     * From the AdCaching property, true by default; it selects between cached ads and a direct
     * fetch in startup and in the start-game command.
     */
    private boolean adCaching;
    private String loginUrl;
    /**
     * Guarded by synchronizing on this form in startThread; a new task starts only when this is
     * null or the thread has finished.
     */
    private Thread loaderThread;
    /**
     * Not assigned in this class; it must be set before startup or a game command runs, because
     * those paths call it.
     */
    public AppControl callback;

    /**
     * Keys of the cached ads to show; each byte becomes the record name "AdCache" followed by the
     * byte's decimal value, for example 3 gives "AdCache3".
     */
    private byte[] cacheKeys;
    /**
     * Position of the next key to show; showNextAd increments it once per call.
     */
    private int cacheIndex;

    /**
     * Chooses the last command after the final cached ad: Goto Game when true, Exit when false.
     */
    private boolean startupAds;

    /**
     * Appends a key=value pair with both parts percent-encoded, joined by '&' when the buffer is
     * not empty; a null param adds nothing. For example, an empty buffer with ("Version","3.0")
     * gives "Version=3.0", and then ("GameID","a b") appends "&GameID=a%20b".
     */
    public final static void appendQueryParam(StringBuffer url, String key, String param)
    {
        if (param == null) {
            return;
        }
        if (url.length() > 0) {
            url.append('&');
        }
        appendEncoded(key, url);
        appendEncoded(param, url.append('='));
    }

    /**
     * Performs one HTTP exchange through form.gatewayUrl: a GET when parameters is null, otherwise
     * a POST with the parameters as a form-encoded body. The handler receives the status, content
     * type, URL and a length-limited body stream; any redirect is followed only after the finally
     * block has closed the first connection.
     */
    public final static void sendRequest(AdForm form, ResponseHandler action, String url, String parameters)
            throws Exception
    {
        int readmode = javax.microedition.io.Connector.READ;
        String method = javax.microedition.io.HttpConnection.GET;
        if (parameters != null) {
            readmode = javax.microedition.io.Connector.READ_WRITE;
            method = javax.microedition.io.HttpConnection.POST;
        }
        javax.microedition.io.HttpConnection http = null;
        java.io.OutputStream ostream = null;
        LimitedInputStream in = null;
        String location = null;
        try {
            // The form title reports progress as the request moves through its stages.
            form.setTitle("Connecting...");
            // The third argument asks the implementation to raise timeout exceptions.
            http = (javax.microedition.io.HttpConnection) javax.microedition.io.Connector.open(form.gatewayUrl, readmode,
                    true);
            form.setTitle("Sending...");
            http.setRequestMethod(method);
            StringBuffer safeUrl = new StringBuffer();
            // The target URL is fully encoded, so ':' becomes %3A and '/' becomes %2F, letting the
            // whole URL go into one header while the socket always goes to the gateway.
            appendEncoded(url, safeUrl);
            System.out.println(url);
            System.out.println(parameters);
            http.setRequestProperty("Url", safeUrl.toString());
            if (parameters != null) {
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                ostream = http.openOutputStream();
                ostream.write(parameters.getBytes());
            }

            // getResponseCode sends the request and blocks until the status line arrives.
            int responseCode = http.getResponseCode();

            long contentLength = http.getLength();

            if (form.debugMode) {
                form.setTitle("Response: " + responseCode);
            } else {
                form.setTitle("Downloading");
            }

            // For the three redirect codes only the Location header is kept; a redirect without
            // one fails the request.
            switch (responseCode) {
            case javax.microedition.io.HttpConnection.HTTP_MOVED_PERM:
            case javax.microedition.io.HttpConnection.HTTP_MOVED_TEMP:
            case javax.microedition.io.HttpConnection.HTTP_TEMP_REDIRECT:
                location = http.getHeaderField("Location");
                if (location == null) {
                    throw new Exception("Location Missing");
                }
                break;

            case 100:
                // The body carries the real status line and headers, followed by the content.
                in = new LimitedInputStream(http.openInputStream(), contentLength);
                // The reader decodes bytes with the platform's default encoding and is read one
                // character at a time so nothing past the header block is buffered away from the
                // content.
                InputStreamReader inreader = new InputStreamReader(in);
                Hashtable headers = new Hashtable();
                StringBuffer buffer = new StringBuffer(50);
                boolean first = true;
                int c, index;
                String key, value;
                int headerStatusCode = 100;
                // Characters collect until '\n'. A line longer than one character is the status
                // line or a header; a line of zero or one character (empty, or just '\r') ends the
                // header block. A trailing '\r' stays in the status text, and trim removes it from
                // headers.
                while ((c = inreader.read()) != -1) {
                    if (c != '\n') {
                        buffer.append((char) c);
                    } else if (buffer.length() > 1) {
                        // The first line is the status line, and the code is the text between its
                        // first and second spaces, so "HTTP/1.1 200 OK" gives 200. Without a
                        // second space index2 is -1, substring throws, and the failure is reported
                        // as an invalid status.
                        if (first) {
                            first = false;
                            String status = buffer.toString();
                            buffer.setLength(0);
                            index = status.indexOf(' ');
                            int index2 = status.indexOf(' ', index + 1);
                            try {
                                headerStatusCode = Integer.parseInt(status.substring(index + 1, index2));
                            } catch (Exception ex) {
                                throw new IOException("Invalid HTTP Status");
                            }
                        } else {
                            value = buffer.toString();
                            buffer.setLength(0);
                            // Header lines without a colon, or starting with one, are dropped; a
                            // repeated key keeps its last value.
                            if ((index = value.indexOf(':')) > 0) {
                                key = value.substring(0, index).trim();
                                value = value.substring(index + 1).trim();
                                headers.put(key, value);
                            }
                        }
                    } else break;
                }
                // When the embedded headers give a Content-Length, the stream is wrapped again to
                // that many bytes; a value that is not a number fails the whole request.
                if ((value = (String) headers.get("Content-Length")) != null) {
                    try {
                        contentLength = Long.parseLong(value);
                    } catch (Exception ex) {
                        throw new Exception("Content-Length invalid");
                    }
                    in = new LimitedInputStream(in, contentLength);
                }
                value = (String) headers.get("Content-Type");
                // The handler sees the embedded status and Content-Type, not the outer 100
                // response; a missing Content-Type arrives as null, which handleContent rejects.
                action.handleAd(headerStatusCode, value, url, in);
                break;
            default:
                in = new LimitedInputStream(http.openInputStream(), contentLength);
                // Every other code, including errors, goes to the handler with the outer status
                // and MIME type.
                action.handleAd(responseCode, http.getType(), url, in);
                break;
            }
        } finally {
            // The output, the input and the connection are closed in that order, even after a
            // failure, and any error while closing is ignored.
            closeOutput(ostream);
            closeStream(in);
            closeConnection(http);
        }

        // The redirect reuses the same parameters, so a POST is posted again to the new location;
        // each hop is a new recursive call.
        if (location != null) {
            form.setTitle("Redirecting");
            sendRequest(form, action, location, parameters);
        }
    }

    /**
     * Each byte becomes the char of the same value, which suits the ASCII markers used in error
     * messages.
     */
    private static void appendBytes(byte[] bytes, StringBuffer buffer)
    {
        for (int i = 0; i < bytes.length; i++) {
            buffer.append((char) bytes[i]);
        }
    }

    /**
     * Only ASCII letters and digits count as safe; appendEncoded also keeps '.', and encodes
     * everything else.
     */
    private static boolean isUrlSafe(char c)
    {
        if ((c >= 'a' && c <= 'z')
                || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9')) {
            return true;
        }
        return false;
    }

    /**
     * Takes the absolute value of a random int and reduces it with the remainder; below must not
     * be zero. For example, nextInt giving -17 with below 5 gives 17 % 5 = 2.
     */
    public static int randomBelow(Random ran, int below)
    {
        return Math.abs(ran.nextInt()) % below;
    }

    /**
     * Calls begin, checks the batch marker, reads entries until readResponseEntry returns false,
     * then calls commit; an exception on the way skips commit.
     */
    private static void readResponseBatch(DataInputStream stream, AdLoader action)
            throws IOException
    {
        action.begin();

        expectBytes(stream, binaryResponsesTag);

        while (readResponseEntry(stream, action)) ;

        action.commit();
    }

    /**
     * Compares without case, so "TRUE" gives true; any other text gives def, and a null str throws
     * inside the try, which is caught, so def is returned.
     */
    public static boolean parseBoolean(String str, boolean def)
    {
        try {
            str = str.toLowerCase();
            if (str.equals("true")) {
                return true;
            }
            if (str.equals("false")) {
                return false;
            }
        } catch (Exception ex) {
        }
        return def;
    }

    /**
     * Reads one entry: the entry marker, header pairs of UTF strings ended by an empty key, the
     * content type, an 8-byte length, then that many body bytes. It returns false only when the
     * stream ends while the marker is being read; an end of stream later on propagates as an
     * EOFException.
     */
    private static boolean readResponseEntry(DataInputStream stream, AdLoader action)
            throws IOException
    {
        String key;
        try {
            expectBytes(stream, contentTag);
        } catch (EOFException ex) {
            return false;
        }

        Hashtable headers = new Hashtable();
        // Key and value are read as separate UTF strings; the loop stops at the first empty key,
        // so an empty key cannot carry a value.
        while ((key = stream.readUTF()).length() > 0) {
            headers.put(key, stream.readUTF());
        }

        String value = stream.readUTF();
        long length = stream.readLong();

        // The receiver reads the body through the limited stream, which keeps count in bytesRead.
        LimitedInputStream in = new LimitedInputStream(stream, length);

        action.receiveAd(headers, value, length, in);

        //In case destination does not read all bytes or large contents.
        if (in.bytesRead < length) {
            // The unread rest is skipped so the stream is left at the next entry; for example, a
            // length of 100 with 40 bytes read skips 60. A short skip fails the batch.
            long remain = length - in.bytesRead;
            if (stream.skip(remain) != remain) {
                throw new IOException("Fail to read " + length + " bytes from the Content Body.");
            }
        }
        return true;
    }

    /**
     * Reads exactly expected.length bytes one at a time; an end of stream raises EOFException from
     * readByte, and a wrong byte raises a RuntimeException naming the expected marker.
     */
    private static void expectBytes(DataInputStream stream, byte[] expected)
            throws IOException
    {
        for (int i = 0; i < expected.length; i++) {
            byte current = stream.readByte();
            if (current != expected[i]) {
                StringBuffer message = new StringBuffer();
                message.append("Input stream contains invalid characters.  Expected to read ");
                appendBytes(expected, message);
                throw new RuntimeException(message.toString());
            }
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns 0 or -1 and returns everything
     * read.
     */
    private static byte[] readAll(java.io.InputStream in)
            throws IOException
    {
        byte[] byteBuffer = new byte[1024];
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        int count;
        while ((count = in.read(byteBuffer)) > 0) {
            buffer.write(byteBuffer, 0, count);
        }
        return buffer.toByteArray();
    }

    /**
     * Fills data from index 0 and returns how many bytes arrived; the result is less than
     * data.length when the stream ends first, and 0 for an empty array, since a zero-length read
     * returns 0.
     */
    public static int readFully(java.io.InputStream stream, byte[] data)
            throws java.io.IOException
    {
        int offset = 0;
        int count;
        while ((count = stream.read(data, offset, data.length - offset)) > 0) {
            if ((offset += count) == data.length) {
                break;
            }
        }
        return offset;
    }

    /**
     * Null-tolerant close; any exception is swallowed so cleanup in finally blocks cannot throw.
     */
    private static void closeConnection(javax.microedition.io.Connection conn)
    {
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Same pattern for input streams.
     */
    private static void closeStream(java.io.InputStream in)
    {
        if (in != null) {
            try {
                in.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Same pattern for output streams.
     */
    private static void closeOutput(java.io.OutputStream out)
    {
        if (out != null) {
            try {
                out.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Same pattern for record stores; callers may pass null when opening failed.
     */
    public final static void closeStore(javax.microedition.rms.RecordStore recordstore)
    {
        if (recordstore != null) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Letters, digits and '.' are copied as they are; any other char becomes '%' followed by the
     * uppercase hex of its value, so '/' (0x2F) gives "%2F" and a space gives "%20".
     */
    private static void appendEncoded(String url, StringBuffer buffer)
    {
        int length = url.length();
        char c;
        for (int i = 0; i < length; i++) {
            c = url.charAt(i);
            if (isUrlSafe(c) || c == '.') {
                buffer.append(c);
            } else {
                String hex = Integer.toHexString(c).toUpperCase();
                buffer.append('%');
                buffer.append(hex);
            }
        }
    }
    /**
     * Stack of FormSubmitListener groups opened by the current page; the top one is the parent for
     * new inputs. resetForm replaces it and endForm sets it to null.
     */
    private Stack pageStack = new Stack();


    /**
     * Creates the form and reads its settings from the application properties.
     * @param engine the midlet that shows this form
     */
    public AdForm(MIDlet engine)
    {
        // The form starts with no title; pages and progress messages set it later.
        super(null);

        midlet = engine;

        // The form handles its own commands through commandAction.
        super.setCommandListener(this);

        gatewayUrl = engine.getAppProperty("Gateway");
        gameId = engine.getAppProperty("GameID");
        distributorId = engine.getAppProperty("DistributorID");
        adUrl = engine.getAppProperty("UrlAd");
        loginUrl = engine.getAppProperty("UrlLogin");

        // Reported to the server as DeviceInfo, for example "176x208".
        screenSize = getWidth() + "x" + getHeight();
        adCaching = parseBoolean(engine.getAppProperty("AdCaching"), true);
        debugMode = parseBoolean(engine.getAppProperty("Debug"), false);

        // Login values come from the JAD; SubID and Hash are read only when SubscriberID and
        // PasswordHash are absent.
        String username = engine.getAppProperty("UserName");
        String password = engine.getAppProperty("PasswordHash");
        String subscriberid = engine.getAppProperty("SubscriberID");
        if (subscriberid == null) {
            subscriberid = engine.getAppProperty("SubID");
        }
        if (password == null) {
            password = engine.getAppProperty("Hash");
        }

        // A failure to store the login only shows an alert, and only in debug mode; construction
        // continues.
        try {
            AdCache.storeLogin(username, password, subscriberid);
        } catch (javax.microedition.rms.RecordStoreException ex) {
            showError("Failed to save login information from JAD.");
        }

        // Built-in defaults fill any URL property the JAD leaves out.
        if (adUrl == null) adUrl = "http://www.freeplay.example:8080/GetAd.ashx";
        if (gatewayUrl == null) gatewayUrl = "http://www.freeplay.example:8080/Gateway.ashx";
        if (loginUrl == null) loginUrl = "http://www.freeplay.example:8080/Login.ashx";
    }

    /**
     * Default command for hyperlink and button items; their item listeners decide what a click
     * does.
     */
    public final javax.microedition.lcdui.Command clickCommand = new javax.microedition.lcdui.Command(
            "Click", javax.microedition.lcdui.Command.OK, 1);

    /**
     * Loads the page at the given URL through the gateway.
     * @param url the URL of the page
     */
    public final void openUrl(String url)
    {
        openUrlWith(url, null);
    }

    /**
     * Loads the page at the given URL through the gateway, posting the
     * parameters when they are not null.
     * @param url
     * @param parameters
     */
    public final void openUrlWith(String url, String parameters)
    {
        openScreen(url, parameters, null);
    }

    /**
     * Wraps the caller's listener in a ChainedTaskListener bound to this form; listener may be
     * null, as openUrl passes.
     */
    private void openScreen(String url, String parameters, TaskListener listener)
    {
        AdFetchTask task = new AdFetchTask(this, url, parameters);
        task.listener = new ChainedTaskListener(this, listener);

        startThread(task);
    }

    // Starts the task unless another one is still running.
    private void startThread(Runnable task)
    {
        // A load that is still running causes the new task to be dropped, not queued.
        synchronized (this) {
            if (loaderThread == null || (!loaderThread.isAlive())) {
                loaderThread = new Thread(task);
                loaderThread.start();
            }
        }
    }

    /**
     * Adds the command and remembers it so it can be removed and restored later.
     * @param cmd a Command from the MIDP library
     */
    public final void addCommand(javax.microedition.lcdui.Command cmd)
    {
        // Each call also records the command in commands, so adding the same command twice stores
        // it twice.
        super.addCommand(cmd);
        commands.addElement(cmd);
    }

    /**
     * All four screen commands are EXIT type with priority 1; commandAction tells them apart by
     * identity.
     */
    public final javax.microedition.lcdui.Command gotoGameCommand = new javax.microedition.lcdui.Command(
            "Goto Game",
            javax.microedition.lcdui.Command.EXIT,
            1);
    public final javax.microedition.lcdui.Command startGameCommand = new javax.microedition.lcdui.Command(
            "Start Game",
            javax.microedition.lcdui.Command.EXIT,
            1);
    public final javax.microedition.lcdui.Command exitCommand = new javax.microedition.lcdui.Command(
            "Exit",
            javax.microedition.lcdui.Command.EXIT,
            1);
    public final javax.microedition.lcdui.Command continueCommand = new javax.microedition.lcdui.Command(
            "Continue",
            javax.microedition.lcdui.Command.EXIT,
            1);

    /**
     * With ad caching, shows the cached ads and exits the game when they
     * cannot be shown.  Without it, fetches an ad from the server.
     */
    public final void startup()
    {
        // When loadAds returns false, TransactionID -1 is logged and the game and MIDlet both
        // exit. Without caching, an ad is fetched with placement "en" and a listener tied to the
        // Exit command.
        if (adCaching) {
            if (!AdCache.loadAds(this, false)) {
                AdCache.appendLogEntry("TransactionID", "-1");
                callback.exitGame();
                midlet.notifyDestroyed();
            }
        } else {
            fetchAd(false, "en", new CommandTaskListener(this, exitCommand));
        }
    }

    /**
     * Reads records 2 and 5 of the TOC store as subscriber id and log, closes the store before the
     * network request, and sends them with the request body; a store error shows an alert and
     * sends nothing.
     */
    private void fetchAd(boolean cachingAds, String placement, TaskListener listener)
    {
        try {
            javax.microedition.rms.RecordStore recordstore = AdCache.openTocStore(false);
            String subscriberid = AdCache.getStringRecord(recordstore, 2, null);
            String log = AdCache.getStringRecord(recordstore, 5, null);
            closeStore(recordstore);
            StringBuffer queryparams = buildRequestBody(cachingAds, placement, subscriberid, log);
            openScreen(adUrl, queryparams.toString(), listener);
        } catch (javax.microedition.rms.RecordStoreException ex) {
            showError("Failed to read SubscriberID/Log from recordstore");
        }
    }

    /**
     * Shows the welcome message about ads and the command to start the game.
     */
    public final void showWelcome()
    {
        // The text is appended to the items already on the form, with the start command below it.
        super.setTitle("Freeplay");
        super.append("Welcome to Freeplay where we bring you the best mobile applications, "
                + "all for FREE. From time to time, this application will download "
                + "ads so that we may continue to provide you this game for FREE. "
                + "Downloading ads uses data access for which normal charges apply. "
                + "Checkout www.freeplay.example for full terms and conditions.");

        addCommand(startGameCommand);
    }

    /**
     * LinkCommands are handled first and keep the current page; every other command clears the
     * form before acting.
     */
    public final void commandAction(javax.microedition.lcdui.Command command, javax.microedition.lcdui.Displayable screen)
    {

        if (command instanceof LinkCommand) {
            LinkCommand cmd = (LinkCommand) command;
            String action = cmd.url;
            AdCache.appendLogEntry("MenuID", cmd.id);
            // An http link with a non-empty target goes to the platform browser and one with an
            // empty target loads in this form; tel links always go to the platform. Other schemes
            // only add the log entry.
            if (action.startsWith("http:")) {
                if (cmd.target.length() > 0) {
                    platformOpen(action);
                } else {
                    openUrl(action);
                }
            } else if (action.startsWith("tel:")) {
                platformOpen(action);
            }
            return;
        }
        deleteAll();

        // Starting the game picks one path: log in when the cache is not ready, fetch an "st" ad
        // when caching is off, show cached ads when loadAds succeeds, or otherwise check whether a
        // new sync is due.
        if (command == startGameCommand) {
            removeCommand(startGameCommand);

            if (!AdCache.isCacheReady()) {
                openScreen(loginUrl,
                        "GameID=" + gameId, null);
            } else if (!adCaching) {
                fetchAd(false, "st", new CommandTaskListener(this, gotoGameCommand));
            } else if (!AdCache.loadAds(this, true)) {

                javax.microedition.rms.RecordStore recordstore = null;
                long interval = 0;
                long lastCacheTime = 0;
                try {
                    recordstore = AdCache.openTocStore(false);
                    interval = AdCache.getLongRecord(recordstore, 7, 0L);
                    lastCacheTime = AdCache.getLongRecord(recordstore, 6, 0L);
                } catch (javax.microedition.rms.RecordStoreException ex) {
                } finally {
                    closeStore(recordstore);
                }


                // The interval is added to the time the ads were cached, so the stored values are
                // treated as milliseconds; before the next ad is due, the game restarts without
                // showing one.
                long nextadtime = interval + lastCacheTime;
                // For example, a last cache time of 1,000,000 and an interval of 600,000 give
                // 1,600,000; at a current time of 1,200,000 the game restarts with TransactionID
                // 0. A store read failure leaves both at 0, so nextadtime is 0 and the download
                // goes ahead.
                if (nextadtime > (new java.util.Date()).getTime()) {
                    AdCache.appendLogEntry("TransactionID", "0");
                    callback.restartGame();
                    return;
                }

                super.setTitle("Downloading");

                // An indefinite, continuously running gauge shows activity while the sync runs.
                Gauge spinner = new Gauge("Loading", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
                spinner.setLayout(
                        Item.LAYOUT_2
                        | Item.LAYOUT_EXPAND
                        | Item.LAYOUT_NEWLINE_AFTER
                        | Item.LAYOUT_CENTER);
                super.append(spinner);
                super.append("Syncing with server.  Please wait.");

                // Requests ads for caching with placement "mx"; the AdCache instance listens for
                // the result.
                fetchAd(true, "mx", adLoader);
            }
        } else if (command == gotoGameCommand) {
            callback.restartGame();
        } else if (command == exitCommand) {
            callback.exitGame();
        } else if (command == continueCommand) {
            showNextAd();
        }
    }

    /**
     * A 404 fails at once and a 500 fails with the body text as its message; any other status,
     * such as 200 or 403, goes to handleContent by content type.
     */
    public final void handleAd(int statuscode, String contenttype, String url, java.io.InputStream data)
            throws Exception
    {
        switch (statuscode) {
        case javax.microedition.io.HttpConnection.HTTP_NOT_FOUND:
            throw new Exception("404: File Not Found");
        case javax.microedition.io.HttpConnection.HTTP_INTERNAL_ERROR:
            String msg = new String(readAll(data));
            throw new Exception("500: Internal Server Error.\n" + msg);
        default:
            handleContent(contenttype, data);
            break;
        }
    }

    /**
     * Builds the form-encoded body in a fixed order, skipping null values, for example
     * "Version=3.0&AdCaching=true&GamePlacement=mx&GameID=...". The '.' in the JTWI key survives
     * encoding; the supported media types are joined by spaces, which the encoding turns into %20,
     * and null entries in the list are skipped.
     */
    private StringBuffer buildRequestBody(boolean cachingAds,
            String gamePlacement,
            String subscriberid, String log)
    {
        StringBuffer params = new StringBuffer();
        appendQueryParam(params, "Version", "3.0");
        appendQueryParam(params, "AdCaching", cachingAds + "");
        appendQueryParam(params, "GamePlacement", gamePlacement);
        appendQueryParam(params, "GameID", gameId);
        appendQueryParam(params, "DistributorID", distributorId);
        appendQueryParam(params, "DeviceInfo", screenSize);
        appendQueryParam(params, "Microedition.jtwi.version",
                System.getProperty("microedition.jtwi.version")); //JSR 185
        appendQueryParam(params, "SubscriberID", subscriberid);
        appendQueryParam(params, "Log", log);
        String[] types = javax.microedition.media.Manager.getSupportedContentTypes(null);
        if (types != null) {
            StringBuffer encoded = new StringBuffer(types.length * 10);
            String contenttype;
            for (int i = 0; i < types.length; i++) {
                if ((contenttype = types[i]) == null) {
                    continue;
                }
                if (encoded.length() > 0) {
                    encoded.append(' ');
                }
                encoded.append(contenttype);
            }
            appendQueryParam(params, "supported", encoded.toString());
        }
        return params;
    }

    /**
     * Handles one batch entry or one embedded page entry. Login headers are checked on every
     * entry, and the start command is added when storeLogin returns true. The body is then read as
     * a page, decoded into adImage, or read as menu options; any other type fails, and contenttype
     * must not be null.
     */
    public final void receiveAd(Hashtable headers, String contenttype, long contentlength, java.io.InputStream data)
            throws java.io.IOException
    {

        String username = (String) headers.get("UserName");
        String password = (String) headers.get("PasswordHash");
        String subscriberid = (String) headers.get("SubscriberID");
        try {
            // The start command is added only when storeLogin returns true.
            if (AdCache.storeLogin(username, password, subscriberid)) {
                addCommand(startGameCommand);
            }
        } catch (javax.microedition.rms.RecordStoreException ex) {
            throw new RuntimeException("Failed to save login information.\n\n" + ex.toString());
        }

        if (contenttype.equals("application/vnd.hovr.binary+xhtml")) {
            readPage(new DataInputStream(data));
        } else if (contenttype.startsWith("image/")) {
            adImage = Image.createImage(data);
        } else if (contenttype.equals("application/vnd.hovr.menu+options")) {
            readMenuOptions(new DataInputStream(data));
        } else {
            throw new java.io.IOException("Uknown content type: " + contenttype);
        }
    }

    public final void commit()
    {
    }

    public final void begin()
    {
    }

    /**
     * Once pageStack is null, the group helpers cannot run until resetForm creates a new stack for
     * the next page.
     */
    private void endForm()
    {
        pageStack = null;
        super.append("\n\n.");
    }

    /**
     * Ends the innermost group; an end with no open group is ignored.
     */
    private void popContainer()
    {
        if (!pageStack.isEmpty()) {
            pageStack.pop();
        }
    }

    /**
     * Attaches the element to the innermost group so that group collects it; outside a group an
     * item is shown but attached to nothing.
     */
    private void addChild(PageElement element)
    {
        if (!pageStack.isEmpty()) {
            FormSubmitListener parent = (FormSubmitListener) pageStack.peek();
            parent.addElement(element);
        }
    }

    /**
     * labels and values are parallel arrays of the same length, as readElement builds them.
     */
    private void addChoice(String name, String[] labels, String[] values)
    {
        ParamChoice choice = new ParamChoice(name);
        for (int i = 0; i < labels.length; i++) {
            choice.appendWithValue(labels[i], null, values[i]);
        }
        super.append(choice);
        addChild(choice);
    }

    private void addLineBreak()
    {
        StringItem text = new StringItem(null, " \n");
        text.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
        super.append(text);
    }

    /**
     * A negative maxChars becomes 255; the field accepts any text.
     */
    private void addField(String name, String value, int maxChars)
    {
        if (maxChars < 0) maxChars = 255;

        InputField field = new InputField(name, value, maxChars, TextField.ANY);
        super.append(field);
        addChild(field);
    }

    /**
     * Opens a group; items read until the matching end element belong to it, and a nested group
     * pushes another level.
     */
    private void addGroup(String method, String url)
    {
        pageStack.addElement(new FormSubmitListener(this, method, url));
    }

    /**
     * A button item; inside a group its click goes to the innermost group's listener, and outside
     * a group it gets no command.
     */
    private void addText(String text)
    {
        StringItem textItem = new StringItem(null, text, Item.BUTTON);
        if (!pageStack.isEmpty()) {
            textItem.setDefaultCommand(clickCommand);
            FormSubmitListener parent = (FormSubmitListener) pageStack.peek();
            textItem.setItemCommandListener(parent);
        }
        super.append(textItem);
    }

    private void resetForm()
    {
        pageStack = new Stack();
        deleteAll();
    }

    /**
     * Size 1 maps to small, 3 to large, and anything else to 0, which is Font.SIZE_MEDIUM; an
     * unknown face maps to 0, Font.FACE_SYSTEM. Only the low three style bits are kept, so 5 gives
     * bold plus underlined.
     */
    private static void applyFont(StringItem textItem, byte style, byte size, String face)
    {
        int fontSize = 0;
        switch (size) {
        case 1:
            fontSize = Font.SIZE_SMALL;
            break;
        case 3:
            fontSize = Font.SIZE_LARGE;
            break;
        }
        int fontFace = 0;
        if (face.equals("MONOSPACE")) {
            fontFace = Font.FACE_MONOSPACE;
        } else if (face.equals("PROPORTIONAL")) {
            fontFace = Font.FACE_PROPORTIONAL;
        }
        textItem.setFont(Font.getFont(fontFace, style & 7, fontSize));
    }

    /**
     * Plain text shown with the font built from style, size and face.
     */
    private void addStyledText
            (int colorIndex, byte style, byte size, String font, String value)
    {

        StringItem textItem = new StringItem(null, value);

        applyFont(textItem, style, size, font);

        super.append(textItem);
    }

    /**
     * A hyperlink item whose click goes to a LinkListener holding the url and target.
     */
    private void addLink
            (int colorIndex, byte style, byte size, String font, String label, String target, String url)
    {

        StringItem textItem = new StringItem(null, label, Item.HYPERLINK);
        textItem.setDefaultCommand(clickCommand);
        textItem.setItemCommandListener(new LinkListener(this, url, target));

        applyFont(textItem, style, size, font);

        super.append(textItem);
    }

    private void addPicture(Image image)
    {
        super.append(image);
    }

    private void addPictureItem(Image image)
    {
        super.append(image);
    }

    /**
     * Same as addField, except that the text is masked as a password.
     */
    private void addInput(String name, String value, int maxChars)
    {
        if (maxChars < 0) maxChars = 255;

        InputField field = new InputField(name, value, maxChars, TextField.PASSWORD);
        super.append(field);
        addChild(field);
    }

    /**
     * A hidden name/value pair with no visible item; it matters only when attached to a group.
     */
    private void addNameValue(String name, String value)
    {
        addChild(new NameValue(name, value));
    }

    /**
     * A null or empty title removes the form's title.
     */
    private void setPageTitle(String title)
    {
        if ((title != null) && (title.length() != 0)) {
            super.setTitle(title);
        } else {
            super.setTitle(null);
        }
    }

    /**
     * Every command added through this class's addCommand, so it can be cleared and restored.
     */
    private Vector commands = new Vector();

    public final void clearCommands()
    // Remove all remembered commands from the screen
    {
        // Commands are removed from the screen only; they stay in the vector for restoreCommands.
        for (int i = 0; i < commands.size(); i++) {
            super.removeCommand((javax.microedition.lcdui.Command) commands.elementAt(i));
        }
    }

    /**
     * Shows the cached ads with the given keys one after another.
     */
    public final void loadAds(byte[] keys, boolean startupAds)
    {
        // keys must not be empty, since showNextAd reads the first key at once; the index starts
        // over at 0.
        this.cacheKeys = keys;
        cacheIndex = 0;
        this.startupAds = startupAds;
        showNextAd();
    }

    /**
     * A page is the marker, a UTF title, an int that is read and discarded, and elements up to the
     * end of the stream. The form is cleared first, and a bad element throws before endForm runs.
     */
    private void readPage(DataInputStream stream)
            throws IOException
    {
        resetForm();
        expectBytes(stream, binaryXhtmlTag);
        setPageTitle(stream.readUTF());
        stream.readInt();
        while (readElement(stream)) ;
        endForm();
    }

    /**
     * Reads one type byte and that element's fields in a fixed order; -1 (end of stream) returns
     * false and ends the page.
     */
    private boolean readElement(DataInputStream stream)
            throws IOException
    {
        int entrytype = stream.read();

        if (entrytype == -1) {
            return false;
        }
        switch (entrytype) {
        // Button text.
        case 11:
            String title = stream.readUTF();
            addText(title);
            break;
        // A choice: name, a count, then that many label and value pairs; a negative count is
        // rejected before any array is made.
        case 10:
        {
            String name = stream.readUTF();
            int optionsCount = stream.readInt();
            if (optionsCount < 0) {
                throw new IOException("Input binary is not valid.  InputChoiceCount must be a positive number.");
            }
            String labels[] = new String[optionsCount];
            String values[] = new String[optionsCount];
            for (int i = 0; i < optionsCount; i++) {
                labels[i] = stream.readUTF();
                values[i] = stream.readUTF();
            }
            addChoice(name, labels, values);
        }
        break;
        // Group start with a method and an upload URL; type 6 closes it.
        case 5:
            String method = stream.readUTF();
            String uploadurl = stream.readUTF();
            addGroup(method, uploadurl);
            break;
        case 4:
            addLineBreak();
            break;
        // Text field: name, initial value, and maximum length.
        case 8:
        {
            String name = stream.readUTF();
            String value = stream.readUTF();
            int maxChars = stream.readInt();
            addField(name, value, maxChars);
        }
        break;
        case 6:
        {
            popContainer();
        }
        break;
        case 7:
        {
            String name = stream.readUTF();
            String value = stream.readUTF();
            addNameValue(name, value);
        }
        break;
        // Masked field with the same layout as type 8.
        case 9:
        {
            String name = stream.readUTF();
            String value = stream.readUTF();
            int maxChars = stream.readInt();
            addInput(name, value, maxChars);
        }
        break;
        // An embedded response entry goes through receiveAd, which sets adImage for image content;
        // the image is then taken and the slot cleared. Login headers in that entry are also
        // stored.
        case 2:
        {
            readResponseEntry(stream, this);

            Image image = adImage;
            adImage = null;
            addPicture(image);
        }
        break;
        // Same as type 2, but two more UTF strings follow the entry; they are read and ignored to
        // keep the stream aligned.
        case 3:
        {
            readResponseEntry(stream, this);

            Image image = adImage;
            stream.readUTF();
            stream.readUTF();
            addPictureItem(image);
            adImage = null;
        }
        break;
        case 0:
        {
            // Java evaluates arguments left to right, so the reads happen in order: color index,
            // style byte, size byte, font face, then text.
            addStyledText(stream.readInt(), stream.readByte(), stream.readByte(), stream.readUTF(), stream.readUTF());
        }
        break;
        case 1:
        {
            // Same leading fields as type 0, followed by label, target and url, matching addLink's
            // parameter order.
            addLink(stream.readInt(), stream.readByte(), stream.readByte(), stream.readUTF(), stream.readUTF(), stream.readUTF(), stream.readUTF());
        }
        break;
        // Any unknown type byte aborts the whole page, because the length of its fields is
        // unknown.
        default:
            throw new IOException(
                    "Input binary is not valid.  Invalid Element "
                    + entrytype);
        }
        return true;
    }

    /**
     * After the marker, each record is menu id, type byte, priority byte, link, target and title.
     * A type or priority of -1 falls back to ITEM or 5. An end of stream anywhere in a record ends
     * the loop, and the partial record is dropped.
     */
    public final void readMenuOptions(DataInputStream stream)
            throws IOException
    {
        expectBytes(stream, menuOptionsTag);

        for (;;) {
            try {
                String menuId = stream.readUTF();
                byte menuType = stream.readByte();
                byte priority = stream.readByte();
                String link = stream.readUTF();
                String target = stream.readUTF();
                String title = stream.readUTF();

                if (menuType == -1) {
                    menuType = javax.microedition.lcdui.Command.ITEM;
                }
                if (priority == -1) {
                    priority = 5;
                }

                javax.microedition.lcdui.Command command = new LinkCommand(menuId, menuType, priority, link, target, title);


                addCommand(command);

            } catch (EOFException ex) {
                //end of stream reached.
                break;
            }
        }
    }

    private static void readBinaryResponses(java.io.InputStream in, AdLoader action)
            throws IOException
    {
        readResponseBatch(new DataInputStream(in), action);
    }

    private void platformOpen(String url)
    {
        try {
            // true means the platform needs the MIDlet to exit before it can handle the request,
            // so the MIDlet destroys itself; false keeps it running.
            boolean success = midlet.platformRequest(url);
            if (success) {
                midlet.notifyDestroyed();
            }
        } catch (ConnectionNotFoundException ex) {
            showException(ex);
        }
    }

    /**
     * text/plain is matched as a prefix, so charset parameters pass; the other types must match
     * exactly. Both response types are read into this form, the ad response goes to adLoader, and
     * a bare page is read directly; a null or unknown type throws.
     */
    private void handleContent(String contentType, java.io.InputStream in)
            throws IOException
    {
        if (contentType == null) {
            throw new RuntimeException("Http Content-Type is not valid.  ");
        } else if (contentType.startsWith("text/plain")) {
            super.append(new String(readAll(in)));
        } else if (contentType.equals("application/vnd.hovr.responses")) {
            readBinaryResponses(in, this);
        } else if (contentType.equals("application/vnd.hovr.binary+xhtml+response")) {
            readBinaryResponses(in, this);
        } else if (contentType.equals("application/vnd.hovr.ad+response")) {
            readBinaryResponses(in, adLoader);
        } else if (contentType.equals("application/vnd.hovr.binary+xhtml")) {
            readPage(new DataInputStream(in));
        } else {
            throw new RuntimeException("Http Content-Type is not valid.  "
                    + contentType);
        }
    }

    /**
     * Clears the form and offers Exit plus a Help link command whose "_blank" target makes
     * commandAction open it in the platform browser.
     */
    public final void showNetworkError()
    {
        super.setTitle("Error");
        deleteAll();
        super.append("Please allow network access.");
        addCommand(exitCommand);
        String infolink = "http://freeplay.example/Phone/help.asp";
        addCommand(new LinkCommand(null, javax.microedition.lcdui.Command.ITEM, 1, infolink, "_blank", "Help"));
    }

    /**
     * Receives the entries of an ad-response batch and listens for the cache sync started in
     * commandAction.
     */
    private AdCache adLoader = new AdCache(this);

    /**
     * Not set in this class; its value is logged after each cached ad is shown.
     */
    public String transactionId;

    /**
     * Also forgets the command, so restoreCommands will not add it back.
     */
    public final void removeCommand(javax.microedition.lcdui.Command cmd)
    {
        super.removeCommand(cmd);
        commands.removeElement(cmd);
    }

    public final void restoreCommands()
    //Adds the remembered commands to the current screen
    {
        // Adds back every remembered command, in the order they were added.
        for (int i = 0; i < commands.size(); i++) {
            super.addCommand((javax.microedition.lcdui.Command) commands.elementAt(i));
        }
    }

    public final void showException(Exception ex)
    {
        showError(ex.toString());
    }

    private void showError(String msg)
    {
        showAlert("Error", msg);
    }

    public final void showAlert(String title, String message)
    {
        // Outside debug mode errors are silent; in debug mode the alert stays until dismissed, and
        // the form is shown again afterwards.
        if (debugMode) {
            javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert(title, message, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(alert, this);
        }
    }

    private void showNextAd()
    {
        // The record name is "AdCache" plus the key's decimal value, and the index moves forward
        // before the page is parsed.
        String adid = "AdCache" + cacheKeys[cacheIndex];
        byte[] adData = AdCache.loadAdRecord(this, adid);
        javax.microedition.lcdui.Command command = continueCommand;
        // After the last key, the command becomes "Goto Game" for start-up ads and "Exit" for exit
        // ads.
        if (++cacheIndex >= cacheKeys.length) {
            if (startupAds) {
                command = gotoGameCommand;
            } else {
                command = exitCommand;
            }
        }

        // The old Continue is removed first so it is not shown twice when the same command is
        // added back below.
        removeCommand(continueCommand);

        super.setTitle("Loading");

        try {
            if (adData == null) {
                throw new Exception("Failed to load ad from record store: " + adid);
            }

            readPage(new DataInputStream(new java.io.ByteArrayInputStream(adData)));

            AdCache.appendLogEntry("TransactionID", transactionId);
        } catch (Exception ex) {
            showException(ex);
        } finally {
            // The next command is added even when loading or parsing failed, so the user can
            // always move on.
            addCommand(command);
        }
    }

    public final void handleFailure(Exception ex)
    {
        // A SecurityException means network access was refused, which gets its own screen; any
        // other failure shows an alert and offers Goto Game.
        if (ex instanceof SecurityException) {
            showNetworkError();
        } else {
            showException(ex);
            addCommand(gotoGameCommand);
        }
    }
}
