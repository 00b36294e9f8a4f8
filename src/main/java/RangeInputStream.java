/*
 * Presents an HTTP download as a single InputStream. With the URL constructor, run fetches one
 * byte range per request and queues each chunk as a byte array in buffers, and read takes chunks
 * in order through nextBufferStream. Both sides use buffers as their monitor: addBuffer blocks the
 * fetcher once bufferTarget chunks are queued, and readers wait while the queue is empty or
 * filling in buffering mode, whose fill level goes to OJV.canvas.setProgress. The byte-array
 * constructor reads the array and then a second stream, with no fetching.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Input stream fed by a background thread that downloads a URL in chunks
public class RangeInputStream extends InputStream implements Runnable {
	/**
	 * FIFO of downloaded chunks; every access, wait and notify synchronizes on it.
	 */
	private Vector buffers;

	private InputStream current;

	private InputStream fallback;

	private StreamFetcher source;

	private boolean fetching;

	private boolean finished;

	private int chunkSize;

	/**
	 * Queued chunk count at which the fetcher pauses and buffering mode ends; also the progress
	 * denominator.
	 */
	private int bufferTarget;

	/**
	 * In the redirected format, the first bufferTarget, kept to rescale the target by block size.
	 */
	private int blockSize;

	private String url;

	/**
	 * Start of the next range in bytes; in the redirected format it counts blocks.
	 */
	private int offset;

	private HttpConnection connection;

	private DataInputStream dataStream;

	public boolean buffering;

	public RangeInputStream(String url, StreamFetcher source, int chunkKb, int buffer) {
		this.source = source;
		this.fallback = null;
		this.current = null;
		chunkSize = 1024 * chunkKb;
		bufferTarget = buffer;
		this.url = url;
		offset = 0;
		fetching = true;
		buffers = new Vector(bufferTarget);
		dataStream = null;
	}

	public RangeInputStream(StreamFetcher source, byte[] buff, InputStream in) {
		this.current = new ByteArrayInputStream(buff);
		fallback = in;
		finished = true;
		this.source = null;
	}

	public void run() {
		buffering = false;
		finished = false;
		dataStream = null;
		String lastRange = "";
		while (fetching && !finished) {
			System.gc();
			OJV.sleep(source.delayMs);
			try {
				int length = 0;
				// Example: offset 65536 and chunkSize 65536 give bytes=65536-131071, an inclusive
				// range of one chunk.
				String range = "bytes=" + this.offset;
				range += "-";
				int last = this.offset + chunkSize;
				range += last - 1;

				String savedUrl = url;
				if (source.useCache && !source.redirected) {
					// Remove old range?
					if (lastRange.length() > 0) {
						int doIndex = url.toLowerCase().indexOf("&" + lastRange);
						if (doIndex == -1)
							doIndex = url.toLowerCase().indexOf(
									"?" + lastRange);
						if (doIndex != -1) {
							url = url.substring(0, doIndex)
									+ url.substring(doIndex + 1
											+ lastRange.length());
							if ((url.indexOf("&") != -1)
									&& (url.indexOf("?") == -1))
								url = url.substring(0, url.indexOf("&"))
										+ "?"
										+ url.substring(url.indexOf("&") + 1);
						}
					}
					// Fold in new range parms
					if (url.indexOf("?") == -1)
						url += "?";
					else
						url += "&";
					url += range;
					lastRange = range;
				}

				connection = (HttpConnection) Connector.open(url, Connector.READ, true);
				url = savedUrl;
				connection.setRequestMethod(HttpConnection.GET);
				OJV.setRequestHeaders(connection);
				connection.setRequestProperty("Connection", "close");
				// When source.applyRequestHeaders returns false and the range is not in the query,
				// a Range header carries it.
				if (!source.applyRequestHeaders(connection,
						offset, chunkSize)) {
					if (!source.useCache)
						connection.setRequestProperty("Range", range);
				}

				if ((connection != null)
						&& ((connection.getResponseCode() == HttpConnection.HTTP_OK) || (connection
								.getResponseCode() == HttpConnection.HTTP_PARTIAL))) {
					source.readDelayHeader(connection);
					int respLen = 0;
					try {
						respLen = Integer.parseInt(connection.getHeaderField("Content-Length"));
					} catch (Exception e) {
						respLen = 0;
					}
					// A response shorter than a chunk switches to small requests: with chunkSize
					// 65536 and Content-Length 20000, later requests ask for 8192 bytes and 3
					// queued chunks end buffering.
					if (!buffering &&
							(respLen > 0) &&
							(respLen < chunkSize)) {
						chunkSize = 8192;
						bufferTarget = 3;
					}
					// The header's value becomes url for later requests; without a usable
					// Content-Length the response is dropped and the same range is asked of the
					// new url.
					if (connection.getHeaderField("x-oplayo") != null) {
						url = connection.getHeaderField("x-oplayo");
						if (respLen == 0) {
							if (connection != null) {
								connection.close();
								connection = null;
							}
							continue;
						}
					}
					dataStream = connection.openDataInputStream();
					if (buffering)
						OJV.canvas.setProgress(buffers.size() * 1000
								/ bufferTarget);
					length = 0;
					byte[] buff = null;
					try {
						if (source.redirected) {
							// Header: a short, a little-endian size, two ints, then the rest of the header
							dataStream.readShort();
							int headerSize = (dataStream.read() & 0xFF)
									+ ((dataStream.read() & 0xFF) << 8);
							dataStream.readInt();
							dataStream.readInt();

							for (int i = 0; i < headerSize - 8; i++)
								dataStream.read();

							length = 0;
							
							// Blocks: marker, flag byte, little-endian length, two ints, payload
							while (dataStream.read() != -1) {
								dataStream.read();
								length = (dataStream.read() & 0xFF)
										+ ((dataStream.read() & 0xFF) << 8);
								if (length < 8)
									throw new IOException();

								// Rescaled only while bufferTarget still equals the first target:
								// blockSize 4, chunkSize 65536 and a 16384-byte block give 4 *
								// 65536 / 16384 = 16 buffers.
								if (blockSize == 0)
									blockSize = bufferTarget;
								if ((blockSize < (blockSize * chunkSize / length))
										&& bufferTarget == blockSize)
									bufferTarget = blockSize * chunkSize
											/ length;
								dataStream.readInt();
								dataStream.readInt();

								// length - 8 bytes fill the array from index 12, leaving its first
								// 12 bytes zero: a length of 1000 gives a 1004-byte array with 992
								// bytes read.
								buff = new byte[length + 4];
								dataStream.readFully(buff, 12, buff.length - 12);
								addBuffer(buff);
								buff = null;
								offset++;
							}
							
							if (length < 1)
								finished = true;
						} else {
							buff = new byte[chunkSize];
							// A short last chunk is cut to the bytes read, and ends the data.
							while (length < buff.length) {
								int read = dataStream.read(buff, length, buff.length - length);
								if (read == -1) {
									byte[] shortChunk = new byte[length];
									System.arraycopy(buff, 0, shortChunk, 0, length);
									buff = shortChunk;
									throw new EOFException();
								}
								length += read;
							}
							offset += chunkSize;
						}
					} catch (EOFException e) {
						if (buffering) {
							buffering = false;
							OJV.canvas.setProgress(1000);
						}
						fetching = false;
						if (buff != null)
							addBuffer(buff);
						// Readers see the end once the last buffer is taken.
						finished = true;
						buff = null;
						if (dataStream != null)
							dataStream.close();
						dataStream = null;
						if (connection != null)
							connection.close();
						connection = null;
						return;
					} catch (IOException e) {
						buff = null;
						if (dataStream != null)
							dataStream.close();
						dataStream = null;
						if (connection != null)
							connection.close();
						connection = null;
						Thread.sleep(2000);
						continue;
					}
					if (fetching && !source.redirected) {
						addBuffer(buff);
						buff = null;
					}
					if (dataStream != null)
						dataStream.close();
					dataStream = null;
					if (connection != null)
						connection.close();
					connection = null;
				} else {
					source.readDelayHeader(connection);
					// The Location value becomes url and the same range is requested on the next
					// pass.
					if ((connection.getResponseCode() == HttpConnection.HTTP_MOVED_PERM)
							|| (connection.getResponseCode() == HttpConnection.HTTP_TEMP_REDIRECT)
							|| (connection.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP)
							|| (connection.getResponseCode() == HttpConnection.HTTP_SEE_OTHER)) {
						url = connection.getHeaderField("Location");
						if (connection != null) {
							connection.close();
							connection = null;
						}
					} else { // Some other error
						if (connection != null) {
							connection.close();
							connection = null;
						}
						// Waiting readers are woken, see finished with an empty queue and get
						// null.
						fetching = false;
						OJV.browser.showError(OJV.getString(58));
						finished = true;
						synchronized (buffers) {
							buffers.notifyAll();
						}
						return;
					}
				}

			} catch (Exception e) {
				try {
					if (dataStream != null) {
						dataStream.close();
						dataStream = null;
					}
					if (connection != null) {
						connection.close();
						connection = null;
					}
					Thread.sleep(2000);
					System.gc();
				} catch (Exception e2) {
				}
			}
		}
		fetching = false;
		if (buffering) {
			buffering = false;
			OJV.canvas.setProgress(1000);
		}
		buffering = false;
		synchronized (buffers) {
			buffers.notifyAll();
		}
	}

	/**
	 * Setting finished ends the fetch loop after its current pass; notify wakes one waiter on
	 * buffers, the fetcher or a reader.
	 */
	public void close() {
		finished = true;
		if (fallback != null)
			try {
				fallback.close();
			} catch (Exception e) {
			}
		if (current != null)
			try {
				current.close();
			} catch (Exception e) {
			}
		if (buffers != null)
			synchronized (buffers) {
				buffers.notify();
			}
		System.gc();
	}

	/**
	 * Runs on the fetch thread. Buffering ends when the queue reaches bufferTarget or the download
	 * is over, and a reader is then notified. The fetcher waits with no timeout while the queue is
	 * full, until a reader takes a chunk or close notifies.
	 */
	public void addBuffer(byte[] buffer) {
		synchronized (buffers) {
			try {
				buffers.addElement(buffer);
				if (buffering)
					OJV.canvas.setProgress(buffers.size() * 1000
							/ bufferTarget);
				if ((buffers.size() >= bufferTarget)
						|| !fetching
						|| !buffering
						|| finished) {
					buffering = false;
				}
				if (!buffering)
					buffers.notify();
				if ((buffers.size() >= bufferTarget) && fetching
						&& !finished && (!buffering))
					buffers.wait();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Starts buffering mode while a download runs; returns false once fetching has ended, and true
	 * with no change when there is no source.
	 */
	public boolean startBuffering() {
		if (source != null) {
			if (fetching) {
				buffering = true;
				synchronized (buffers) {
					buffers.notify();
				}
				return true;
			}
			buffering = false;
			synchronized (buffers) {
				buffers.notify();
			}
			buffering = false;
			return false;
		}
		return true;
	}

	/**
	 * Returns the oldest chunk, or null at end of data. While filling the first bufferTarget
	 * chunks in buffering mode, or with an empty queue, it waits once; buffering restarts if more
	 * chunks than bufferTarget were fetched, e.g. chunkSize 65536, offset 327680 and target 4 give
	 * 5 > 4.
	 */
	public ByteArrayInputStream nextBufferStream() {
		synchronized (buffers) {
			if (((buffers.size() < bufferTarget) && ((offset / chunkSize) < bufferTarget) && buffering && fetching)
					|| (buffers.size() == 0)) {
				if (fetching || !finished) {
					try {
						if ((((offset / chunkSize) > bufferTarget) || ((source.redirected) && (offset > bufferTarget)))
								&& !finished && fetching)
							buffering = true;
						buffers.notify();
						buffers.wait();
					} catch (Exception e) {
					}
				} else if (buffers.size() == 0) {
					buffering = false;
					return null;
				}
			}
			System.gc();
			// Polls every 500 ms with buffering off until a chunk arrives or the download is over.
			if (buffers.size() == 0) {
				try {
					while ((fetching || !finished) && buffers.size() == 0) {
						buffering = false;
						buffers.notify();
						buffers.wait(500);
					}
				} catch (InterruptedException e) {
				}
				if (buffers.size() == 0) {
					buffering = false;
					return null;
				}
			}
			ByteArrayInputStream stream = new ByteArrayInputStream(
					(byte[]) buffers.elementAt(0));
			buffers.removeElementAt(0);
			System.gc();
			buffers.notify();
			return stream;
		}
	}

	/**
	 * With the byte-array constructor buffers is null, so the array is read, then fallback, then
	 * -1. Otherwise each exhausted chunk is closed and the next is fetched by recursion, which may
	 * block in nextBufferStream.
	 */
	public int read() {
		int result;
		if (current == null) {
			if (finished && (fallback != null)) {
				current = fallback;
				fallback = null;
			} else if (buffers != null)
				current = nextBufferStream();
		}
		if (current != null) {
			try {
				result = current.read();
			} catch (IOException e) {
				result = -1;
			}
			if (result > -1)
				return result;
			else {
				try {
					current.close();
				} catch (IOException e) {
				}
				current = null;
				return this.read();
			}
		} else {
			return -1;
		}
	}

	public int read(byte[] buffer) throws IOException {
		return this.read(buffer, 0, buffer.length);
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		int result;
		if (current == null) {
			if (finished && (fallback != null)) {
				current = fallback;
				fallback = null;
			} else if (buffers != null)
				current = nextBufferStream();
		}
		if (current != null) {
			try {
				result = current.read(buffer, offset, length);

			} catch (IOException e) {
				e.printStackTrace();
				result = -1;
			}
			// A short read moves on to the next buffer and adds its bytes; at true end of data the
			// bytes read so far are returned, or -1 when there are none.
			if (result == length) {
				return result;
			} else {
				if (!finished || (fallback != null) || (result == -1)) {
					try {
						current.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					current = null;
				}
				if (result == -1)
					result = 0;
				// Example: asking for 100 bytes with 30 left in the chunk reads those 30, then up
				// to 70 from the next chunk, returning the sum.
				int more = this.read(buffer, offset + result, length - result);
				if (more == -1)
					return result > 0 ? result : -1;
				return more + result;
			}
		} else {
			return -1;
		}
	}

}
