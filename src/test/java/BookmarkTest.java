/*
 * Drives the bookmark screens through adding, replacing on a name clash, deleting and the
 * ten-bookmark limit. After each step it reads the favorites store directly, where the name is the
 * key and the URL the value.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: bookmarks added by URL and name, listed, replaced, deleted, at most 10. */
public class BookmarkTest {
	@BeforeClass
	public static void startApp() throws Exception {
		AppDriver.start();
		AppDriver.press("Terms of use", "Accept");
	}

	@Test
	public void addReplaceDeleteAndLimit() throws Exception {
		AppDriver.choose("Menu|", "Bookmarks");
		AppDriver.press("Bookmarks", "Add");
		AppDriver.type("Enter URL", "http://localhost:8765/a.xml", "OK");
		AppDriver.type("Bookmark name", "News", "Save");
		AppDriver.dismiss("Bookmark saved");
		AppDriver.waitFor("Bookmarks|News");
		assertEquals("http://localhost:8765/a.xml", OJV.store.getValue(RecordStorage.FAVORITES_STORE, "News"));

		// the same name asks before it replaces; declined, the name is asked again
		AppDriver.press("Bookmarks|News", "Add bookmark");
		AppDriver.type("Enter URL", "http://localhost:8765/b.xml", "OK");
		AppDriver.type("Bookmark name", "News", "Save");
		// Cancel returns to the name box, which still holds the clashing name.
		AppDriver.press("Confirm|A bookmark with this name exists", "Cancel");
		AppDriver.type("Bookmark name|News", "News", "Save");
		AppDriver.press("Confirm|A bookmark with this name exists", "OK");
		AppDriver.dismiss("Bookmark saved");
		AppDriver.waitFor("Bookmarks|News");
		assertEquals("http://localhost:8765/b.xml", OJV.store.getValue(RecordStorage.FAVORITES_STORE, "News"));

		AppDriver.press("Bookmarks|News", "Delete");
		// The confirm text holds the name in quotes after a line break.
		AppDriver.press("Confirm|Delete this bookmark?\n\"News\"", "Delete");
		AppDriver.dismiss("Bookmark deleted");
		AppDriver.waitFor("Bookmarks");
		assertNull(OJV.store.getValue(RecordStorage.FAVORITES_STORE, "News"));
		assertEquals(0, OJV.store.readAll(RecordStorage.FAVORITES_STORE).size());

		// an eleventh is refused
		for (int i = 0; i < 10; i++)
			OJV.store.putValue(RecordStorage.FAVORITES_STORE, "b" + i, "http://localhost:8765/" + i);
		// Leaving and reopening the list makes it show the ten entries written straight into the
		// store.
		AppDriver.press("Bookmarks", "Back");
		AppDriver.choose("Menu|", "Bookmarks");
		AppDriver.press("Bookmarks|", "Add bookmark");
		// With ten stored, Add bookmark is refused before any URL is asked for, and the count
		// stays ten.
		AppDriver.waitFor("At most 10 bookmarks");
		assertEquals(10, OJV.store.readAll(RecordStorage.FAVORITES_STORE).size());
	}
}
