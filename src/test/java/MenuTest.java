import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: the main menu's Help, About and Exit. */
public class MenuTest {
	@BeforeClass
	public static void startApp() throws Exception {
		AppDriver.start();
		AppDriver.press("Terms of use", "Accept");
	}

	@Test
	public void helpAboutAndExit() throws Exception {
		AppDriver.choose("Menu|", "Help");
		// the help text names the home playlist by the JAD's home name
		assertTrue(AppDriver.text(AppDriver.waitFor("Help|")).indexOf("Choose Home in the menu") != -1);
		AppDriver.press("Help|", "Back");
		AppDriver.choose("Menu|", "About");
		AppDriver.waitFor("About|OJV Player\nVersion 2.0.1 (MIDP 2.0)\n1042");
		AppDriver.press("About|", "Back");
		AppDriver.press("Menu|", "Exit");
		AppDriver.waitForExit();
	}
}
