package unnamed;

/**
 * Runs the action by sending key code 10 to the current screen.
 */
final class TweetCommand implements Action {

    TweetCommand(UserMenu menu) {
    }

    public final String getLabel() {
        return "tweet [1|t]";
    }

    public final void execute() {
        Navigator currentScreen = Screens.getInstance().getNavigator();
        currentScreen.sendKey(10);
    }

}
