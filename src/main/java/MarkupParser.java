// Parser for markup
public class MarkupParser {
	public static int EVENT_TEXT = 1; // Tag closed by / right after its name
	public static int EVENT_START = 2; // Tag with attributes opened
	public static int EVENT_END = 3; // Tag closed by > right after its name
	public static int EVENT_OPEN = 4; // Opening tag closed
	public static int EVENT_CLOSE = 5; // Close opened tag
	public static int EVENT_EMPTY = 6; // Empty tag closed
	public static int EVENT_ATTR_NAME = 7; // Attribute read
	public static int EVENT_DONE = 8; // Element text read

	/**
	 * Receives every event from dispatch when set; eventSink is used only when this is null.
	 */
	private Playlist tagSink;
	private PlaylistItem eventSink;
	private String input;
	/**
	 * Index of the character being handled. Handlers step it back so the loop's increment re-reads
	 * a character under the new state, or forward past text they consume; parse resumes from its
	 * value.
	 */
	public int pos;
	private int end;
	private boolean running;

	private char CHAR_NUL = '\0';
	private char CHAR_LT = '<';
	private char CHAR_GT = '>';
	private char CHAR_QUOTE = '"';
	private char CHAR_SPACE = ' ';
	private char CHAR_CR = '\r';
	private char CHAR_LF = '\n';
	private char CHAR_TAB = '\t';
	private char CHAR_SLASH = '/';
	private char CHAR_EQUALS = '=';
	private char CHAR_DASH = '-';
	private char CHAR_QUESTION = '?';
	private char CHAR_BANG = '!';
	/**
	 * Class code for any character parse does not single out, such as letters and digits; an input
	 * 'D' is classed here too.
	 */
	private char CHAR_OTHER = 'D';
	/**
	 * As expectA, a wildcard that makes handleChar accept every class; parse never produces it, so
	 * an input 'A' counts as CHAR_OTHER.
	 */
	private char CHAR_ALPHA = 'A';

	public static int KIND_TEXT = 1;
	public static int KIND_TAG = 2;
	public static int KIND_ATTR = 3;
	public static int KIND_VALUE = 4;
	public static int KIND_END = 5;

	private static int STATE_TEXT = 0;
	private static int STATE_TAG_OPEN = 1;
	private static int STATE_TAG_NAME = 2;
	private static int STATE_PREAMBLE = 3;
	private static int STATE_ATTR_START = 4;
	private static int STATE_ATTR = 5;
	private static int STATE_CONTENT = 6;
	private static int STATE_SKIP = 7;
	private static int STATE_RAW = 8;
	private static int STATE_RAW_END = 9;
	private static int STATE_COMMENT = 10;

	private int state;
	private static int SUB_NONE = 0;
	private static int SUB_NAME = 1;
	private static int SUB_VALUE = 2;
	private static int SUB_SEARCH = 3;
	private static int SUB_MATCH = 4;
	private int subState;

	// Filled during parsing
	public String tagName;
	public String attrName;
	public String attrValue;
	public String contentText;

	private String rawTagName;
	/**
	 * The classes handleChar acts on next; other classes are skipped, and unused slots hold
	 * CHAR_NUL.
	 */
	private char expectA;
	private char expectB;
	private char expectC;
	private char expectD;
	/**
	 * Start of the attribute name, value or element text being collected; marked says a start is
	 * held.
	 */
	private int markStart;
	private boolean marked;
	private boolean selfClosing;
	/**
	 * Set once an '=' is seen, so a following space expects a value rather than another '='.
	 */
	private boolean quoted;
	private boolean hasQuotedValue;
	/**
	 * Index of the last '<' seen in raw text; when the matching close tag emits EVENT_CLOSE it is
	 * on that tag's '<'.
	 */
	public int markerPos;
	private boolean versionChecked;
	public boolean legacyMode;

	private boolean suppressed;
	private String result;

	public MarkupParser(Playlist tagSink, PlaylistItem eventSink, String input,
			int start, int end) {
		this.tagSink = tagSink;
		this.eventSink = eventSink;
		this.input = input;
		this.pos = start;
		this.end = end;
	}

	public void stop() {
		running = false;
	}

	public boolean isAtEnd() {
		return pos >= end;
	}

	/**
	 * Events go out synchronously from inside handleChar, so a sink may call stop, beginRawText or
	 * nextResult from its handler. Because state is reset here, beginRawText takes effect only
	 * when called while parse is running.
	 */
	public synchronized void parse() {
		running = true;
		quoted = false;
		hasQuotedValue = false;
		state = STATE_TEXT;
		setExpected(CHAR_LT, CHAR_NUL, CHAR_NUL, CHAR_NUL);
		while (pos < end && running) {
			char ch = input.charAt(pos);
			if (ch == CHAR_LT)
				handleChar(CHAR_LT);
			else if (ch == CHAR_GT)
				handleChar(CHAR_GT);
			else if (ch == CHAR_QUOTE)
				handleChar(CHAR_QUOTE);
			else if (ch == CHAR_SPACE)
				handleChar(CHAR_SPACE);
			else if (ch == CHAR_CR)
				handleChar(CHAR_SPACE);
			else if (ch == CHAR_LF)
				handleChar(CHAR_SPACE);
			else if (ch == CHAR_TAB)
				handleChar(CHAR_SPACE);
			else if (ch == CHAR_SLASH)
				handleChar(CHAR_SLASH);
			else if (ch == CHAR_EQUALS)
				handleChar(CHAR_EQUALS);
			else if (ch == CHAR_QUESTION)
				handleChar(CHAR_QUESTION);
			else if (ch == CHAR_BANG)
				handleChar(CHAR_BANG);
			else
				handleChar(CHAR_OTHER);
			pos++;
		}
	}

	private void setExpected(char a, char b, char c, char d) {
		expectA = a;
		expectB = b;
		expectC = c;
		expectD = d;
	}

	/**
	 * Stops at '>', a plain space or '/', then steps back so the loop's increment lands on that
	 * delimiter. For '<br/>' with pos on 'b' (1), the scan stops at '/' (3), tagName is 'br' and
	 * pos becomes 2.
	 */
	private void readTagName() {
		int tagStart = pos;
		while (pos < end) {
			char temp = input.charAt(pos);
			if (temp == CHAR_GT || temp == CHAR_SPACE || temp == CHAR_SLASH)
				break;
			pos++;
		}
		tagName = input.substring(tagStart, pos);
		pos--;
	}

	private void handleChar(char ch) {
		if (expectA != CHAR_ALPHA && ch != expectA && ch != expectB
				&& ch != expectC && ch != expectD)
			return;
		if (state == STATE_TEXT) {
			if (ch == CHAR_LT) {
				state = STATE_TAG_OPEN;
				setExpected(CHAR_OTHER, CHAR_SLASH, CHAR_QUESTION, CHAR_BANG);
			} else if (ch == CHAR_OTHER) {
				pos--;
				state = STATE_CONTENT;
				setExpected(CHAR_ALPHA, CHAR_NUL, CHAR_NUL, CHAR_NUL);
			}
		} else if (state == STATE_TAG_OPEN) {
			// Skips the slash and reads the closing name into tagName; its '>' then emits
			// EVENT_CLOSE.
			if (ch == CHAR_SLASH) {
				pos++;
				readTagName();
				state = STATE_RAW_END;
				setExpected(CHAR_GT, CHAR_NUL, CHAR_NUL, CHAR_NUL);
			} else if (ch == CHAR_OTHER) {
				readTagName();
				state = STATE_TAG_NAME;
				setExpected(CHAR_OTHER, CHAR_SLASH, CHAR_GT, CHAR_NUL);
			} else if ((ch == CHAR_QUESTION) || (ch == CHAR_BANG)) {
				// A "<!" or "<?" too close to end to hold "--" is not a comment.
				if ((pos + 2 < end) && (input.charAt(pos + 1) == CHAR_DASH)
						&& (input.charAt(pos + 2) == CHAR_DASH)) {
					state = STATE_COMMENT;
					setExpected(CHAR_ALPHA, CHAR_NUL, CHAR_NUL, CHAR_NUL);
				} else {
					state = STATE_ATTR_START;
					setExpected(CHAR_GT, CHAR_NUL, CHAR_NUL, CHAR_NUL);
				}
			}
		} else if (state == STATE_TAG_NAME) {
			// A space after the name is not expected, so the first letter of an attribute arrives
			// here and is re-read in STATE_ATTR to start its name.
			if (ch == CHAR_OTHER) {
				emitEvent(EVENT_START);
				pos--;
				state = STATE_ATTR;
				setExpected(CHAR_OTHER, CHAR_NUL, CHAR_NUL, CHAR_NUL);
				subState = SUB_NONE;
			} else if (ch == CHAR_SLASH) {
				emitEvent(EVENT_TEXT);
				state = STATE_TEXT;
				setExpected(CHAR_LT, CHAR_NUL, CHAR_NUL, CHAR_NUL);
			} else if (ch == CHAR_GT) {
				// State is set before the event so a sink calling beginRawText in its handler is
				// not overridden; the '>' branch of STATE_ATTR keeps the same order.
				state = STATE_CONTENT;
				setExpected(CHAR_ALPHA, CHAR_NUL, CHAR_NUL, CHAR_NUL);
				emitEvent(EVENT_END);
			}
		} else if (state == STATE_ATTR) {
			// For 'href="x"' the name is marked at 'h' and cut at '=', which is re-read in
			// SUB_VALUE; the quotes bound the value x, and EVENT_ATTR_NAME follows.
			if (subState == SUB_NONE) {
				if (ch == CHAR_SPACE)
					setExpected(CHAR_OTHER, CHAR_GT, CHAR_SLASH, CHAR_NUL);
				else if (ch == CHAR_OTHER) {
					subState = SUB_NAME;
					pos--;
					setExpected(CHAR_OTHER, CHAR_NUL, CHAR_NUL, CHAR_NUL);
				} else if (ch == CHAR_GT) {
					state = STATE_TEXT;
					setExpected(CHAR_LT, CHAR_OTHER, CHAR_NUL, CHAR_NUL);
					if (selfClosing)
						emitEvent(EVENT_EMPTY);
					else
						emitEvent(EVENT_OPEN);
				}
				// selfClosing makes the next '>' emit EVENT_EMPTY instead of EVENT_OPEN; it is
				// cleared after each attribute value.
				if (ch == CHAR_SLASH) {
					selfClosing = true;
					setExpected(CHAR_GT, CHAR_NUL, CHAR_NUL, CHAR_NUL);
				}
			} else if (subState == SUB_NAME) {
				if (!marked) {
					markStart = pos;
					marked = true;
					setExpected(CHAR_SPACE, CHAR_EQUALS, CHAR_NUL, CHAR_NUL);
				} else {
					attrName = input.substring(markStart, pos);
					pos--;
					subState = SUB_VALUE;
					setExpected(CHAR_ALPHA, CHAR_NUL, CHAR_NUL, CHAR_NUL);
					marked = false;
				}
			} else if (subState == SUB_VALUE) {
				if (!marked) {
					if (ch == CHAR_EQUALS) {
						setExpected(CHAR_QUOTE, CHAR_SPACE, CHAR_OTHER,
								CHAR_NUL);
						quoted = true;
					} else if (ch == CHAR_SPACE) {
						if (quoted)
							setExpected(CHAR_QUOTE, CHAR_OTHER, CHAR_NUL,
									CHAR_NUL);
						else
							setExpected(CHAR_EQUALS, CHAR_NUL, CHAR_NUL,
									CHAR_NUL);
					} else if (ch == CHAR_QUOTE) {
						markStart = pos + 1;
						marked = true;
						hasQuotedValue = true;
						setExpected(CHAR_QUOTE, CHAR_NUL, CHAR_NUL, CHAR_NUL);
					} else if (ch == CHAR_OTHER) {
						markStart = pos;
						marked = true;
						setExpected(CHAR_SPACE, CHAR_SLASH, CHAR_GT, CHAR_NUL);
					}
				} else {
					attrValue = input.substring(markStart, pos);
					// The space, slash or '>' after a bare value is read again in SUB_NONE.
					if (ch != CHAR_QUOTE)
						pos--;
					marked = false;
					emitEvent(EVENT_ATTR_NAME);
					subState = SUB_NONE;
					setExpected(CHAR_SPACE, CHAR_OTHER, CHAR_GT, CHAR_SLASH);
					selfClosing = false;
				}
			}
		} else if (state == STATE_ATTR_START) {
			state = STATE_TEXT;
			setExpected(CHAR_LT, CHAR_NUL, CHAR_NUL, CHAR_NUL);
		} else if (state == STATE_CONTENT) {
			if (!marked) {
				markStart = pos;
				marked = true;
				setExpected(CHAR_LT, CHAR_NUL, CHAR_NUL, CHAR_NUL);
			}
			// Text ends only at '</' + tagName + '>'; '<a></a>' gives an empty contentText, since
			// the mark and this check fall on the same '<'. Any other '<' is re-read in STATE_TEXT
			// as a nested tag, and the text so far is not reported.
			if (ch == CHAR_LT) {
				String closeTag = new StringBuffer().append("</")
						.append(tagName).append(">").toString();
				if (input.startsWith(closeTag, pos)) {
					contentText = input.substring(markStart, pos);
					emitEvent(EVENT_DONE);
					// Leaves pos on the close tag's '>' for the loop to pass: for '</a>' pos moves
					// by 3.
					pos += closeTag.length() - 1;
					emitEvent(EVENT_CLOSE);
					state = STATE_TEXT;
					setExpected(CHAR_LT, CHAR_NUL, CHAR_NUL, CHAR_NUL);
					marked = false;
				} else {
					pos--;
					state = STATE_TEXT;
					setExpected(CHAR_LT, CHAR_NUL, CHAR_NUL, CHAR_NUL);
					marked = false;
				}
			}
		} else if (state == STATE_RAW) {
			// Every character up to '</' plus rawTagName passes without events; spaces between '<'
			// and '/' are allowed.
			if (subState == SUB_SEARCH) {
				if (ch == CHAR_LT) {
					subState = SUB_MATCH;
					setExpected(CHAR_ALPHA, CHAR_NUL, CHAR_NUL, CHAR_NUL);
					markerPos = pos;
				}
			} else if (subState == SUB_MATCH) {
				if (ch == CHAR_SLASH) {
					pos++;
					readTagName();
					if (tagName.equals(rawTagName)) {
						state = STATE_RAW_END;
						setExpected(CHAR_GT, CHAR_NUL, CHAR_NUL, CHAR_NUL);
					} else {
						subState = SUB_SEARCH;
						setExpected(CHAR_LT, CHAR_NUL, CHAR_NUL, CHAR_NUL);
					}
				} else if (ch == CHAR_SPACE)
					setExpected(CHAR_ALPHA, CHAR_NUL, CHAR_NUL, CHAR_NUL);
				else {
					subState = SUB_SEARCH;
					setExpected(CHAR_LT, CHAR_NUL, CHAR_NUL, CHAR_NUL);
				}
			}
		} else if (state == STATE_COMMENT) {
			// Close to the end the comment stays open and the rest is consumed. Once '-->' is
			// found at its first dash, STATE_TEXT skips the remaining '-', '-' and '>'.
			if (pos + 2 >= end)
				return;
			// Look for the closing "-->"
			if ((input.charAt(pos) == CHAR_DASH)
					&& (input.charAt(pos + 1) == CHAR_DASH)
					&& (input.charAt(pos + 2) == CHAR_GT)) {
				state = STATE_TEXT;
				setExpected(CHAR_LT, CHAR_NUL, CHAR_NUL, CHAR_NUL);
			}
		} else if (state == STATE_RAW_END) {
			emitEvent(EVENT_CLOSE);
			state = STATE_TEXT;
			setExpected(CHAR_LT, CHAR_NUL, CHAR_NUL, CHAR_NUL);
		}
	}

	/**
	 * Treats following input as unparsed text up to a close tag named like the current tagName.
	 */
	public void beginRawText() {
		rawTagName = tagName;
		state = STATE_RAW;
		subState = SUB_SEARCH;
		setExpected(CHAR_LT, CHAR_NUL, CHAR_NUL, CHAR_NUL);
	}

	/**
	 * Each v attribute on a playlist element sets the mode: '2.' selects dispatchLegacy, '3.'
	 * dispatch, and any other value throws IllegalArgumentException.
	 */
	private void emitEvent(int event) {
		if (!versionChecked) {
			if (event == EVENT_ATTR_NAME && tagName.equals("playlist")
					&& attrName.equals("v")) {
				if (attrValue.startsWith("2."))
					legacyMode = true;
				else if (attrValue.startsWith("3."))
					legacyMode = false;
				else
					throw new IllegalArgumentException(OJV.getString(64)
							+ ". " + OJV.getString(65));
			}
		}
		if (legacyMode)
			dispatchLegacy(event);
		else
			dispatch(event);
	}

	/**
	 * During look-ahead events go only to captureText; with neither sink set an event is dropped.
	 */
	private void dispatch(int event) {
		if (suppressed)
			captureText(event);
		else if (tagSink != null)
			tagSink.onEvent(event);
		else if (eventSink != null)
			eventSink.onEvent(event);
	}

	private void dispatchLegacy(int event) {
		// In legacy mode, video and list tags become an entry with an icon attribute: "1" for
		// video, "2" for list, opened at once when the tag has no attributes. The tag name is put
		// back afterwards.
		if (event == EVENT_END || event == EVENT_START) {
			if (tagName.equals("video")) {
				String savedTag = tagName;
				tagName = "entry";
				attrName = "icon";
				attrValue = "1";
				dispatch(EVENT_START);
				dispatch(EVENT_ATTR_NAME);
				tagName = savedTag;
				if (event == EVENT_END)
					dispatch(EVENT_OPEN);
			} else if (tagName.equals("list")) {
				String savedTag = tagName;
				tagName = "entry";
				attrName = "icon";
				attrValue = "2";
				dispatch(EVENT_START);
				dispatch(EVENT_ATTR_NAME);
				tagName = savedTag;
				if (event == EVENT_END)
					dispatch(EVENT_OPEN);
			} else if (tagName.equals("pre")) {
				String savedTag = tagName;
				tagName = "message";
				dispatch(event);
				tagName = savedTag;
			} else {
				dispatch(event);
			}
		} else if (event == EVENT_ATTR_NAME) {
			if (attrName.equals("l"))
				attrName = "href";
			else if (attrName.equals("t"))
				attrName = "title";
			else if (attrName.equals("b"))
				attrName = "base";
			dispatch(event);
		} else if (event == EVENT_CLOSE) {
			if (tagName.equals("video") || tagName.equals("list")) {
				String savedTag = tagName;
				tagName = "entry";
				dispatch(event);
				tagName = savedTag;
			} else if (tagName.equals("pre")) {
				String savedTag = tagName;
				tagName = "message";
				dispatch(event);
				tagName = savedTag;
			} else {
				dispatch(event);
			}
		} else {
			dispatch(event);
		}
	}

	/**
	 * Looks ahead for the next tag name without moving the parse. It saves the scanner fields,
	 * runs a nested parse from pos with events going to captureText, restores the fields and
	 * returns the name, or null if none appears before end. parse is synchronized and Java
	 * monitors are reentrant, so a sink may call this from inside parse.
	 */
	public String nextResult() {
		suppressed = true;
		int savedPos = pos;
		int savedState = state;
		int savedSubState = subState;
		String savedTagName = tagName;
		String savedAttrName = attrName;
		String savedAttrValue = attrValue;
		String savedContentText = contentText;
		String savedRawTagName = rawTagName;
		char savedExpectA = expectA;
		char savedExpectB = expectB;
		char savedExpectC = expectC;
		char savedExpectD = expectD;
		int savedMarkStart = markStart;
		boolean savedMarked = marked;
		boolean savedSelfClosing = selfClosing;
		boolean savedRunning = running;
		// Example: called on EVENT_OPEN of '<list a="1"><video/>', pos is on the first '>', which
		// STATE_TEXT skips, so video is returned. In legacy mode a video or list tag ending at '>'
		// or holding attributes comes back as entry.
		parse();
		pos = savedPos;
		state = savedState;
		subState = savedSubState;
		tagName = savedTagName;
		attrName = savedAttrName;
		attrValue = savedAttrValue;
		contentText = savedContentText;
		rawTagName = savedRawTagName;
		expectA = savedExpectA;
		expectB = savedExpectB;
		expectC = savedExpectC;
		expectD = savedExpectD;
		markStart = savedMarkStart;
		marked = savedMarked;
		selfClosing = savedSelfClosing;
		running = savedRunning;
		suppressed = false;
		String next = result;
		result = null;
		return next;
	}

	/**
	 * Keeps the first name from EVENT_TEXT, EVENT_START or EVENT_END and stops the nested parse;
	 * other events are ignored.
	 */
	private void captureText(int event) {
		if (event == EVENT_TEXT || event == EVENT_START || event == EVENT_END) {
			result = tagName;
			running = false;
		}
	}
}
