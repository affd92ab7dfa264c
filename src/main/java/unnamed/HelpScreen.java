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
        addAction(new KeyboardShortcutsCommand(this));
        addAction(new HelpLinkAction(this));
        addAction(new ConnectionHelpAction(this));
        addAction(new VisitMobilePageAction(this));
        addScreenLink("Log [9]", new LogScreen(Screens.getInstance().getNavigator()));
        addScreenLink("About", new AboutScreen(Screens.getInstance().getNavigator()));
        
    }
    
}
