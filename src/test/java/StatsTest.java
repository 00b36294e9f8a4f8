import static org.junit.Assert.*;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Job 9: registration, access codes, the playback report, the startup notice, the server's headers. */
public class StatsTest {
	@BeforeClass
	public static void startApp() throws Exception {
		AppDriver.serve();
		String[] entries = { "Free", "free.bin", "W901", "warn901.bin", "W903", "warn903.bin", "I905", "info905.bin",
				"B904", "blocked.bin", "D906", "deny.bin", "O907", "old.bin", "Moved", "http://localhost:8767/moved", "Slowed", "http://localhost:8767/slowed" };
		StringBuffer list = new StringBuffer("<playlist v=\"3.0\"><data title=\"Checked\" base=\"" + AppDriver.HOST + "\"></data>");
		for (int i = 0; i < entries.length; i += 2)
			list.append("<entry title=\"" + entries[i] + "\"><location href=\"" + entries[i + 1] + "\"/></entry>");
		AppDriver.file("home.xml", list.append("</playlist>").toString());
		AppDriver.file("auto.xml", "<playlist v=\"3.0\"><data title=\"Auto\" autoopen=\"x\"></data><entry title=\"A\"><message>A</message></entry></playlist>");
		AppDriver.file("startup.txt", "Welcome back");
		AppDriver.file("rules.txt", "901 http://localhost:8765/warn901\n903 http://localhost:8765/warn903\n904 http://localhost:8765/blocked\n"
				+ "905 http://localhost:8765/info905 Please note\n906 http://localhost:8765/deny Not here\n907 http://localhost:8765/old\n");
		for (String name : new String[] { "free.bin", "warn901.bin", "warn903.bin", "info905.bin", "blocked.bin", "deny.bin", "old.bin" })
			AppDriver.file(name, Media.clip(10, 20));
		AppDriver.file("long.bin", Media.clip(10, 20, 30, 40, 50, 60, 70, 80));

		// the alternate-URL header with an empty body, and the delay header on a ranged download
		HttpServer headers = HttpServer.create(new InetSocketAddress("127.0.0.1", 8767), 0);
		headers.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				if (ex.getRequestURI().getPath().equals("/moved")) {
					ex.getResponseHeaders().set("x-oplayo", AppDriver.HOST + "free.bin");
					ex.sendResponseHeaders(200, -1);
				} else {
					ex.getResponseHeaders().set("x-oplayo-d", "300");
					ex.getResponseHeaders().set("x-oplayo", AppDriver.HOST + "long.bin");
					ex.sendResponseHeaders(200, -1);
				}
				ex.close();
			}
		});
		headers.start();
		AppDriver.start();
		AppDriver.press("Terms of use", "Accept");
		AppDriver.choose("Menu|", "Home");
		AppDriver.waitFor("Checked|");
	}

	static void playToEnd(String item) throws Exception {
		AppDriver.choose("Checked|", item);
		AppDriver.pressWhenOffered("Play");
		AppDriver.pressWhenOffered("Continue");
		AppDriver.waitFor("Checked|");
	}

	@Test
	public void registersOnceAndReportsPlayback() throws Exception {
		AppDriver.waitForLog("POST /stats form e=1&rt=3&ctp=1&ctid=ojv&ctma=2&ctmi=0&cp=MicroEmulator");
		String id = OJV.hspid;
		assertTrue(id.length() > 0);
		assertEquals(id, OJV.store.getValue(RecordStorage.SETTINGS_STORE, RecordStorage.GUID_STORE));
		playToEnd("Free");
		AppDriver.waitForLog("POST /stats form e=1&rt=1&su=http%3a%2f%2flocalhost%3a8765%2ffree.bin");
		AppDriver.waitForLog("&rt=2&su=http%3a%2f%2flocalhost%3a8765%2ffree.bin");
		AppDriver.waitForLog("&gd=" + id + "&vdl=1000&vdv=10&vtd=0&ref=0&dt=MVQ");
		assertEquals(1, AppDriver.log.toString().split("rt=3").length - 1);
	}

	@Test
	public void warningsAndInformationStillLoad() throws Exception {
		AppDriver.choose("Checked|", "W901");
		AppDriver.pressWhenOffered("Play");
		assertEquals("This content may not play well on this phone", OJV.loader.errorMessage);
		AppDriver.pressWhenOffered("Continue");
		AppDriver.choose("Checked|", "W903");
		AppDriver.pressWhenOffered("Play");
		assertEquals("This content may be charged", OJV.loader.errorMessage);
		AppDriver.pressWhenOffered("Continue");
		AppDriver.choose("Checked|", "I905");
		AppDriver.press("Information|Please note", "Continue");
		AppDriver.pressWhenOffered("Play");
		AppDriver.pressWhenOffered("Continue");
		AppDriver.waitForLog("GET /info905.bin");
	}

	@Test
	public void refusalsStopWithTheirAlerts() throws Exception {
		AppDriver.choose("Checked|", "B904");
		AppDriver.press("Error|This content is blocked", "Back");
		AppDriver.choose("Checked|", "D906");
		AppDriver.press("Information|Not here", "Back");
		AppDriver.choose("Checked|", "O907");
		AppDriver.press("Error|This version of the application is blocked", "Back");
		AppDriver.waitFor("Checked|");
		assertEquals(-1, AppDriver.log.indexOf("GET /blocked.bin"));
		assertEquals(-1, AppDriver.log.indexOf("GET /deny.bin"));
		assertEquals(-1, AppDriver.log.indexOf("GET /old.bin"));
	}

	@Test
	public void startupNoticeShowsOnAnAutoopenPlaylist() throws Exception {
		AppDriver.press("Checked|", "Back");
		AppDriver.choose("Menu|", "Open URL");
		AppDriver.type("Enter URL", AppDriver.HOST + "auto.xml", "Open");
		AppDriver.press("Notice|Welcome back", "Continue");
		AppDriver.press("Auto|", "Back");
		AppDriver.choose("Menu|", "Home");
		AppDriver.waitFor("Checked|");
	}

	@Test
	public void alternateUrlAndDelayHeaders() throws Exception {
		playToEnd("Moved");
		AppDriver.waitForLog("GET /free.bin");
		playToEnd("Slowed");
		AppDriver.waitForLog("GET /long.bin");
		assertEquals(300, OJV.loader.delayMs);
	}
}
