import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: the markup parser, URL encoding, text splitting, the delay header. */
public class RulesTest {
	@BeforeClass
	public static void startApp() throws Exception {
		AppDriver.start();
		AppDriver.press("Terms of use", "Accept");
	}

	/** Parses a document as a pushed page does, and returns its items. */
	static Vector parse(Playlist page) throws Exception {
		Method parse = Playlist.class.getDeclaredMethod("parse");
		parse.setAccessible(true);
		try {
			parse.invoke(page);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
		java.lang.reflect.Field items = Playlist.class.getDeclaredField("items");
		items.setAccessible(true);
		return (Vector) items.get(page);
	}

	@Test
	public void parserSkipsPreambleAndCommentsAndReadsBareValues() throws Exception {
		Playlist page = new Playlist(OJV.browser, "<?xml version=\"1.0\"?><!-- a comment --><playlist v=\"3.0\" id=\"p\">"
				+ "<data title=T base=\"http://h/\"></data><entry icon=2 title=\"One\"><message>x</message></entry>"
				+ "<!-- <entry title=\"Hidden\"></entry> --><entry title=\"Two\"><message>y</message></entry>"
				+ "<entry title=\"Three\" icon=1><message>z</message></entry></playlist>", "", 0);
		Vector items = parse(page);
		assertEquals("T", page.getAttr("title"));
		assertEquals("http://h/", page.getAttr("base"));
		assertEquals(3, items.size());
		assertEquals("One", ((PlaylistItem) items.elementAt(0)).getParam("title"));
		assertEquals("2", ((PlaylistItem) items.elementAt(0)).getParam("icon"));
		assertEquals("Two", ((PlaylistItem) items.elementAt(1)).getParam("title"));
		// a bare value right before '>' ends the tag
		assertEquals("Three", ((PlaylistItem) items.elementAt(2)).getParam("title"));
		assertEquals("1", ((PlaylistItem) items.elementAt(2)).getParam("icon"));
		// only the playlist's v attribute gives its version
		assertFalse(page.legacyMode);
	}

	@Test
	public void legacyTagsAndAttributesAreRenamed() throws Exception {
		Playlist page = new Playlist(OJV.browser, "<playlist v=\"2.0\"><data t=\"Old\" b=\"http://h/\"></data>"
				+ "<video t=\"V\"><pre>p</pre></video><list t=\"L\"><location l=\"x\"/></list><list><pre>q</pre></list></playlist>", "", 0);
		Vector items = parse(page);
		assertEquals("Old", page.getAttr("title"));
		assertEquals("http://h/", page.getAttr("base"));
		assertEquals("1", ((PlaylistItem) items.elementAt(0)).getParam("icon"));
		assertEquals("L", ((PlaylistItem) items.elementAt(1)).getParam("title"));
		assertEquals("2", ((PlaylistItem) items.elementAt(1)).getParam("icon"));
		// a tag with no attributes is an entry too
		assertEquals(3, items.size());
		assertEquals("2", ((PlaylistItem) items.elementAt(2)).getParam("icon"));
		assertTrue(page.legacyMode);
	}

	@Test
	public void documentCutInACommentOrDeclarationKeepsWhatCameBefore() throws Exception {
		for (String cut : new String[] { "<!-- cut --", "<!" }) {
			Playlist page = new Playlist(OJV.browser, "<playlist v=\"3.0\"><data title=\"T\"></data>" + cut, "", 0);
			parse(page);
			assertEquals("T", page.getAttr("title"));
		}
	}

	@Test
	public void lookAheadFindsTheNextAtomWithoutMoving() {
		String doc = "<message>a</message> <location href=\"x\"/>";
		MarkupParser parser = new MarkupParser(null, null, doc, 0, doc.length());
		parser.pos = doc.indexOf("</message>") + "</message>".length();
		assertEquals("location", parser.nextResult());
		assertEquals(doc.indexOf("</message>") + "</message>".length(), parser.pos);
		parser.pos = doc.length() - 1;
		assertNull(parser.nextResult());
	}

	@Test
	public void urlEncodingAndTextSplitting() {
		assertEquals("a%20b%26c%3d~*'()-_.!", OJV.urlEncode("a b&c=~*'()-_.!"));
		assertEquals("%c3%a9%e2%82%ac", OJV.urlEncode("\u00e9\u20ac"));
		String[] two = OJV.splitText("one two three", 100, 50);
		assertEquals("one two", two[0]);
		assertEquals("three", two[1]);
		String[] one = OJV.splitText(" fits ", 10, 50);
		assertEquals("fits", one[0]);
		assertNull(one[1]);
	}

	static HttpConnection answering(final String delay) {
		return (HttpConnection) Proxy.newProxyInstance(RulesTest.class.getClassLoader(), new Class[] { HttpConnection.class },
				(proxy, method, args) -> method.getName().equals("getHeaderField") && "x-oplayo-d".equals(args[0]) ? delay : null);
	}

	@Test
	public void delayHeaderIsCappedAndBadValuesKeepTheDelay() {
		StreamFetcher fetcher = new StreamFetcher();
		fetcher.readDelayHeader(answering("9000"));
		assertEquals(4000, fetcher.delayMs);
		fetcher.readDelayHeader(answering("250"));
		assertEquals(250, fetcher.delayMs);
		fetcher.readDelayHeader(answering("-5"));
		fetcher.readDelayHeader(answering("soon"));
		fetcher.readDelayHeader(answering(null));
		assertEquals(250, fetcher.delayMs);
	}
}
