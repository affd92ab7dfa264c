package unnamed;

import ralsanor.TweetList;

/**
 * Runs the action by passing mode code 10 to the current page.
 */
final class TweetCommand implements Action {

    TweetCommand(UserMenu menu) {
    }

    public final String getLabel() {
        return "tweet [1|t]";
    }

    public final void execute() {
        TweetList currentScreen = TweetPager.getInstance().getCurrentPage();
        currentScreen.performAction(10);
    }

}
