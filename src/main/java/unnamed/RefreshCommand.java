package unnamed;

import ralsanor.TweetList;

final class RefreshCommand implements Action {

    RefreshCommand(UserMenu menu) {
    }

    public final String getLabel() {
        return "refresh timelines [*|u]";
    }

    /**
     * Shows the current page before the timelines are refreshed.
     */
    public final void execute() {
        TweetPager.getInstance().getCurrentPage().show();
        TweetList.refreshAll();
    }

}
