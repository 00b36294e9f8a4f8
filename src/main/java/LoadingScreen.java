/*
 * Shows a full-screen wait display with a centred message of up to two lines, an optional image
 * turned a quarter turn each frame, and an optional bar outline. loadImage sets the mode and must
 * run before start. start spawns a thread. In mode 1 the thread queues the screen with
 * OJV.enqueueAlert, waits three seconds and stops it. In any other mode it queues the screen and
 * repaints every half second until stop or the exit command sets hide. hideLock pairs stop with
 * that queueing, so a screen stopped before its thread runs is never queued. When the thread ends
 * it clears the shared static image.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class LoadingScreen extends FullCn implements Runnable, CommandListener, DisplayProvider {
	/**
	 * Volatile because the animation thread polls it while stop and commandAction set it from
	 * other threads.
	 */
	private volatile boolean hide;
	/**
	 * Runs 0 to 3 and picks the rotation in paint: 0 none, 1 a quarter turn, 2 a half turn, 3
	 * three quarters.
	 */
	private int frame = 0;
	/**
	 * Holds at most two display lines; paint replaces the whole array with the wrapped result.
	 */
	private String[] message;
	/**
	 * False means message[0] still holds unsplit text; paint splits it once and then sets this
	 * true.
	 */
	private boolean wrapText;
	private boolean paintBar = false;
	/**
	 * Asks paint to clear the screen to white once; setMessage and animate set it.
	 */
	private boolean redraw;
	private Object hideLock = new Object();
	private int mode;
	/**
	 * Static, so every instance shares one image; the constructor and run both reset it to null.
	 */
	public static Image image;
	private Command cmdCancel;
	private Command cmdExit;
	private String msgStopped;
	
	public LoadingScreen() {
		image = null;
		message = null;
		hide = false;
		message = new String[2];
		cmdCancel = new Command(OJV.getString(28), Command.BACK, 1);
		cmdExit = new Command(OJV.getString(9), Command.EXIT, 1);
		msgStopped = OJV.getString(63);
	}

	/**
	 * If the image fails to load, image stays null and paint draws only text. Mode 2 also offers
	 * the cancel command, which commandAction handles.
	 */
	public void loadImage(String aSrc, int aMode) {
		mode = aMode;
		try {
			image = Image.createImage(aSrc);
		} catch (Exception e) {
		}
		if(aMode == 2) {
			addCommand(cmdCancel);
			setCommandListener(this);
		}
	}

	public void setMessage(String aMessage) {
		// Clearing wrapText makes paint split the new text again, and redraw wipes the old lines
		// first; serviceRepaints returns only after that paint.
		message[0] = aMessage;
		wrapText = false;
		redraw = true;
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Runs under hideLock so it cannot fall between animate's hide check and its enqueueAlert; if stop
	 * wins, the alert is never shown.
	 */
	public void stop() {
		synchronized (hideLock) {
			hide = true;
            OJV.removeAlert(this, null);
		}
	}
	
	public void start() {
		new Thread(this).start();
	}

	public void paint(Graphics g) {
		int offset = 0;
		if (redraw) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, getWidth(), getHeight());
			redraw = false;
			g.setColor(0);
		}
		// Starts at mid-height and moves down by half the image height, so the image sits above
		// center and the text below it. Example: height 200 and image height 40 give center 120,
		// and the image spans y 80 to 120.
		int center = getHeight()>>1;
		if(image != null) {
			center = center + (image.getHeight()>>1);
		}
        // Text is always drawn when no bar is painted; with a bar it is drawn only on screens
        // wider than 96 and taller than 54.
        if (message[0] != null && (!paintBar || (getWidth() > 96 && getHeight() > 54))) {
        	if(!wrapText) {
        		wrapText = true;
        		// paint reads only the first two entries of the result.
        		message = OJV.splitText(message[0], g.getFont().stringWidth(message[0]), getWidth());
        	}
        	if(message[1] != null) {
        		// If two lines would run past the bottom, center moves up by the overflow.
        		// Example: height 200, center 190, font height 16 give offset 200 - 222 = -22, so
        		// center becomes 168.
        		offset = (getHeight() - (center+g.getFont().getHeight()*2));
        		if(offset < 0) {
        			center += offset;
        		}
        	}
            // Anchor 0 means top-left; x centres the string and y starts half a font height below
            // center.
            g.drawString(message[0], (getWidth() - g.getFont().stringWidth(message[0])) >> 1, center + (g.getFont().getHeight() >> 1), 0);
            if(message[1] != null) {
                g.drawString(message[1], (getWidth() - g.getFont().stringWidth(message[1])) >> 1, center + (g.getFont().getHeight() >> 1) + g.getFont().getHeight(), 0);
            }
        }
        if(image != null) {
        	int rot = 0;
        	if(frame == 1) {
        		rot = Sprite.TRANS_ROT90;
        	} else if(frame == 2) {
        		rot = Sprite.TRANS_ROT180;
        	} else if(frame == 3) {
        		rot = Sprite.TRANS_ROT270;
        	}
        	// The image's bottom edge sits on center, and the transform applies the current
        	// frame's rotation.
        	g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), rot, (getWidth()-image.getWidth())>>1, center-image.getHeight(), 0);
        }
		if (paintBar) {
			int x = getWidth() / 10;
			// Outer outline 9 px high starting 12 px above the bottom, with an inner outline inset
			// by 2 px on each side.
			g.drawRect(x, getHeight() - 12, getWidth() - 2 * x, 9);
			g.drawRect(x + 2, getHeight() - 10, getWidth() - 2 * x - 4, 5);
		}
	}

	public void run() {
		if(mode == 1) {
			showTimedMessage();
		} else {
			animate();
		}
		// Clears the shared image once showing or animating has ended.
		image = null;
	}
	
	private void showTimedMessage() {
		frame = 0;
		OJV.enqueueAlert(this, null, 3);
		repaint();
		serviceRepaints();
		// stop afterwards sets hide and removes the alert.
		OJV.sleep(3000);
		stop();
	}
	
	private void animate() {
		synchronized (hideLock) {
			// Checked under hideLock so that a stop already made skips the enqueue.
			if (!hide) {
				redraw = true;
                OJV.enqueueAlert(this, null, 2);
			}
		}
		while (!hide) {
			repaint();
			serviceRepaints();
			OJV.sleep(500);
			// Masking with 3 wraps the frame 3 back to 0.
			frame = (frame+1)&3;
		}
	}

	/**
	 * BACK is the cancel command added in mode 2. It becomes an exit command and stops the
	 * browser's loading.
	 */
	public void commandAction(Command c, Displayable d) {
		if(c.getCommandType() == Command.BACK) {
			removeCommand(cmdCancel);
			addCommand(cmdExit);
			setMessage(msgStopped);
			OJV.browser.markStopped();
		} else if(c.getCommandType() == Command.EXIT) {
			// Setting hide ends the animate loop before the app exits.
			hide = true;
			OJV.exitApp();
		}
	}

    public Displayable getDisplayable() {
        return this;
    }
}
