/*
 * Menu entry labelled for a new search; executing it passes action code 170 to whichever page the
 * pager currently shows.
 */
package unnamed;

import ralsanor.TweetList;

/**
 * "new search": opens the search form.
 */
final class SearchTermMenuItem implements Action {

    SearchTermMenuItem(SearchMenu menu) {
    }

    public final String getLabel() {
        return "new search [#|s]";
    }

    public final void execute() {
        TweetList currentScreen = TweetPager.getInstance().getCurrentPage();
        currentScreen.performAction(170);
    }
}
