import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: a passcode set (digits only, at least 4, typed twice) and turned off with the current one. */
public class PasscodeTest {
	@BeforeClass
	public static void startApp() throws Exception {
		AppDriver.start();
		AppDriver.press("Terms of use", "Accept");
	}

	private static String pin() {
		return OJV.store.getValue(RecordStorage.SETTINGS_STORE, RecordStorage.PIN_STORE);
	}

	@Test
	public void setRefusesBadEntriesThenTurnsOff() throws Exception {
		AppDriver.choose("Menu|", "Passcode");
		AppDriver.press("Passcode|Passcode is off", "Turn on");
		AppDriver.type("Enter passcode", "", "OK");
		AppDriver.dismiss("Wrong passcode");
		AppDriver.press("Passcode|Passcode is off", "Turn on");
		AppDriver.type("Enter passcode", "123", "OK");
		AppDriver.dismiss("at least 4 digits");
		AppDriver.press("Passcode|Passcode is off", "Turn on");
		AppDriver.type("Enter passcode", "1234", "OK");
		AppDriver.type("Enter the passcode again", "1235", "OK");
		AppDriver.dismiss("do not match");
		assertNull(pin());
		AppDriver.press("Passcode|Passcode is off", "Turn on");
		AppDriver.type("Enter passcode", "1234", "OK");
		AppDriver.type("Enter the passcode again", "1234", "OK");
		AppDriver.dismiss("Passcode is on");
		assertEquals("1234", pin());

		AppDriver.press("Passcode|Passcode is on", "Turn off");
		AppDriver.type("Enter passcode", "9999", "OK");
		AppDriver.dismiss("Wrong passcode");
		assertEquals("1234", pin());
		AppDriver.press("Passcode|Passcode is on", "Turn off");
		AppDriver.type("Enter passcode", "1234", "OK");
		AppDriver.dismiss("Passcode is off");
		AppDriver.press("Passcode|Passcode is off", "Back");
		AppDriver.waitFor("Menu|");
		assertNull(pin());
	}
}
