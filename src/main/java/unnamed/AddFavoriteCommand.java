package unnamed;

import ralsanor.TweetList;

final class AddFavoriteCommand implements Action {

    AddFavoriteCommand(UserMenu menu) {
    }

    public final String getLabel() {
        return "Add favorite [7]";
    }

    /**
     * Runs the action by passing mode code 80 to the current page instead of acting directly.
     */
    public final void execute() {
        TweetList currentScreen = TweetPager.getInstance().getCurrentPage();
        currentScreen.performAction(80);
    }

}
