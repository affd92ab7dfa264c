package unnamed;

import ralsanor.TweetList;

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
        TweetList currentScreen = TweetPager.getInstance().getCurrentPage();
        currentScreen.resetPadding(10);
    }

}
