// Stand-in for the video codec that PlayerCanvas calls. No served package decodes it, so this
// plain decoder reads a frame's bytes as 8-bit pixel values: each byte is a grey level, or an
// index into the palette of RGB triples handed in as decoder data (feed). The bytes fill the
// frame row by row and repeat when the frame has fewer bytes than pixels.
public class FrameDecoder {
	private int[] pixels;
	private byte[] frame;
	private int frameStart;
	private int frameEnd;
	private int[] palette;

	public void init(int width, int height, int flags, int encoderVersion) {
		pixels = new int[width * height];
	}

	// data[start] is the frame's flag byte and the next four its delay; the pixels follow.
	public void decode(byte[] data, int start, int end) {
		frame = data;
		frameStart = start + 5;
		frameEnd = end;
	}

	public void render() {
		int count = frameEnd - frameStart;
		if (pixels == null || count <= 0)
			return;
		for (int i = 0; i < pixels.length; i++) {
			int value = frame[frameStart + i % count] & 0xff;
			if (palette != null && value < palette.length)
				pixels[i] = palette[value];
			else
				pixels[i] = value << 16 | value << 8 | value;
		}
	}

	public int[] getPixels() {
		return pixels;
	}

	public void feed(byte[] data, int offset, int length, int kind) {
		palette = new int[length / 3];
		for (int i = 0; i < palette.length; i++) {
			int p = offset + i * 3;
			palette[i] = (data[p] & 0xff) << 16 | (data[p + 1] & 0xff) << 8 | data[p + 2] & 0xff;
		}
	}
}
