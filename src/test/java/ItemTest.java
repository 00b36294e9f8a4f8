/*
 * Serves one home playlist whose entries each exercise message atoms or a location with inputs,
 * then checks what the app shows and what request line the server prints. The setup opens Home
 * once. Each test picks an entry and ends back on the Items page, so the next test starts there.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: message and location atoms, with every kind of input. */
public class ItemTest {
	@BeforeClass
	public static void startApp() throws Exception {
		AppDriver.serve();
		// Search has an edit input with a default and a hidden input with two values. Post has a
		// single and a multiple choice. Quiet has a hidden input without params and an input
		// without a type.
		AppDriver.file("home.xml", "<playlist v=\"3.0\"><data title=\"Items\" base=\"" + AppDriver.HOST + "\"></data>"
				+ "<entry title=\"Messages\"><message>One</message><message next=\"auto\">Two</message></entry>"
				+ "<entry title=\"Stop\"><message>First</message><message>Never</message></entry>"
				+ "<entry title=\"Search\"><location href=\"result.xml\"><input name=\"q\" type=\"edit\" title=\"Search for\"><param value=\"cat\" maxlength=\"20\"/></input>"
				+ "<input name=\"s\" type=\"hidden\"><param value=\"x1\"/><param value=\"x 2\"/></input></location></entry>"
				+ "<entry title=\"Post\"><location href=\"result.xml\" method=\"POST\"><input name=\"c\" type=\"single\" title=\"Colour\"><param title=\"Red\" value=\"r\"/><param title=\"Blue\" value=\"b\"/></input>"
				+ "<input name=\"m\" type=\"multiple\" title=\"Many\"><param title=\"One\" value=\"1\"/><param title=\"Two\" value=\"2\"/></input></location></entry>"
				+ "<entry title=\"Quiet\"><location href=\"result.xml\"><input name=\"h\" type=\"hidden\"></input><input name=\"n\"><param value=\"v\"/></input></location></entry>"
				+ "<entry title=\"Secure\"><location href=\"https://localhost:8766/x.bin\"/></entry>"
				+ "</playlist>");
		AppDriver.file("result.xml", "<playlist v=\"3.0\"><data title=\"Result\"></data><entry title=\"R\"><message>R</message></entry></playlist>");
		AppDriver.start();
		AppDriver.press("Terms of use", "Accept");
		AppDriver.choose("Menu|", "Home");
	}

	@Test
	public void messagesGoOnStopAndCloseThemselves() throws Exception {
		AppDriver.choose("Items|", "Messages");
		AppDriver.press("Messages|One", "OK");
		// the last atom has one button, and next="auto" closes it after 3 s
		assertNotNull(AppDriver.command(AppDriver.waitFor("Messages|Two"), "Continue"));
		// No press: the second message closes by itself and the page returns.
		AppDriver.waitFor("Items|");

		AppDriver.choose("Items|", "Stop");
		// Cancel on the first message skips the second; the sleep then checks that Never does not
		// appear over the page.
		AppDriver.press("Stop|First", "Cancel");
		AppDriver.waitFor("Items|");
		Thread.sleep(500);
		assertTrue(AppDriver.text(AppDriver.current()).startsWith("Items|"));
	}

	@Test
	public void getAppendsInputsToTheQuery() throws Exception {
		AppDriver.choose("Items|", "Search");
		AppDriver.type("Search for|cat", "dog food", "OK");
		// The edited value comes first with its space sent as %20, then each hidden value as its
		// own s parameter, in order.
		AppDriver.waitForLog("GET /result.xml ?q=dog%20food&s=x1&s=x%202");
		AppDriver.press("Result|R", "Back");
	}

	@Test
	public void postSendsChosenValuesAndAsksAgainWhenOneIsMissing() throws Exception {
		AppDriver.choose("Items|", "Post");
		javax.microedition.lcdui.List colour = (javax.microedition.lcdui.List) AppDriver.waitFor("Colour|Red|Blue");
		colour.setSelectedIndex(1, true);
		AppDriver.press(colour, "OK");
		AppDriver.press("Many", "OK");
		// Pressing OK with nothing chosen in Many brings up this screen; its OK returns to Many to
		// choose again.
		AppDriver.press("Value missing|Please enter a value.", "OK");
		javax.microedition.lcdui.Form many = (javax.microedition.lcdui.Form) AppDriver.waitFor("Many");
		((javax.microedition.lcdui.ChoiceGroup) many.get(0)).setSelectedIndex(1, true);
		AppDriver.press(many, "OK");
		AppDriver.waitForLog("POST /result.xml form c=b&m=2");
		AppDriver.press("Result|R", "Back");
	}

	@Test
	public void inputWithoutParamsAddsNothingAndOneWithoutTypeIsHidden() throws Exception {
		AppDriver.choose("Items|", "Quiet");
		// The newline shows that nothing follows n=v, so the hidden input without params added no
		// parameter.
		AppDriver.waitForLog("GET /result.xml ?n=v\n");
		AppDriver.press("Result|R", "Back");
	}

	@Test
	public void secureLinkIsNotPutAfterTheBase() throws Exception {
		AppDriver.choose("Items|", "Secure");
		// The printed query carries the https link whole and percent-encoded, not joined onto the
		// base.
		AppDriver.waitForLog("su=https%3a%2f%2flocalhost%3a8766%2fx.bin");
		// Nothing listens on that port, so an error shows and the page returns.
		AppDriver.waitFor("Error|No network connection");
		AppDriver.waitFor("Items|");
	}
}
