package unnamed;

import ralsanor.TweetList;

final class RetweetCommand implements Action {

    RetweetCommand(UserMenu menu) {
    }

    public final String getLabel() {
        return "RT [4|f]";
    }

    /**
     * Runs the action by sending key code 50 to the current screen.
     */
    public final void execute() {
        TweetList currentScreen = TweetPager.getInstance().getCurrentPage();
        currentScreen.resetPadding(50);
    }

}
