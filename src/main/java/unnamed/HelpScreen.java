package unnamed;

/**
 * The help menu.
 */
public final class HelpScreen extends BaseForm {

    /**
     * Create screen.
     * @param parent parent
     */
    public HelpScreen(Navigator parent) {
        super("Help", parent);
        setSoftKeys("Back", "Select");
    }
    
    
    /**
     * Build menu.
     */
    public final void buildMenu() {
        // Build the menu
        pushHandler(new KeyboardShortcutsCommand(this));
        pushHandler(new HelpLinkAction(this));
        pushHandler(new ConnectionHelpAction(this));
        pushHandler(new VisitMobilePageAction(this));
        pushMessage("Log [9]", new LogScreen(TweetPager.getInstance().getCurrentPage()));
        pushMessage("About", new AboutScreen(TweetPager.getInstance().getCurrentPage()));
        
    }

    /**
     * @return the screen the help menu returns to
     */
    static Navigator parentOf(HelpScreen screen) {
        return screen.listener;
    }
}
