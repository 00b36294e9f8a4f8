import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class PlaylistItem implements Runnable, CommandListener
{
    //Parents and parsing
    private Playlist playlist;
    private MarkupParser parser;
    private Hashtable params;

    //Location offsets in the source
    public int start, end;

    //Playlist attributes
    private String baseUrl;
    private boolean legacyMode;

    //State for atom parsing
    private static int STATE_IDLE=0,
                       STATE_MESSAGE=1,
                       STATE_LOCATION=2;
    private int state;
    private String waitMode, inputText;

    //State for links
    private String url, nextUrl, method, chunk, count, mode, contentId;
    private String[] inputFields;
    private Vector inputParams;
    private String[] currentParam;
    private boolean valid;
    private String postData;

    //State for link parameters
    private int chunkSize, countValue;

    private boolean accepted, answered;
    private UiScreen dialog;
    private Object lock;


    public PlaylistItem(Playlist pl)
    {
        playlist = pl;
        params = new Hashtable();
    }

    public void setParam(String name, String value)
    {
        params.put(name, value);
    }

    public String getParam(String name)
    {
        return (String)params.get(name);
    }

    //Load a specific item from a playlist
    public void load(String source)
    {
        //Use base URL for relative links
        baseUrl = playlist.getAttr("base");

        //Copy the playlist's legacy flag to the parser
        legacyMode = playlist.legacyMode;

        OJV.browser.removeFinishedPage();

        // Parsing restarts in the idle state so a new load never inherits a half-read message or
        // location atom from an earlier one.
        state = STATE_IDLE;
        // The item parser reads only the slice between start and end of the shared playlist
        // source, not the whole document.
        parser = new MarkupParser(null, this, source, start, end);
        parser.legacyMode = legacyMode;

        continueParsing();
    }
	/**
	 * Resumes parsing on a fresh thread while unparsed input remains; promptUser calls it again
	 * after an accepted message, so each continuation runs on its own thread.
	 */
	public void continueParsing()
	{
		//Parse on a separate thread
        if(parser.isAtEnd() == false)
            new Thread(this).start();
	}

    /**
     * Runs on the worker thread, so the blocking prompts in collectInput, buildQuery and
     * promptUser never run on the thread that called load.
     */
    public void run()
    {
        state = STATE_IDLE;
        parser.parse();
    }

    //Parser callback for atom parsing
    public void onEvent(int message)
    {
        //Searching for the next atom
        if(state == STATE_IDLE)
        {
            //Ignore undefined atoms and continue parsing
            if(message != MarkupParser.EVENT_START &&
               message != MarkupParser.EVENT_END) return;

            // Only start and end events reach this test, so tagName always names the atom that has
            // just opened.
            if(parser.tagName.equals("message"))
                state = STATE_MESSAGE;

            else
			if(parser.tagName.equals("location"))
            {
            	// A new location resets every link field, so values from an earlier location in
            	// the same item never leak into this request.
            	state = STATE_LOCATION;

	            //Reset link variables
        	    valid = true;
            	postData = null;
	            inputFields = null;
    	        inputParams = null;
        	    currentParam = null;

    	        nextUrl = null;
        	    method = null;
            	chunk = null;
	            count = null;
    	        mode = null;
        	    contentId = null;
            }
        }

        //Processing a message atom
        else if(state == STATE_MESSAGE)
        {
		    if(message == MarkupParser.EVENT_ATTR_NAME)
            {
                //Message frame uses 'next' for wait modes
                if(parser.attrName.equals("next")) waitMode = parser.attrValue;
            }

		    else if(message == MarkupParser.EVENT_DONE)
            {
                // The text is kept before promptUser, which stops the parser and asks it for the
                // next result.
                inputText = parser.contentText;
                promptUser();
            }

            else if(message == MarkupParser.EVENT_CLOSE &&
                    parser.tagName.equals("message"))
            {
                // Clearing waitMode keeps an auto timeout from carrying over to a later message
                // that has no 'next' attribute.
                state = STATE_IDLE;
                waitMode = null;
            }
        }

        else if(state == STATE_LOCATION) handleLocation(message);
    }

    //Handle the location atom and its input and param children
    private void handleLocation(int message)
    {
        // The location, input and param tests are separate ifs, not else-ifs, because a child tag
        // name never equals "location" and each event matches at most one branch.
        if(parser.tagName.equals("location"))
        {
            //Add only relevant variables from parser
            if(message == MarkupParser.EVENT_ATTR_NAME)
            {
                if(parser.attrName.equals("href"))
                {
                    url = parser.attrValue;

                    //For relative URLs, add a base ref
                    if(url.startsWith("http://") == false &&
                       url.startsWith("https://") == false &&
                       url.startsWith("file://") == false &&
                       baseUrl != null && baseUrl.length() > 0)
                    {
                        url = baseUrl+url;
                    }

                }
		    	else if(parser.attrName.equals("next")) nextUrl = parser.attrValue;
                else
                if(parser.attrName.equals("method")) method = parser.attrValue;
				else
				if(parser.attrName.equals("chunk")) chunk = parser.attrValue;
				else
				if(parser.attrName.equals("count")) count = parser.attrValue;
				else
				if(parser.attrName.equals("mode")) mode = parser.attrValue;
				else
				if(parser.attrName.equals("contentid")) contentId = parser.attrValue;
            }

            else
            if(message == MarkupParser.EVENT_EMPTY)
            {
                // A self-closing location has no input children and submits at once with its
                // attributes only.
                state = STATE_IDLE;
                submit();
            }

            else
		    if(message == MarkupParser.EVENT_CLOSE)
            {
                state = STATE_IDLE;
                submit();
            }
        }

        //Wait until </input> before prompting the user
        if(parser.tagName.equals("input"))
        {
            if(message == MarkupParser.EVENT_ATTR_NAME)
            {
                //Lazy initialize attribute names
                if(inputFields == null)
                {
                    // Slots are 0 name, 1 type, 2 title; any slot whose attribute is missing stays
                    // null.
                    inputFields = new String[3];
                    inputParams = new Vector();
                }

                //Store name
                if(parser.attrName.equals("name"))
                    inputFields[0] = parser.attrValue;

                //Store variable type
                else
                if(parser.attrName.equals("type"))
                    inputFields[1] = parser.attrValue;

                //Store prompt string
                else
                if(parser.attrName.equals("title"))
                    inputFields[2] = parser.attrValue;
            }

            else
            if(message == MarkupParser.EVENT_CLOSE)
            {
                // Runs once the input closes, so every param child has already been added to
                // inputParams.
                collectInput();
                inputFields = null;
                inputParams = null;
                currentParam = null;
            }
        }

        if(parser.tagName.equals("param"))
        {
            if(message == MarkupParser.EVENT_ATTR_NAME)
            {
                //Lazy initialize attribute names
                if(currentParam == null) currentParam = new String[4];

                //Store parameter display text
                if(parser.attrName.equals("title"))
                    currentParam[0] = parser.attrValue;

                //Store parameter value
                else
                if(parser.attrName.equals("value"))
                    currentParam[1] = parser.attrValue;

                //Store maximum length
                else
                if(parser.attrName.equals("maxlength"))
                    currentParam[2] = parser.attrValue;

                //Store format
                else
                if(parser.attrName.equals("format"))
                    currentParam[3] = parser.attrValue;
            }

            else
            if(message == MarkupParser.EVENT_EMPTY)
            {
                // Only self-closing params are stored, and this assumes an input attribute has
                // already created inputParams.
                inputParams.addElement(currentParam);
                currentParam = null;
            }
        }
    }

    //Prompt user to enter text for one of the input fields
    private void collectInput()
    {
        String variable = inputFields[0];
        String queryPart = null;
        String sign = inputFields[2], value = "";

        // A null query means the user gave no value; a cancel also clears valid, which ends the
        // loop below.
        queryPart = buildQuery(inputFields[1], sign, variable);

        //Keep prompting while no value was given and input was not cancelled; a field with no
        //params has no value to give
        while(queryPart == null && valid && inputParams.size() > 0)
        {
            // This shows a notice that a value is required and waits for it to be dismissed before
            // asking again.
            UiScreen askInput = new UiScreen(null);
            askInput.initScreen(UiScreen.TYPE_FORM,
                                  OJV.getString(50),
                                  OJV.getString(29), null, 0);
            askInput.appendItem(OJV.getString(51), null);
            askInput.showAlertBlocking(null);
            askInput.close(null);

            queryPart = buildQuery(inputFields[1], sign, variable);
        }

        //When valid, append the query to other content
        if(valid && queryPart != null)
        {
            // Queries from several inputs are joined with '&', for example "a=1" and "b=2" give
            // "a=1&b=2".
            if(postData == null) postData = queryPart;
            else
            postData = postData+"&"+queryPart;
        }
    }

    //Prompt to get value for query string
    private String buildQuery(String fieldType, String prompt, String varName)
    {
        UiScreen askInput;
        String paramValue;
        String value = null;
        int type = -1, i;

        // Each prompt first notifies the host through refreshIfPending.
        playlist.host.refreshIfPending();

        //Convert characters in the input variable name
        varName = OJV.urlEncode(varName);

        //Map to internal type; a missing type is an unknown one
        if(fieldType == null) fieldType = "";
        if(fieldType.equals("edit")) type = UiScreen.TYPE_TEXT;
        else
        if(fieldType.equals("single")) type = UiScreen.TYPE_LIST;
        else
        if(fieldType.equals("multiple")) type = UiScreen.TYPE_CHOICE;
        else
        if(fieldType.equals("hidden")) type = -1;

        //'hidden' field types include every parameter without prompting
        if(type < 0)
        {
            // With no params the result is null, and collectInput adds nothing for the field.
            String query = null;
            String escaped;

            for(i = 0; i < inputParams.size(); i++)
            {
                escaped = ((String[])inputParams.elementAt(i))[1];
                escaped = OJV.urlEncode(escaped);

                // Each value repeats the field name, for example name q and values 1 and 2 give
                // "q=1&q=2".
                if(query == null) query = varName+"="+escaped;
                else
                query = query+"&"+varName+"="+escaped;
            }
            return query;
        }

        //Display title, Cancel, and OK buttons
        askInput = new UiScreen(null);
        // A multiple input lets the user check several params; OK and Cancel labels come from
        // string table entries 29 and 28.
        askInput.initScreen(type, prompt, OJV.getString(29), OJV.getString(28), Choice.MULTIPLE);

        //Fill the screen with one entry per parameter
        for(i = 0; i < inputParams.size(); i++)
        {
            String[] v = (String[])inputParams.elementAt(i);

            if(type == UiScreen.TYPE_TEXT)
            {
                //Index 2 contains max length, index 3 format string
                askInput.configureTextBox(v[2], v[3]);

                //Index 1 contains the default value
                askInput.appendItem(v[1], null);
            }
            //Index 0 contains display name
            else askInput.appendItem(v[0], null);
        }

        Command result = askInput.showAlertBlocking(null);
        // Anything but the primary command counts as a cancel, and collectInput then stops
        // appending data.
        valid = (result == askInput.primaryCommand);

        //Don't check selected parameters on text box
        if(type != UiScreen.TYPE_TEXT)
        {
            //Only include checked parameters
            for(i = 0; i < inputParams.size(); i++)
            {
                // Index i matches the order params were appended to the screen above.
                if(askInput.isItemSelected(i))
                {
                    paramValue = ((String[])inputParams.elementAt(i))[1];
                    paramValue = OJV.urlEncode(paramValue);

                    //Append to variable value
                    if(value == null) value = varName+"="+paramValue;
                    else value = value+"&"+varName+"="+paramValue;
                }
            }
        }

        //Text box: build query from the entered text
        else value = varName+"="+OJV.urlEncode(askInput.getSelectedText(0));

        askInput.close(null);
        return value;
    }

    private void parseChunkParams()
    {
        //Check for chunk and count
        if(chunk == null && count == null)
        {
            //Fall back to item parameters, then playlist attributes
            chunk = getParam("chunk");
            // Chunk and count are taken from item and playlist only when the location set neither,
            // so a location giving one of them keeps the other null.
            if(chunk == null) chunk = playlist.getAttr("chunk");
            count = getParam("count");
            if(count == null) count = playlist.getAttr("count");
        }

        //Check for mode spec
        if(mode == null)
        {
            mode = getParam("mode");
            if(mode == null) mode = playlist.getAttr("mode");

            // With no mode anywhere the default is "range", which submit treats as not
            // synchronous.
            if(mode == null) mode = "range";
        }

        chunkSize = 0;
        countValue = 0;

        if(chunk != null)
        {
            // Unparsable text leaves the value at 0, so a malformed chunk or count is treated like
            // an absent one.
            try{chunkSize = Integer.parseInt(chunk);}
            catch(Exception e){}
        }

        if(count != null)
        {
            try{countValue = Integer.parseInt(count);}
            catch(Exception e){}
        }
    }

    private void submit()
    {
        if(valid == true)
        {
            // Parsing is stopped before download so this item's parser does not emit more events
            // while the browser fetches content.
            parser.stop();

            String result = parser.nextResult();
            // A null next result means the item has no more content, so the playlist is flagged to
            // expire after this download.
            if(result != null) OJV.browser.hasNext = true;
            else
            {
                OJV.browser.hasNext = false;

                //Queue playlist to refresh
                playlist.markExpired();
            }

            String targetUrl = url;
            String httpData = null;

            if(postData != null)
            {
                //Send POST data in request body
                if(method != null && method.equals("POST"))
                    httpData = postData;

                //Otherwise append the data to the query string
                else
                {
                    // Data is added to the existing query string, for example "x?a=1" with "b=2"
                    // gives "x?a=1&b=2".
                    if(targetUrl.indexOf("?") == -1) targetUrl += "?";
                    else
                    targetUrl = targetUrl+"&";

                    targetUrl = targetUrl+postData;
                }
            }

            //Parse chunking parameters
            parseChunkParams();

            //Convert 'mode' variable to a flag
            boolean isSync = false;
            // The comparison ignores case, so "GET" and "get" both select synchronous mode.
            if(mode.toLowerCase().equals("get")) isSync = true;

            //Pass this off to browser for content download
            playlist.markReady();
            // The browser receives this item as callback owner together with the next link and
            // content id.
            OJV.browser.openPage(targetUrl, httpData, chunkSize, countValue,
                                isSync, this, nextUrl, contentId);

            //Cleanup
            chunkSize = 0;
            countValue = 0;
            nextUrl = contentId = null;
        }
    }

    //Display a modal popup requesting a yes/no response
    private void promptUser()
    {
        parser.stop();

        // A null result means this message is the last atom, which changes the buttons and expires
        // the playlist.
        String configResult = parser.nextResult();

        String okLabel = OJV.getString(43);
        String cancelLabel = OJV.getString(28);

        //Without further content show only a single button
        if(configResult == null)
        {
            okLabel = null;
            cancelLabel = OJV.getString(72);

            //Queue playlist to refresh
            playlist.markExpired();
        }

        // A timeout without any command keeps this default, so auto messages continue parsing.
        accepted = true;

        //Allow custom title for message boxes
        String title = getParam("title");
        if(title == null) title = OJV.getString(52);

        //Created before the dialog shows, so a command always finds it
        lock = new Object();
        answered = false;

        dialog = new UiScreen(this);
        dialog.initScreen(UiScreen.TYPE_FORM,
                               title,
                               okLabel, cancelLabel,
                               0);
        dialog.appendItem(parser.contentText, null);
        dialog.showAlertAsync(null);

        playlist.host.refreshIfPending();

        //Wait for user input; answered keeps a command given before the wait from being lost
        synchronized(lock)
        {
            //Message boxes with auto mode time out after 3 seconds
            if(waitMode != null && waitMode.equals("auto"))
            {
                // Auto messages close themselves after 3000 ms and count as accepted unless the
                // user pressed the negative button first.
                try{if(!answered) lock.wait(3000);}
                catch(Exception e){}
            }

            //Otherwise wait until user selects an option
            else
            {
                try{while(!answered) lock.wait();}
                catch(Exception e){}
            }
        }

        // The dialog is hidden before parsing goes on, so a next message's dialog is not hidden.
        dialog.close(null);
        dialog = null;

        //Continue parsing when accepted
        if(accepted) continueParsing();

        else
        OJV.browser.markStopped();
    }

    public void commandAction(Command command, Displayable d)
    {
        // Commands other than the two dialog buttons leave accepted unchanged but still wake the
        // waiting thread.
        if(command == dialog.primaryCommand) accepted = true;
        else
        if(command == dialog.negativeCommand) accepted = false;

        synchronized(lock){answered = true; lock.notify();}
    }
}
