import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1, first run: terms accepted and stored, build info read, the start page shows the menu. */
public class StartTest {
	@Test
	public void termsAcceptedThenMainMenu() throws Exception {
		AppDriver.start();
		AppDriver.press("Terms of use", "Accept");
		AppDriver.waitFor("Menu|Home|Channel|Bookmarks|Open URL|Passcode|Help|About");
		assertEquals("OK", OJV.store.getValue(RecordStorage.SETTINGS_STORE, RecordStorage.EULA_STORE));
		assertEquals("1042", OJV.buildNumber);
		assertEquals(AppDriver.HOST + "channel.xml", OJV.buildChannel);
		assertNull(OJV.store.getValue(RecordStorage.SETTINGS_STORE, RecordStorage.PIN_STORE));
	}
}
