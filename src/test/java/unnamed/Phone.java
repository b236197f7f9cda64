/*
 * Runs MIDlets headless in MicroEmulator for the tests and gives tests ways to drive and inspect
 * their screens. start writes a JAD from game.jad with the test's properties and launches the
 * class. It passes in a Phone as the emulator context. It always uses one in-memory store manager,
 * so record stores outlive each MIDlet until a test wipes them. adServer/startAdServer run
 * stubs/AdServer.java as a child process on a free port, and start writes that port into the JAD.
 * The rest use reflection on MicroEmulator's lcdui classes to find commands and listeners and fire
 * them on the calling thread.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test host: MicroEmulator's headless set-up, with record stores kept in memory across MIDlet
 * starts, the platform's requests recorded, and the ad stand-in from stubs/ on a free port.
 */
final class Phone implements EmulatorContext {
	/**
	 * Shared by every MIDlet started here; tests call deleteStores to begin from empty stores.
	 */
	static final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
	/**
	 * A Vector, so adds from emulator threads and reads from the test thread are synchronized.
	 */
	static final List<String> platformRequests = new Vector<>();
	private static Process adServer;
	static int port;

	private final DisplayComponent displayComponent = new NoUiDisplayComponent();
	private final InputMethod inputMethod = new J2SEInputMethod();
	private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final FontManager fontManager = new J2SEFontManager();

	public DisplayComponent getDisplayComponent() { return displayComponent; }
	public InputMethod getDeviceInputMethod() { return inputMethod; }
	public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
	public FontManager getDeviceFontManager() { return fontManager; }
	/**
	 * Resources load through the current MIDlet's class, so they resolve on that class's
	 * classpath.
	 */
	public InputStream getResourceAsStream(String name) {
		return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
	}
	/**
	 * Records the URL and returns false, which under MIDP means the MIDlet need not exit before
	 * the request is handled.
	 */
	public boolean platformRequest(String url) {
		platformRequests.add(url);
		return false;
	}

	/** Starts the MIDlet class with the JAD's app properties, the ones given replacing its lines. */
	static MIDlet start(String midletClass, String... properties) throws Exception {
		StringBuilder jad = new StringBuilder();
		List<String> extra = new ArrayList<>(Arrays.asList(properties));
		for (String line : Files.readAllLines(new File("game.jad").toPath())) {
			// The key keeps its colon, so "Debug: true" replaces only a line starting "Debug:". A
			// line without a colon gives an empty key, which every property matches.
			String key = line.substring(0, line.indexOf(':') + 1);
			for (String property : properties) {
				if (property.startsWith(key)) {
					line = property;
					// A property that matched a line is not appended again below.
					extra.remove(property);
				}
			}
			// Every "18080" is rewritten to the port startAdServer picked; before startAdServer
			// has run, that port is 0.
			jad.append(line.replace("18080", Integer.toString(port))).append('\n');
		}
		// Properties that matched no JAD line are added at the end, e.g. "AdCaching: false".
		for (String property : extra) {
			jad.append(property).append('\n');
		}
		File file = new File("target/test.jad");
		Files.write(file.toPath(), jad.toString().getBytes("UTF-8"));
		// The MIDlet before ends as when its user closed it, without its own exit path.
		MIDlet previous = MIDletBridge.getCurrentMIDlet();
		if (previous != null && MIDletBridge.getMIDletContext(previous) != null) previous.notifyDestroyed();
		Common common = new Common(new Phone());
		// The system class loader loads the MIDlet, so it shares classes, and static fields, with
		// the tests.
		common.initParams(new ArrayList<>(Arrays.asList("--appclassloader", "system", midletClass, "--propertiesjad",
				file.getPath())), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
				true, false), J2SEDevice.class);
		// The same in-memory manager at each start is what lets a later start find the ads cached
		// by an earlier one.
		common.setRecordStoreManager(stores);
		common.initMIDlet(true);
		// Checking against the previous MIDlet keeps the old one's screen from ending the wait
		// early.
		waitFor("the MIDlet's first screen", () -> MIDletBridge.getCurrentMIDlet() != previous
				&& current(MIDletBridge.getCurrentMIDlet()) != null);
		return MIDletBridge.getCurrentMIDlet();
	}

	/** The ad stand-in for a test class: {@code @ClassRule public static ExternalResource}. */
	static org.junit.rules.ExternalResource adServer() {
		return new org.junit.rules.ExternalResource() {
			protected void before() throws Exception {
				startAdServer();
			}

			protected void after() {
				stopAdServer();
			}
		};
	}

	static void startAdServer() throws Exception {
		// Binding port 0 gets a free port; the socket is closed before the server process binds
		// it.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The java launcher runs the single source file directly, with the port as its argument.
		adServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdServer.java",
				Integer.toString(port)).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(adServer.getInputStream()));
		// This blocks until the server prints its first line, so tests start only once it is
		// listening.
		if (!out.readLine().contains("listening")) throw new IllegalStateException("no ad stand-in");
		// The output is read until the process ends, so the server cannot stall on a full pipe; as
		// a daemon, this thread does not keep the JVM alive.
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {}
			} catch (Exception e) {}
		});
		drain.setDaemon(true);
		drain.start();
	}

	static void stopAdServer() {
		// The null check covers a class whose server never started.
		if (adServer != null) adServer.destroy();
	}

	static Displayable current(MIDlet midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// 400 checks 50 ms apart give about 20 seconds before the wait fails.
		for (int i = 0; i < 400; i++) {
			if (condition.call()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	@SuppressWarnings("unchecked")
	static List<Command> commands(Displayable screen) throws Exception {
		// getCommands is not public, so it is reached by reflection; copying the Vector it returns
		// gives a list the caller can iterate freely.
		Method method = Displayable.class.getDeclaredMethod("getCommands");
		method.setAccessible(true);
		return new ArrayList<>((Vector<Command>) method.invoke(screen));
	}

	static Command command(Displayable screen, String label) throws Exception {
		for (Command command : commands(screen)) {
			// The first command with an exactly equal label wins; null means the screen has none.
			if (command.getLabel().equals(label)) return command;
		}
		return null;
	}

	/** Waits until the form's download is over, as a user waits for the page. */
	static void settle(AdForm form) throws Exception {
		java.lang.reflect.Field loader = AdForm.class.getDeclaredField("loaderThread");
		loader.setAccessible(true);
		// A form that never started a download has a null loader, and counts as settled.
		waitFor("the form's download", () -> loader.get(form) == null || !((Thread) loader.get(form)).isAlive());
	}

	/** Presses the screen's command with this label, as the soft key would. */
	static void press(Displayable screen, String label) throws Exception {
		if (screen instanceof AdForm) settle((AdForm) screen);
		Command command = command(screen, label);
		if (command == null) throw new AssertionError("no command " + label + " in " + commands(screen));
		// The listener is invoked directly on the test thread, as the soft key would invoke it.
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		((javax.microedition.lcdui.CommandListener) listener.invoke(screen)).commandAction(command, screen);
	}

	/** The form's text, item by item. */
	static String text(Form form) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			// Each StringItem's text is followed by '|'; items of other types add nothing.
			if (item instanceof StringItem) text.append(((StringItem) item).getText()).append('|');
		}
		return text.toString();
	}

	static <T extends Item> T item(Form form, Class<T> type, int nth) {
		for (int i = 0; i < form.size(); i++) {
			// nth counts down only on items of the type, so nth 1 returns the second such item.
			if (type.isInstance(form.get(i)) && nth-- == 0) return type.cast(form.get(i));
		}
		throw new AssertionError("no " + type.getSimpleName() + " in " + text(form));
	}

	static StringItem stringItem(Form form, String text) {
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			// The text must match exactly; labels are not compared.
			if (item instanceof StringItem && text.equals(((StringItem) item).getText())) return (StringItem) item;
		}
		throw new AssertionError("no item " + text + " in " + text(form));
	}

	/** Selects the item, as the select key on a link or button would. */
	static void click(AdForm form, String text) throws Exception {
		settle(form);
		StringItem item = stringItem(form, text);
		Method method = Item.class.getDeclaredMethod("getItemCommandListener");
		// The item's own listener receives the form's clickCommand, the command the select key
		// sends on a link or button.
		method.setAccessible(true);
		((ItemCommandListener) method.invoke(item)).commandAction(form.clickCommand, item);
	}
}
