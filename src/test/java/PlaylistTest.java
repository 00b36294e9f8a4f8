import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3: playlists opened by Home, Channel, Open URL and a bookmark, listed, closed by Back. */
public class PlaylistTest {
	static final String LIST = "<playlist v=\"3.0\"><data title=\"%s\" base=\"" + AppDriver.HOST + "\"></data>"
			+ "<entry title=\"A\"><message>Hello</message></entry><entry title=\"B\" icon=\"1\"><location href=\"a\"/></entry></playlist>";

	@BeforeClass
	public static void startApp() throws Exception {
		AppDriver.serve();
		AppDriver.file("home.xml", String.format(LIST, "Start"));
		AppDriver.file("channel.xml", String.format(LIST, "Channel list"));
		AppDriver.file("other.xml", String.format(LIST, "Other"));
		AppDriver.start();
		AppDriver.press("Terms of use", "Accept");
	}

	@Test
	public void homeChannelOpenUrlAndBookmark() throws Exception {
		AppDriver.choose("Menu|", "Home");
		AppDriver.waitFor("Start|A|B|Menu");
		AppDriver.press("Start|", "Back");

		AppDriver.choose("Menu|", "Channel");
		AppDriver.waitFor("Channel list|A|B|Menu");
		// the page's own Menu entry: Bookmark this page saves it under its title
		AppDriver.choose("Channel list|", "Menu");
		AppDriver.choose("Menu|Home|Channel|Bookmark this page", "Bookmark this page");
		AppDriver.dismiss("Bookmark saved");
		assertEquals(AppDriver.HOST + "channel.xml", OJV.store.getValue(RecordStorage.FAVORITES_STORE, "Channel list"));
		AppDriver.press("Menu|", "Back");
		AppDriver.press("Channel list|", "Back");

		// a bare host/path gets http:// and is remembered
		AppDriver.choose("Menu|", "Open URL");
		AppDriver.type("Enter URL", "localhost:8765/other.xml", "Open");
		AppDriver.waitFor("Other|A|B|Menu");
		assertEquals(AppDriver.HOST + "other.xml", OJV.store.getValue(RecordStorage.SETTINGS_STORE, RecordStorage.LAST_OPEN_STORE));
		AppDriver.press("Other|", "Back");

		AppDriver.choose("Menu|", "Bookmarks");
		AppDriver.choose("Bookmarks|", "Channel list");
		AppDriver.waitFor("Channel list|A|B|Menu");
		AppDriver.press("Channel list|", "Back");
		AppDriver.waitFor("Menu|Home");
	}

	@Test
	public void missingFileShowsErrorThenMenu() throws Exception {
		AppDriver.choose("Menu|", "Open URL");
		AppDriver.type("Enter URL", "http://localhost:8765/none.xml", "Open");
		AppDriver.waitFor("Error|The page could not be loaded");
		AppDriver.waitFor("Menu|Home");
		assertEquals(1, OJV.browser.pageCount());

		// an https address is kept as typed
		AppDriver.choose("Menu|", "Open URL");
		AppDriver.type("Enter URL", "https://localhost:8766/none.xml", "Open");
		AppDriver.waitFor("Error|No network connection");
		assertEquals("https://localhost:8766/none.xml", OJV.store.getValue(RecordStorage.SETTINGS_STORE, RecordStorage.LAST_OPEN_STORE));
		AppDriver.waitFor("Menu|Home");
	}
}
