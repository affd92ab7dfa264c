package ralsanor;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import unnamed.Navigator;
import unnamed.Panel;
import unnamed.ProgressScreen;
import unnamed.Spacer;

/**
 * This is the progress screen for one worker. Its soft key cancels the worker or navigates away.
 */
public final class ProgressAlert extends ProgressScreen {
    
    private TwibbleUpdateWorker worker;
    private Form backForm;
    
    /**
     * Once a back form is set, the soft key leaves the screen and no longer cancels. The empty
     * label also hides the cancel option.
     */
    public final void showResult(String message, Form backForm) {
        this.backForm = backForm;
        clearItems();
        
        setSoftkeys("Back", "");
        setMessage(message);
    }

    public ProgressAlert(Form backForm, TwibbleUpdateWorker worker, String msgTitle) {
        this.worker = worker;
        this.backForm = backForm;
        setActionOnLeft(true);
        
        setMessage("twibble: " + msgTitle);

        if(worker != null) {
            setSoftkeys("Cancel", "");
        } else {
            setSoftkeys("", "");
        }

        Panel pane = new Panel();
        Spacer gravBug = new Spacer(0);
        pane.setAlignment(1);

        addItem(gravBug);
        addItem(pane);
        // offset so that the indicator sits in the middle of the screen
        gravBug.setWidth((getContentWidth() / 2) - 32);

        setActiveItem(pane);
    }

    /**
     * The back form takes priority over cancel. The constructor always sets one when a form is
     * passed, so cancel is only reached with a null back form.
     */
    protected final void leftSoftkeyPressed() {
        if(isActionOnLeft() == true) {
            if(backForm != null) {
                Display.getDisplay(TwibbleMIDlet.getInstance()).setCurrent(backForm);
            } else if(worker != null) {
                worker.cancel();
            } else {
                Navigator.getInstance().showHome(null);
            }
        }
    }

    protected final void rightSoftkeyPressed() {
        if(isActionOnLeft() == false) {
            if(backForm != null) {
                Display.getDisplay(TwibbleMIDlet.getInstance()).setCurrent(backForm);
            } else if(worker != null) {
                worker.cancel();
            } else {
                Navigator.getInstance().showHome(null);
            }
        }
    }
}
