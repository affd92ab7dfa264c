/*
 * Shows a progress screen with an activity indicator while a TwibbleUpdateWorker sends its
 * request, and then shows the outcome. The worker creates this screen and updates its message as
 * it runs. When it calls showResult, the form to return to is stored, and from then on the soft
 * key goes back to that form instead of cancelling the worker.
 */
package ralsanor;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import unnamed.ActivityIndicator;
import unnamed.Panel;
import unnamed.ProgressScreen;
import unnamed.TweetPager;

public final class ProgressAlert extends ProgressScreen {
    
    private TwibbleUpdateWorker worker;
    private Form backForm;
    
    public final void showResult(String message, Form backForm) {
        this.backForm = backForm;
        clear();
        
        setSoftKeys("Back", "");
        setMessage(message);
    }

    public ProgressAlert(Form backForm, TwibbleUpdateWorker worker, String msgTitle) {
        this.worker = worker;
        setActionOnLeft(true);
        
        setMessage("twibble: " + msgTitle);

        if(worker != null) {
            // Without a worker there is nothing to cancel, so both soft key labels stay empty.
            setSoftKeys("Cancel", "");
        } else {
            setSoftKeys("", "");
        }

        ActivityIndicator indicator = new ActivityIndicator();
        Panel spacer = new Panel(0);
        indicator.setAlignment(Graphics.HCENTER);

        // The spacer is added before the indicator. For a 240 pixel wide content area its value
        // becomes 240 / 2 - 32 = 88.
        addItem(spacer);
        addItem(indicator);
        // offset so that the indicator sits in the middle of the screen
        spacer.setValue((getContentWidth() / 2) - 32);

        selectItem(indicator);
    }

    /**
     * The back form takes priority over cancel; only showResult sets it, so while the worker
     * runs the soft key cancels it.
     */
    protected final void onLeftSoftKey() {
        if(isActionOnLeft() == true) {
            if(backForm != null) {
                Display.getDisplay(TwibbleMIDlet.getInstance()).setCurrent(backForm);
            } else if(worker != null) {
                worker.cancel();
            } else {
                TweetPager.getInstance().refresh(null);
            }
        }
    }

    /**
     * Same choice as onLeftSoftKey, for a layout with the action on the right. It does nothing
     * while isActionOnLeft() is true, which is how the constructor leaves it.
     */
    protected final void onRightSoftKey() {
        if(isActionOnLeft() == false) {
            if(backForm != null) {
                Display.getDisplay(TwibbleMIDlet.getInstance()).setCurrent(backForm);
            } else if(worker != null) {
                worker.cancel();
            } else {
                TweetPager.getInstance().refresh(null);
            }
        }
    }
}
