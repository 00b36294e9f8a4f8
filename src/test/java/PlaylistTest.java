import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlaylistTest {
	@BeforeClass
	public static void startApp() throws Exception {
		AppDriver.serve();
		AppDriver.start();
		AppDriver.press("Terms of use", "Accept");
	}

	@Test
	public void homeListsItemsWithMenuLast() throws Exception {
		AppDriver.file("home.xml", "<playlist v=\"3.0\"><data title=\"Start\" base=\"" + AppDriver.HOST + "\"></data>"
				+ "<entry title=\"A\"><message>Hello</message></entry><entry title=\"B\" icon=\"1\"><location href=\"a\"/></entry></playlist>");
		AppDriver.choose("Menu|", "Home");
		AppDriver.waitFor("Start|A|B|Menu");
		AppDriver.press("Start|A|B|Menu", "Back");
		AppDriver.waitFor("Menu|Home");
	}
}
