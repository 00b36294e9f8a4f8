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

public class UiScreen
    implements DisplayProvider, CommandListener
{

    public static int TYPE_LIST = 0;
    public static int TYPE_FORM = 1;
    public static int TYPE_TEXT = 2;
    public static int TYPE_CHOICE = 3;
    public Command negativeCommand;
    public Command primaryCommand;
    public Command listSelectCommand;
    private int type;
    private int alertType;
    private Screen screen;
    private List list;
    private Form form;
    private TextBox textBox;
    private CommandListener listener;
    private CommandDispatcher internalListener;
    private static Image iconCache[] = null;
    private boolean waitingForAlert;
    private Object alertLock;
    private volatile Command lastCommand;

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

    public UiScreen(CommandListener commandlistener)
    {
        negativeCommand = null;
        primaryCommand = null;
        listSelectCommand = null;
        listener = commandlistener;
        if(iconCache == null)
            iconCache = new Image[6];
        waitingForAlert = false;
        alertLock = new Object();
        alertType = 1;
        internalListener = new CommandDispatcher(this);
    }

    public Displayable getDisplayable()
    {
        return screen;
    }

    public void setInputConstraints(int i, int j)
    {
        textBox.setMaxSize(i);
        textBox.setConstraints(j);
    }

    public void configureTextBox(String s, String s1)
    {
        try
        {
            textBox.setMaxSize(Integer.parseInt(s));
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        if(s1 != null)
            if(s1.equals("any"))
                textBox.setConstraints(0);
            else
            if(s1.equals("email"))
                textBox.setConstraints(1);
            else
            if(s1.equals("number"))
                textBox.setConstraints(2);
            else
            if(s1.equals("phone"))
                textBox.setConstraints(3);
            else
            if(s1.equals("password"))
                textBox.setConstraints(65536);
            else
            if(s1.equals("pin"))
                textBox.setConstraints(65538);
            else
            if(s1.equals("url"))
                textBox.setConstraints(4);
    }

    public void addCommand2(Command command)
    {
        screen.addCommand(command);
    }

    public void initScreen(int i, String s, String s1, String s2, int j)
    {
        type = i;
        if(i == TYPE_LIST)
        {
            list = new List(s, 3);
            screen = list;
            listSelectCommand = List.SELECT_COMMAND;
        } else
        if(i == TYPE_FORM)
        {
            form = new Form(s);
            screen = form;
        } else
        if(i == TYPE_TEXT)
        {
            textBox = new TextBox(s, null, 64, 0);
            screen = textBox;
        } else
        if(i == TYPE_CHOICE)
        {
            ChoiceGroup choicegroup = new ChoiceGroup("", j);
            Item aitem[] = {
                choicegroup
            };
            form = new Form(s, aitem);
            screen = form;
        }
        if(s1 != null)
        {
            primaryCommand = new Command(s1, 4, 1);
            screen.addCommand(primaryCommand);
        }
        if(s2 != null)
        {
            negativeCommand = new Command(s2, 2, 1);
            screen.addCommand(negativeCommand);
        }
        screen.setCommandListener(internalListener);
    }

    public void appendItem(String s, String s1)
    {
        if(s == null)
            s = "";
        if(type == TYPE_LIST)
        {
            Image image = loadIcon(s1);
            list.append(s, image);
        } else
        if(type == TYPE_FORM)
            form.append(s);
        else
        if(type == TYPE_TEXT)
        {
            if(s.length() > textBox.getMaxSize())
                s = s.substring(0, textBox.getMaxSize());
            textBox.setString(s);
        } else
        if(type == TYPE_CHOICE)
        {
            Image image1 = loadIcon(s1);
            ((ChoiceGroup)form.get(0)).append(s, image1);
        }
    }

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

    public void showAlert(Alert alert)
    {
        OJV.removeAlert(this, alert);
        internalListener.stop();
    }

    public void showAlertAsync(Alert alert)
    {
        OJV.enqueueAlert(this, alert, 1);
    }

    public Command showAlertBlocking(Alert alert)
    {
        waitingForAlert = true;
        lastCommand = null;
        OJV.enqueueAlert(this, alert, alertType);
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

    public Command showAlertWithType(Alert alert, int i)
    {
        alertType = i;
        return showAlertBlocking(alert);
    }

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

    public int getSelectedIndex()
    {
        if(type == TYPE_LIST)
            return list.getSelectedIndex();
        else
            return -1;
    }

    public boolean isItemSelected(int i)
    {
        if(type == TYPE_CHOICE)
            return ((ChoiceGroup)form.get(0)).isSelected(i);
        if(type == TYPE_LIST)
            return list.getSelectedIndex() == i;
        else
            return false;
    }

    public String getSelectedText(int i)
    {
        if(type == TYPE_LIST)
            return list.getString(list.getSelectedIndex());
        if(type == TYPE_TEXT)
            return textBox.getString();
        if(type == TYPE_CHOICE)
            return ((ChoiceGroup)form.get(0)).getString(i);
        else
            return null;
    }

}
