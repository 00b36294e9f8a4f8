/*
 * Serves small playlists that each set one attribute on their data element, starts the app once
 * for the whole class, and opens each playlist through the menu's Open URL entry. The tests share
 * one app, one server folder and one page stack, so each test backs out to the menu before it
 * ends. The passcode test removes the passcode it stored, so later tests are not asked for it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: playlist attributes autoopen, expire, stack, rating, and the legacy 2.x and unknown versions. */
public class AttributeTest {
	/**
	 * Builds a version 3.0 playlist whose base is the local server, so a relative href such as
	 * leaf.xml is fetched from it; the attributes string goes into the data tag as written, and an
	 * empty one just leaves a double space.
	 */
	static String list(String title, String attributes, String entries) {
		return "<playlist v=\"3.0\"><data title=\"" + title + "\" base=\"" + AppDriver.HOST + "\" " + attributes + "></data>" + entries + "</playlist>";
	}

	@BeforeClass
	public static void startApp() throws Exception {
		AppDriver.serve();
		AppDriver.file("auto.xml", list("Auto", "autoopen=\"2\"", "<entry title=\"A\"><message>A</message></entry><entry title=\"B\"><message>Opened</message></entry>"));
		AppDriver.file("expire.xml", list("Expiring", "expire=\"0\"", "<entry title=\"Go\"><location href=\"leaf.xml\"/></entry>"));
		AppDriver.file("stack.xml", list("Passing", "stack=\"f\"", "<entry title=\"Go\"><location href=\"leaf.xml\"/></entry>"));
		AppDriver.file("rated.xml", list("Rated", "rating=\"S\"", "<entry title=\"A\"><message>A</message></entry>"));
		AppDriver.file("leaf.xml", list("Leaf", "", "<entry title=\"L\"><message>L</message></entry>"));
		// Version 2.1 with the short t, b and l attributes and video and list tags; the legacy
		// test expects these shown as the title Old and the items Clip and More.
		AppDriver.file("old.xml", "<playlist v=\"2.1\"><data t=\"Old\" b=\"" + AppDriver.HOST + "\"></data><video t=\"Clip\"><pre>Legacy</pre></video>"
				+ "<list t=\"More\"><location l=\"leaf.xml\"/></list></playlist>");
		// Version 4.0 and no base; the last test expects this document refused.
		AppDriver.file("new.xml", "<playlist v=\"4.0\"><data title=\"New\"></data><entry title=\"A\"><message>A</message></entry></playlist>");
		AppDriver.start();
		// Accepting the terms leaves the menu current, which is where every test starts.
		AppDriver.press("Terms of use", "Accept");
	}

	static void open(String name) throws Exception {
		AppDriver.choose("Menu|", "Open URL");
		AppDriver.type("Enter URL", AppDriver.HOST + name, "Open");
	}

	@Test
	public void autoopenStartsItsItem() throws Exception {
		open("auto.xml");
		AppDriver.press("B|Opened", "Continue");
		AppDriver.press("Auto|A|B|Menu", "Back");
	}

	@Test
	public void expireZeroFetchesThePlaylistAgainOnBack() throws Exception {
		open("expire.xml");
		AppDriver.choose("Expiring|", "Go");
		AppDriver.press("Leaf|", "Back");
		AppDriver.waitFor("Expiring|Go|Menu");
		// Counts whole occurrences, so 2 means the first open plus the fetch again on Back.
		AppDriver.waitForLog("GET /expire.xml", 2);
		AppDriver.press("Expiring|", "Back");
	}

	@Test
	public void stackFLeavesThePageOffTheStack() throws Exception {
		open("stack.xml");
		AppDriver.choose("Passing|", "Go");
		AppDriver.waitFor("Leaf|");
		// Only the menu and Leaf are on the stack, because the Passing page was not pushed; so
		// Back from Leaf lands on the menu.
		assertEquals(2, OJV.browser.pageCount());
		AppDriver.press("Leaf|", "Back");
		AppDriver.waitFor("Menu|Home");
	}

	@Test
	public void ratedPlaylistAsksForThePasscodeOncePerSession() throws Exception {
		// Stores the passcode straight in the settings store before the playlist is opened.
		OJV.store.putValue(RecordStorage.SETTINGS_STORE, RecordStorage.PIN_STORE, "2468");
		open("rated.xml");
		AppDriver.dismiss("This playlist needs the passcode");
		AppDriver.type("Enter passcode", "1111", "OK");
		AppDriver.dismiss("Wrong passcode");
		AppDriver.type("Enter passcode", "2468", "OK");
		AppDriver.press("Rated|A|Menu", "Back");
		// A second open in the same session shows the playlist without asking again.
		open("rated.xml");
		AppDriver.press("Rated|A|Menu", "Back");
		OJV.store.removeByKey(RecordStorage.SETTINGS_STORE, RecordStorage.PIN_STORE);
	}

	@Test
	public void legacyTagsAndUnknownVersion() throws Exception {
		open("old.xml");
		AppDriver.choose("Old|Clip|More|Menu", "Clip");
		AppDriver.press("Clip|Legacy", "Continue");
		AppDriver.choose("Old|", "More");
		AppDriver.press("Leaf|", "Back");
		AppDriver.press("Old|", "Back");

		// an unknown version is refused: the alert stays over the menu below, and the page is not kept
		open("new.xml");
		javax.microedition.lcdui.Displayable alert = AppDriver.waitFor("Error|Invalid document. Please update the application");
		Thread.sleep(1000);
		assertSame(alert, AppDriver.current());
		AppDriver.waitFor("Menu|Home");
		assertEquals(1, OJV.browser.pageCount());
	}
}
