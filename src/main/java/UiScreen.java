/*
 * Wraps one LCDUI screen, a list, form, text box or form holding one ChoiceGroup, built by
 * initScreen, which must run before any method that touches screen, list, form or textBox.
 * Commands from it reach commandAction through a CommandDispatcher and either wake a thread
 * blocked in showAlertBlocking or go to the listener given to the constructor. List and choice
 * icons come from a six-slot image cache shared by all instances.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class UiScreen
    implements DisplayProvider, CommandListener
{

    /**
     * Screen kinds for initScreen; the stored type then picks the branch in every accessor.
     */
    public static int TYPE_LIST = 0;
    public static int TYPE_FORM = 1;
    public static int TYPE_TEXT = 2;
    public static int TYPE_CHOICE = 3;
    /**
     * Created by initScreen from its labels and null without a label; listSelectCommand is the
     * list's implicit select command.
     */
    public Command negativeCommand;
    public Command primaryCommand;
    public Command listSelectCommand;
    private int type;
    /**
     * Starts at 1 and keeps the last value set by showAlertWithPriority.
     */
    private int alertPriority;
    private Screen screen;
    private List list;
    private Form form;
    private TextBox textBox;
    private CommandListener listener;
    private CommandDispatcher internalListener;
    /**
     * Static, so icons loaded by one screen are reused by all; loadIcon picks the slot.
     */
    private static Image iconCache[] = null;
    private boolean waitingForAlert;
    private Object alertLock;
    /**
     * Volatile because the command thread writes it and the thread in showAlertBlocking reads it.
     */
    private volatile Command lastCommand;

    /**
     * Empties all six slots so icons reload on next use; the array stays.
     */
    public static void clearIconCache()
    {
        if(iconCache != null)
        {
            iconCache[0] = null;
            iconCache[1] = null;
            iconCache[2] = null;
            iconCache[3] = null;
            iconCache[4] = null;
            iconCache[5] = null;
        }
    }

    public UiScreen(CommandListener listener)
    {
        negativeCommand = null;
        primaryCommand = null;
        listSelectCommand = null;
        this.listener = listener;
        // Only the first instance allocates the cache.
        if(iconCache == null)
            iconCache = new Image[6];
        waitingForAlert = false;
        alertLock = new Object();
        alertPriority = 1;
        internalListener = new CommandDispatcher(this);
    }

    public Displayable getDisplayable()
    {
        return screen;
    }

    /**
     * Needs a TYPE_TEXT screen, since textBox is only set there.
     */
    public void setInputConstraints(int maxSize, int constraints)
    {
        textBox.setMaxSize(maxSize);
        textBox.setConstraints(constraints);
    }

    /**
     * An unparsable maxLength is logged and the limit stays; a null or unknown format leaves
     * constraints as they were. "pin" combines numeric entry with masking.
     */
    public void configureTextBox(String maxLength, String format)
    {
        try
        {
            textBox.setMaxSize(Integer.parseInt(maxLength));
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        if(format != null)
            if(format.equals("any"))
                textBox.setConstraints(TextField.ANY);
            else
            if(format.equals("email"))
                textBox.setConstraints(TextField.EMAILADDR);
            else
            if(format.equals("number"))
                textBox.setConstraints(TextField.NUMERIC);
            else
            if(format.equals("phone"))
                textBox.setConstraints(TextField.PHONENUMBER);
            else
            if(format.equals("password"))
                textBox.setConstraints(TextField.PASSWORD);
            else
            if(format.equals("pin"))
                textBox.setConstraints(TextField.NUMERIC | TextField.PASSWORD);
            else
            if(format.equals("url"))
                textBox.setConstraints(TextField.URL);
    }

    public void addCommand(Command command)
    {
        screen.addCommand(command);
    }

    /**
     * Replaces any earlier screen; the primary command is OK and the negative one BACK, and both
     * go to the internal dispatcher rather than to listener directly.
     */
    public void initScreen(int screenType, String title, String primaryLabel, String negativeLabel, int choiceType)
    {
        type = screenType;
        if(screenType == TYPE_LIST)
        {
            // Selecting an entry fires List.SELECT_COMMAND, kept as listSelectCommand so callers
            // can recognise it.
            list = new List(title, List.IMPLICIT);
            screen = list;
            listSelectCommand = List.SELECT_COMMAND;
        } else
        if(screenType == TYPE_FORM)
        {
            form = new Form(title);
            screen = form;
        } else
        if(screenType == TYPE_TEXT)
        {
            textBox = new TextBox(title, null, 64, TextField.ANY);
            screen = textBox;
        } else
        if(screenType == TYPE_CHOICE)
        {
            // The group is the form's only item, so index 0 reaches it in the accessors.
            form = new Form(title, new Item[] {
                new ChoiceGroup("", choiceType)
            });
            screen = form;
        }
        if(primaryLabel != null)
        {
            primaryCommand = new Command(primaryLabel, Command.OK, 1);
            screen.addCommand(primaryCommand);
        }
        if(negativeLabel != null)
        {
            negativeCommand = new Command(negativeLabel, Command.BACK, 1);
            screen.addCommand(negativeCommand);
        }
        screen.setCommandListener(internalListener);
    }

    /**
     * On a text screen the string replaces the content rather than appending, cut to the maximum:
     * 70 characters with a limit of 64 keep the first 64.
     */
    public void appendItem(String text, String icon)
    {
        if(text == null)
            text = "";
        if(type == TYPE_LIST)
            list.append(text, loadIcon(icon));
        else
        if(type == TYPE_FORM)
            form.append(text);
        else
        if(type == TYPE_TEXT)
        {
            if(text.length() > textBox.getMaxSize())
                text = text.substring(0, textBox.getMaxSize());
            textBox.setString(text);
        } else
        if(type == TYPE_CHOICE)
            ((ChoiceGroup)form.get(0)).append(text, loadIcon(icon));
    }

    /**
     * "7" becomes slot 0 and a non-numeric string also 0, while 1 to 4 keep their slot. Each slot
     * loads from its resource once; an IOException returns null without caching, so the next call
     * tries again.
     */
    private Image loadIcon(String s)
    {
        if(s == null)
            return null;
        int j;
        try
        {
            j = Integer.parseInt(s);
        }
        catch(Exception exception)
        {
            j = 0;
        }
        // icon id 16 maps to slot 5, any other unknown id to the default icon
        if(j == 16)
            j = 5;
        else
        if(j > 4)
            j = 0;
        if(iconCache[j] == null)
        {
            String s1 = "/default.png";
            if(j == 1)
                s1 = "/video.png";
            else
            if(j == 2)
                s1 = "/playlist.png";
            else
            if(j == 3)
                s1 = "/message.png";
            else
            if(j == 4)
                s1 = "/App_icon.png";
            else
            if(j == 5)
                s1 = "/toll_video.png";
            try
            {
                iconCache[j] = Image.createImage(s1);
            }
            catch(IOException ioexception) { return null; }
        }
        return iconCache[j];
    }

    /**
     * Removes the alert from the queue and stops the internal dispatcher.
     */
    public void close(Alert alert)
    {
        OJV.removeAlert(this, alert);
        internalListener.stop();
    }

    public void showAlertAsync(Alert alert)
    {
        OJV.enqueueAlert(this, alert, 1);
    }

    /**
     * Blocks the caller until commandAction stores a command and notifies alertLock, so it must
     * not run on the thread that delivers commands. An interrupted wait leaves the loop and may
     * return null.
     */
    public Command showAlertBlocking(Alert alert)
    {
        waitingForAlert = true;
        lastCommand = null;
        OJV.enqueueAlert(this, alert, alertPriority);
        synchronized(alertLock)
        {
            try
            {
                // An answer given before this wait has already set lastCommand.
                while(lastCommand == null)
                    alertLock.wait();
            }
            catch(Exception exception) { }
        }
        return lastCommand;
    }

    /**
     * The priority is stored, so later showAlertBlocking calls use it too.
     */
    public Command showAlertWithPriority(Alert alert, int priority)
    {
        alertPriority = priority;
        return showAlertBlocking(alert);
    }

    /**
     * lastCommand is set before notify is called under the lock, so the woken thread finds it
     * non-null.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        lastCommand = command;
        if(waitingForAlert)
        {
            synchronized(alertLock)
            {
                try
                {
                    alertLock.notify();
                }
                catch(Exception exception) { }
            }
        } else
        {
            listener.commandAction(command, null);
        }
    }

    /**
     * -1 for any screen but a list.
     */
    public int getSelectedIndex()
    {
        if(type == TYPE_LIST)
            return list.getSelectedIndex();
        else
            return -1;
    }

    /**
     * For a choice group the index is checked directly; for a list only the selected entry counts.
     */
    public boolean isItemSelected(int index)
    {
        if(type == TYPE_CHOICE)
            return ((ChoiceGroup)form.get(0)).isSelected(index);
        if(type == TYPE_LIST)
            return list.getSelectedIndex() == index;
        else
            return false;
    }

    /**
     * For a list the index is ignored and the selected entry's text returned; a text box gives its
     * whole content, a plain form null.
     */
    public String getSelectedText(int index)
    {
        if(type == TYPE_LIST)
            return list.getString(list.getSelectedIndex());
        if(type == TYPE_TEXT)
            return textBox.getString();
        if(type == TYPE_CHOICE)
            return ((ChoiceGroup)form.get(0)).getString(index);
        else
            return null;
    }

}
