import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: with the stats service down, registration fails with its alert and nothing loads. */
public class StatsDownTest {
	@Test
	public void failedRegistrationShowsItsAlert() throws Exception {
		AppDriver.serve();
		AppDriver.file("home.xml", "<playlist v=\"3.0\"><data title=\"Start\"></data><entry title=\"A\"><message>A</message></entry></playlist>");
		AppDriver.start("OplayerJV-Stats-URL: http://localhost:8766/stats");
		AppDriver.press("Terms of use", "Accept");
		AppDriver.choose("Menu|", "Home");
		AppDriver.press("Error|Registration failed", "Back");
		AppDriver.waitFor("Menu|Home");
		assertNull(OJV.hspid);
		assertEquals(-1, AppDriver.log.indexOf("GET /home.xml"));
	}
}
