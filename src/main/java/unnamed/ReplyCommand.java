package unnamed;

import ralsanor.TweetList;

/**
 * Reply to a given user.
 */
final class ReplyCommand implements Action {

    /**
     * Only used in the label; the reply is started by passing mode code 20 to the current page.
     */
    private final String user;

    ReplyCommand(UserMenu menu, String user) {
        this.user = user;
    }

    public final String getLabel() {
        return "@-reply " + user + " [3|r]";
    }

    public final void execute() {
        TweetList currentScreen = TweetPager.getInstance().getCurrentPage();
        currentScreen.performAction(20);
    }

}
