/*
 * Builds the main menu as a list UiScreen whose entries depend on the home URL, the build channel
 * and the page count. commandAction matches the selected entry's text against the localized
 * strings. From that it opens the home page or the channel, bookmarks the top page, manages
 * favourites, opens a typed URL, sets or removes a numeric passcode, or shows help, about or exit.
 * Sub-dialogs use showAlertBlocking, so their loops run on the calling thread. An Alert built in
 * one pass is handed to the next showAlertBlocking as pending feedback. The menu itself stays in a
 * field and is closed only when an action opens a page or exits.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class MenuHandler implements CommandListener {
	/**
	 * The menu from the latest showMenu; commandAction reads its command and selection, so
	 * showMenu must run first. Inner branches declare a local dialog that shadows this field, and
	 * they use this.dialog to reach the menu.
	 */
	private UiScreen dialog;

	public void showMenu() {
		String cancel = OJV.getString(39);
		// With only the start page open, cancel is labelled as exit, and commandAction exits on
		// it.
		if(OJV.browser.pageCount() == 1) {
			cancel = OJV.getString(9);
		}
		dialog = new UiScreen(this);
		dialog.initScreen(UiScreen.TYPE_LIST, OJV.getString(2), null, cancel, 0);
		if(OJV.homeUrl != null) {
			dialog.appendItem(OJV.homeName, null);			
		}
		if(OJV.buildChannel.length() > 0) {
			dialog.appendItem(OJV.getString(73), null);
		}
		if(OJV.browser.pageCount() > 1) {
			String link = OJV.browser.topPage().getAttr("link");
			// The bookmark entry is left out when the top page's "link" attribute starts with "f",
			// ignoring case.
			if(link == null || !link.toLowerCase().startsWith("f")) {
				dialog.appendItem(OJV.getString(3), null);				
			}
		}
		dialog.appendItem(OJV.getString(4), null);
		dialog.appendItem(OJV.getString(5), null);
		dialog.appendItem(OJV.getString(6), null);
		dialog.appendItem(OJV.getString(7), null);
		dialog.appendItem(OJV.getString(8), null);
		if(OJV.browser.pageCount() > 1) {
			dialog.appendItem(OJV.getString(9), null);				
		}
		dialog.showAlertAsync(null);
	}
	
	public void commandAction(Command c, Displayable d) {
		// Only the cancel command is told apart by identity; every other command is dispatched by
		// the selected entry's label, and the branches are tested in order. So a home name equal
		// to a menu string would take the home branch.
		if(c == dialog.negativeCommand) {
			dialog.close(null);
			if(OJV.browser.pageCount() == 1) {
				OJV.exitApp();
			}
		} else if(dialog.getSelectedText(0).equals(OJV.homeName)) {
			OJV.browser.openWithMode(OJV.homeUrl, PageManager.MODE_PUSH);
			dialog.close(null);			
		} else if(dialog.getSelectedText(0).equals(OJV.getString(73))) {
			OJV.browser.openWithMode(OJV.buildChannel, PageManager.MODE_PUSH);
			dialog.close(null);
		} else if(dialog.getSelectedText(0).equals(OJV.getString(3))) {
			promptBookmark(OJV.browser.topPage().url, OJV.browser.topPage().getAttr("title"));
		} else if(dialog.getSelectedText(0).equals(OJV.getString(4))) {
			Alert alert = null;
			Command command = null;
			String url = null;
			String title = null;
			boolean finished = false;
			// Reads the favourites again on each pass, so deletes and adds show at once; the loop
			// ends on opening an entry or going back.
			while(!finished) {
				Vector flist = OJV.store.readAll(RecordStorage.FAVORITES_STORE);
				UiScreen dialog = new UiScreen(this);
				if(flist.size() == 0) {
					dialog.initScreen(UiScreen.TYPE_LIST, OJV.getString(4), OJV.getString(44), OJV.getString(39), 0);
					command = dialog.showAlertBlocking(alert);
					dialog.close(null);
					alert = null;
					// With no favourites, the primary command adds one; the returned alert is
					// shown with the next empty-list screen.
					if(command == dialog.primaryCommand) {
						alert = promptBookmark(null, null);
					} else if(command == dialog.negativeCommand) {
						finished = true;
					}
				} else {
					dialog.initScreen(UiScreen.TYPE_LIST, OJV.getString(4), OJV.getString(22), OJV.getString(39), 0);
					for(int i=0; i<flist.size(); i++) {
						dialog.appendItem(flist.elementAt(i).toString(), "2");
					}					
					Command deleteCmd = new Command(OJV.getString(23), Command.SCREEN, 1);
					Command addCmd = new Command(OJV.getString(53), Command.SCREEN, 1);
					dialog.addCommand(deleteCmd);
					dialog.addCommand(addCmd);
					command = dialog.showAlertBlocking(alert);
					alert = null;
					// Read before close so the selection is taken from the open list.
					title = dialog.getSelectedText(0);
					dialog.close(null);
					// Either the primary command or the list's select action opens the favourite
					// whose title is its store key, in MODE_SAVE; this.dialog.close then dismisses
					// the main menu too.
					if(command == dialog.primaryCommand || command == List.SELECT_COMMAND) {
						url = OJV.store.getValue(RecordStorage.FAVORITES_STORE, title);
						OJV.browser.openWithMode(url, PageManager.MODE_SAVE);
						finished = true;
						this.dialog.close(null);						
					} else if(command == deleteCmd) {
						// Deletion needs confirmation; the success alert is set only when it is
						// confirmed and appears on the next pass.
						if(confirm(OJV.getString(12) + "\n\"" + title + "\"", OJV.getString(23), OJV.getString(28))) {
							OJV.store.removeByKey(RecordStorage.FAVORITES_STORE, title);
							alert = new Alert("", OJV.getString(19), null, AlertType.CONFIRMATION);
							alert.setTimeout(2000);
						}
					} else if(command == addCmd) {
						alert = promptBookmark(null, null);
					} else if(command == dialog.negativeCommand) {
						finished = true;
					}
				}
			}
		} else if(dialog.getSelectedText(0).equals(OJV.getString(5))) {
			UiScreen dialog = new UiScreen(this);
			dialog.initScreen(UiScreen.TYPE_TEXT, OJV.getString(14), OJV.getString(22), OJV.getString(28), 0);
			dialog.setInputConstraints(128, TextField.URL);
			String aText = OJV.store.getValue(RecordStorage.SETTINGS_STORE, RecordStorage.LAST_OPEN_STORE);
			if(aText == null) {
				aText = "http://";
			}
			dialog.appendItem(aText, null);
			Command command = dialog.showAlertBlocking(null);
			if(command == dialog.primaryCommand) {
				aText = dialog.getSelectedText(0);
				if(!aText.toLowerCase().startsWith("http://") && !aText.toLowerCase().startsWith("https://")) {
					aText = "http://" + aText;
				}
				// Stored before opening so the next open prompt starts from it.
				OJV.store.putValue(RecordStorage.SETTINGS_STORE, RecordStorage.LAST_OPEN_STORE, aText);
				OJV.browser.openWithMode(aText, PageManager.MODE_REPLACE);
				dialog.close(null);
				this.dialog.close(null);
			} else {
				dialog.close(null);
			}
		} else if(dialog.getSelectedText(0).equals(OJV.getString(6))) {
			Alert alert = null;
			boolean quit = false;
			Command command = null;
			String pass1 = null;
			String pass2 = null;
			// Each pass reads the stored passcode again to label the screen as set or not set;
			// each continue re-shows this screen with the error alert pending.
			while(!quit) {
				UiScreen dialog = new UiScreen(this);
				pass2 = OJV.store.getValue(RecordStorage.SETTINGS_STORE, RecordStorage.PIN_STORE);
				String change = OJV.getString(20);
				String enable = OJV.getString(31);
				// Passcode not set
				if(pass2 == null) {
					change = OJV.getString(21);
					enable = OJV.getString(30);
				}
				dialog.initScreen(UiScreen.TYPE_FORM, OJV.getString(6), enable, OJV.getString(39), 0);
				dialog.appendItem(change, null);
				command = dialog.showAlertBlocking(alert);
				alert = null;
				dialog.close(null);
				if(command == dialog.negativeCommand) {
					quit = true;
				} else if(command == dialog.primaryCommand) {
					if(pass2 != null) {
						// Enter existing passcode
						pass1 = promptText(this, alert, false);
						alert = null;
						if(pass1 != null) {
							if(pass1.equals(pass2)) {
								// Disable passcode
								OJV.store.removeByKey(RecordStorage.SETTINGS_STORE, RecordStorage.PIN_STORE);
								alert = new Alert("", OJV.getString(21), null, AlertType.CONFIRMATION);
								alert.setTimeout(2000);
							} else {
								// Passcode doesn't match
								alert = new Alert("", OJV.getString(32), null, AlertType.ERROR);
								alert.setTimeout(2000);
								continue;								
							}
						}
					} else {
						// Create passcode
						pass1 = promptText(this, alert, false);
						alert = null;
						if(pass1 != null) {
							// Make sure passcode is numeric
							try {
								// Also rejects empty input; the 8-character limit from promptText
								// keeps any digit string inside int range, so only non-numeric
								// text fails here.
								Integer.parseInt(pass1);
							} catch(NumberFormatException ex) {
								alert = new Alert("", OJV.getString(32), null, AlertType.ERROR);
								alert.setTimeout(2000);
								continue;
							}
							if(pass1.length() < 4) {
								// Passcode must be at least 4 digits
								alert = new Alert("", OJV.getString(33), null, AlertType.ERROR);
								alert.setTimeout(2000);
								continue;
							}
							// The second prompt uses the confirm title and shows no alert.
							pass2 = promptText(this, null, true);
							if(pass2 != null) {
								// Confirm entered passcode
								if(pass1.equals(pass2)) {
									OJV.store.putValue(RecordStorage.SETTINGS_STORE, RecordStorage.PIN_STORE, pass1);
									// Passcode saved
									alert = new Alert("", OJV.getString(20), null, AlertType.CONFIRMATION);
									alert.setTimeout(2000);
									OJV.passcodeChecked = false;
								} else {
									// Passcodes don't match
									alert = new Alert("", OJV.getString(34), null, AlertType.ERROR);
									alert.setTimeout(2000);
									continue;									
								}
							}
						}
					}
				}
			}
		} else if(dialog.getSelectedText(0).equals(OJV.getString(7))) {
			UiScreen dialog = new UiScreen(this);
			dialog.initScreen(UiScreen.TYPE_FORM, OJV.getString(7), null, OJV.getString(39), 0);
			String help = OJV.getString(36);
			String placeholder = "QTN_DYNAMIC_HOME_NAME";
			// Only the first occurrence of the placeholder is replaced with homeName.
			int at = help.indexOf(placeholder);
			if(at != -1) {
				help = help.substring(0, at) + OJV.homeName + help.substring(at + placeholder.length());
			}
			dialog.appendItem(help, null);
			dialog.showAlertBlocking(null);
			dialog.close(null);
		} else if(dialog.getSelectedText(0).equals(OJV.getString(8))) {
			UiScreen dialog = new UiScreen(this);
			dialog.initScreen(UiScreen.TYPE_FORM, OJV.getString(8), null, OJV.getString(39), 0);
			String about = "";
			about += OJV.appName + "\n";
			// The about text is the app name, then the version line, then the build number, a
			// blank line and string 37.
			about += OJV.getString(1) + " " + OJV.version + " " + "(MIDP 2.0)" + "\n";
			about += OJV.buildNumber + "\n\n";
			about += OJV.getString(37); 
			dialog.appendItem(about, null);
			dialog.showAlertBlocking(null);
			dialog.close(null);
		} else if(dialog.getSelectedText(0).equals(OJV.getString(9))) {
			dialog.close(null);
			OJV.exitApp();
		}
	}
	
	/**
	 * Saves a favourite, asking for a URL when none is given and then for its name. It returns the
	 * last feedback alert, or null if the URL prompt was cancelled. With 10 or more stored
	 * favourites it only shows and returns the limit error.
	 */
	private Alert promptBookmark(String url, String title) {
		int count = OJV.store.readAll(RecordStorage.FAVORITES_STORE).size();
		Alert alert = null;
		if(count >= 10) {
			alert = new Alert("", OJV.getString(54), null, AlertType.ERROR);
			alert.setTimeout(2000);
			OJV.showAlert("", alert.getString(), alert.getType(), alert.getTimeout());
			return alert;
		}
		UiScreen dialog;
		Command command;
		if(url == null) {
			dialog = new UiScreen(this);
			dialog.initScreen(UiScreen.TYPE_TEXT, OJV.getString(14), OJV.getString(29), OJV.getString(28), 0);
			dialog.setInputConstraints(256, TextField.URL);
			dialog.appendItem("http://", null);
			command = dialog.showAlertBlocking(null);
			url = dialog.getSelectedText(0);
			dialog.close(null);
			if(command == dialog.negativeCommand) {
				return null;
			}
		}
		String name = title;
		boolean cancelled = false;
		while(!cancelled) {
			dialog = new UiScreen(this);
			dialog.initScreen(UiScreen.TYPE_TEXT, OJV.getString(13), OJV.getString(27), OJV.getString(28), 0);
			dialog.setInputConstraints(32, TextField.ANY);
			dialog.appendItem(name, null);
			// On the first pass with a given title, name is that very reference, so the name
			// dialog is skipped and treated as confirmed; getSelectedText then reads back the
			// appended title.
			if(title != null && name == title) {
				command = dialog.primaryCommand;
			} else {
				command = dialog.showAlertBlocking(alert);
			}
			alert = null;
			String ttl = dialog.getSelectedText(0);
			if(command == dialog.primaryCommand) {
				boolean proceed = true;
				// An existing key with this name asks to overwrite; declining keeps the typed name
				// and loops to ask again.
				if(null != OJV.store.getValue(RecordStorage.FAVORITES_STORE, ttl)) {
					proceed = confirm(OJV.getString(17), OJV.getString(29), OJV.getString(28));
				}
				if(!proceed) {
					name = ttl;
				} else {
					// putValue's result picks the success or the error alert; either one ends the
					// loop.
					if(OJV.store.putValue(RecordStorage.FAVORITES_STORE, ttl, url)) {
						alert = new Alert("", OJV.getString(18), null, AlertType.CONFIRMATION);
					} else {
						alert = new Alert("", OJV.getString(35), null, AlertType.ERROR);
					}
					alert.setTimeout(2000);
					cancelled = true;
				}
			} else {
				cancelled = true;
			}
			dialog.close(null);
			if(alert != null) {
				// The alert is shown here and also returned, and the favourites loop passes it to
				// its next screen.
				OJV.showAlert("", alert.getString(), alert.getType(), alert.getTimeout());
			}
		}
		return alert;
	}
	
	/**
	 * True only when the primary command closes the dialog; any other command gives false.
	 */
	private boolean confirm(String aMsg, String aConfirm, String aBack) {
		boolean confirm = false;
		UiScreen dialog = new UiScreen(this);
		dialog.initScreen(UiScreen.TYPE_FORM, OJV.getString(11), aConfirm, aBack, 0);
		dialog.appendItem(aMsg, null);
		Command command = dialog.showAlertBlocking(null);
		if(command == dialog.primaryCommand) {
			confirm = true;
		}
		dialog.close(null);
		return confirm;
	}
	
	/**
	 * Asks for a numeric, masked input of up to 8 characters and returns it only on the primary
	 * command, or null otherwise. It is static so other listeners can use it.
	 */
	public static String promptText(CommandListener aListener, Alert aAlert, boolean isPrompt) {
		String input = null;
		UiScreen dialog = new UiScreen(aListener);
		String title = OJV.getString(15);
		if(isPrompt) {
			title = OJV.getString(16);
		}
		dialog.initScreen(UiScreen.TYPE_TEXT, title, OJV.getString(29), OJV.getString(28), 0);
		dialog.setInputConstraints(8, TextField.NUMERIC | TextField.PASSWORD);
		Command command = dialog.showAlertBlocking(aAlert);
		input = dialog.getSelectedText(0);
		dialog.close(null);
		if(command == dialog.primaryCommand) {
			return input;
		}
		return null;
	}
}
