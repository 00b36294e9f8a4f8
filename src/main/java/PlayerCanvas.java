/*
 * Plays a video stream or shows one still picture on a full-screen canvas, fed with packets from a
 * loader. processPacket reads a two-byte packet type: a header packet is checked by
 * parseHeaderFields and starts a session, while data packets go to decodeFrame, which sets up,
 * feeds or runs a FrameDecoder and paces frames by their delays. Each decoded frame goes through
 * setPixels and is painted centred, after which the decoding thread blocks while the waiting flag
 * is set; the play, pause and stop commands toggle that flag from the UI thread. startPlayback and
 * releaseResources bracket a session through the started flag, and exit runs its work once until
 * the next start.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerCanvas
    extends FullCn implements CommandListener, DisplayProvider
{

    /**
     * Created in startPlayback for streamed data and dropped in releaseResources; decodeFrame
     * skips subtypes 1, 2 and 5 while it is null.
     */
    private FrameDecoder decoder;
    private boolean resetPending;
    private boolean ended;
    /**
     * Set to 3 by a failed header check; later checks in parseHeaderFields are skipped and
     * processPacket does not start playback while it is above 0.
     */
    private int errorState;
    /**
     * Whole 32-bit header word; masked with 0xffffff00 and compared to 256, it decides whether a
     * decoder is created and whether frames are decoded.
     */
    private int encoderVersion = 0;
    /**
     * Pause flag: while true the decoding thread loops in decodeFrame, sleeping 250 ms per check,
     * after showing its current frame.
     */
    private boolean waiting;
    /**
     * Permille for the progress bar, or -1 for no bar; setProgress sets it only for one
     * synchronous repaint.
     */
    private int progress;
    /**
     * True while playback runs with the close command shown; hideNotify pauses only in this state.
     */
    private boolean menuVisible;
    /**
     * One-shot flags, so the background is cleared once for the loading text and once before the
     * first frame rather than on every repaint; startPlayback resets both.
     */
    private boolean messageShown;
    private boolean frameShown;
    public long duration;
    /**
     * Delay in milliseconds of the latest frame, taken from each subtype-2 data packet.
     */
    public long frameDelay;
    private long startTime;
    /**
     * Time the last frame was due; decodeFrame sleeps until this plus the next frame's delay.
     */
    private long nextFrameTime;
    private long totalWaitTime;
    private int segmentCount;
    private int frameCount;
    /**
     * True for a stream fed by packets, false for a single still image; it picks the command set
     * and whether a decoder is made.
     */
    private boolean dataPending;
    private short[] samples;
    private int[] pixels;
    private Image frameImage;
    private int frameWidth;
    private int frameHeight;
    private int screenWidth;
    private int screenHeight;
    private final Command closeCommand;
    private final Command resumeCommand;
    private final Command playCommand;
    private final Command skipCommand;
    private final Command nextCommand;
    private final Command cancelCommand;
    private CommandDispatcher commandListener;
    private String[] messageLines;
    private boolean messageWrapped;
    private String loadingText;
    private String warningText;
    private boolean exitRequested;
    private boolean started;
    /**
     * Makes the next paint clear the screen once; set when play ends a pause.
     */
    private boolean clearScreen = false;

    public PlayerCanvas()
    {
        // Cached here and refreshed on each paint, since parseHeaderFields compares stream
        // dimensions with it.
        screenWidth = getWidth();
        screenHeight = getHeight();
        closeCommand = new Command(OJV.getString(40), Command.STOP, 1);
        resumeCommand = new Command(OJV.getString(41), Command.OK, 1);
        playCommand = new Command(OJV.getString(42), Command.OK, 1);
        skipCommand = new Command(OJV.getString(72), Command.BACK, 1);
        nextCommand = new Command(OJV.getString(43), Command.OK, 1);
        cancelCommand = new Command(OJV.getString(28), Command.BACK, 1);
        // Only close is shown until resetCommands picks the set for the content.
        addCommand(closeCommand);
        commandListener = new CommandDispatcher(this);
        setCommandListener(commandListener);
        waiting = false;
        frameImage = null;
        progress = -1;
        loadingText = OJV.getString(45);
        warningText = OJV.getString(60);
    }

    /**
     * Called when the canvas leaves the screen; pausing holds the decoding thread in its wait loop
     * until play is chosen.
     */
    public void hideNotify()
    {
        if(menuVisible)
            pause();
    }

    private void fillBackground(Graphics g)
    {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void paint(Graphics g)
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        if(clearScreen)
        {
            clearScreen = false;
            fillBackground(g);
        }
        // Until any picture or pixel data exists, the loading text is drawn once on white, about
        // 10 pixels above the vertical middle.
        if(!messageShown && frameImage == null && samples == null && pixels == null)
        {
            messageShown = true;
            fillBackground(g);
            g.setColor(0, 0, 0);
            g.drawString(loadingText, 5, (screenHeight >> 1) - 10, 0);
        }
        if(frameImage != null)
        {
            if(!frameShown)
            {
                frameShown = true;
                fillBackground(g);
            }
            // Centred: a 100-pixel-wide image on a 240-pixel screen is drawn at x = 70.
            g.drawImage(frameImage, (screenWidth - frameImage.getWidth()) / 2, (screenHeight - frameImage.getHeight()) / 2, 0);
        } else
        if(pixels != null)
        {
            if(!frameShown)
            {
                frameShown = true;
                fillBackground(g);
            }
            // Shifts bind looser than subtraction, so the offsets are (screen - frame) / 2,
            // rounded down; the pixel array is read with frameWidth as its row length.
            g.drawRGB(pixels, 0, frameWidth, screenWidth - frameWidth >> 1, screenHeight - frameHeight >> 1, frameWidth, frameHeight, false);
        }
        // Bar along the bottom edge with a tenth of the width free on each side: at width 240 the
        // frame starts at x 24 and is 192 wide, and progress 500 fills 500 * 186 / 1000 = 93
        // pixels.
        if(progress > -1)
        {
            if(progress > 1000)
                progress = 1000;
            int i = getWidth() / 10;
            g.setColor(255, 255, 255);
            g.drawRect(i, getHeight() - 12, getWidth() - 2 * i, 9);
            g.drawRect(i + 2, (getHeight() - 12) + 2, (getWidth() - 2 * i) - 4, 5);
            g.setColor(0);
            g.drawRect(i + 1, (getHeight() - 12) + 1, (getWidth() - 2 * i) - 2, 7);
            g.setColor(0xff00ff00);
            g.fillRect(i + 3, (getHeight() - 12) + 3, (progress * ((getWidth() - 2 * i) - 6)) / 1000, 4);
        }
        // The loader's error text is split once into lines fitting the width and kept until
        // startPlayback clears messageWrapped; at most the first two lines are drawn, small and
        // red.
        if(frameImage == null && OJV.loader != null && OJV.loader.errorMessage != null)
        {
            if(!messageWrapped)
            {
                messageWrapped = true;
                messageLines = OJV.splitText(OJV.loader.errorMessage, g.getFont().stringWidth(OJV.loader.errorMessage), getWidth());
            }
            g.setColor(255, 0, 0);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(messageLines[0], 1, 1, 0);
            if(messageLines[1] != null)
                g.drawString(messageLines[1], 1, g.getFont().getHeight(), 0);
        }
    }

    /**
     * Called by decodeFrame after each rendered frame. After the first frame it sets waiting, so
     * playback holds on that frame; play is offered now unless hasBufferedData reports true, in
     * which case setProgress adds it when buffering reaches 1000.
     */
    public void setPixels(int[] array)
    {
        pixels = array;
        if(frameCount == 1)
        {
            if(!OJV.loader.hasBufferedData())
                addCommand(playCommand);
            waiting = true;
        }
        // serviceRepaints makes the frame paint before decodeFrame moves on.
        repaint();
        serviceRepaints();
    }

    /**
     * Resume calls pause, play resumes or reloads, skip and cancel exit without advancing, next
     * exits and advances.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if(command == closeCommand)
            stop();
        else
        if(command == skipCommand || command == cancelCommand)
            exit(false);
        else
        if(command == nextCommand)
            exit(true);
        else
        if(command == resumeCommand)
            pause();
        else
        if(command == playCommand)
            play();
    }

    /**
     * Removes every command this canvas uses and adds at most the two given; removing an absent
     * command has no effect in LCDUI, so the current set does not matter.
     */
    private void setCommands(Command first, Command second)
    {
        removeCommand(closeCommand);
        removeCommand(resumeCommand);
        removeCommand(playCommand);
        removeCommand(skipCommand);
        removeCommand(nextCommand);
        removeCommand(cancelCommand);
        if(first != null)
            addCommand(first);
        if(second != null)
            addCommand(second);
        repaint();
        serviceRepaints();
    }

    /**
     * Idle command set: close while a stream is loaded, next and cancel when the browser has a
     * next item, otherwise skip alone.
     */
    private void resetCommands()
    {
        menuVisible = false;
        if(dataPending)
            setCommands(null, closeCommand);
        else
        if(OJV.browser.hasNext)
            setCommands(nextCommand, cancelCommand);
        else
            setCommands(null, skipCommand);
    }

    /**
     * During a pause, clearing waiting lets decodeFrame continue and resume takes the pause role;
     * otherwise the session is released and the browser shows its loading screen.
     */
    private void play()
    {
        menuVisible = true;
        setCommands(null, closeCommand);
        if(waiting)
        {
            waiting = false;
            addCommand(resumeCommand);
            clearScreen = true;
        } else
        {
            releaseResources();
            OJV.browser.showLoading();
        }
    }

    /**
     * Sets the flag decodeFrame polls, so decoding stops after the current frame until play clears
     * it.
     */
    private void pause()
    {
        menuVisible = false;
        waiting = true;
        setCommands(playCommand, closeCommand);
    }

    /**
     * Clearing waiting lets a paused decoding thread leave its loop; the loader's clearWorker runs
     * and next with cancel, or skip alone, is offered.
     */
    private void stop()
    {
        menuVisible = false;
        waiting = false;
        OJV.loader.clearWorker();
        if(OJV.browser.hasNext)
        {
            setCommands(null, cancelCommand);
            addCommand(nextCommand);
        } else
        {
            setCommands(null, skipCommand);
        }
    }

    /**
     * Same as stop, followed by the browser's waitForAuto.
     */
    public void quit()
    {
        stop();
        OJV.browser.waitForAuto();
    }

    /**
     * exitRequested makes repeated calls do nothing until startPlayback resets it; next is passed
     * to the browser's onWaitDone.
     */
    public void exit(boolean next)
    {
        if(!exitRequested)
        {
            exitRequested = true;
            waiting = false;
            OJV.loader.clearWorker();
            setCommands(null, null);
            releaseResources();
            OJV.browser.onWaitDone(next);
        }
    }

    /**
     * Runs once per session, guarded by started: clears old frame buffers and paint flags, sets
     * commands, hides the browser's wait screen and registers this canvas through enqueueAlert.
     * Callers set dataPending first: a stream gets a new FrameDecoder unless the masked encoder
     * version is 256, a still image calls waitForAuto.
     */
    private void startPlayback()
    {
        if(!started)
        {
            samples = null;
            pixels = null;
            started = true;
            messageWrapped = false;
            exitRequested = false;
            messageShown = false;
            frameShown = false;
            resetCommands();
            OJV.browser.hideWaitNow();
            OJV.enqueueAlert(this, null, 1);
            OJV.resetState();
            if(dataPending)
            {
                if((encoderVersion & 0xffffff00) != 256)
                    decoder = new FrameDecoder();
            } else
            {
                OJV.browser.waitForAuto();
            }
        }
    }

    /**
     * Undoes startPlayback: drops the decoder and removes this canvas's alert entry, so the next
     * startPlayback runs in full.
     */
    private void releaseResources()
    {
        if(started)
        {
            decoder = null;
            OJV.removeAlert(this, null);
            started = false;
        }
    }

    /**
     * dataPending is cleared first so startPlayback takes the still-image path; Image.createImage
     * throws on data it cannot decode.
     */
    public void showImage(byte data[])
    {
        dataPending = false;
        resetCommands();
        frameImage = Image.createImage(data, 0, data.length);
        startPlayback();
        repaint();
        serviceRepaints();
    }

    /**
     * progress is set only around a synchronous repaint and reset to -1 afterwards, so the bar
     * shows in that paint and later repaints omit it.
     */
    public void setProgress(int permille)
    {
        if(frameCount == 1 && permille == 1000)
        {
            addCommand(playCommand);
        }
        progress = permille;
        repaint();
        serviceRepaints();
        progress = -1;
    }

    /**
     * A header packet needs 31 bytes after the type, exactly what parseHeaderFields reads: one
     * byte, two 16-bit sizes, a skipped pair and six 32-bit words.
     */
    public void processPacket(byte packet[])
    {
        int pos = 0;
        if(packet == null || packet.length < 2)
            return;
        // packet type 0 is the stream header, 10000 carries stream data
        int type = packet[pos++] & 0xff | (packet[pos++] & 0xff) << 8;
        if(resetPending)
            resetPending = false;
        if(type == 0)
        {
            if(packet.length < pos + 31)
                return;
            errorState = 0;
            parseHeaderFields(packet, pos);
            // Only a header passing every check clears any still image and starts a stream
            // session.
            if(errorState <= 0)
            {
                frameImage = null;
                dataPending = true;
                startPlayback();
            }
        } else
        if(type == 10000)
            decodeFrame(packet, pos, packet.length);
    }

    /**
     * Each check runs only while errorState is 0 or below, so the first failure suppresses later
     * checks and their error screens. Width and height are little-endian; a stream larger than the
     * screen is refused, except a 128 by 96 stream on one named platform.
     */
    private void parseHeaderFields(byte abyte0[], int i)
    {
        int j = abyte0[i++] & 0xff;
        int width = abyte0[i++] & 0xff | (abyte0[i++] & 0xff) << 8;
        int height = abyte0[i++] & 0xff | (abyte0[i++] & 0xff) << 8;
        if((screenWidth < width || screenHeight < height) && (!System.getProperty("microedition.platform").startsWith("Nokia3510i") || width != 128 || height != 96))
        {
            OJV.sleep(500L);
            errorState = 3;
            OJV.loader.clearWorker();
            OJV.browser.showError(warningText);
        }
        if(errorState <= 0)
            skipPair(abyte0[i++], abyte0[i++]);
        if(errorState <= 0)
            decodeInt(abyte0[i++], abyte0[i++], abyte0[i++], abyte0[i++]);
        if(errorState <= 0)
            checkEncoderVersion(abyte0[i++], abyte0[i++], abyte0[i++], abyte0[i++]);
        if(errorState <= 0)
            checkStreamVersion(abyte0[i++], abyte0[i++], abyte0[i++], abyte0[i++]);
        if(errorState <= 0)
            readLength(abyte0[i++], abyte0[i++], abyte0[i++], abyte0[i++]);
        if(errorState <= 0)
        {
            int i1 = abyte0[i++] & 0xff | (abyte0[i++] & 0xff) << 8 | (abyte0[i++] & 0xff) << 16 | (abyte0[i++] & 0xff) << 24;
            int j1 = abyte0[i++] & 0xff | (abyte0[i++] & 0xff) << 8 | (abyte0[i++] & 0xff) << 16 | (abyte0[i++] & 0xff) << 24;
        }
    }

    private void decodeInt(byte byte0, byte byte1, byte byte2, byte byte3)
    {
        int i = byte0 << 24 | byte1 << 16 | byte2 << 8 | byte3;
    }

    /**
     * Built big-endian. Passes when masked with 0xffff0000 it equals 0x5030000 or 0x6010000, or
     * masked with 0xffffff00 it equals 256: 0x05030012 passes, while 0x06020000 fails and, being
     * above 0x6010000, gets the two-part message.
     */
    private void checkEncoderVersion(byte byte0, byte byte1, byte byte2, byte byte3)
    {
        encoderVersion = byte0 << 24 | byte1 << 16 | byte2 << 8 | byte3;
        if((encoderVersion & 0xffff0000) != 0x5030000 && (encoderVersion & 0xffff0000) != 0x6010000 && (encoderVersion & 0xffffff00) != 256)
        {
            OJV.sleep(500L);
            errorState = 3;
            String s;
            if((encoderVersion & 0xffff0000) > 0x6010000 || (encoderVersion & 0xffffff00) == 256)
                s = OJV.getString(61) + ". " + OJV.getString(65);
            else
                s = OJV.getString(61);
            OJV.loader.clearWorker();
            OJV.browser.showError(s);
        }
    }

    /**
     * Passes only when the upper 16 bits give 0x1000000; a higher value gets the two-part message,
     * a lower one the short one.
     */
    private void checkStreamVersion(byte byte0, byte byte1, byte byte2, byte byte3)
    {
        int i = byte0 << 24 | byte1 << 16 | byte2 << 8 | byte3;
        if((i & 0xffff0000) != 0x1000000)
        {
            OJV.sleep(500L);
            errorState = 3;
            String s;
            if((i & 0xffff0000) > 0x1000000)
                s = OJV.getString(61) + ". " + OJV.getString(65);
            else
                s = OJV.getString(61);
            OJV.loader.clearWorker();
            OJV.browser.showError(s);
        }
    }

    /**
     * Unlike the version words, little-endian with each byte masked: bytes 0x10 0x27 0x00 0x00
     * give 10000.
     */
    private void readLength(byte byte0, byte byte1, byte byte2, byte byte3)
    {
        duration = byte0 & 0xff | (byte1 & 0xff) << 8 | (byte2 & 0xff) << 16 | (byte3 & 0xff) << 24;
    }

    private void skipPair(byte byte0, byte byte1)
    {
    }

    /**
     * Byte 2 must be 0xff and byte 5 is the subtype: 1 sets frame size and resets counters, 2
     * decodes, times and shows a frame, 5 feeds data to the decoder, 99 ends the stream. Subtypes
     * 1, 2 and 5 need at least 11 bytes. Returns 0 for a rejected packet, otherwise j - i.
     */
    private int decodeFrame(byte abyte0[], int i, int j)
        throws OutOfMemoryError
    {
        int k = j - i;
        int l = 5;
        if(abyte0.length < 6)
            return 0;
        int j1 = abyte0[l++] & 0xff;
        if(abyte0[2] != -1)
            return 0;
        if((j1 == 1 || j1 == 2 || j1 == 5) && abyte0.length < l + 5)
            return 0;
        if(j1 == 1 && decoder != null)
        {
            // Width and height are little-endian 16-bit values at offsets 6 and 8, then one byte
            // passed to init.
            int l1 = abyte0[l++] & 0xff | (abyte0[l++] & 0xff) << 8;
            int i2 = abyte0[l++] & 0xff | (abyte0[l++] & 0xff) << 8;
            int k2 = abyte0[l++] & 0xff;
            if(encoderVersion != 256)
            {
                decoder.init(l1, i2, k2, encoderVersion);
            }
            frameWidth = l1;
            frameHeight = i2;
            startTime = 0L;
            frameCount = 0;
            segmentCount = 0;
        } else
        {
            if(j1 == 2 && decoder != null)
            {
                // The little-endian delay starts at offset 7, one past l, while decoding still
                // starts at l.
                int i1 = abyte0[l + 1] & 0xff | (abyte0[l + 2] & 0xff) << 8 | (abyte0[l + 3] & 0xff) << 16 | (abyte0[l + 4] & 0xff) << 24;
                frameDelay = i1;
                long l2 = System.currentTimeMillis();
                if(startTime == 0L)
                    startTime = l2;
                if(encoderVersion != 256)
                {
                    decoder.decode(abyte0, l, j);
                    decoder.render();
                    frameCount++;
                }
                long l3 = System.currentTimeMillis();
                // sleep until the frame is due, its delay after the last one; a frame already late
                // has a negative delay, which throws and is ignored
                long l4 = ((nextFrameTime + i1) - l3);
                nextFrameTime = l3;
                try
                {
                    Thread.sleep(l4);
                    // Due time 1000, delay 100 and now 1050 give a 50 ms sleep and a new due time
                    // of 1100; after a late frame the due time stays at now.
                    nextFrameTime += l4;
                }
                catch(Exception exception1) { }
                long l5 = System.currentTimeMillis();
                if(decoder != null)
                    setPixels(decoder.getPixels());
                // Holds the decoding thread while paused, including on the first frame until play;
                // totalWaitTime sums time spent showing the frame and paused.
                while(waiting)
                    OJV.sleep(250L);
                totalWaitTime += System.currentTimeMillis() - l5;
                return k;
            }
            if(j1 == 5 && decoder != null)
            {
                // After a kind byte and a four-byte word, the rest of the packet from offset 11
                // goes to feed.
                int j2 = abyte0[l++] & 0xff;
                int l2 = abyte0[l++] & 0xff | (abyte0[l++] & 0xff) << 8 | (abyte0[l++] & 0xff) << 16 | (abyte0[l++] & 0xff) << 24;
                decoder.feed(abyte0, l, j - l, j2);
            } else
            if(j1 == 99)
            {
                // The loader's finished flag is set along with ended.
                ended = true;
                OJV.loader.finished = true;
            }
        }
        return k;
    }

    /**
     * Starts a stream session if none runs, then relies on startPlayback having created the
     * decoder.
     */
    public void feedData(byte data[], int offset, int length, int kind)
    {
        dataPending = true;
        startPlayback();
        decoder.feed(data, offset, length, kind);
    }

    public Displayable getDisplayable()
    {
        return this;
    }

}
