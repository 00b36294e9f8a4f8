import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts OJV in MicroEmulator's headless host, as the host starts it by class name, and presses
 * the commands a user would press on what the display shows.
 */
public class AppDriver {
	/**
	 * Every wait below gives up after this many milliseconds and fails the test with what was
	 * shown or printed.
	 */
	public static final long WAIT = 8000;
	public static final String HOST = "http://localhost:8765/";
	public static File folder;
	public static final StringBuffer log = new StringBuffer();

	/** Waits until the server has printed the given words. */
	public static void waitForLog(String words) throws Exception {
		waitForLog(words, 1);
	}

	/** Waits until the server has printed the given words as many times. */
	public static void waitForLog(String words, int times) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		// Counts matches by splitting: limit -1 keeps trailing empty pieces, so "x" in "axbx"
		// gives 3 pieces, 2 matches. Pattern.quote makes regex characters in the words literal.
		while (log.toString().split(java.util.regex.Pattern.quote(words), -1).length - 1 < times) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the server did not print: " + words + "\n" + log);
			Thread.sleep(50);
		}
	}

	/** Starts the server stand-in on the port the project's JAD and build name, on a new folder. */
	public static void serve() throws Exception {
		// the server prints each request it answers; keep what it prints for the tests to read
		final java.io.PrintStream out = System.out;
		// Replaces System.out for the whole JVM. Each byte still goes to the old stream, and each
		// byte becomes one char, so non-ASCII output appears byte by byte in the log.
		System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				out.write(b);
				synchronized (log) {
					log.append((char) b);
				}
			}
		}, true));
		// Each call makes a fresh folder and file() writes to the latest one, so files from an
		// earlier serve are not served.
		folder = java.nio.file.Files.createTempDirectory("ojv").toFile();
		// Port 8765 must match HOST.
		new server.MediaServer(folder).start(8765);
	}

	public static void file(String name, String text) throws Exception {
		file(name, text.getBytes("UTF-8"));
	}

	public static void file(String name, byte[] data) throws Exception {
		java.nio.file.Files.write(new File(folder, name).toPath(), data);
	}

	/** Starts the app with the project's JAD, changed by the given "key: value" lines. */
	public static void start(String... extraProperties) throws Exception {
		StringBuffer jad = new StringBuffer();
		java.util.List<String> keys = new java.util.ArrayList<String>();
		for (String p : extraProperties) {
			// Every extra property must contain ':'. Without one, indexOf gives -1 and substring
			// throws.
			keys.add(p.substring(0, p.indexOf(':')));
		}
		// Splits on "\n" only, so a CRLF JAD keeps '\r' on each line. Lines with no key before a
		// ':' are dropped, blank ones included.
		for (String line : new String(java.nio.file.Files.readAllBytes(new File("src/main/resources/OJV.jad").toPath()), "UTF-8").split("\n")) {
			// A JAD key that is also given in extraProperties is dropped, so the extra line
			// replaces it instead of appearing twice. Keys are compared untrimmed.
			if (line.indexOf(':') > 0 && !keys.contains(line.substring(0, line.indexOf(':'))))
				jad.append(line).append('\n');
		}
		for (String p : extraProperties)
			jad.append(p).append('\n');
		File file = File.createTempFile("ojv", ".jad");
		file.deleteOnExit();
		FileWriter w = new FileWriter(file);
		w.write(jad.toString());
		w.close();
		// the host hands a MIDlet it loads itself the phone's microedition.* properties; the JVM's
		// own class loader, which the tests use, reads them from the JVM's
		for (String key : new String[] { "microedition.platform", "microedition.profiles", "microedition.configuration", "microedition.locale" })
			if (org.microemu.app.util.MIDletSystemProperties.getProperty(key) != null)
				System.setProperty(key, org.microemu.app.util.MIDletSystemProperties.getProperty(key));
		// With the system class loader, OJV's static fields such as OJV.browser and OJV.store are
		// the ones the tests read and write.
		final String[] args = { "--usesystemclassloader", "--propertiesjad", file.getPath(), "OJV" };
		Thread t = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(args);
			}
		};
		// A daemon thread, so the running emulator never keeps the JVM alive after the tests.
		t.setDaemon(true);
		// Returns at once. Callers wait for the first screen with waitFor or press.
		t.start();
	}

	public static DisplayAccess display() {
		// Null until the host has a MIDlet running.
		if (MIDletBridge.getMIDletAccess() == null)
			return null;
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		DisplayAccess d = display();
		return d == null ? null : d.getCurrent();
	}

	/** The title of what is shown, its text and its entries, one string. */
	public static String text(Displayable d) {
		if (d == null)
			return "";
		// Uses the class name when there is no title, so the text never starts with "null".
		StringBuffer sb = new StringBuffer(d.getTitle() != null ? d.getTitle() : d.getClass().getName());
		if (d instanceof Form) {
			Form f = (Form) d;
			// Only StringItems count. Other form items add nothing to the text.
			for (int i = 0; i < f.size(); i++)
				if (f.get(i) instanceof StringItem)
					sb.append('|').append(((StringItem) f.get(i)).getText());
		} else if (d instanceof List) {
			List l = (List) d;
			for (int i = 0; i < l.size(); i++)
				sb.append('|').append(l.getString(i));
		} else if (d instanceof TextBox) {
			sb.append('|').append(((TextBox) d).getString());
		} else if (d instanceof javax.microedition.lcdui.Alert) {
			sb.append('|').append(((javax.microedition.lcdui.Alert) d).getString());
		}
		return sb.toString();
	}

	/** Waits until what is shown starts with the given words (its title first), or is an alert that holds them. */
	public static Displayable waitFor(String words) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			// An alert matches the words anywhere in its text. Any other screen matches only by
			// prefix.
			if (d instanceof javax.microedition.lcdui.Alert && text(d).indexOf(words) != -1)
				return d;
			if (d != null && text(d).startsWith(words)) {
				// a user reads a screen that stays, not one the app passes through
				Thread.sleep(300);
				// Compared by identity: a new screen with the same text does not count.
				if (current() == d)
					return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("not shown: " + words + " (shown: " + text(current()) + ")");
	}

	/** Waits for an alert with these words and dismisses it as a user would. */
	public static void dismiss(String words) throws Exception {
		Displayable d = waitFor(words);
		// The alert may already have timed out. Dismiss is pressed only while it is still shown.
		if (current() == d)
			display().commandAction(javax.microedition.lcdui.Alert.DISMISS_COMMAND, d);
	}

	/** Waits until the MIDlet has been destroyed and the host's launcher is current. */
	public static void waitForExit() throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (MIDletBridge.getCurrentMIDlet() instanceof OJV) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the app did not exit");
			Thread.sleep(50);
		}
	}

	/** Waits until what is shown offers the command, and presses it. */
	public static Displayable pressWhenOffered(String label) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			if (d != null && command(d, label) != null) {
				Thread.sleep(300);
				// Both checks are repeated after the pause, because the screen or its commands may
				// have changed meanwhile.
				if (current() == d && command(d, label) != null) {
					press(d, label);
					return d;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no command " + label + " on " + text(current()));
	}

	public static Command command(Displayable d, String label) throws Exception {
		// getDeclaredMethod finds getCommands whatever its access, and setAccessible lets it be
		// invoked.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(d);
		for (int i = 0; i < commands.size(); i++) {
			Object c = commands.elementAt(i);
			// The first command with exactly this label wins. The comparison is case-sensitive.
			if (c instanceof Command && ((Command) c).getLabel().equals(label))
				return (Command) c;
			// MicroEmulator keeps CommandUI wrappers
			if (!(c instanceof Command)) {
				// Wrappers must have a public getCommand. Otherwise getMethod throws and the test
				// fails.
				Method g = c.getClass().getMethod("getCommand");
				g.setAccessible(true);
				Command cmd = (Command) g.invoke(c);
				if (cmd.getLabel().equals(label))
					return cmd;
			}
		}
		return null;
	}

	/** Presses the command with that label on the screen that shows the given words. */
	public static void press(String words, String label) throws Exception {
		press(waitFor(words), label);
	}

	public static void press(Displayable d, String label) throws Exception {
		Command c = command(d, label);
		if (c == null)
			throw new AssertionError("no command " + label + " on " + text(d));
		display().commandAction(c, d);
	}

	/** Selects the list entry and presses the list's select command. */
	public static void choose(String words, String entry) throws Exception {
		List l = (List) waitFor(words);
		for (int i = 0; i < l.size(); i++) {
			if (l.getString(i).equals(entry)) {
				// The entry is selected before SELECT_COMMAND, so the app reads this index.
				l.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, l);
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " in " + text(l));
	}

	/** Types the text into the text box that shows the given title and presses the command. */
	public static void type(String title, String value, String label) throws Exception {
		TextBox t = (TextBox) waitFor(title);
		// Replaces the whole content. MIDP throws IllegalArgumentException if the value exceeds
		// the box's maximum size.
		t.setString(value);
		press(t, label);
	}
}
