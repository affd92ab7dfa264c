package unnamed;

import ralsanor.TweetList;

final class AddFavoriteCommand implements Action {

    AddFavoriteCommand(UserMenu menu) {
    }

    public final String getLabel() {
        return "Add favorite [7]";
    }

    /**
     * Runs the action by sending key code 80 to the current screen instead of acting directly.
     */
    public final void execute() {
        TweetList currentScreen = TweetPager.getInstance().getCurrentPage();
        currentScreen.resetPadding(80);
    }

}
