package unnamed;

import ralsanor.TweetList;

final class RetweetCommand implements Action {

    RetweetCommand(UserMenu menu) {
    }

    public final String getLabel() {
        return "RT [4|f]";
    }

    /**
     * Runs the action by passing mode code 50 to the current page.
     */
    public final void execute() {
        TweetList currentScreen = TweetPager.getInstance().getCurrentPage();
        currentScreen.performAction(50);
    }

}
