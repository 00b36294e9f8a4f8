/*
 * Keeps the stack of Playlist pages and the shared loading state for the browser. openPage and
 * openWithMode reset that state, show a LoadingScreen wait screen and start OJV.loader. open,
 * given a URL and data, pushes a new Playlist, or after reopenPage points the current one at the
 * URL, and then hides the wait screen. closePage pops back to the previous page and exits the app
 * when none remain. Stopping, the auto wait with its 2-second limit, and a one-shot suppression of
 * hiding the wait screen share fields across these calls.
 */
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

public class PageManager {
	/**
	 * Pages in push order; the last element is the top, and topPage, closePage and showCurrent
	 * rely on that.
	 */
	public Vector pages = new Vector();
	public Playlist currentPage = null;
	private Object pageLock = new Object();
	/**
	 * Set by reopenPage so the next open retargets the current page instead of pushing; open
	 * clears it.
	 */
	private boolean pageSwitch = false;
	private PlaylistItem listener;
	private String waitMode;
	public String contentId;
	public boolean dirty;
	public static int MODE_PUSH = 0;
	public static int MODE_REPLACE = 1;
	public static int MODE_SAVE = 2;
	/**
	 * openWithMode assigns this only after openPage has reset it to MODE_PUSH.
	 */
	public int loadMode;
	public static int STATE_IDLE = 0;
	public static int STATE_VIDEO = 1;
	public static int STATE_IMAGE = 2;
	public static int STATE_PLAYLIST = 3;
	private int state;
	private Object waitLock = new Object();
	private boolean waiting;
	public boolean stopped;
	private LoadingScreen waitScreen;
	private boolean disableHide = false;
	private boolean refreshPending = false;
	// Set by PlaylistItem.submit: the item has more atoms after this location.
	public boolean hasNext;

	public void open(String aUrl, String initialData) {
		// After markStopped, incoming pages are ignored until the next openPage or showLoading
		// clears stopped.
		if(!stopped) {
			Playlist page;
			if(!pageSwitch) {
				page = new Playlist(this, aUrl, initialData, loadMode);
				pages.addElement(page);
				if(currentPage != null) {
					// The old page is marked expired and ready, then closed, before the new one
					// takes its place.
					currentPage.markExpired();
					currentPage.markReady();
					currentPage.close();
				}
				currentPage = page;
				// If the new page fails to open, it is closed, which falls back to the previous
				// page or exits.
				if(!currentPage.open()) {
					closePage(currentPage);					
				}
				refreshWait();
			} else {
				currentPage.setSource(aUrl);
				refreshWait();
				pageSwitch = false;
			}
		}
	}
	
	public void reopenPage(Playlist aPlaylist) {
		pageSwitch = true;
		openWithMode(aPlaylist.url, MODE_PUSH);
	}
	
	public void closePage(Playlist aPlaylist) {
		aPlaylist.close();
		pages.removeElement(aPlaylist);
		if(pages.size() > 0) {
			// The new top page is reopened; a null entry leaves currentPage unchanged.
			Object p = pages.elementAt(pages.size() - 1);
			if(p != null) {
				currentPage = (Playlist) p;
				currentPage.open();
			}
		} else {
			OJV.exitApp();
		}
	}
	
	public void showCurrent() {
		if(currentPage != null) {
			currentPage.open();
		} else {
			Object p = pages.elementAt(pages.size() - 1);
			if(p != null) {
				currentPage = (Playlist) p;
				currentPage.open();
			}
		}
	}

	public void resume() {
		showCurrent();
	}
	
	public void pause() {
		if(currentPage != null) {
			currentPage.close();
		}
		Playlist item;
		for(int i=0; i<pages.size(); i++) {
			item = (Playlist) pages.elementAt(i);
			// Every page other than the current one is reset.
			if(!item.equals(currentPage)) {
				item.reset();
			}
		}
	}
	
	public void removeFinishedPage() {
		String link = currentPage.getAttr("stack");
		// Only a "stack" attribute of exactly "f" pops the page; the new top becomes current
		// without being reopened here.
		if(link != null && link.equals("f")) {
			pages.removeElement(currentPage);
			currentPage.close();
			currentPage = (Playlist) pages.elementAt(pages.size() - 1);
		}
	}
	
	/**
	 * 1 while the start page is the only page: it shows the menu and requests nothing.
	 */
	public int getMode() {
		return pages.size() == 1 ? 1 : 0;
	}

	public int pageCount() {
		return pages.size();
	}
	
	public Playlist topPage() {
		return (Playlist) pages.lastElement();
	}
	
	public boolean hasRestorablePage() {
		Playlist item;
		// Walks from the top down and stops at the first MODE_REPLACE page, after checking it.
		// Example: stack [internal A, replace-mode B, C] returns false, because B ends the walk
		// before A is reached.
		for(int i=pages.size()-1; i >= 0; i--) {
			item = (Playlist) pages.elementAt(i);
			if(isInternalUrl(item.url)) {
				return true;
			}
			if(item.loadMode == PageManager.MODE_REPLACE) {
				break;
			}
		}
		return false;
	}
	
	public boolean isInternalUrl(String aUrl) {
		String domain = ".mediahost.example";
		boolean internal = false;
		int idx = aUrl.indexOf("://");
		if(idx != -1) {
			int idx2 = aUrl.indexOf("/", idx + 3);
			if(idx2 != -1) {
				idx = idx + 3;
				String host = aUrl.substring(idx, idx2);
				if(host.regionMatches(true, host.length() - domain.length(), domain, 0, domain.length())) {
					internal = true;
				}
			}
		}
		return internal;
	}
	
	public void openWithMode(String aUrl, int mode) {
		// Opens with no post data, chunk 0, count 0, no cache and no listener.
		openPage(aUrl, null, 0, 0, false, null, null, null);
		loadMode = mode;
	}

	public void openPage(String aUrl, String postData, int aChunk, int aCount, boolean useCache, PlaylistItem aListener, String aWaitMode, String contentId) {
		refreshPending = false;
		loadMode = MODE_PUSH;
		state = STATE_IDLE;
		stopped = false;
		showWait();
		listener = aListener;
		waitMode = aWaitMode;
		this.contentId = contentId;
		if(postData != null) {
			// Posts when postData is given; otherwise it starts a ranged load.
			OJV.loader.startPost(aUrl, postData);
		} else {
			OJV.loader.startRanged(aUrl, aChunk, aCount, useCache);
		}
	}

	public void showLoading() {
		state = STATE_IDLE;
		stopped = false;
		showWait();
		OJV.loader.start((String) null);
	}
	
	public void setState(int aState) {
		if(!stopped) {
			state = aState;
			// Only the video and image states reset OJV's state, and nothing changes once stopped.
			if(state == STATE_VIDEO || state == STATE_IMAGE) {
				OJV.resetState();
			}
		}
	}

	public void onWaitDone(boolean start) {
		// Cleared before notify so that waitForAuto, on waking, sees the wait answered and does
		// not exit.
		waiting = false;
		synchronized(waitLock) {
			try {
				waitLock.notify();				
			} catch(Exception e) {}
		}
		OJV.restartPage();
		// Parsing continues only when a listener exists and start is true.
		if(listener != null && start) {
			listener.continueParsing();
		}
	}

	public void showError(String msg) {
		// The page restarts in every state except STATE_PLAYLIST.
		if (state == STATE_IDLE || state == STATE_VIDEO || state == STATE_IMAGE) {
			OJV.restartPage();
		} 
		hideWait();
		OJV.showAlert(OJV.getString(55), msg, AlertType.ERROR, 2000);
	}
	
	public void markStopped() {
		stopped = true;
		OJV.loader.clearWorker();
	}

	public void resumeIfStopped() {
		if (stopped) {
			hideWait();
			showCurrent();
		}
	}
	
	public void waitForAuto() {
		// Only in "auto" wait mode with a listener: waits up to 2000 ms for onWaitDone and exits
		// the canvas if it has not come.
		if (listener != null && waitMode != null && waitMode.equals("auto")) {
			waiting = true;
			synchronized(waitLock) {
				try {
					waitLock.wait(2000);
				} catch (Exception e) {}
			}
			if (waiting) {
				OJV.canvas.exit(true);
			}
		}
	}
	
	public void refreshWait() {
		hideWait();
		// After a stop with only the start page left, that page is opened again.
		if(OJV.browser.stopped && pageCount() == 1) {
			currentPage.open();
		}
	}

	public void refreshIfPending() {
		if (refreshPending) {
			refreshWait();
		}
	}

	/**
	 * Makes the next hideWait a no-op, once. refreshPending lets refreshIfPending redo the skipped refresh.
	 */
	public void suppressNextHide() {
		disableHide = true;
		refreshPending = true;
	}

	public void hideWaitNow() {
		disableHide = false;
		hideWait();
	}

	private void showWait() {
		// At most one wait screen exists at a time; mode 2 animates it and offers cancel.
		if(waitScreen == null) {
			waitScreen = new LoadingScreen();
			waitScreen.loadImage("/wait.png", 2);
			waitScreen.setMessage(OJV.getString(48));
			waitScreen.start();
		}
	}

	private void hideWait() {
		// Consumes the one-shot flag set by suppressNextHide.
		if(disableHide) {
			disableHide = false;
			return;
		}
		if(waitScreen != null) {
			waitScreen.stop();
			waitScreen = null;
		}
	}

	public void updateWait(String aMessage) {
		if(waitScreen != null) {
			waitScreen.setMessage(aMessage);
		}
	}
}
