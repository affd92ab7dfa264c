/*
 * Drives the search feature through the emulated UI and reads back what the harness server
 * received. Helpers open the search form from the home page, type a query and run a command.
 * search(Step) then waits for the "search" request count to rise and returns the query part of the
 * last request URI. The tests share one signed-in app, with its pager, its recent-search list and
 * the current screen, so each test begins from the state the one before it left. Menu rows are
 * found by reading Transition's private label field.
 */
package ralsanor;

import static org.junit.Assert.*;
import static ralsanor.Harness.*;
import static ralsanor.TimelinesTest.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.TextField;

import org.junit.*;

import unnamed.*;

/** Search form, searches menu, search page and user-menu searches. */
public class SearchTest {
    /**
     * Lets a lambda that presses keys or runs commands throw checked exceptions, so search(Step)
     * can wrap any UI action.
     */
    interface Step { void run() throws Exception; }

    @BeforeClass
    public static void startApp() throws Exception {
        startAndSignIn();
    }

    static TweetList results() { return pager().getPage(3); }

    /** Returns the query the step sent. */
    static String search(Step step) throws Exception {
        // The count is taken before the step runs, so the wait below passes only once this step
        // has sent a new search, not one left from earlier.
        int before = count("search");
        step.run();
        until(() -> count("search") > before);
        // Everything after "?q=" is returned, so extra parameters such as since_id or max_id stay
        // in the string, as the paging test checks.
        return server.getLastRequestUri("search").split("\\?q=")[1];
    }

    static void shows(String title, int n) throws Exception {
        // until also waits for the loader to go idle, so the title and item count are read only
        // after loading has finished.
        until(() -> current() == results() && results().getTitle().equals(title) && results().getItemCount() == n);
    }

    static TextField form(int code) throws Exception {
        page(0);
        key(code);
        // The form's first item is taken as the query field.
        return (TextField) waitForScreen(SearchForm.class).get(0);
    }

    static void search(String query) throws Exception {
        // '#' opens the form here and the first test uses 's'; both keys reach the same
        // SearchForm.
        form('#').setString(query);
        command("Search");
    }

    static void row(Class<? extends BaseForm> type, String label) throws Exception {
        BaseForm menu = waitForScreen(type);
        // label is not reachable through a public getter, so it is read by reflection; an item
        // that is not a Transition makes get throw.
        Field f = Transition.class.getDeclaredField("label");
        f.setAccessible(true);
        for (int i = 0; i < menu.getItemCount(); i++) {
            // Rows are matched by prefix and the first match wins.
            if (((String) f.get(menu.getItem(i))).startsWith(label)) {
                menu.selectIndex(i);
                key(-7);
                return;
            }
        }
        fail(label);
    }

    @Test
    public void searchFormRunsItsCommands() throws Exception {
        // Nulls every slot of the recent list so that no query from an earlier test is offered as
        // a form command.
        java.util.Collections.fill(pager().getRecent(), null); // a fresh start
        assertEquals("from:bob", search(() -> search("from:bob")));
        shows("twibble", 4);
        settings().setTemplate1("#meetup");
        TextField field = form('s');
        // After template 1 is set, the reopened form offers it as a command next to the last
        // query, and the field starts with that last query.
        assertEquals("from:bob", field.getString()); // the last query
        command("#meetup");
        assertEquals("#meetup", field.getString());
        command("from:bob");
        assertEquals("from:bob", field.getString());
        field.setString("");
        command("Search");
        // An empty query sends nothing, and the form stays current until it is cancelled.
        assertTrue(current() instanceof SearchForm);
        command("Cancel");
        form('s');
        command("Clear");
        assertEquals(0, results().getItemCount());
        assertNull(pager().getQuery());
    }

    @Test
    public void searchPageLoadsPagesAndNewQueries() throws Exception {
        search(() -> search("from:carol"));
        shows("twibble", 4);
        String newest = id(results(), 0);
        // On the search page the refresh key adds since_id with the newest id; with nothing newer
        // the title becomes "no results" while the four items stay.
        assertEquals("from:carol&since_id=" + newest, search(() -> key('*')));
        shows("no results", 4);
        results().selectIndex(3);
        String last = id(results(), 3);
        // With the last row selected, key -2 asks for older results with count=20 and the max_id
        // of that row.
        assertEquals("from:carol&count=20&max_id=" + last, search(() -> key(-2)));
        // The query is URL-encoded: spaces become %20 and '@' becomes %40, while ':' and '=' are
        // sent as typed.
        assertEquals("from:carol%20x=1%20%40bob", search(() -> search("from:carol x=1 @bob")));
        shows("no results", 0);
        keys("gb"); // to the first and the last of no items
        assertEquals("from:carol x=1 @bob", pager().getRecent().elementAt(0));
        int before = count("search");
        search("ab");
        waitFor(() -> current() == results());
        // Searching "ab" shows the search page but sends no request, so the count stays the same.
        assertEquals(before, count("search"));
    }

    @Test
    public void searchesMenuOffersNewAndRecentSearches() throws Exception {
        for (String q : new String[] {"qq1", "qq2", "qq3", "qq4", "qq5", "qq6"}) {
            search(() -> search(q));
        }
        page(0);
        command("searches ...");
        // Six queries were sent, and the searches menu then lists six rows.
        assertEquals(6, waitForScreen(SearchMenu.class).getItemCount());
        assertEquals("qq2", search(() -> row(SearchMenu.class, "qq2")));
        page(0);
        key(-7); // Menu
        row(UserMenu.class, "Searches");
        row(SearchMenu.class, "new search");
        waitForScreen(SearchForm.class);
        command("Cancel");
    }

    @Test
    public void tweetMenuRowsSearchFollowAndOpenLinks() throws Exception {
        // Each pair is a user-menu row for the tweet starting "@alice are you" and the query that
        // row sends; the conversation row combines from and to.
        String[][] rows = {{"Tweets of bob", "from:bob"}, {"Timeline of bob", "to:bob"}, {"Mentions of @bob", "%40bob"},
                {"Conversation with bob", "from:bob%20to:alice"}, {"@carol", "from:carol"}};
        for (String[] r : rows) {
            tweetMenu("@alice are you");
            assertEquals(r[1], search(() -> row(UserMenu.class, r[0])));
        }
        tweetMenu("@alice are you");
        row(UserMenu.class, "(Un)Follow bob");
        assertEquals("bob", waitForScreen(FollowForm.class).nameField.getString());
        command("Cancel");
        tweetMenu("Read this");
        row(UserMenu.class, "http://example.org/page");
        // A link row opens no search; its URL shows up in the harness's browser requests instead.
        assertTrue(browserRequests.contains("http://example.org/page"));
        key(-6);
    }

    static void tweetMenu(String body) throws Exception {
        TweetList home = page(0);
        for (int i = 0; i < home.getItemCount(); i++) {
            // The first item whose body starts with the given text is selected.
            if (((TweetView) home.getItem(i)).getBody().startsWith(body)) {
                home.selectIndex(i);
                key(-5);
                return;
            }
        }
        fail(body);
    }
}
