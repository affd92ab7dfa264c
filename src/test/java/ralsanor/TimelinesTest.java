/*
 * Signs in once, then exercises the four timeline pages through keys, pointer drags and refreshes,
 * checking the titles and the request URIs and counts the harness server logs. Helpers reach a
 * page by pressing key -4, wait on its title, and drop the newest item so that the next refresh
 * has something new. Vibrations are counted by swapping the emulator's Device for a proxy. until
 * also waits for TimelineLoader2 to go idle, and load waits for the direct-messages request that
 * follows a successful home refresh.
 */
package ralsanor;

import static org.junit.Assert.*;
import static ralsanor.Harness.*;

import java.lang.reflect.*;
import java.util.concurrent.Callable;

import org.junit.*;
import org.microemu.device.*;

import unnamed.*;

/** Sign-in and the timeline pages against the stand-in. */
public class TimelinesTest {
    /**
     * Incremented by the Device proxy on each vibrate call; volatile so that the test thread sees
     * the latest value.
     */
    static volatile int vibrations;

    @BeforeClass
    public static void startAndSignIn() throws Exception {
        start();
        signIn();
        until(() -> pager().getPage(2).getItem(0) instanceof TweetView);
        key(-6);
        Device device = DeviceFactory.getDevice();
        // A vibrate call only bumps the counter and returns true (++ gives at least 1); every
        // other method goes to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (p, m, a) -> m.getName().equals("vibrate") ? ++vibrations > 0 : m.invoke(device, a)));
    }

    static TweetPager pager() { return TweetPager.getInstance(); }
    static TwibbleSettings settings() { return TwibbleMIDlet.getInstance().getTwibbleSettings(); }
    static int count(String kind) { return server.getRequestCount(kind); }
    /**
     * Both the condition and an idle loader are required, so until(() -> true) simply waits out
     * any running load.
     */
    static void until(Callable<Boolean> c) throws Exception { waitFor(() -> c.call() && !TimelineLoader2.isLoading()); }

    static TweetList page(int i) throws Exception {
        waitFor(() -> current() instanceof TweetList);
        TweetList p = pager().getPage(i);
        // At most four presses of key -4, one for each page; the wait below then requires p to be
        // the current screen.
        for (int k = 0; k < 4 && pager().getCurrentPage() != p; k++) {
            key(-4);
        }
        waitFor(() -> current() == p);
        return p;
    }

    /** Presses the key on page i and waits for the title (and the DMs after a home refresh). */
    static void load(int i, int code, String title) throws Exception {
        TweetList p = page(i);
        // Lets a running load finish first, so its requests are not counted against this key
        // press.
        until(() -> true);
        int dms = count("direct_messages");
        key(code);
        waitFor(() -> p.getTitle().equals(title));
        // A home refresh that succeeds is followed by a direct_messages request; a title starting
        // "Not", as in "Not authorized", skips this wait.
        if (i == 0 && code == '*' && !title.startsWith("Not")) {
            until(() -> count("direct_messages") > dms);
        }
    }

    /** The next refresh brings the newest tweet as new. */
    static void dropNewest(TweetList p) throws Exception {
        // Locks the list so that the removal and the layout invalidation happen together for any
        // code that synchronizes on it.
        synchronized (p) {
            p.getItems().removeElementAt(0);
            call(TweetListScreen.class, "invalidateLayout").invoke(p);
        }
    }

    static Method call(Class<?> c, String name) throws Exception {
        Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        return m;
    }

    static String id(TweetList p, int i) { return ((TweetView) p.getItem(i)).getId(); }

    static TimelineLoader options() throws Exception {
        page(0);
        key('0');
        return waitForScreen(TimelineLoader.class);
    }

    @Test
    public void wrongPasswordThenRightOneSignsIn() throws Exception {
        int homes = count("home_timeline");
        for (String password : new String[] {"wrong", "wonderland"}) {
            ((TextInput) options().getItem(1)).setText(password);
            key(-7);
            load(0, '*', password.equals("wrong") ? "Not authorized" : "no new tweets");
            assertEquals(password.equals("wonderland"), settings().isConfigured());
        }
        // the password goes in the body of a POST, not in the URL
        String token = server.getLastRequestUri("access_token");
        assertTrue(server.getRequestLog().contains("POST " + token) && !token.contains("wonderland"));
        // The two sign-ins add a single home_timeline request between them.
        assertEquals(homes + 1, count("home_timeline"));
    }

    @Test
    public void keysAndDragsSwitchTitledPages() throws Exception {
        String[] kinds = {"home", "mentions", "dms", "search"};
        for (int i = 0; i < 4; i++) {
            page(i);
            key('g');
            assertEquals("alice " + kinds[i], pager().getPage(i).getTitle());
        }
        key(-3);
        until(() -> pager().getCurrentPage() == pager().getPage(2));
        // Each row is {press x, drag x, page expected}: a drag from 20 to 100 moves page 2 to page
        // 3, and one from 150 to 70 moves it back to 2.
        for (int[] d : new int[][] {{20, 100, 3}, {150, 70, 2}}) {
            pager().getCurrentPage().onPointerPressed(d[0], 100);
            pager().getCurrentPage().onPointerDragged(d[1], 100);
            assertSame(pager().getPage(d[2]), pager().getCurrentPage());
        }
        // a tap after the items changed and before the next paint lays them out first
        TweetList p = pager().getCurrentPage();
        call(TweetListScreen.class, "invalidateLayout").invoke(p);
        p.onPointerPressed(20, 60);
        p.onPointerReleased(20, 60);
        // The tap at y 60 selects index 1.
        assertEquals(1, p.getSelectedIndex());
    }

    @Test
    public void refreshSendsSinceIdAndOlderMaxId() throws Exception {
        TweetList home = page(0);
        String newest = id(home, 0);
        load(0, '*', "no new tweets");
        assertTrue(server.getLastRequestUri("home_timeline").endsWith("?since_id=" + newest));
        int n = home.getItemCount();
        home.selectIndex(n - 1);
        String last = id(home, n - 1);
        key(-2);
        // The older load adds exactly one item, after the last.
        until(() -> home.getItemCount() == n + 1);
        assertTrue(server.getLastRequestUri("home_timeline").endsWith("?count=20&max_id=" + last));
    }

    @Test
    public void maxTweetsTrimsAndStopsOlderLoads() throws Exception {
        TweetList m = page(1);
        settings().setMaxTweets("2");
        dropNewest(m);
        load(1, '*', "new mentions");
        // With a limit of 2, the refresh trims the mentions page to two items.
        assertEquals(2, m.getItemCount());
        int before = count("mentions");
        m.selectIndex(1);
        key(-2);
        settings().setMaxTweets("60");
        assertEquals("Chg limit in Opts", m.getTitle());
        // At the limit, key -2 sends no request and sets the title "Chg limit in Opts"; once the
        // limit is 60, the next press loads a third item.
        assertEquals(before, count("mentions"));
        key(-2);
        until(() -> m.getItemCount() == 3);
    }

    @Test
    public void loadErrorsShowAndASecondLoadIsTurnedAway() throws Exception {
        // Status and title are paired by index; both 304 and 200 give "no new tweets".
        int[] status = {401, 503, 504, 500, 304, 200};
        String[] title = {"Not authorized", "twitter is down", "twitter timed out", "oops!", "no new tweets", "no new tweets"};
        for (int i = 0; i < status.length; i++) {
            server.failNext(status[i]);
            load(2, '*', title[i]);
        }
        int before = count("direct_messages");
        server.setDelayMillis(1000);
        key('*');
        waitFor(() -> TimelineLoader2.isLoading());
        // A second loader run while the first one is loading sends nothing, so isLoading stays
        // true and only one DM request is added, before + 1.
        new TimelineLoader2(2, null, null).run();
        server.setDelayMillis(0);
        assertTrue(TimelineLoader2.isLoading());
        until(() -> true);
        assertEquals(before + 1, count("direct_messages"));
    }

    @Test
    public void tweetsShowNameAgeLocAndDecodedText() throws Exception {
        StringBuilder all = new StringBuilder();
        for (Object item : page(0).getItems()) {
            all.append(((TweetView) item).getText()).append('\n');
        }
        // Each line holds the name, the age in parentheses, "LOC" when a location is shown, a
        // newline and the body, with &, < and quotes shown as characters.
        for (String s : new String[] {"carol (10h) LOC\nSinging", "bob (5h)\nFish & chips <3 \"yum\"\n", "dave (6h)\nMeet",
                "bob (1d)\nGood"}) {
            assertTrue(all + s, all.indexOf(s) >= 0);
        }
        paint();
    }

    @Test
    public void newTweetsVibrateAndJumpAsOptionsSay() throws Exception {
        // {vibrate mode (0 never, 1 mentions and DMs, 2 all), page, vibrations}
        for (int[] c : new int[][] {{2, 0, 1}, {1, 0, 0}, {1, 1, 1}, {0, 1, 0}}) {
            settings().setVibrateMode(c[0]);
            int before = vibrations;
            // Dropping the newest item makes the refresh find one new tweet; in mode 1 the home
            // page gives 0 vibrations while mentions give 1.
            dropNewest(page(c[1]));
            load(c[1], '*', c[1] == 0 ? "new tweets" : "new mentions");
            assertEquals(before + c[2], vibrations);
        }
        for (boolean jump : new boolean[] {true, false}) {
            settings().setJumpToStart(jump);
            TweetList home = page(0);
            dropNewest(home);
            home.selectIndex(2);
            Object selected = home.getItem(2);
            load(0, '*', "new tweets");
            // Compared by object, not by index: with jump set the selection is item 0; without it,
            // the selection is still the tweet chosen before the refresh.
            assertSame(jump ? home.getItem(0) : selected, home.getItem(home.getSelectedIndex()));
        }
    }

    /** Restart: a fresh pager on the same record store. */
    @Test
    public void restartStartsUpdaterAndLoadsPictures() throws Exception {
        assertEquals(0, count("profile_image"));
        TimelineLoader o = options();
        o.selectIndex(5); // pictures
        key(-5);
        paint();
        ((TextInput) o.getItem(4)).setText("0");
        key(-7);
        load(0, '*', "no new tweets");
        TwibbleMIDlet old = TwibbleMIDlet.getInstance();
        Field f = TweetPager.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Clearing the static pager instance makes the restarted MIDlet build a fresh pager rather
        // than keep the old one.
        f.set(null, null);
        int homes = count("home_timeline");
        ((org.microemu.app.Common) call(org.microemu.app.Common.class, "getInstance").invoke(null)).initMIDlet(true);
        waitFor(() -> TwibbleMIDlet.getInstance() != old && current() instanceof TweetList
                && AutoUpdater.getInstance().getState() == Thread.State.TIMED_WAITING);
        assertSame(pager().getPage(0), current());
        assertEquals(homes, count("home_timeline"));
        settings().setCheckInterval("5");
        AutoUpdater.getInstance().interrupt();
        ImageCache c = ImageCache.getInstance();
        until(() -> count("home_timeline") > homes && c.containsKey("dave") && c.containsKey("bob"));
        // Bob's image width must equal the configured profile picture size.
        waitFor(() -> c.getImage("bob").getWidth() == settings().getProfilePicsSize());
        assertEquals(5, c.getImage("dave").getWidth()); // placeholder for a .gif
        paint();
    }
}
