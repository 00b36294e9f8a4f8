/*
 * Fetches a URL on a worker thread, sniffs the first bytes of the reply and routes the content by
 * type: a marker-framed raw stream, a parsed packet container, a reference file that points to a
 * second server, playlist text, or an image. run() may first ask the stats URL for permission
 * through checkAccess and sendStats. It then opens input either directly with openConnection or
 * through a RangeInputStream, reads a head of up to 512 bytes and lets detectFormat choose the
 * path. Every read goes through readLittleEndian or readBytesRange on the shared input field.
 * These set the shared eof flag rather than throwing, so loops test eof. The static worker field
 * acts as the cancel token: each loop continues only while worker is the current thread, so a new
 * start or clearWorker stops an older fetch.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class StreamFetcher implements Runnable {

  /**
   * Sixteen-byte identifier compared by detectFormat against the head of the reply and by
   * readObjectType against each object id; a match marks where parseHeaderObject begins.
   */
  private static final byte[] asfHeaderGuid = new byte[]{48, 38, -78, 117, -114, 102, -49, 17, -90, -39, 0, -86, 0, 98, -50, 108};
  /**
   * Set by checkAccess from the status reply for the current URL and cleared before each check.
   */
  public String errorMessage;
  private String url;
  /**
   * Set by any read that hits end of stream or throws, and by parsers that find a bad length;
   * every read and parse loop stops once it is true, so a failure ends parsing quietly.
   */
  private boolean eof;
  /**
   * Static, so it is shared by all instances; loops compare it with Thread.currentThread() to
   * detect that a newer fetch or clearWorker has replaced them.
   */
  private static Thread worker;
  private boolean cancelled;
  /**
   * Data packets still to read, loaded from the data object by parseHeaderObject and decremented
   * once per packet.
   */
  private long packetCount;
  /**
   * True after a reference file has been followed; applyRequestHeaders adds its headers only then,
   * and readPackets then expects an extra prefix before each packet.
   */
  public boolean redirected;
  private InputStream input;
  /**
   * Stream number whose payloads are forwarded to the canvas, taken from the video stream
   * properties; -1 means none yet and keeps stream-switch entries out of the request header.
   */
  private int selectedStream = -1;
  /**
   * Fixed packet size from the file properties, used as the packet length when a packet carries no
   * length field.
   */
  private int dataSize;
  private RangeInputStream prefetchStream;
  /**
   * Both this and bufferCount at zero mean one direct connection; any other values are passed to
   * RangeInputStream.
   */
  private int chunkKb;
  private int bufferCount;
  public boolean useCache;
  public boolean finished;
  private String fileType;
  /**
   * Milliseconds, replaced by readDelayHeader with a server-sent value clamped to 0..4000.
   */
  public int delayMs = 2000;
  private String postData;
  private int errorCode;
  /**
   * 33-byte packet filled from stream properties and metadata; whichever of parseStreamProperties
   * and parseMetadataRecords runs second sends it.
   */
  private byte[] pendingHeader;
  private int packetLength;
  /**
   * Eleven-byte stream description built by parseStreamProperties and sent together with
   * pendingHeader.
   */
  private byte[] streamHeader;
  /**
   * Body length of the metadata object after its 24-byte id and size, used as the byte budget in
   * parseMetadataRecords.
   */
  private int metadataSize;

  public void clearWorker() {
    worker = null;
  }

  /**
   * Plain fetch with no range buffering and no cache.
   */
  public int start(String target) {
    return startRanged(target, 0, 0, false);
  }

  /**
   * A non-null target resets the URL, post body and redirect state and stores the buffering
   * settings; a null target, as startPost passes, keeps the fields already set.
   */
  public int startRanged(String target, int chunk, int count, boolean cache) {
    if (target != null) {
      url = target;
      cancelled = true;
      postData = null;
      redirected = false;
    }
    // Applies only when at least one value is positive: chunk is raised to at least 1 and count to
    // at least 2, so (0, 1) becomes (1, 2). When both are zero or neither is positive, the values
    // pass through unchanged.
    if ((chunk != 0 || count != 0) && (chunk > 0 || count > 0)) {
      if (chunk < 1) {
        chunk = 1;
      }
      if (count < 2) {
        count = 2;
      }
    }
    if (target != null) {
      chunkKb = chunk;
      bufferCount = count;
      useCache = cache;
    }
    // Replacing the static worker makes the loops of any earlier fetch see they are no longer
    // current, so they exit.
    worker = new Thread(this);
    worker.start();
    return 0;
  }

  /**
   * Sets the URL and form body itself and forces a direct connection, then passes a null target so
   * startRanged keeps these values.
   */
  public int startPost(String target, String data) {
    postData = data;
    url = target;
    cancelled = false;
    chunkKb = 0;
    bufferCount = 0;
    startRanged(null, 0, 0, false);
    return 0;
  }

  /**
   * Builds a form-encoded report by type: types 1 and 2 add the current URL, types 2 and 3 add
   * client and platform details, and type 2 adds playback and page details. The report is posted
   * to s, or to the stats URL when s is null. The reply is returned as a string, one char per
   * byte, or empty when no connection opened.
   */
  public String sendStats(int i, String s) {
    if (s == null) s = OJV.statsUrl;
    String response = "";
    String query = "";
    if ((i == 1) || (i == 2) || ((i == 3))) {
      query += "e=1";
      query += "&rt=" + i;
    }
    if ((i == 1) || (i == 2)) {
      query += "&su=" + OJV.urlEncode(url.toLowerCase());
    }
    if ((i == 2) || ((i == 3))) {
      query += "&ctp=" + OJV.clientType + "&ctid=" + OJV.urlEncode(OJV.clientId);
      // Splits the version on its first and last dots, so "2.1.5" gives ctma "2" and ctmi "1".
      int first = OJV.version.indexOf(".");
      int last = OJV.version.lastIndexOf('.');
      String ctma = OJV.version.substring(0, first);
      String ctmi = OJV.version.substring(first + 1, last);
      query += "&ctma=" + ctma + "&ctmi=" + ctmi;
      String platform = System.getProperty("microedition.platform") + " " + "Profile/" + System.getProperty("microedition.profiles") + " " + "Configuration/" + System.getProperty("microedition.configuration");
      query += "&cp=" + OJV.urlEncode(platform);
      query += "&cl=" + System.getProperty("microedition.locale");
      if (i == 2) {
        query += "&gd=" + OJV.hspid;
        query += "&vdl=" + OJV.canvas.duration;
        query += "&vdv=" + OJV.canvas.frameDelay;
        // 1 when the fetch used ranged prefetching, 0 for a direct connection.
        int vtd = (chunkKb == 0 && bufferCount == 0) ? 0 : 1;
        query += "&vtd=" + vtd;
        if (OJV.browser.loadMode == PageManager.MODE_PUSH) {
          if (OJV.browser.contentId != null) {
            query += "&pt=" + OJV.urlEncode(OJV.browser.contentId);
          }
          query += "&ref=" + (OJV.browser.hasRestorablePage() ? 1 : 0);
        } else {
          query += "&ref=0";
        }
        query += "&dt=" + fileType;
      }
    }
    // openConnection reads url and postData, so both are swapped for the report and restored
    // afterwards, leaving the fetch state as it was.
    String savedPostData = postData;
    String savedUrl = url;
    postData = query;
    url = s;
    InputStream inputstream = openConnection();
    if (inputstream != null) {
      try {
        int k;
        while ((k = inputstream.read()) != -1) {
          response += (char) k;
        }
        inputstream.close();
        inputstream = null;
      } catch (Exception exception) {
        try {
          inputstream.close();
        } catch (Exception e) {
        }
      }
    }
    url = savedUrl;
    postData = savedPostData;
    return response;
  }

  public boolean applyRequestHeaders(HttpConnection httpconnection, int offset, int limit) {
    if (redirected) {
      try {
        String s = "no-cache,rate=1.000000,stream-time=0,stream-offset=4294967295:4294967295,request-context=1,max-duration=0";
        if (limit > 0) {
          s += ",max-length=" + limit;
        }
        if (offset > 0) {
          s += ",packet-offset=" + offset;
        }
        if (selectedStream != -1) {
          s += ",xPlayStrm=1";
          s += ",stream-switch-count=1";
          s += ",stream-switch-entry=ffff:" + selectedStream + ":0";
        }
        httpconnection.setRequestProperty("User-Agent", "NSPlayer/4.1.0.3928/Vidview JV2.0/" + OJV.getUserAgent());
        httpconnection.setRequestProperty("Pragma", s);
        return true;
      } catch (IOException e) {
      }
    }
    return false;
  }

  /**
   * Values above 4000 are clamped to 4000, so "6000" sets 4000; negative, missing or non-numeric
   * values leave delayMs unchanged.
   */
  public void readDelayHeader(HttpConnection httpconnection) {
    String delayValue = null;
    try {
      delayValue = httpconnection.getHeaderField("x-oplayo-d");
    } catch (IOException e) {
    }
    if (delayValue != null) {
      try {
        int delay = Integer.parseInt(delayValue);
        if (delay > 4000) {
          delay = 4000;
        }
        if (delay >= 0) {
          delayMs = delay;
        }
      } catch (NumberFormatException e) {
      }
    }
  }

  /**
   * Builds a one-item form, shows it at priority 2 and closes the screen object.
   */
  private void showAlert(String title, String text, String closeLabel) {
    UiScreen uiscreen = new UiScreen(null);
    uiscreen.initScreen(UiScreen.TYPE_FORM, title, null, closeLabel, 0);
    uiscreen.appendItem(text, null);
    uiscreen.showAlertWithPriority(null, 2);
    uiscreen.close(null);
  }

  /**
   * Returns false to make run stop. First it registers when no id is stored, or else queries the
   * startup URL once. Then it checks each external URL not yet visited, and it tests the stop flag
   * after each network call.
   */
  private boolean checkAccess() {
    if (OJV.hspid == null) {
      OJV.browser.updateWait(OJV.getString(62));
      String s = sendStats(3, null);
      int i = 0;
      try {
        // Replies have the form "code;value;"; the code is the text before the first semicolon,
        // and an empty or malformed reply gives 0, which counts as refusal.
        i = Integer.parseInt(s.substring(0, s.indexOf(";")));
      } catch (Exception e) {
        i = 0;
      }
      if (i == 910) {
        // The value lies between the first and last semicolons, so "910;abc;" stores "abc" in the
        // settings store.
        OJV.hspid = s.substring(s.indexOf(";") + 1, s.lastIndexOf(';'));
        OJV.store.putValue(RecordStorage.SETTINGS_STORE, RecordStorage.GUID_STORE, OJV.hspid);
      } else {
        OJV.browser.refreshWait();
        showAlert(OJV.getString(55), OJV.getString(66), OJV.getString(39));
        return false;
      }
    } else if (!OJV.loadingFlag) {
      OJV.loadingFlag = true;
      if (OJV.startupUrl.length() > 0) {
        String s1 = sendStats(0, OJV.startupUrl);
        if (s1 != null && s1.length() > 0) {
          OJV.pendingUrl = s1;
        }
      }
    }
    // The user may have stopped while the request ran, so this is tested after each network step.
    if (OJV.browser.stopped) {
      OJV.browser.refreshWait();
      return false;
    }
    errorMessage = null;
    // Internal and already visited URLs skip the check; code 900 records the URL so later fetches
    // of it skip the check too.
    if (!OJV.browser.isInternalUrl(url) && !OJV.isVisited(url)) {
      OJV.browser.updateWait(OJV.getString(48));
      String s2 = sendStats(1, null);
      try {
        int k = Integer.parseInt(s2.substring(0, s2.indexOf(";")));
        // Codes 901 to 903 only set errorMessage and 905 only shows the server text, and all of
        // these continue; 904, 906 and 907 alert and stop.
        if (k == 900) OJV.addVisitedKey(url);
        else if (k == 901) errorMessage = OJV.getString(67);
        else if (k == 902) errorMessage = OJV.getString(67);
        else if (k == 903) errorMessage = OJV.getString(68);
        else if (k == 904) {
          OJV.browser.refreshWait();
          showAlert(OJV.getString(55), OJV.getString(69), OJV.getString(39));
          return false;
        } else if (k == 905) showAlert(OJV.getString(71), s2.substring(s2.indexOf(";") + 1, s2.lastIndexOf(';')), OJV.getString(72));
        else if (k == 906) {
          OJV.browser.refreshWait();
          showAlert(OJV.getString(71), s2.substring(s2.indexOf(";") + 1, s2.lastIndexOf(';')), OJV.getString(39));
          return false;
        } else if (k == 907) {
          OJV.browser.refreshWait();
          showAlert(OJV.getString(55), OJV.getString(70), OJV.getString(39));
          return false;
        }
      } catch (Exception exception) {
        // A reply with no parseable code lets the fetch go on with no message.
        errorMessage = null;
      }
    }
    if (OJV.browser.stopped) {
      OJV.browser.refreshWait();
      return false;
    }
    return true;
  }

  /**
   * Worker-thread body. It checks access, opens input, classifies the head and delivers the
   * content. Then it closes input, sends the playback report and resets the canvas state.
   */
  public void run() {
    prefetchStream = null;
    finished = false;
    // An empty URL cannot be opened, so the error shows before any network call.
    if (url.length() == 0) {
      OJV.browser.showError(OJV.getString(58));
      return;
    }
    OJV.browser.updateWait(OJV.getString(48));
    // Access checks run only for http and https URLs and only while a stats URL is configured; on
    // refusal with a single page, that page is shown again.
    if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
      //check remote access
      if (OJV.statsUrl.length() > 0) {
        //check access
        if (!checkAccess()) {
          if (OJV.browser.pageCount() == 1) OJV.browser.showCurrent();
          return;
        }
      }
    }
    OJV.browser.updateWait(OJV.getString(48));
    if (chunkKb == 0 && bufferCount == 0) {
      input = openConnection();
    } else {
      prefetchStream = new RangeInputStream(url, this, chunkKb, bufferCount);
      new Thread(prefetchStream).start();
      input = prefetchStream;
    }
    if (input != null) {
      eof = false;
      // readBytesAt can return fewer bytes at end of stream, so the head is trimmed; a 300-byte
      // reply gives a 300-byte head, and an empty reply gives length 0.
      byte bytes[] = new byte[512];
      int bytesRead = readBytesAt(0, bytes);
      if (bytesRead < bytes.length) {
        byte b[] = bytes;
        bytes = new byte[bytesRead];
        System.arraycopy(b, 0, bytes, 0, bytesRead);
        b = null;
      }
      // For a reference file detectFormat also replaces url and input, and it returns 5 with input
      // already past the container header.
      int i = detectFormat(bytes);
      try {
        // If another fetch started meanwhile, this one delivers nothing and only cleans up.
        if (worker == Thread.currentThread()) {
          if (i == 1) {
            OJV.browser.setState(PageManager.STATE_VIDEO);
            streamRawData(bytes);
          } else if (i == 2) {
            OJV.browser.setState(PageManager.STATE_VIDEO);
            // The container header lies in the head bytes already consumed, so these are passed
            // together with input to a new RangeInputStream before readPackets parses.
            input = new RangeInputStream(this, bytes, input);
            bytes = null;
            readPackets();
          } else if (i == 5) {
            OJV.browser.setState(PageManager.STATE_VIDEO);
            bytes = null;
            // redirected makes readPackets skip header parsing, since detectFormat already parsed
            // it, and it is cleared once the packets are done.
            readPackets();
            redirected = false;
          } else if (i == 3) {
            // Text and images need the whole body from byte zero, so a prefetching stream is
            // replaced by a fresh direct connection and the head is emptied, which makes the body
            // read only once.
            if (chunkKb != 0 && bufferCount != 0) {
              prefetchStream.close();
              input = null;
              chunkKb = 0;
              bufferCount = 0;
              input = openConnection();
              bytes = null;
              bytes = new byte[0];
            }
            OJV.browser.setState(PageManager.STATE_PLAYLIST);
            deliverText(bytes);
          } else if (i == 4) {
            if (chunkKb != 0 && bufferCount != 0) {
              prefetchStream.close();
              input = null;
              chunkKb = 0;
              bufferCount = 0;
              input = openConnection();
              bytes = null;
              bytes = new byte[0];
            }
            OJV.browser.setState(PageManager.STATE_IMAGE);
            sendData(bytes);
          } else if (i == -1) {
            // -1 means unrecognised; -2, from an empty reply or a failed reference, falls into the
            // else branch with the same message.
            OJV.browser.showError(OJV.getString(57));
          } else {
            OJV.browser.showError(OJV.getString(57));
          }
        }
      } catch (OutOfMemoryError oomerror) {
        OJV.browser.showError(OJV.getString(26));
      }
      try {
        input.close();
      } catch (Exception exception) {
      }
      input = null;
      // The playback report is sent only if playback ran, with frameDelay positive; fileType "ASF"
      // marks both container paths and "MVQ" all others.
      if (OJV.canvas.frameDelay > 0L) {
        if (OJV.statsUrl.length() > 0) {
          fileType = "MVQ";
          if (i == 2 || i == 5) fileType = "ASF";
          String s = sendStats(2, null);
          int j = 0;
          try {
            j = Integer.parseInt(s.substring(0, s.indexOf(";")));
          } catch (Exception e) {
            j = 0;
          }
        }
      }
      // Resets the canvas timing so the next fetch starts fresh; finished, set during playback,
      // asks the canvas to quit.
      OJV.canvas.frameDelay = 0L;
      if (finished) {
        OJV.canvas.quit();
      }
      finished = false;
      OJV.browser.resumeIfStopped();
    }
  }

  /**
   * Reads the container header. Its id must give type 1, and its 64-bit size needs a zero high
   * half and a low half without the top bit. It reads the child count, skips one byte and requires
   * the next to be 2, then parses the children and the data object, which must give type 9.
   * Returns 0, -1 for a bad size or -2 for a wrong type.
   */
  private int parseHeaderObject() {
    packetCount = 0L;
    if (readObjectType() != 1) {
      return -2;
    }
    int j = readInt();
    if (readInt() != 0 || (j & 0x80000000) != 0) {
      return -1;
    }
    int objectCount = readInt();
    readByte();
    if (readByte() != 2) {
      return -2;
    }
    //parse the header's child objects
    parseObjects(objectCount);
    //stream data object
    int type = readObjectType();
    if (type != 9) {
      return -2;
    }
    int dataObjectSize = readInt();
    if (readInt() != 0 || (dataObjectSize & 0x80000000) != 0) {
      return -1;
    }
    readObjectType();
    // Packet count is a 64-bit little-endian value: low int first, high int shifted into the upper
    // 32 bits.
    packetCount = readInt() & ~0L | (long) readInt() << 32;
    // A redirected stream may report 0 packets, so the count is made effectively unbounded and the
    // loop ends on the 'E' prefix or at end of stream.
    if (packetCount == 0 && redirected) packetCount = Integer.MAX_VALUE;
    // Skips the two bytes that end the data object header, so the next byte begins the first
    // packet.
    readShort();
    return 0;
  }

  /**
   * Walks each data packet and its payloads, keeping only those of selectedStream. Whole objects,
   * or each sub-payload, go to the canvas with a six-byte prefix. An end packet follows when the
   * loop ends by count, end of stream or cancel.
   */
  private void readPackets() {
    byte packetBuffer[] = null;
    // When redirected, detectFormat already parsed the header, and input is positioned at the
    // packets.
    if (!redirected) if (parseHeaderObject() != 0) return;
    while (packetCount-- > 0 && !eof && worker == Thread.currentThread()) {
      // Redirected packets carry a prefix whose second byte is a kind letter: 'E' takes 8 bytes
      // and ends the loop, and any other kind takes 12 bytes.
      if (redirected) {
        readByte();
        char c = (char) (readByte() & 0xff);
        readByte();
        readByte();
        readInt();
        if (c == 'E') {
          packetCount = 0;
          continue;
        }
        readInt();
      }
      // If the top bit is set, the low nibble gives the count of extra bytes to skip before the
      // flags.
      int b7 = readByte();
      int ecd = (b7 & 0x80) / 128;
      int segmentinfo2 = 0;
      if (ecd == 1) {
        segmentinfo2 = b7 & 0xf;
        int ud = (b7 & 16) / 16;
        int segmentbyte = (b7 & 96) / 32;
        for (int k = 0; k < segmentinfo2; k++) {
          readByte();
        }
      }
      // Flags and property bytes: each 2-bit field gives, through fieldSize, the width of a later
      // field (0, 1, 2 or 4 bytes).
      b7 = readByte();
      int lpi = readByte();
      // segmentcount tracks bytes consumed in the packet so that a payload length can be taken as
      // the remainder. It starts at the two flag bytes plus, when the top bit was set, one byte
      // plus its skipped bytes: 2 skipped bytes give 5.
      int segmentcount = (ecd * (1 + segmentinfo2)) + 2;
      int cpf = b7 & 1;
      int olen = (b7 & 6) / 2;
      int plen = (b7 & 0x18) / 8;
      int slen = (b7 & 0x60) / 32;
      int stid = lpi & 3;
      int pid = (lpi & 0xc) / 4;
      int tid = (lpi & 0x30) / 16;
      int skey = (lpi & 0xc0) / 64;
      int pdata = 0;
      int npacket = 0;
      int tstamp = 0;
      int pdur = 0;
      // packetlen uses the slen code, and slen2, the padding length, uses the plen code; the names
      // differ from the codes that size them.
      int packetlen = readLittleEndian(fieldSize(slen));
      segmentcount += fieldSize(slen);
      int packetoffset = readLittleEndian(fieldSize(olen));
      segmentcount += fieldSize(olen);
      int slen2 = readLittleEndian(fieldSize(plen));
      segmentcount += fieldSize(plen);
      // A four-byte and a two-byte field are read only to keep the byte count right.
      int pdur2 = readInt();
      segmentcount += 4;
      int pab = pdur2;
      int plen2 = readShort();
      segmentcount += 2;
      int tid2 = 1;
      int skey2 = 0;
      // With the multiple-payload flag, the next byte holds the payload count in its low 6 bits
      // and the size code of each payload length in its top 2 bits; otherwise there is exactly one
      // payload.
      if (cpf == 1) {
        segmentinfo2 = readByte();
        segmentcount++;
        tid2 = segmentinfo2 & 63;
        skey2 = (segmentinfo2 & 192) / 64;
      }
      int subCount = 0;
      for (; tid2-- > 0 && !eof && worker == Thread.currentThread(); ) {
        // The stream number is masked to 7 bits, the same mask parseStreamProperties uses for
        // selectedStream.
        int maxlen = readLittleEndian(fieldSize(skey)) & 127;
        segmentcount += fieldSize(skey);
        int sid = 0;
        int npackets = 0;
        int packetsize = 0;
        int pid2 = 0;
        // This first value is overwritten at once; the field is read only to advance.
        pdata = readLittleEndian(fieldSize(tid));
        segmentcount += fieldSize(tid);
        //offset of this payload inside its media object
        pdata = readLittleEndian(fieldSize(pid));
        segmentcount += fieldSize(pid);
        tstamp = readLittleEndian(fieldSize(stid));
        segmentcount += fieldSize(stid);
        // A replicated-data length of 1 means the payload is a run of sub-payloads, each preceded
        // by a one-byte length and each a whole object.
        if (tstamp == 0x01) {
          //payload made of length-prefixed sub-payloads
          segmentinfo2 = readByte();
          segmentcount++;
          int dataLength = 0;
          if (cpf == 1) {
            dataLength = readLittleEndian(fieldSize(skey2));
            segmentcount += fieldSize(skey2);
          } else {
            // Without a per-payload length, the payload fills the rest of the packet: packetlen
            // 1000, 20 bytes consumed and 30 of padding leave 950.
            if (packetlen > 0) dataLength = packetlen - segmentcount - slen2;
            else dataLength = dataSize - segmentcount - slen2;
          }
          int consumed = 0;
          for (; consumed < dataLength && !eof && worker == Thread.currentThread(); ) {
            int subLength = readByte();
            segmentcount++;
            consumed++;
            if (maxlen == selectedStream) {
              // Each sub-payload is delivered at once behind the same six-byte prefix used for
              // whole objects.
              byte subPayload[] = new byte[subLength + 6];
              readBytesAt(6, subPayload);
              subPayload[0] = (byte) 16;
              subPayload[1] = (byte) 39;
              subPayload[2] = (byte) -1;
              subPayload[3] = (byte) 1;
              subPayload[4] = (byte) 0;
              subPayload[5] = (byte) 0x02;
              OJV.canvas.processPacket(subPayload);
              packetBuffer = null;
            } else {
              // Bytes of other streams are consumed and discarded to stay aligned.
              readLittleEndian(subLength);
            }
            segmentcount += subLength;
            consumed += subLength;
            subCount++;
            npacket++;
          }
          continue;
        }
        int objectSize = 0;
        // Length 0 carries no object size, so the payload counts as a whole object; 8 or more
        // holds the object size and a 4-byte value, and any extra bytes are skipped; lengths 2 to
        // 7 abandon the packet loop at once.
        if (tstamp == 0x00) {
        } else if (tstamp >= 0x08) {
          //media object size and time, the rest is skipped
          objectSize = readInt();
          segmentcount += 4;
          readInt();
          segmentcount += 4;
          for (int n = 0; n < tstamp - 8; n++) {
            readByte();
            segmentcount++;
          }
        } else {
          //error
          return;
        }
        if (cpf == 1) {
          segmentinfo2 = readLittleEndian(fieldSize(skey2));
          segmentcount += fieldSize(skey2);
        } else if (packetlen > 0) {
          segmentinfo2 = packetlen - segmentcount - slen2;
        } else {
          segmentinfo2 = dataSize - segmentcount - slen2;
        }
        // With no object size given, the object is taken to be this payload alone.
        if (objectSize == 0) objectSize = segmentinfo2;
        if (maxlen == selectedStream) {
          // Fragments of one object build up in a buffer sized objectSize plus 6, each written at
          // 6 plus its offset. An object of 3000 bytes in fragments of 1400, 1400 and 200 is
          // delivered after the third, since 2800 + 200 = 3000.
          if (packetBuffer == null) {
            packetBuffer = new byte[objectSize + 6];
          }
          readBytesRange(6 + pdata, segmentinfo2, packetBuffer);
          // Only the first fragment, at offset 0, writes the prefix, so later fragments never
          // overwrite it.
          if (pdata == 0) {
            packetBuffer[0] = (byte) 16;
            packetBuffer[1] = (byte) 39;
            packetBuffer[2] = (byte) -1;
            packetBuffer[3] = (byte) 1;
            packetBuffer[4] = (byte) 0;
            packetBuffer[5] = (byte) 0x02;
          }
          if (pdata + segmentinfo2 == objectSize) {
            OJV.canvas.processPacket(packetBuffer);
            packetBuffer = null;
          }
        } else {
          readLittleEndian(segmentinfo2);
        }
        segmentcount += segmentinfo2;
        npacket++;
      }
      // Padding at the end of the packet is discarded.
      if (slen2 > 0) readLittleEndian(slen2);
    }
    //send EOS packet
    byte eosPacket[] = new byte[6];
    eosPacket[0] = (byte) 16;
    eosPacket[1] = (byte) 39;
    eosPacket[2] = (byte) -1;
    eosPacket[3] = (byte) 1;
    eosPacket[4] = (byte) 0;
    eosPacket[5] = (byte) 99;
    OJV.canvas.processPacket(eosPacket);
    packetBuffer = null;
  }

  // number of bytes for a 2-bit length type
  private int fieldSize(int type) {
    // Size codes 0, 1 and 2 mean that many bytes, and code 3 means 4 bytes.
    if (type == 3) return 4;
    else return type;
  }

  /**
   * Reads the given number of child objects, dispatching on the code from readObjectType; other
   * types are skipped by size. Each handler runs after the 16-byte id is consumed, so it reads the
   * 8-byte size next.
   */
  private void parseObjects(int remain) {
    for (int j = 0; j < remain; j++) {
      int expected = 0;
      int type = readObjectType();
      if (type == 2) {
        // File Properties Object
        expected = parseFileProperties();
      } else if (type == 3) {
        // Stream Properties Object
        expected = parseStreamProperties();
      } else if (type == 4) {
        // Header Extension Object
        expected = parseHeaderExtension();
      } else {
        // different format object/unknown objects
        expected = skipObject();
      }
    }
  }

  /**
   * The size counts the whole object, so the 16-byte id and the 8-byte size already read are
   * subtracted; a 100-byte object skips 76.
   */
  private int skipObject() {
    int j = readInt();
    if (readInt() != 0 || (j & 0x80000000) != 0) return -1;
    readLittleEndian(j - 24);
    return 0;
  }

  /**
   * Fixed layout: after the 16-byte id it skips fourteen ints (56 bytes), keeps the next int as
   * dataSize and skips one more.
   */
  private int parseFileProperties() {
    int j = readInt();
    if (readInt() != 0 || (j & 0x80000000) != 0) {
      return -1;
    }
    int k = j;
    readObjectType();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    dataSize = readInt();
    readInt();
    return 0;
  }

  /**
   * For a type 7 stream it records the stream number and builds the header packets from width and
   * height. Other streams are skipped by size less the 78 bytes read: 24 of id and size, two
   * 16-byte ids, four ints, a short and an int.
   */
  private int parseStreamProperties() {
    int j = readInt();
    if (readInt() != 0 || (j & 0x80000000) != 0) {
      return -1;
    }
    int k = j;
    int streamType = readObjectType();
    readObjectType();
    readInt();
    readInt();
    readInt();
    readInt();
    int streamId = readShort();
    streamId = streamId & 0x7f;
    readInt();
    // strype is the size of a structure that starts with itself; 40 bytes of it are read as
    // fields, and the rest is skipped, so 48 leaves 8. A value below 40 or above the object size
    // stops parsing.
    if (streamType == 7) {
      selectedStream = streamId;
      int value = readInt();
      value = readInt();
      value = readByte();
      value = readShort();
      int strype = readInt();
      value = strype;
      int width = readInt();
      int height = readInt();
      value = readShort();
      packetLength = readShort();
      value = readInt();
      value = readInt();
      value = readInt();
      value = readInt();
      value = readInt();
      value = readInt();
      //discard the rest of the format data
      if (strype < 40 || strype > k) {
        eof = true;
        return -1;
      }
      readBytesAt(0, new byte[strype - 40]);
      // dirty is true when metadata parsing already created pendingHeader; then both packets are
      // sent here, and otherwise parseMetadataRecords sends them later.
      boolean dirty = true;
      if (pendingHeader == null) {
        pendingHeader = new byte[33];
        dirty = false;
      }
      // Width and height are stored as 16-bit little-endian pairs, so width 176 gives bytes 176
      // and 0.
      pendingHeader[0] = (byte) 0;
      pendingHeader[1] = (byte) 0;
      pendingHeader[2] = (byte) 1;
      pendingHeader[3] = (byte) (width & 0xff);
      pendingHeader[4] = (byte) ((width & 0xff00) >> 8);
      pendingHeader[5] = (byte) (height & 0xff);
      pendingHeader[6] = (byte) ((height & 0xff00) >> 8);
      pendingHeader[21] = (byte) 0xff;
      if (dirty) {
        OJV.canvas.processPacket(pendingHeader);
        pendingHeader = null;
      }
      streamHeader = new byte[11];
      streamHeader[0] = (byte) 16;
      streamHeader[1] = (byte) 39;
      streamHeader[2] = (byte) 0xff;
      streamHeader[3] = (byte) 0x01;
      streamHeader[4] = (byte) 0;
      streamHeader[5] = (byte) 0x01;
      streamHeader[6] = (byte) (width & 0xff);
      streamHeader[7] = (byte) ((width & 0xff00) >> 8);
      streamHeader[8] = (byte) (height & 0xff);
      streamHeader[9] = (byte) ((height & 0xff00) >> 8);
      // Byte 10 becomes 0x04 only when the short read into packetLength equals 12.
      if (packetLength == 12) streamHeader[10] = (byte) 0x04;
      else streamHeader[10] = (byte) 0x00;
      if (dirty) {
        OJV.canvas.processPacket(streamHeader);
        streamHeader = null;
      }
    } else {
      readLittleEndian(k - 78);
    }
    return 0;
  }

  /**
   * The extension header reads 46 bytes: 24 of id and size, a 16-byte id, a short and an int.
   * Sub-objects are then read until offset reaches the object size. Type 10 goes to
   * parseMetadataRecords and others are skipped; a sub-object that overruns the size fails with
   * -1.
   */
  private int parseHeaderExtension() {
    int j = readInt();
    int k = readInt();
    if (k != 0 || (j & 0x80000000) != 0) {
      return -1;
    }
    int l = j;
    readObjectType();
    int m = readShort();
    m = readInt();
    for (int offset = 46; offset < l && !eof && worker == Thread.currentThread(); ) {
      int objectType = readObjectType();
      int size = readInt();
      int sizeHigh = readInt();
      if (sizeHigh != 0 || (size & 0x80000000) != 0) {
        return -1;
      }
      if (objectType == 10) {
        metadataSize = size - 24;
        parseMetadataRecords();
      } else {
        readLittleEndian(size - 24);
      }
      // With size 100, one sub-object of 54 brings offset from 46 to 100 and ends the loop.
      offset += size;
      if (offset > l) {
        return -1;
      }
    }
    return 0;
  }

  /**
   * Each record has a 12-byte header: two shorts read and ignored, the name length, the value type
   * and a 4-byte value length. Lengths are checked against the remaining budget before arrays are
   * allocated.
   */
  private int parseMetadataRecords() {
    int recordCount = readShort();
    int remaining = metadataSize - 2;
    boolean dirty = true;
    if (pendingHeader == null) {
      pendingHeader = new byte[33];
      dirty = false;
    }
    for (int i = 0; i < recordCount; i++) {
      int stream = readShort();
      stream = readShort();
      int namelen = readShort(); //metadata name length
      int valtype = readShort();
      int vallen = readInt(); //metadata value length
      remaining -= 12;
      // With 100 bytes left before a record, the header leaves 88; a name of 10 and a value of 80
      // fail, since 80 > 78, and parsing stops.
      if (vallen < 0 || namelen > remaining || vallen > remaining - namelen) {
        eof = true;
        break;
      }
      remaining -= namelen + vallen;
      byte name[] = new byte[namelen];
      readBytesAt(0, name);
      byte value[] = new byte[vallen];
      readBytesAt(0, value);
      String key = "";
      // Zero bytes are dropped, so a name stored with a zero after each character reads as its
      // plain letters.
      for (int n = 0; n < name.length; n++) if (name[n] != 0) key += (char) name[n];
      if (key.startsWith("PN")) {
        if (value.length >= 2) {
          pendingHeader[7] = value[0];
          pendingHeader[8] = value[1];
        }
      } else if (key.startsWith("SV")) {
        if (value.length >= 2) {
          pendingHeader[17] = value[0];
          pendingHeader[18] = value[1];
        }
      } else if (key.startsWith("PV")) {
        if (value.length >= 2) {
          pendingHeader[9] = value[0];
          pendingHeader[10] = value[1];
        }
      } else if (key.startsWith("EV")) {
        // Records too short for the slot are skipped, but their bytes were already read, so
        // alignment holds.
        if (value.length < 4) continue;
        pendingHeader[13] = value[0];
        pendingHeader[14] = value[1];
        pendingHeader[15] = value[2];
        pendingHeader[16] = value[3];
      } else if (key.startsWith("VQ")) {
        OJV.canvas.feedData(value, 0, value.length, 0);
      } else if (key.startsWith("AD")) {
        OJV.canvas.feedData(value, 0, value.length, 3);
      } else if (key.startsWith("CB")) {
        OJV.canvas.feedData(value, 0, value.length, 4);
      }
      name = null;
      value = null;
    }
    // When parseStreamProperties ran first, both header packets are complete now and are sent in
    // order.
    if (dirty) {
      OJV.canvas.processPacket(pendingHeader);
      pendingHeader = null;
      OJV.canvas.processPacket(streamHeader);
      streamHeader = null;
    }
    return 0;
  }

  /**
   * Reads 16 bytes and compares them with seven known ids in turn, returning the small code the
   * parsers switch on, or -1 for no match.
   */
  private int readObjectType() {
    byte file[] = new byte[]{-95, -36, -85, -116, 71, -87, -49, 17, -114, -28, 0, -64, 12, 32, 83, 101};
    byte audio[] = new byte[]{-111, 7, -36, -73, -73, -87, -49, 17, -114, -26, 0, -64, 12, 32, 83, 101};
    byte extension[] = new byte[]{-75, 3, -65, 95, 46, -87, -49, 17, -114, -29, 0, -64, 12, 32, 83, 101};
    byte video[] = new byte[]{-64, -17, 25, -68, 77, 91, -49, 17, -88, -3, 0, -128, 95, 92, 68, 43};
    byte data[] = new byte[]{54, 38, -78, 117, -114, 102, -49, 17, -90, -39, 0, -86, 0, 98, -50, 108};
    byte metadata[] = new byte[]{-22, -53, -8, -59, -81, 91, 119, 72, -124, 103, -86, -116, 68, -6, 76, -54};
    byte tmp[] = new byte[16];
    int i = readBytesAt(0, tmp);
    if (i == -1) return -1;
    if (matchBytes(tmp, asfHeaderGuid)) return 1;
    if (matchBytes(tmp, file)) return 2;
    if (matchBytes(tmp, audio)) return 3;
    if (matchBytes(tmp, extension)) return 4;
    if (matchBytes(tmp, video)) return 7;
    if (matchBytes(tmp, data)) return 9;
    if (matchBytes(tmp, metadata)) return 10;
    return -1;
  }

  /**
   * Compares only match.length bytes, so it works as a prefix test, such as the 8-byte
   * pngSignature against a head of 16 or more; test must be at least that long.
   */
  private boolean matchBytes(byte test[], byte match[]) {
    for (int j = 0; j < match.length; j++) if ((test[j] & 0xff) != (match[j] & 0xff)) return false;
    return true;
  }

  /**
   * Only a ranged fetch has a prefetch stream; a direct connection always reports false.
   */
  public boolean hasBufferedData() {
    if (prefetchStream != null) {
      return prefetchStream.startBuffering();
    } else {
      return false;
    }
  }

  /**
   * Each frame is byte 127, byte 126, an int, an int length and that many body bytes, and the body
   * goes to the canvas. A wrong marker sets eof and ends the stream.
   */
  private void streamRawData(byte head[]) {
    int i = 0;
    int j = 0;
    int k = 0;
    byte chunk[] = null;
    input = new RangeInputStream(this, head, input);
    chunk = null;
    int l = 0;
    for (; !eof && worker == Thread.currentThread(); ) {
      try {
        checkMarker(1);
        if (!eof) {
          checkMarker(2);
        }
        if (!eof) {
          i = readInt();
        }
        if (!eof) {
          j = readInt();
        }
        if (!eof && j > 0) {
          chunk = new byte[j];
          readBytesAt(0, chunk);
        }
        if (!eof) {
          OJV.canvas.processPacket(chunk);
        }
      } catch (Exception e) {
        break;
      } catch (Error e) {
        break;
      }
    }
  }

  private void sendData(byte head[]) {
    byte content[] = readRemaining(head);
    OJV.canvas.showImage(content);
  }

  /**
   * Appends 100-byte reads to the head until end of stream or cancel, copying into a new array
   * each time: a 512-byte head plus one read of 100 gives 612 bytes.
   */
  private byte[] readRemaining(byte head[]) {
    byte result[] = head;
    if (!eof) {
      byte chunk[] = new byte[100];
      int k = 0;
      while (!eof && worker == Thread.currentThread()) {
        if ((k = readBytesAt(0, chunk)) > 0) {
          byte previous[] = result;
          result = new byte[previous.length + k];
          System.arraycopy(previous, 0, result, 0, previous.length);
          System.arraycopy(chunk, 0, result, previous.length, k);
          previous = null;
        }
      }
      chunk = null;
    }
    return result;
  }

  /**
   * If UTF-8 decoding is unavailable, s stays null and is passed on as is.
   */
  private void deliverText(byte head[]) {
    String s = null;
    byte content[] = readRemaining(head);
    try {
      s = new String(content, "UTF-8");
    } catch (UnsupportedEncodingException unsupportedencodingexception) {
      unsupportedencodingexception.printStackTrace();
    }
    OJV.browser.open(s, url);
  }

  /**
   * k = 1 expects byte 127 and k = 2 byte 126. End of stream returns without setting eof, and the
   * next readInt then sets it; any other byte sets eof.
   */
  private void checkMarker(int k) throws IOException {
    byte reference = (byte) 127;
    if (k == 2) reference = (byte) 126;
    int type = -1;
    if (input != null) {
      type = input.read();
    }
    if (type != reference) {
      if (type == -1) {
        return;
      }
      eof = true;
    }
  }

  private int readByte() {
    return readLittleEndian(1);
  }

  private int readShort() {
    return readLittleEndian(2);
  }

  private int readInt() {
    return readLittleEndian(4);
  }

  /**
   * Builds a value least significant byte first, so bytes 0x10, 0x27 give 0x2710 = 10000. Counts
   * above 4 only skip bytes, since the shift wraps and such callers drop the result. It stops
   * early on end of stream, error or cancel and returns the partial value.
   */
  private int readLittleEndian(int k) {
    if (k == 0) {
      return 0;
    }
    int i = 0;
    for (int j = 0; j < k && input != null && !eof && worker == Thread.currentThread(); ) {
      try {
        int value = input.read();
        if (value == -1) {
          eof = true;
        } else {
          i |= value << j * 8;
          j++;
        }
      } catch (Exception e) {
        eof = true;
        break;
      }
    }
    return i;
  }

  /**
   * Opens the current URL and returns its body stream, or null. A file URL loads a bundled
   * resource, while http and https retry in a loop, posting postData unless redirected. A non-OK
   * reply from the stats or startup URL returns null with no error shown, and from any other URL
   * it reports error 100. Exceptions count as failures, and the tenth reports error 104.
   */
  private InputStream openConnection() {
    InputStream inputstream = null;
    OutputStream outputstream = null;
    HttpConnection httpconnection = null;
    int responseCode = -1;
    boolean connecting = true;
    String target = url;
    if (url.toLowerCase().startsWith("file://")) {
      inputstream = getClass().getResourceAsStream(url.substring(6));
    } else if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
      int failures = 0;
      while (connecting) {
        try {
          if (postData != null && !redirected) {
            httpconnection = (HttpConnection) Connector.open(target, Connector.READ_WRITE, true);
            httpconnection.setRequestMethod(HttpConnection.POST);
            OJV.setRequestHeaders(httpconnection);
            httpconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpconnection.setRequestProperty("Connection", "close");
            outputstream = httpconnection.openOutputStream();
            // write post data
            outputstream.write(postData.getBytes());
          } else {
            httpconnection = (HttpConnection) Connector.open(target, Connector.READ, true);
            httpconnection.setRequestMethod(HttpConnection.GET);
            OJV.setRequestHeaders(httpconnection);
            applyRequestHeaders(httpconnection, 0, 0);
            httpconnection.setRequestProperty("Connection", "close");
          }
          if (httpconnection == null || (responseCode = httpconnection.getResponseCode()) != HttpConnection.HTTP_OK) {
            readDelayHeader(httpconnection);
            // && binds tighter than ||, so 301, 302 and 307 are followed only without post data,
            // while 303 is always followed.
            if ((responseCode == HttpConnection.HTTP_MOVED_PERM || responseCode == HttpConnection.HTTP_TEMP_REDIRECT || responseCode == HttpConnection.HTTP_MOVED_TEMP) && postData == null || responseCode == HttpConnection.HTTP_SEE_OTHER) {
              //support multiple redirection step
              target = httpconnection.getHeaderField("Location");
              if (responseCode == HttpConnection.HTTP_MOVED_PERM) {
                url = target;
              }
              // The follow-up request is a GET; only 301 also updates url, so later fetches go
              // straight to the new address.
              postData = null;
              if (outputstream != null) outputstream.close();
              outputstream = null;
              httpconnection.close();
              httpconnection = null;
            } else {
              if (httpconnection != null) {
                try {
                  httpconnection.close();
                  httpconnection = null;
                } catch (IOException exception) {
                }
              }
              // When the stats URL fails after an id exists, statsUrl is emptied, which turns off
              // later reports and the access checks in run.
              if (target.equals(OJV.statsUrl) || target.equals(OJV.startupUrl)) {
                if (target.equals(OJV.statsUrl)) {
                  if (OJV.hspid != null) OJV.statsUrl = "";
                }
                // no error shown for the stats URLs
                return null;
              } else {
                errorCode = 100;
                // Clearing worker also cancels the loops of this fetch, since they compare it with
                // the current thread.
                worker = null;
                connecting = false;
                OJV.browser.showError(OJV.getString(58));
                return null;
              }
            }
          } else {
            readDelayHeader(httpconnection);
            // This header names the next target. With Content-Length 0 the connection is closed
            // and the loop reconnects there as a GET; with a missing or non-numeric length the
            // current body is used.
            String xoplayo = httpconnection.getHeaderField("x-oplayo");
            if (xoplayo != null) {
              target = httpconnection.getHeaderField("x-oplayo");
              try {
                int contentLength = Integer.parseInt(httpconnection.getHeaderField("Content-Length"));
                if (contentLength == 0) {
                  if (outputstream != null) outputstream.close();
                  outputstream = null;
                  httpconnection.close();
                  httpconnection = null;
                  postData = null;
                  continue;
                }
              } catch (Exception e) {
              }
            }
            inputstream = httpconnection.openInputStream();
            connecting = false;
          }
        } catch (Exception exception) {
          if (inputstream != null) {
            try {
              inputstream.close();
              inputstream = null;
            } catch (IOException ioexception) {
            }
          }
          if (httpconnection != null) {
            try {
              httpconnection.close();
              httpconnection = null;
            } catch (IOException ioexception2) {
            }
          }
          if (target.equals(OJV.statsUrl) || target.equals(OJV.startupUrl)) {
            // no error shown for the stats URLs
            return null;
          } else {
            // Failures are counted per call, and the loop retries immediately with no pause.
            failures++;
            if (failures >= 10) {
              errorCode = 104;
              worker = null;
              failures = 0;
              OJV.browser.showError(OJV.getString(59));
              return null;
            }
          }
        }
      }
    }
    // The request body is finished once the response arrives; the connection stays open only while
    // its input stream is returned.
    if (outputstream != null) {
      try {
        outputstream.close();
      } catch (IOException e) {
      }
      outputstream = null;
    }
    if (httpconnection != null && inputstream == null) {
      try {
        httpconnection.close();
        httpconnection = null;
      } catch (IOException ioexception3) {
      }
    }
    return inputstream;
  }

  /**
   * Fills buffer from index k to its end and returns the number of bytes read.
   */
  private int readBytesAt(int k, byte buffer[]) {
    return readBytesRange(k, buffer.length - k, buffer);
  }

  /**
   * Reads l bytes into buffer starting at index k, looping over short reads; k = 6 and l = 100
   * fill indices 6 to 105. A result below l means end of stream or an error, and eof is then set.
   */
  private int readBytesRange(int k, int l, byte buffer[]) {
    int i = 0;
    for (; i < l && !eof; ) {
      int j = -1;
      try {
        if (input != null) {
          j = input.read(buffer, i + k, l - i);
        }
        if (j != -1) {
          i += j;
        } else {
          eof = true;
          return i;
        }
      } catch (Exception e) {
        eof = true;
        break;
      }
    }
    if (i == -1) {
      eof = true;
    }
    return i;
  }

  /**
   * Returns -2 for an empty head, -1 for one under 16 bytes or unknown content, 1 for the raw
   * frame markers, 2 for the container header, 4 when pngSignature matches, 5 when a reference
   * file was followed, and 3 for text containing "playlist".
   */
  private int detectFormat(byte head[]) {
    if (head.length < 16) {
      if (head.length == 0) return -2;
      else return -1;
    }
    byte pngSignature[] = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    if ((head[0] & 0xff) == 127 && (head[1] & 0xff) == 126) return 1;
    if (matchBytes(head, asfHeaderGuid)) {
      return 2;
    }
    if (matchBytes(head, pngSignature)) {
      return 4;
    }
    String s = null;
    try {
      s = new String(head, "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
      return -1;
    }
    if (s != null) {
      int index = s.indexOf("[Reference]");
      if (index == 0) {
        int from = s.indexOf("http://");
        if (from == -1) return -1;
        int to = s.indexOf('\n', from);
        url = s.substring(from, to == -1 ? s.length() : to).trim();
        s = null;
        redirected = true;
        if (input != null) {
          try {
            input.close();
          } catch (IOException ioexception) {
          }
          input = null;
        }
        selectedStream = -1;
        // connect to redirected url
        input = openConnection();
        if (input == null) return -2;
        eof = false;
        // Discards the first 12 bytes of the reply, then parses the container header to learn
        // dataSize, selectedStream and packetCount.
        int seekCommand = readLittleEndian(12);
        int match = parseHeaderObject();
        // connect back
        if (input != null) {
          try {
            input.close();
          } catch (IOException ioexception) {
          }
          input = null;
        }
        // Input was just closed, so this always reconnects through a RangeInputStream, with 3
        // standing in for any zero setting.
        if (input == null) {
          int off = chunkKb;
          int len = bufferCount;
          if (off == 0) off = 3;
          if (len == 0) len = 3;
          prefetchStream = new RangeInputStream(url, this, off, len);
          new Thread(prefetchStream).start();
          input = prefetchStream;
        }
        if (input != null) {
          eof = false;
        }
        return 5;
      } else if (s.indexOf("playlist") > -1) {
        return 3;
      }
    }
    return -1;
  }

}
