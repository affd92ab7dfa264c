package unnamed;

import ralsanor.TweetList;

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
        TweetList currentScreen = TweetPager.getInstance().getCurrentPage();
        currentScreen.resetPadding(30);
    }

}
