import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Holds one playlist document, its data attributes and its items, and opens the item menu.
 */
public class Playlist implements CommandListener
{
    private UiScreen menu;
    public PageManager host;

    //Source doc and details on URL
    private String source;
    private Vector items;
    private Hashtable attributes;
	/**
	 * PlaylistItem does not read this field; it builds relative links from the "base" attribute
	 * instead.
	 */
	public String url; //used to resolve relative URLs
	private boolean autoStarted = false;
    private int autoOpenIndex = 0;

    private UiScreen listDialog = null;

    //Flag set once the items have been parsed
    private boolean loaded = false;

    //Mode the page was opened with
    public int loadMode;

	//Expiry handling flags
    private boolean expirePending, ready;

    //State for list parsing
    private MarkupParser parser;
    /**
     * Set while scanning the playlist tag and copied into every item's parser as its legacy flag.
     */
    public boolean legacyMode;
    private static int 	STATE_INIT=0,
                        STATE_DATA=1,
                        STATE_ITEMS=2;
    private int state;
    private PlaylistItem currentItem;
    private String itemTag;

    public Playlist(PageManager h, String doc, String loc, int mode)
    {
        host = h;
        source = doc;
        url = loc;
        loadMode = mode;
        expirePending = false;
        ready = false;
    }

    public String getAttr(String n)
    {
        if(attributes != null) return (String)attributes.get(n);
        return null;
    }

    public void markExpired(){
    	expirePending = true;
    }

    public void markReady(){
    	ready = true;
    }

    //Parse and display playlist contents
    public boolean open()
    {
		// The feed is re-requested only when an item both expired the playlist and was sent to
		// download.
		if(expirePending && ready){
			// check to see if feed has no expire time.
			String expire = getAttr("expire");
			// Only an expire value of exactly "0" forces a reload; other values fall through and
			// reuse the cached source.
			if(expire !=null && expire.equals("0")){
				//resets the expire pending flag
                expirePending = false;
                ready = false;
				//set source to null so the feed will be requested over again.
				source = null;

				OJV.browser.reopenPage(this);

				return false;
			}
		}		
				
        //Parse list contents once
        if(loaded == false)
        {
            // In browser mode 1 an empty source is used, so no document is requested.
            if(OJV.browser.getMode() == 1) source = "";

            //No document yet, request it
            if(source == null)
            {
                OJV.browser.reopenPage(this);
                return false;
            }

            // Set before parsing, so a parse failure is not retried on the next open unless reset
            // or close clears it.
            loaded = true;

            // A parser IllegalArgumentException is shown as an invalid document for 2000 ms; other
            // failures fail quietly.
            try {parse();}
            catch(IllegalArgumentException e)
            {
                //Report invalid document
                OJV.showAlert(OJV.getString(55), e.getMessage(),
                                   AlertType.ERROR, 2000);
                return false;
            }
            catch(Exception e){return false;}

    		//Show the pending URL when the playlist asks for autoopen
            if(OJV.pendingUrl != null && getAttr("autoopen") != null)
            {
                OJV.browser.hideWaitNow();

                UiScreen ask = new UiScreen(this);
                ask.initScreen(UiScreen.TYPE_FORM, OJV.getString(49),
                                    null, OJV.getString(72), 0);
                ask.appendItem(OJV.pendingUrl, null);

                // Blocks until the user dismisses the pending URL; the pending URL is then cleared
                // so it shows once.
                ask.showAlertBlocking(null);

                ask.close(null);

                OJV.pendingUrl = null;
            }

            //Save base URL for links
            String href = getAttr("href");
            if(href != null)
            {
                if(href.startsWith("http://") == false &&
                    href.startsWith("https://") == false &&
                    href.startsWith("file://") == false)
                {
                    String base = getAttr("base");
                    // A null base gives the literal text "null" before href.
                    url = base+href;
                }
                else url = href;
            }

            //Parse autoopen flag if present
            if(getAttr("autoopen") != null)
            {
                // Autoopen counts from 1; a non-numeric value gives 0, which opens nothing.
                try{autoOpenIndex = Integer.parseInt(getAttr("autoopen"));}
                catch(NumberFormatException e){autoOpenIndex = 0;}
            }

	        //When there is more than one page, show list of items
            if(host.pageCount() > 1)
            {
                menu = new UiScreen(this);

                String title = getAttr("title");
                if(title == null) title = "";
                menu.initScreen(UiScreen.TYPE_LIST, title,
                                     OJV.getString(22),
                                     OJV.getString(39), 0);

                for(int i = 0; i < items.size(); i++)
                {
                    PlaylistItem item = (PlaylistItem)items.elementAt(i);

                    //Add item title and icon
                    String itemTitle = item.getParam("title");
                    String itemIcon = item.getParam("icon");
                    // Icon "4" is kept for the menu entry, so items asking for it fall back to
                    // icon "0".
                    if(itemIcon == null || itemIcon.equals("4")) itemIcon = "0";
                    menu.appendItem(itemTitle, itemIcon);
                }
                //Append the menu entry after the items
                menu.appendItem(OJV.getString(2), "4");
                menu.showAlertAsync(null);

            	/*If there is a PIN number on the client, the rating
              	  in the playlist is "S" or "V", and the passcode has not
              	  been checked yet, display a passcode screen.*/
            	if(OJV.passcodeChecked == false){
                    String code = OJV.store.getValue(RecordStorage.SETTINGS_STORE,
                                                     RecordStorage.PIN_STORE);
                    String grading = getAttr("rating");
					// The PIN is asked only for ratings "s" or "v" in any case, and only when a
					// PIN is stored.
					if((code != null) && (grading !=null) && (grading.toLowerCase().equals("s") || grading.toLowerCase().equals("v"))){
                        OJV.browser.hideWaitNow();

	                    boolean showTitle = true; //first pass title
    	                String input;

        	            do
            	        {
                	        input = promptRating(showTitle);
                    	    // A null answer means the prompt was cancelled, so the playlist does
                    	    // not open.
                    	    if(input == null) return false;

                        	// continue prompting if PIN doesn't match.
                        	showTitle = false;
						} while (!input.equals(code));

                        //disables checking for passcode for the remainder of the session.
                        OJV.passcodeChecked = true;
					}
				}

                //Open the item requested by the autoopen attribute once
                if(autoOpenIndex > 0 && autoOpenIndex <= items.size()
                   && !autoStarted)
                {
                	// Set before loading so a later open of the same playlist never starts the
                	// item again.
                	autoStarted = true;
                    host.suppressNextHide();
                    ((PlaylistItem)items.elementAt(autoOpenIndex-1)).load(source);
                }

            }

        }

        if(OJV.browser.getMode() == 1)
        {
            new MenuHandler().showMenu();
        }

        return true;

    }
    public void close(){
    	if (loaded == true){
        	loaded = false;
        	// Dropping the items and clearing loaded makes the next open parse the source again.
        	items = null;

			//Remove the menu screen
    		if(menu != null) menu.close(null);
    		menu = null;
    	}
    }

    // Forces the reloading of the feeds if it has already been loaded
    public void reset(){
    	// Clearing the source makes the next open request the document anew.
    	source = null;
    	attributes = null;
    	loaded = false;
    }

    //Replace the source document and re-open the playlist
    public void setSource(String doc){
    	source = doc;
    	// open fetches or parses only when not yet loaded, so a new source on an open playlist
    	// stays unparsed until close or reset.
    	open();
    }

    // Active loop for the PIN screen
    private String promptRating(boolean firstTime)
    {
        Alert dialog;
        if(firstTime == true)
        {
            dialog = new Alert("", OJV.getString(47), null, AlertType.WARNING);
        }
        else
        {
            dialog = new Alert("", OJV.getString(32), null, AlertType.ERROR);
        }
        dialog.setTimeout(Alert.FOREVER);
		// The third argument is passed as false to the shared text prompt.
		return MenuHandler.promptText(this, dialog, false);
    }
    
	public void commandAction(Command command, Displayable d)
	{
		if(command == menu.primaryCommand
		|| command == menu.listSelectCommand)
		{
			//The entry after the last item opens the menu
			if(menu.getSelectedIndex() >= items.size()
			&& menu.getSelectedText(0) == OJV.getString(2)){
				new MenuHandler().showMenu();
			}else{
				PlaylistItem item = (PlaylistItem) items.elementAt(menu.getSelectedIndex());
				item.load(source);
			}
		}else if(command == menu.negativeCommand){
			host.closePage(this);
		}
	}

    //Scan the document top-to-bottom looking for an array of PlaylistItem's
    private void parse()
    {
        items = new Vector();

        state = STATE_INIT;
        // The parser calls back into onEvent on this thread; parse returns after the whole
        // document is read.
        parser = new MarkupParser(this, null, source, 0, source.length());
        parser.parse();
        parser = null;
    }

    //Parser callback
    public void onEvent(int message)
    {
        //Check the playlist tag's version attribute
        if(state == STATE_INIT)
        {
            if(message == MarkupParser.EVENT_ATTR_NAME)
            {
                if(parser.tagName.equals("playlist") && parser.attrName.equals("v"))
                {
                    // Versions starting with "3." clear legacyMode and every other version sets
                    // it, so the flag is true for non-3.x documents.
                    if(parser.attrValue.startsWith("3."))
                        legacyMode = false;
                    else
                        legacyMode = true;
                }
            }

            //Go to parse data object
            else
            if(message == MarkupParser.EVENT_OPEN)
            {
                state = STATE_DATA;
            }
        }

        else
        if(state == STATE_DATA)
        {
            //Search for a <data> tag
            if(message == MarkupParser.EVENT_START ||
               message == MarkupParser.EVENT_END)
            {
                if(parser.tagName.equals("data"))
                {
                    // Each data start replaces the attribute table, so only the last data block's
                    // attributes stay.
                    attributes = new Hashtable();
                }
            }

            else
            if(message == MarkupParser.EVENT_ATTR_NAME)
            {
                attributes.put(parser.attrName, parser.attrValue);
            }

            //Move on to list items
            else
            if(message == MarkupParser.EVENT_OPEN)
            {
                state = STATE_ITEMS;
            }
        }

        else
        if(state == STATE_ITEMS)
        {
            if(message == MarkupParser.EVENT_START ||
               message == MarkupParser.EVENT_END)
            {
                //Found an item, start a new object
                currentItem = new PlaylistItem(this);
                // The item's tag name is saved so only its own close event ends the item, not
                // nested tags.
                itemTag = parser.tagName;
            }

            else
            if(message == MarkupParser.EVENT_ATTR_NAME)
            {
                currentItem.setParam(parser.attrName, parser.attrValue);
            }

            //Assume that any content inside a list item is raw text
            else
            if(message == MarkupParser.EVENT_OPEN)
            {
                //Store the starting position of the item
                currentItem.start = parser.pos+1;

                // Switching to raw text keeps the item body from producing events here; items
                // parse it later.
                parser.beginRawText();
            }

            else
            if(message == MarkupParser.EVENT_CLOSE)
            {
                //We are done for this item, add it to playlist
                if(parser.tagName.equals(itemTag))
                {
                    currentItem.end = parser.markerPos;

                    items.addElement(currentItem);
                }
                else
                //End of the playlist
                if(parser.tagName.equals("playlist"))
                {
                    currentItem = null;
                    itemTag = null;
                }
            }
        }
    }
}
