import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void termsThenMenu() throws Exception {
		AppDriver.start();
		AppDriver.press("Terms of use", "Accept");
		AppDriver.waitFor("Menu|Home|Channel|Bookmarks|Open URL|Passcode|Help|About");
	}
}
