/*
 * Lets a screen wrapper hand callers the LCDUI object to show.
 */
import javax.microedition.lcdui.Displayable;

public interface DisplayProvider
{

    public abstract Displayable getDisplayable();
}
