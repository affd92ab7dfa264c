/*
 * Keeps one shared set of four TweetList pages, built with indexes 0 to 3, along with the selected
 * page index, the current search query and a list of recent searches. getInstance builds
 * everything on first use and shows page 0. next and previous move the index with wraparound and
 * then call refresh. refresh shows the current page, updates each TweetView item, loads avatars,
 * optionally updates the title and repaints.
 */
package unnamed;

import java.util.Vector;

import ralsanor.TweetList;
import ralsanor.TwibbleMIDlet;

public final class TweetPager {

    private static TweetPager instance;
    private Vector pages;
    private Vector recent;
    private String query;
    private int selected;

    public static TweetPager getInstance() {

        if (instance == null) {
            instance = new TweetPager();
            if (instance.pages == null) {
                instance.recent = TwibbleMIDlet.getInstance().getTwibbleSettings().getRecentSearches();
                // setSize pads the stored searches with nulls or cuts them to exactly five slots.
                instance.recent.setSize(5);
                instance.query = "";
                instance.pages = new Vector();
                TweetList first = new TweetList(0);
                instance.pages.addElement(first);
                TweetList page = new TweetList(1);
                instance.pages.addElement(page);
                page = new TweetList(2);
                instance.pages.addElement(page);
                page = new TweetList(3);
                instance.pages.addElement(page);
                instance.selected = 0;
                first.show();
                instance.pages.trimToSize();
            }
        }
        return instance;
    }

    private TweetPager() {
        instance = this;
    }

    public final String getQuery() {
        return query;
    }

    public final void setQuery(String q) {
        this.query = q;
    }

    public final Vector getRecent() {
        return recent;
    }

    public final synchronized Vector addRecent(String q) {
        if (recent == null) {
            recent = new Vector();
        }
        // A repeated query moves to the front instead of appearing twice. For example, [a, b, c,
        // d, e] with "c" becomes [c, a, b, d, e], and with "f" it becomes [f, a, b, c, d] once
        // setSize drops the sixth entry.
        recent.removeElement(q);
        recent.insertElementAt(q, 0);
        recent.setSize(5);
        return recent;
    }

    public final void select(int index) {
        // Only the index changes, and nothing is shown until refresh runs. getCurrentPage uses
        // this index directly, so it must name one of the four pages.
        selected = index;
    }

    public final void next() {
        selected++;
        // Wraps from the last page back to page 0, while previous wraps from page 0 to the last
        // page.
        if (selected >= pages.size()) {
            selected = 0;
        }
        refresh(null);
    }

    public final void previous() {
        selected--;
        if (selected < 0) {
            selected = pages.size() - 1;
        }
        refresh(null);
    }

    public final TweetList getPage(int index) {
        return (TweetList) pages.elementAt(index);
    }

    public final TweetList getCurrentPage() {
        return (TweetList) pages.elementAt(selected);
    }

    /** repaint the tweets for this page
     * @param item tweet to scroll to
     */
    public final synchronized void refresh(String item) {
        TweetList tl = getCurrentPage();
        tl.show();

        try {
            TweetView s;
            // A non-TweetView item stops the loop there; earlier items stay updated, and scrolling
            // and repaint still run.
            for (int i = 0; i < tl.getItems().size(); i++) {
                s = (TweetView) tl.getItems().elementAt(i);
                s.updateDisplay();
                s.loadAvatar();
            }
        } catch (ClassCastException e) {
            if (Log.isInfoEnabled()) {
                Log.info("TweetList getSelectedTwibbleView:" + e.getMessage());
            }
        }
        // The title changes only when an item is given; next and previous pass null.
        if (item != null) {
            tl.updateTitle(item);
        }
        tl.repaint();
    }
}
