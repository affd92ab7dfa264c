package unnamed;

/**
 * Runs the action by sending key code 30 to the current screen.
 */
final class DirectMessageCommand implements Action {

    DirectMessageCommand(UserMenu menu) {
    }

    public final String getLabel() {
        return "DM [2|d]";
    }

    public final void execute() {
        Navigator currentScreen = Screens.getInstance().getNavigator();
        currentScreen.sendKey(30);
    }

}
