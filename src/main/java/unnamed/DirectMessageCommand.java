package unnamed;

import ralsanor.TweetList;

/**
 * Runs the action by passing mode code 30 to the current page.
 */
final class DirectMessageCommand implements Action {

    DirectMessageCommand(UserMenu menu) {
    }

    public final String getLabel() {
        return "DM [2|d]";
    }

    public final void execute() {
        TweetList currentScreen = TweetPager.getInstance().getCurrentPage();
        currentScreen.performAction(30);
    }

}
