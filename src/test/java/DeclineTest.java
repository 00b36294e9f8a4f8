import org.junit.Test;

/** Job 1: declining the terms exits the app. */
public class DeclineTest {
	@Test
	public void declineExits() throws Exception {
		AppDriver.start();
		AppDriver.press("Terms of use", "Decline");
		// Passes once OJV is no longer the host's current MIDlet.
		AppDriver.waitForExit();
	}
}
