package unnamed;

import javax.microedition.lcdui.Graphics;

import ralsanor.TwibbleMIDlet;

/**
 * General about page.
 */
public final class AboutScreen extends TweetListScreen {
    
    /**
     * Screen shown when leaving this page; it is never checked, so a null parent makes the back
     * key throw NullPointerException.
     */
    private Navigator parent;
    
    /**
     * Create about screen. No need for actions.
     */
    public AboutScreen(Navigator parent) {
        super();
        this.parent = parent;
        setTitle("About twibble");
        setSoftKeys("back", "");
    }
    
    /**
     * Fills the page.
     */
    public final void onActivate() {
        // Clearing first keeps repeated activations from stacking duplicate items; clear() also
        // resets the selection to -1 and drops the cached layout.
        clear();

        // Catches Throwable, so a missing or broken logo is only logged and the page still shows
        // its text items.
        try {
            ImageView logo = new ImageView();
            logo.loadImage("/icons/logo48x48.png");
            logo.setAlignment(Graphics.HCENTER);
            addItem(logo);
        } catch (Throwable t) {
            Log.error("TwibbleMIDlet startApp: cannot create picture");
        }

        StringBuffer version = new StringBuffer();
        version.append("(C) 2010 Acme Software\n");
        version.append("Version: ");
        version.append(TwibbleMIDlet.getInstance().getTwibbleversion());
        version.append("\n");
        version.append("www.microclient.example\n");

        WrappedText versionItem = new WrappedText(version.toString());
        versionItem.setAlignment(Graphics.HCENTER);

        WrappedText license = new WrappedText("THIS SOFTWARE AND DOCUMENTATION IS PROVIDED \"AS IS,\" AND COPYRIGHT HOLDERS MAKE NO REPRESENTATIONS OR WARRANTIES, EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO, WARRANTIES OF MERCHANTABILITY OR FITNESS FOR ANY PARTICULAR PURPOSE OR THAT THE USE OF THE SOFTWARE OR DOCUMENTATION WILL NOT INFRINGE ANY THIRD PARTY PATENTS, COPYRIGHTS, TRADEMARKS OR OTHER RIGHTS. COPYRIGHT HOLDERS WILL NOT BE LIABLE FOR ANY DIRECT, INDIRECT, SPECIAL OR CONSEQUENTIAL DAMAGES ARISING OUT OF ANY USE OF THE SOFTWARE OR DOCUMENTATION.");
        license.setAlignment(Graphics.LEFT);
        // Added after the logo, so the items appear in this order: logo, version block,
        // disclaimer.
        addItem(versionItem);
        addItem(license);
    }
    
    
    /**
     * The left key goes back only when isActionOnLeft() is true; the right key goes back only when it
     * is false.
     */
    protected final void onLeftSoftKey() {
        if (isActionOnLeft()) {
            parent.show();
        }
    }
    
    protected final void onRightSoftKey(){
        if (!isActionOnLeft()) {
            parent.show();
        }
    }

}
