package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * form to input a line of text
 */
final class TextInputBox extends TextBox implements CommandListener
{

	/** called to pass results */
    private final TextInputListener listener;

    /** cancel edit */
    private final Command cancelCommand;

    /** accept edit */
    private final Command okCommand;

    /** state for navigation */
    private final Navigator navigator;

    /**
     * creates an edit box with given text
     * @param owner creator of the box (not used)
     * @param navigator navigator to return to
     * @param listener listener for return action
     * @param caption caption for the text box
     * @param text initial text of the input field
     * @param maxSize maximum size of the input
     * @param constraints constraints, see javax.microedition.lcdui.TextField
     */
    public TextInputBox(TextInputListener owner, Navigator navigator,
            TextInputListener listener, String caption, String text,
            int maxSize, int constraints)
    {
        // The owner parameter is ignored. Results go only to listener.
        super(caption, text, maxSize, constraints);

        this.navigator = navigator;
        this.listener = listener;

        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        this.addCommand(cancelCommand);

        okCommand = new Command("OK", Command.OK, 2);
        this.addCommand(okCommand);

        this.setCommandListener(this);
    }

    /**
     * listener for button actions
     */
    public final void commandAction(Command c, Displayable d)
    {
       // Only OK passes the text on. Cancel, or any other command, returns without calling the
       // listener.
       if (c == okCommand)
       {
           String txt = this.getString();
           listener.textEntered(txt);
       }

       // Both paths go back and redraw the previous screen, so the box is never left showing.
       navigator.show();
       navigator.show();
    }
}
