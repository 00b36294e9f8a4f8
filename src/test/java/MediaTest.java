/*
 * Plays served media through the app's player screen and checks which frame was shown last by
 * reading the canvas's private pixel array. The setup serves one Media playlist of location
 * entries plus the files they point to, built with Media. Tests pick an entry, press the player's
 * commands once they are offered, and go back to the Media page. One test instead reads a ranged
 * download directly through the app's range stream.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 7 and 8: packet streams, ASF, PNG, ranged and Windows-Media-style streams, player commands. */
public class MediaTest {
	@BeforeClass
	public static void startApp() throws Exception {
		AppDriver.serve();
		// Title and entry body in pairs; the loop below turns each pair into one entry.
		String[] entries = { "Clip", "<location href=\"clip.bin\"/>", "Two", "<location href=\"clip.bin\"/><message>After</message>",
				"Auto", "<location href=\"clip.bin\" next=\"auto\"/><message>After auto</message>", "Pic", "<location href=\"pic.png\"/>",
				"Asf", "<location href=\"clip.asf\"/>", "Ranged", "<location href=\"long.bin\" chunk=\"2\" count=\"2\"/>",
				"Cached", "<location href=\"long.bin\" chunk=\"2\" count=\"2\" mode=\"get\"/>", "Ref", "<location href=\"ref.asx\"/>",
				"Slow", "<location href=\"slow.bin\"/>", "Paced", "<location href=\"paced.bin\"/>", "Broken", "<location href=\"broken.asf\"/>",
				"RefLF", "<location href=\"lf.asx\"/>", "Big", "<location href=\"big.bin\"/>", "Old", "<location href=\"old.bin\"/>", "Junk", "<location href=\"junk.bin\"/>" };
		StringBuffer list = new StringBuffer("<playlist v=\"3.0\"><data title=\"Media\" base=\"" + AppDriver.HOST + "\"></data>");
		for (int i = 0; i < entries.length; i += 2)
			list.append("<entry title=\"" + entries[i] + "\">" + entries[i + 1] + "</entry>");
		AppDriver.file("home.xml", list.append("</playlist>").toString());
		AppDriver.file("clip.bin", Media.clip(10, 20, 30));
		AppDriver.file("long.bin", Media.clip(10, 20, 30, 40, 50, 60, 70, 80));
		// The 1500 ms delay on the second frame leaves time to press Pause mid-stream.
		AppDriver.file("slow.bin", Media.stream(Media.header(32, 24, 5, 3, 1, 0, 1000), Media.frameSize(32, 24),
				Media.frame(10, 1, 768), Media.frame(1500, 2, 768), Media.frame(10, 3, 768), Media.end()));
		// streams longer than the 512 bytes the app reads to tell the kind of content
		AppDriver.file("big.bin", Media.stream(Media.header(2000, 24, 5, 3, 1, 0, 1000), Media.frame(10, 1, 768)));
		// Encoder version 4.1 instead of 5.3; the test expects it refused as an unsupported
		// format.
		AppDriver.file("old.bin", Media.stream(Media.header(32, 24, 4, 1, 1, 0, 1000), Media.frame(10, 1, 768)));
		AppDriver.file("junk.bin", new byte[100]);
		AppDriver.file("clip.asf", Media.asf(6, 1, 90, 100, 110));
		AppDriver.file("ref.asx", "[Reference]\r\nRef1=" + AppDriver.HOST + "clip.asf\r\n");
		AppDriver.file("lf.asx", "[Reference]\nRef1=" + AppDriver.HOST + "clip.asf\n");
		AppDriver.file("paced.bin", Media.stream(Media.header(32, 24, 5, 3, 1, 0, 1000), Media.frameSize(32, 24), Media.frame(400, 1, 768),
				Media.frame(400, 2, 768), Media.frame(400, 3, 768), Media.frame(400, 4, 768), Media.frame(400, 5, 768), Media.end()));
		// its one packet carries more than the media object it says it holds
		byte[] broken = Media.asf(6, 1, 90);
		int packetSize = 26 + 5 + 32 * 24;
		// Offset 18 in the last packet is its four-byte object size, after 18 bytes of packet
		// fields. Writing 100 and 0 into its low two bytes makes it 100, while the packet still
		// carries 773.
		broken[broken.length - packetSize + 18] = 100;
		broken[broken.length - packetSize + 19] = 0;
		AppDriver.file("broken.asf", broken);
		BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		AppDriver.file("pic.png", png.toByteArray());
		AppDriver.start();
		AppDriver.press("Terms of use", "Accept");
		AppDriver.choose("Menu|", "Home");
	}

	static int shownGrey() throws Exception {
		// The first pixel's low byte is the grey of the frame drawn; -1 means nothing is drawn
		// yet.
		Field f = PlayerCanvas.class.getDeclaredField("pixels");
		f.setAccessible(true);
		int[] pixels = (int[]) f.get(OJV.canvas);
		return pixels == null ? -1 : pixels[0] & 0xff;
	}

	/** Plays an item whose first frame waits for Play, and returns the grey of the last frame shown. */
	static int play(String item) throws Exception {
		AppDriver.choose("Media|", item);
		AppDriver.pressWhenOffered("Play");
		return waitForEnd();
	}

	static int waitForEnd() throws Exception {
		// ranged downloads wait two seconds before each request
		long end = System.currentTimeMillis() + 20000;
		// The stream has ended once the canvas offers Continue, or OK when another atom follows.
		while (AppDriver.command(OJV.canvas, "Continue") == null && AppDriver.command(OJV.canvas, "OK") == null) {
			assertTrue("the stream did not end", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		return shownGrey();
	}

	@Test
	public void packetStreamPlaysItsFramesThenContinues() throws Exception {
		AppDriver.choose("Media|", "Clip");
		AppDriver.pressWhenOffered("Play");
		assertEquals(10, shownGrey());
		assertEquals(30, waitForEnd());
		AppDriver.pressWhenOffered("Continue");
		AppDriver.waitFor("Media|");
	}

	@Test
	public void pauseAndPlayAgain() throws Exception {
		AppDriver.choose("Media|", "Slow");
		AppDriver.pressWhenOffered("Play");
		AppDriver.pressWhenOffered("Pause");
		AppDriver.pressWhenOffered("Play");
		assertEquals(3, waitForEnd());
		AppDriver.pressWhenOffered("Continue");
		AppDriver.waitFor("Media|");
	}

	@Test
	public void framesKeepTheirDelays() throws Exception {
		AppDriver.choose("Media|", "Paced");
		AppDriver.pressWhenOffered("Play");
		long start = System.currentTimeMillis();
		assertEquals(5, waitForEnd());
		// frames 3 to 5 each come 400 ms after the one before
		assertTrue(System.currentTimeMillis() - start >= 1000);
		AppDriver.pressWhenOffered("Continue");
		AppDriver.waitFor("Media|");
	}

	@Test
	public void brokenPacketEndsTheStream() throws Exception {
		AppDriver.choose("Media|", "Broken");
		AppDriver.pressWhenOffered("Continue");
		AppDriver.waitFor("Media|");
	}

	@Test(timeout = 20000)
	public void rangedReadsCrossChunksAndStopAtTheEnd() throws Exception {
		// two 2 KB chunks, the last one short
		byte[] data = new byte[3000];
		// Values run 1 to 251 and 2048 is not a multiple of 251, so a chunk read twice or out of
		// place fails the comparison.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 251 + 1);
		AppDriver.file("data.bin", data);
		StreamFetcher fetcher = new StreamFetcher();
		// No pause between requests, so the test finishes within its timeout.
		fetcher.delayMs = 0;
		RangeInputStream in = new RangeInputStream(AppDriver.HOST + "data.bin", fetcher, 2, 2);
		// The stream fetches on its own thread; read returns -1 only after the short last chunk.
		new Thread(in).start();
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer, 0, buffer.length)) != -1;)
			read.write(buffer, 0, n);
		assertArrayEquals(data, read.toByteArray());
	}

	@Test
	public void stopEndsTheStream() throws Exception {
		AppDriver.choose("Media|", "Clip");
		AppDriver.pressWhenOffered("Stop");
		AppDriver.pressWhenOffered("Continue");
		AppDriver.waitFor("Media|");
	}

	@Test
	public void nextCancelAndAuto() throws Exception {
		AppDriver.choose("Media|", "Two");
		AppDriver.pressWhenOffered("Play");
		waitForEnd();
		// With a message after the location, the end offers Cancel beside OK: OK goes on to the
		// message, Cancel back to the Media page.
		assertNotNull(AppDriver.command(OJV.canvas, "Cancel"));
		AppDriver.pressWhenOffered("OK");
		AppDriver.press("Two|After", "Continue");

		AppDriver.choose("Media|", "Two");
		AppDriver.pressWhenOffered("Play");
		waitForEnd();
		AppDriver.pressWhenOffered("Cancel");
		AppDriver.waitFor("Media|");

		AppDriver.choose("Media|", "Auto");
		AppDriver.pressWhenOffered("Play");
		// With next="auto" the message follows without a press once the stream ends.
		AppDriver.press("Auto|After auto", "Continue");
	}

	@Test
	public void pngAndAsfAndReference() throws Exception {
		AppDriver.choose("Media|", "Pic");
		AppDriver.pressWhenOffered("Continue");
		AppDriver.waitFor("Media|");

		assertEquals(110, play("Asf"));
		AppDriver.pressWhenOffered("Continue");

		// References with CRLF and with bare LF line ends both lead to the same ASF file.
		assertEquals(110, play("Ref"));
		AppDriver.pressWhenOffered("Continue");
		assertEquals(110, play("RefLF"));
		AppDriver.pressWhenOffered("Continue");
		AppDriver.waitForLog("GET /clip.asf Pragma no-cache,rate=1.000000,stream-time=0,stream-offset=4294967295:4294967295,request-context=1,max-duration=0\n");
		AppDriver.waitForLog(",max-length=3072,xPlayStrm=1,stream-switch-count=1,stream-switch-entry=ffff:1:0");
	}

	@Test
	public void rangedByHeaderAndByQuery() throws Exception {
		assertEquals(80, play("Ranged"));
		AppDriver.pressWhenOffered("Continue");
		// Chunk 2 means 2 KB blocks, so the second request asks for bytes 2048 to 4095: in a Range
		// header here, and in the query when mode is get.
		AppDriver.waitForLog("GET /long.bin Range bytes=2048-4095");
		assertEquals(80, play("Cached"));
		AppDriver.pressWhenOffered("Continue");
		AppDriver.waitForLog("GET /long.bin ?bytes=2048-4095");
	}

	@Test
	public void refusedStreamsShowTheirErrors() throws Exception {
		AppDriver.choose("Media|", "Big");
		// Each error gives way to the Media page by itself, with no press.
		AppDriver.waitFor("Error|The video is larger than this screen");
		AppDriver.waitFor("Media|");
		AppDriver.choose("Media|", "Old");
		AppDriver.waitFor("Error|This video format is not supported");
		AppDriver.waitFor("Media|");
		AppDriver.choose("Media|", "Junk");
		AppDriver.waitFor("Error|Unknown content");
		AppDriver.waitFor("Media|");
	}
}
