package ralsanor;

import static org.junit.Assert.*;

import java.lang.reflect.*;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import unnamed.*;

/** Issue 4: sign-in and the timeline pages against the stand-in. */
public class TimelinesTest {
    static final AtomicInteger vibrations = new AtomicInteger();

    @BeforeClass
    public static void startAndSignIn() throws Exception {
        Harness.start();
        Harness.signIn();
        until(() -> TweetPager.getInstance().getPage(2).getItem(0) instanceof TweetView);
        Harness.key(-6); // Back from Options
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (proxy, m, args) -> m.getName().equals("vibrate") ? vibrations.incrementAndGet() > 0 : m.invoke(device, args)));
    }

    static TwibbleSettings settings() {
        return TwibbleMIDlet.getInstance().getTwibbleSettings();
    }

    /** Shows page i by pressing right, as a user does. */
    static TweetList page(int i) throws Exception {
        TweetList p = TweetPager.getInstance().getPage(i);
        for (int k = 0; k < 4 && TweetPager.getInstance().getCurrentPage() != p; k++) {
            Harness.key(-4);
        }
        Harness.waitFor(() -> Harness.current() == p);
        return p;
    }

    /** Presses the key on page i and waits until the page is titled as expected. */
    static void load(int i, int key, String title) throws Exception {
        TweetList p = page(i);
        until(() -> true);
        int dms = count("direct_messages");
        Harness.key(key);
        try {
            Harness.waitFor(() -> p.getTitle().equals(title));
        } catch (AssertionError e) {
            assertEquals(title, p.getTitle());
        }
        if (i == 0 && key == '*' && !title.equals("Not authorized")) { // home refreshes all three
            until(() -> count("direct_messages") > dms);
        }
    }

    /** Waits until the condition holds and no load runs. */
    static void until(Callable<Boolean> condition) throws Exception {
        Harness.waitFor(() -> condition.call() && !TimelineLoader2.isLoading());
    }

    static int count(String kind) {
        return Harness.server.getRequestCount(kind);
    }

    /** Drops the newest tweet of the page, so that the next refresh brings it as new. */
    static void dropNewest(TweetList p) throws Exception {
        Method invalidate = TweetListScreen.class.getDeclaredMethod("invalidateLayout");
        invalidate.setAccessible(true);
        synchronized (p) {
            p.getItems().removeElementAt(0);
            invalidate.invoke(p);
        }
    }

    static TimelineLoader options() throws Exception {
        page(0);
        Harness.key('0');
        return Harness.waitForScreen(TimelineLoader.class);
    }

    /** A wrong password shows "Not authorized" and loads nothing; the right one then signs in. */
    @Test
    public void signInThroughOptionsAndRefresh() throws Exception {
        ((TextInput) options().getItem(1)).setText("wrong");
        Harness.key(-7); // Save
        int homes = count("home_timeline");
        load(0, '*', "Not authorized");
        assertFalse(settings().isConfigured());
        ((TextInput) options().getItem(1)).setText("wonderland");
        Harness.key(-7);
        load(0, '*', "no new tweets");
        assertTrue(settings().isConfigured());
        assertEquals(homes + 1, count("home_timeline"));
    }

    /** Left/right keys and horizontal drags cycle the four pages; a key titles a page "user kind". */
    @Test
    public void pagesSwitchAndAreTitled() throws Exception {
        String[] titles = {"alice home", "alice mentions", "alice dms", "alice search"};
        for (int i = 0; i < 4; i++) {
            page(i);
            Harness.key('g');
            assertEquals(titles[i], page(i).getTitle());
        }
        Harness.key(-4);
        assertSame(page(0), TweetPager.getInstance().getCurrentPage());
        Harness.key(-3);
        assertSame(TweetPager.getInstance().getPage(3), TweetPager.getInstance().getCurrentPage());
        until(() -> true); // drags are ignored while loading
        Method pressed = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("pointerPressed", int.class, int.class);
        Method dragged = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("pointerDragged", int.class, int.class);
        pressed.setAccessible(true);
        dragged.setAccessible(true);
        pressed.invoke(TweetPager.getInstance().getCurrentPage(), 20, 100);
        dragged.invoke(TweetPager.getInstance().getCurrentPage(), 100, 100);
        assertSame(TweetPager.getInstance().getPage(0), TweetPager.getInstance().getCurrentPage());
        pressed.invoke(TweetPager.getInstance().getCurrentPage(), 150, 100);
        dragged.invoke(TweetPager.getInstance().getCurrentPage(), 70, 100);
        assertSame(TweetPager.getInstance().getPage(3), TweetPager.getInstance().getCurrentPage());
    }

    /** '*' asks for newer tweets with since_id; down past the last tweet for older ones with max_id. */
    @Test
    public void refreshUsesSinceIdAndOlderUsesMaxId() throws Exception {
        TweetList home = page(0);
        String newest = ((TweetView) home.getItem(0)).getId();
        load(0, '*', "no new tweets");
        assertTrue(Harness.server.getLastRequestUri("home_timeline").endsWith("?since_id=" + newest));
        int items = home.getItemCount();
        home.selectIndex(items - 1);
        String last = ((TweetView) home.getItem(items - 1)).getId();
        Harness.key(-2);
        until(() -> home.getItemCount() == items + 1);
        assertTrue(Harness.server.getLastRequestUri("home_timeline").endsWith("?count=20&max_id=" + last));
    }

    /** A page holds at most the Options maximum; down past the last then says "Chg limit in Opts". */
    @Test
    public void maxTweetsTrimsAndStopsOlderLoads() throws Exception {
        TweetList mentions = page(1);
        try {
            settings().setMaxTweets("2");
            dropNewest(mentions);
            load(1, '*', "new mentions");
            assertEquals(2, mentions.getItemCount());
            int before = count("mentions");
            mentions.selectIndex(1);
            Harness.key(-2);
            assertEquals("Chg limit in Opts", mentions.getTitle());
            assertEquals(before, count("mentions"));
        } finally {
            settings().setMaxTweets("60");
        }
        mentions.selectIndex(1);
        Harness.key(-2);
        until(() -> mentions.getItemCount() == 3);
    }

    /** The HTTP outcomes of a load show as the page title; the tweets stay. */
    @Test
    public void httpOutcomesShowTheirTexts() throws Exception {
        int[] statuses = {401, 503, 504, 400, 500, 304, 200};
        String[] titles = {"Not authorized", "twitter is down", "twitter timed out", "Rate limit exceeded", "oops!",
                "no new tweets", "no new tweets"};
        for (int i = 0; i < statuses.length; i++) {
            Harness.server.failNext(statuses[i]); // an empty body
            load(2, '*', titles[i]);
            assertEquals(2, page(2).getItemCount());
        }
    }

    /** A second load of a kind while one runs fetches nothing and leaves the running one counted. */
    @Test
    public void secondLoadOfAKindIsTurnedAway() throws Exception {
        page(1);
        until(() -> true);
        int before = count("mentions");
        Harness.server.setDelayMillis(1000);
        try {
            Harness.key('*');
            Harness.waitFor(() -> TimelineLoader2.isLoading());
            new TimelineLoader2(1, null, null).run();
            assertTrue(TimelineLoader2.isLoading());
        } finally {
            Harness.server.setDelayMillis(0);
        }
        until(() -> true);
        assertEquals(before + 1, count("mentions"));
    }

    /** Name, age, LOC for geo-tagged statuses and the body with its entities decoded. */
    @Test
    public void tweetsShowNameAgeLocAndDecodedText() throws Exception {
        StringBuilder all = new StringBuilder();
        for (Object item : page(0).getItems()) {
            all.append(((TweetView) item).getText()).append('\n');
        }
        assertTrue(all.toString(), all.indexOf("carol (10h) LOC\nSinging at the Brandenburg Gate tonight\n") >= 0);
        assertTrue(all.toString(), all.indexOf("bob (5h)\nFish & chips <3 \"yum\"\n") >= 0);
        assertTrue(all.toString(), all.indexOf("dave (6h)\nMeet me here") >= 0);
        assertTrue(all.toString(), all.indexOf("bob (1d)\nGood morning @alice") >= 0);
        Harness.paint();
    }

    /** Vibrate per Options (0 never, 1 mentions and DMs, 2 all); jump to start or keep the selection. */
    @Test
    public void newTweetsSignalAsOptionsSay() throws Exception {
        try {
            for (int[] c : new int[][] {{2, 0, 1}, {1, 0, 0}, {1, 1, 1}, {0, 1, 0}}) {
                settings().setVibrateMode(c[0]);
                int before = vibrations.get();
                dropNewest(page(c[1]));
                load(c[1], '*', c[1] == 0 ? "new tweets" : "new mentions");
                assertEquals("mode " + c[0] + " page " + c[1], before + c[2], vibrations.get());
            }
            for (boolean jump : new boolean[] {true, false}) {
                settings().setJumpToStart(jump);
                TweetList home = page(0);
                dropNewest(home);
                home.selectIndex(2);
                Object selected = home.getItem(2);
                load(0, '*', "new tweets");
                assertSame(jump ? home.getItem(0) : selected, home.getItem(home.getSelectedIndex()));
            }
        } finally {
            settings().setVibrateMode(0);
            settings().setJumpToStart(false);
        }
    }

    /**
     * Pictures off: none load. "Show profile pics" on, sign in, restart (a fresh pager on the same
     * record store): the home page opens, AutoUpdater keeps to the interval (0: no fetch), and the
     * pictures load, a placeholder for dave's .gif.
     */
    @Test
    public void restartWithStoredLogin() throws Exception {
        assertEquals(0, count("profile_image"));
        TimelineLoader options = options();
        ((CheckableItem) options.getItem(5)).setChecked(true); // Show profile pics
        ((TextInput) options.getItem(4)).setText("0");
        Harness.key(-7);
        load(0, '*', "no new tweets");

        TwibbleMIDlet old = TwibbleMIDlet.getInstance();
        Field pager = TweetPager.class.getDeclaredField("instance");
        pager.setAccessible(true);
        pager.set(null, null);
        Field common = org.microemu.app.Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        int homes = count("home_timeline");
        ((org.microemu.app.Common) common.get(null)).initMIDlet(true);
        Harness.waitFor(() -> TwibbleMIDlet.getInstance() != old && Harness.current() instanceof TweetList
                && AutoUpdater.getInstance().getState() == Thread.State.TIMED_WAITING);
        assertSame(TweetPager.getInstance().getPage(0), Harness.current());
        assertEquals(homes, count("home_timeline"));
        settings().setCheckInterval("5");
        AutoUpdater.getInstance().interrupt();
        ImageCache cache = ImageCache.getInstance();
        until(() -> count("home_timeline") > homes && cache.containsKey("dave") && cache.containsKey("bob")
                && cache.getImage("bob").getHeight() > 10);
        assertEquals(settings().getProfilePicsLimit(), cache.getImage("bob").getWidth());
        assertEquals(5, cache.getImage("dave").getHeight());
        assertFalse(Harness.server.getRequestLog().toString().contains("dave.gif"));
        Harness.paint();
    }
}
