package unnamed;

import ralsanor.TimelineLoader2;

/**
 * A recent search term: searches it again and shows the search page.
 */
final class SearchResultsForm implements Action {

    private final String term;

    /**
     * The menu is not kept.
     */
    SearchResultsForm(SearchMenu menu, String term) {
        this.term = term;
    }

    public final String getLabel() {
        return term;
    }

    public final void execute() {
        search(term);
    }

    /** Starts a search and shows the search page. */
    static void search(String query) {
        // The load runs on its own thread, and page 3 is selected and refreshed without waiting
        // for it.
        MenuFilter.runInBackground(new TimelineLoader2(3, null, query));
        TweetPager.getInstance().select(3);
        TweetPager.getInstance().refresh(null);
    }
}
