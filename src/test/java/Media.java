/*
 * Assembles byte arrays for the media tests with a small builder that appends little-endian
 * integers and raw bytes to one buffer, then returns them with done. The static helpers build
 * packets of the raw stream format (header, frame size, frames, end) and wrap them in 0x7f 0x7e
 * framing. They can also build a whole ASF file: header objects followed by a data object holding
 * one packet per frame. Each helper starts its own builder, so no state is shared.
 */
import java.io.ByteArrayOutputStream;

/** Builds small test media: raw packet streams and ASF files as the app reads them. */
public class Media {
	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * Writes the low bytes of value, least significant first; le(0x0102, 2) writes 0x02 then 0x01,
	 * and bytes beyond the count are dropped.
	 */
	Media le(long value, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write((int) (value >> 8 * i) & 0xff);
		return this;
	}

	/**
	 * Only the low eight bits of each value are written.
	 */
	Media bytes(int... values) {
		for (int v : values)
			out.write(v);
		return this;
	}

	Media bytes(byte[] data) {
		out.write(data, 0, data.length);
		return this;
	}

	byte[] done() {
		return out.toByteArray();
	}

	/** The 33-byte stream header packet: size, encoder version a.b.x.x, stream version c.d.x.x, duration. */
	static byte[] header(int width, int height, int encMajor, int encMinor, int strMajor, int strMinor, int duration) {
		return new Media().le(0, 2).bytes(1).le(width, 2).le(height, 2).le(0, 2).le(0, 4)
				.bytes(encMajor, encMinor, 0, 0, strMajor, strMinor, 0, 0).le(duration, 4).le(0, 8).done();
	}

	static byte[] frameSize(int width, int height) {
		// These packets start with a two-byte 10000 and bytes 0xff 1 0, then a byte that tells
		// them apart: 1 here, 2 in frame, 99 in end.
		return new Media().le(10000, 2).bytes(0xff, 1, 0, 1).le(width, 2).le(height, 2).bytes(0).done();
	}

	/** A frame object: flag byte, delay in ms, then one byte a pixel. */
	static byte[] frameObject(int delay, int grey, int pixels) {
		Media m = new Media().bytes(0).le(delay, 4);
		for (int i = 0; i < pixels; i++)
			m.bytes(grey);
		return m.done();
	}

	static byte[] frame(int delay, int grey, int pixels) {
		return new Media().le(10000, 2).bytes(0xff, 1, 0, 2).bytes(frameObject(delay, grey, pixels)).done();
	}

	static byte[] end() {
		return new Media().le(10000, 2).bytes(0xff, 1, 0, 99).done();
	}

	/** Packets in 0x7f 0x7e framing. */
	static byte[] stream(byte[]... packets) {
		Media m = new Media();
		for (byte[] p : packets)
			m.bytes(0x7f, 0x7e).le(0, 4).le(p.length, 4).bytes(p);
		return m.done();
	}

	/** A raw stream of the given frames (grey levels), 32 by 24 pixels, 10 ms apart. */
	static byte[] clip(int... greys) {
		// Three more slots than frames: header, frame size and end.
		byte[][] packets = new byte[greys.length + 3][];
		packets[0] = header(32, 24, 5, 3, 1, 0, 1000);
		packets[1] = frameSize(32, 24);
		for (int i = 0; i < greys.length; i++)
			packets[i + 2] = frame(10, greys[i], 32 * 24);
		packets[greys.length + 2] = end();
		return stream(packets);
	}

	/**
	 * Sixteen-byte identifiers that object writes before each size and body.
	 */
	static final int[] HEADER = { 0x30, 0x26, 0xB2, 0x75, 0x8E, 0x66, 0xCF, 0x11, 0xA6, 0xD9, 0x00, 0xAA, 0x00, 0x62, 0xCE, 0x6C };
	static final int[] FILE = { 0xA1, 0xDC, 0xAB, 0x8C, 0x47, 0xA9, 0xCF, 0x11, 0x8E, 0xE4, 0x00, 0xC0, 0x0C, 0x20, 0x53, 0x65 };
	static final int[] STREAM = { 0x91, 0x07, 0xDC, 0xB7, 0xB7, 0xA9, 0xCF, 0x11, 0x8E, 0xE6, 0x00, 0xC0, 0x0C, 0x20, 0x53, 0x65 };
	static final int[] EXTENSION = { 0xB5, 0x03, 0xBF, 0x5F, 0x2E, 0xA9, 0xCF, 0x11, 0x8E, 0xE3, 0x00, 0xC0, 0x0C, 0x20, 0x53, 0x65 };
	static final int[] VIDEO = { 0xC0, 0xEF, 0x19, 0xBC, 0x4D, 0x5B, 0xCF, 0x11, 0xA8, 0xFD, 0x00, 0x80, 0x5F, 0x5C, 0x44, 0x2B };
	static final int[] DATA = { 0x36, 0x26, 0xB2, 0x75, 0x8E, 0x66, 0xCF, 0x11, 0xA6, 0xD9, 0x00, 0xAA, 0x00, 0x62, 0xCE, 0x6C };
	static final int[] METADATA = { 0xEA, 0xCB, 0xF8, 0xC5, 0xAF, 0x5B, 0x77, 0x48, 0x84, 0x67, 0xAA, 0x8C, 0x44, 0xFA, 0x4C, 0xCA };

	static byte[] object(int[] guid, byte[] body) {
		// The eight-byte size counts the 24 bytes of identifier and size as well as the body.
		return new Media().bytes(guid).le(24 + body.length, 8).bytes(body).done();
	}

	static byte[] record(String name, int... value) {
		Media n = new Media();
		for (char c : name.toCharArray())
			n.le(c, 2);
		byte[] nb = n.done();
		// Two-byte fields 0, 1, the name's byte length and 0, then the value's length in four
		// bytes, the name as two little-endian bytes per character, and the value; "EV" gives 4
		// name bytes.
		return new Media().le(0, 2).le(1, 2).le(nb.length, 2).le(0, 2).le(value.length, 4).bytes(nb).bytes(value).done();
	}

	/**
	 * An ASF file with one 32 by 24 video stream (number 1) and one frame object a packet, each
	 * packet carrying its object whole.
	 */
	static byte[] asf(int encMajor, int encMinor, int... greys) {
		// A frame object is the flag byte, four delay bytes and 768 pixels, 773 bytes in all; the
		// packet fields before it add 26, making 799.
		int objectSize = 5 + 32 * 24;
		int packetSize = 26 + objectSize;
		byte[] file = new Media().bytes(new int[16]).le(0, 8).le(0, 8).le(greys.length, 8).le(0, 8).le(0, 8).le(0, 8)
				.le(0, 4).le(packetSize, 4).le(packetSize, 4).le(0, 4).done();
		byte[] stream = new Media().bytes(VIDEO).bytes(new int[16]).le(0, 8).le(51, 4).le(0, 4).le(1, 2).le(0, 4)
				.le(32, 4).le(24, 4).bytes(0).le(40, 2)
				.le(40, 4).le(32, 4).le(24, 4).le(1, 2).le(8, 2).le(0, 4).le(32 * 24, 4).le(0, 16).done();
		// decoder data (VQ): a one-entry palette; the frames' levels, all above 0, stay grey
		byte[] metadata = new Media().le(3, 2).bytes(record("EV", encMajor, encMinor, 0, 0)).bytes(record("SV", 1, 0))
				.bytes(record("VQ", 255, 0, 0)).done();
		byte[] meta = object(METADATA, metadata);
		byte[] extension = new Media().bytes(new int[16]).le(6, 2).le(meta.length, 4).bytes(meta).done();
		Media header = new Media().le(3, 4).bytes(1, 2).bytes(object(FILE, file)).bytes(object(STREAM, stream)).bytes(object(EXTENSION, extension));
		byte[] headerBody = header.done();
		Media asf = new Media().bytes(HEADER).le(24 + headerBody.length, 8).bytes(headerBody);
		// The data object's size is 50 plus the packets: 24 for identifier and size, 16 zero
		// bytes, 8 for the packet count and 2 more.
		asf.bytes(DATA).le(50 + (long) packetSize * greys.length, 8).bytes(new int[16]).le(greys.length, 8).le(0x101, 2);
		for (int i = 0; i < greys.length; i++)
			asf.bytes(0x82, 0, 0, 0x00, 0x5D).le(i * 10, 4).le(10, 2).bytes(0x81, i).le(0, 4).bytes(8).le(objectSize, 4).le(i * 10, 4)
					.bytes(frameObject(10, greys[i], 32 * 24));
		return asf.done();
	}
}
