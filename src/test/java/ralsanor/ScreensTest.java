/*
 * Drives the signed-in app through its screens in one MIDlet shared by the class: the menu and its
 * soft keys, a tweet's menu with preview and links, the native command menu, help, the log screen,
 * Options with its editors and saving, and each theme's colours. home resets page, selection,
 * theme and log level before each test, and tests that change settings put them back at their end.
 * Menu rows are read through Transition's private label field and fired by selecting, painting and
 * pressing key -5.
 */
package ralsanor;

import static org.junit.Assert.*;
import static ralsanor.Harness.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.*;
import java.util.List;

import javax.microedition.lcdui.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.*;

public class ScreensTest {

    static TwibbleSettings settings;

    @BeforeClass
    public static void startAndSignIn() throws Exception {
        // start must come before signIn, which uses the server that start creates.
        settings = start().getTwibbleSettings();
        signIn();
        waitFor(() -> !TimelineLoader2.isLoading() && page().getItem(0) instanceof TweetView
                && TweetPager.getInstance().getPage(2).getItem(0) instanceof TweetView);
    }

    /** Each test starts on the home page, newest tweet selected, first theme, log level DEBUG. */
    @Before
    public void home() throws Exception {
        TweetPager pager = TweetPager.getInstance();
        // Steps through pages until page 0 is current again, relying on next to reach it.
        while (pager.getCurrentPage() != pager.getPage(0)) {
            pager.next();
        }
        pager.getPage(0).selectIndex(0);
        // Theme 0 and the DEBUG level undo what the theme and Options tests change.
        settings.setThemeIndex(0);
        Log.setLevel(LogLevel.DEBUG);
        show(pager.getPage(0));
    }

    static void show(Navigator screen) throws Exception {
        screen.show();
        // The screen becomes current only after show returns, so this waits for it.
        waitFor(() -> current() == screen);
    }

    static void onPage() throws Exception {
        waitFor(() -> current() == page());
    }

    static TweetList page() {
        return TweetPager.getInstance().getPage(0);
    }

    static List<String> rows(TweetListScreen menu) throws Exception {
        // Reads each item's private label; every item must be a Transition or get throws.
        Field label = Transition.class.getDeclaredField("label");
        label.setAccessible(true);
        List<String> rows = new ArrayList<String>();
        for (Object row : menu.getItems()) {
            rows.add((String) label.get(row));
        }
        return rows;
    }

    /** Moves the selection to the row starting with the text and presses fire. */
    static void choose(String row) throws Exception {
        TweetListScreen menu = (TweetListScreen) current();
        int i = 0;
        // Takes the first row whose label starts with the text; with no match the index runs past
        // the end and get throws.
        while (!rows(menu).get(i).startsWith(row)) {
            i++;
        }
        fire(menu, i);
    }

    /** Selects the row, lets the screen paint (as the device does) and presses fire. */
    static void fire(TweetListScreen screen, int row) throws Exception {
        screen.selectIndex(row);
        // Painting before the key lets the screen lay out its rows and gives each painted widget
        // its owner, which Widget.paint sets.
        paint();
        key(-5);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so the value compares with the 24-bit theme colours, e.g.
        // 0xFF0084B4 becomes 0x0084B4.
        return rgb[0] & 0xFFFFFF;
    }

    static String texts(TweetListScreen screen, int from) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < screen.getItemCount(); i++) {
            // Every item from the given index on must be a WrappedText.
            text.append(((WrappedText) screen.getItem(i)).getText()).append('\n');
        }
        return text.toString();
    }

    static UserMenu menu() throws Exception {
        // Key -7 on a page opens the UserMenu.
        key(-7);
        return waitForScreen(UserMenu.class);
    }

    @Test
    public void fullMenuHoldsTheAppCommandsWrapsAndFollowsItsSoftKeyLabels() throws Exception {
        key(-6); // "Hide": setCurrent(null), which MicroEmulator ignores; no screen is shown
        assertSame(page(), DisplayManager.getNavigator());
        String name = ((TweetView) page().getItem(0)).getScreenName();
        UserMenu menu = menu();
        // Eleven rows, with the selected tweet's author in the reply and DM rows and Exit last.
        assertEquals(Arrays.asList("tweet [1|t]", "DM [2|d]", "@-reply " + name + " [3|r]", "RT [4|f]",
                "DM to " + name + " [6]", "Add favorite [7]", "Searches ...", "location ...", "Help ...",
                "Options [0]", "Exit"), rows(menu));
        // Key -1 puts the selection on the last row, 10, and -2 then on the first.
        key(-1);
        assertEquals(10, menu.getSelectedIndex());
        key(-2);
        assertEquals(0, menu.getSelectedIndex());

        for (int i = 0; i < 4; i++) { // "Select", then "Back", with the action on the left, then on the right
            show(page());
            menu().setActionOnLeft(i < 2);
            // For i 0 and 1 the action is on the left, so -7 selects and -6 goes back; for i 2 and
            // 3 they swap, so -6 selects and -7 goes back. Selecting the first row opens the
            // compose form.
            key((i < 2) == (i % 2 == 0) ? -7 : -6);
            if (i % 2 == 0) {
                assertEquals("What are you doing:", waitForScreen(MakeTweetForm.class).get(0).getLabel());
            } else {
                onPage();
            }
        }
    }

    @Test
    public void fireOrDoubleTapOnATweetOpensItsMenuWithPreviewAndLinks() throws Exception {
        // The tweet with a twitpic link gets Preview picture as its first menu row.
        select("twitpic.com/b1k3s");
        key(-5);
        UserMenu menu = waitForScreen(UserMenu.class);
        assertEquals(Arrays.asList("Preview picture", "refresh timelines [*|u]", "tweet [1|t]", "@-reply bob [3|r]",
                "RT [4|f]", "(Un)Follow bob", "Tweets of bob", "Timeline of bob", "Mentions of @bob",
                "Conversation with bob"), rows(menu));
        choose("Preview");
        waitForScreen(ImagePreview.class);

        show(page());
        select("http://example.org/page");
        // Two taps at the same point act like fire and open the tweet's menu, whose rows include
        // the link.
        tap(20, 40);
        tap(20, 40);
        menu = waitForScreen(UserMenu.class);
        choose("http://example.org/page");
        // The link row goes through platformRequest, which Harness records instead of opening.
        assertTrue(browserRequests.contains("http://example.org/page"));
        // The menu is still current after the link row, so refresh is chosen on it.
        choose("refresh");
        onPage();
    }

    static void select(String text) {
        for (int i = 0; ; i++) {
            // Searches the home page from the top; items must be TweetViews and some tweet must
            // hold the text, or the cast or the index fails.
            if (((TweetView) page().getItem(i)).getBody().indexOf(text) >= 0) {
                page().selectIndex(i);
                return;
            }
        }
    }

    static void tap(int x, int y) throws Exception {
        for (String name : new String[] {"pointerPressed", "pointerReleased"}) {
            // pointerPressed and pointerReleased are protected Canvas methods, hence the
            // reflection.
            Method m = Canvas.class.getDeclaredMethod(name, int.class, int.class);
            m.setAccessible(true);
            m.invoke(current(), x, y);
        }
    }

    @Test
    public void nativeCommandMenuMapsEachCommandToItsMode() throws Exception {
        // The platform property is changed only around the constructor, so only this TweetList is
        // built as on that platform, with its commands in the native menu; setProperty returns the
        // old value, restored at once.
        String platform = System.setProperty("microedition.platform", "BlackBerry9700");
        TweetList list = new TweetList(0);
        System.setProperty("microedition.platform", platform);
        // Holds only the home page's newest tweet, selected, so the commands act on it.
        list.clear();
        list.addItem(page().getItem(0));
        list.selectIndex(0);
        String name = ((TweetView) page().getItem(0)).getScreenName();
        // Pairs of command label and expected result: a String is looked for in the compose form's
        // first field, a class is the screen that must appear, and null means no screen change.
        Object[][] expected = {
            {"tweet", "What are you doing:"}, {"@-reply to", "Reply Message:"}, {"direct message", "To:"},
            {"retweet", "Retweet Message:"}, {"direct message to", name}, {"add favorite", FavForm.class},
            {"(un)follow", FollowForm.class}, {"searches ...", SearchMenu.class}, {"location ...", UserTimelineForm.class},
            {"help ...", HelpScreen.class}, {"Options", TimelineLoader.class}, {"Hide twibble", null}};
        for (Object[] row : expected) {
            show(list);
            command((String) row[0]);
            if (row[1] == null) { // setCurrent(null): no screen shown
                assertSame(list, DisplayManager.getNavigator());
                continue;
            }
            waitFor(() -> current() != list);
            Displayable now = current();
            if (row[1] instanceof String) { // the compose form: its first field's label and text
                TextField field = (TextField) ((Form) now).get(0);
                // Label and text are joined with | so one regex finds the value in either, e.g.
                // the user name as the DM form's text.
                assertTrue((String) row[0], (field.getLabel() + "|" + field.getString()).matches(".*" + row[1] + ".*"));
            } else {
                assertEquals((String) row[0], row[1], now.getClass());
            }
        }
    }

    @Test
    public void helpShowsTextsLinksLogAndAbout() throws Exception {
        menu();
        choose("Help");
        HelpScreen help = waitForScreen(HelpScreen.class);
        // Six rows, with the log row showing its [9] shortcut.
        assertEquals(Arrays.asList("Keyboard shortcuts", "Online help", "Connection problems",
                "Visit twibble mobile page", "Log [9]", "About"), rows(help));
        for (String row : new String[] {"Keyboard", "Connection"}) {
            show(help);
            choose(row);
            MessageDialog dialog = waitForScreen(MessageDialog.class);
            // Keyboard must show the shortcut list and Connection the server hint; -6 from either
            // dialog leads to the UserMenu, not back to help.
            assertTrue(texts(dialog, 0).indexOf(row.equals("Keyboard") ? "[9]: Show log" : "Server API root") > 0);
            paint();
            key(-6);
            waitForScreen(UserMenu.class);
        }
        show(help);
        choose("Online");
        // Online help and Visit open URLs through platformRequest; after Visit the app is back on
        // the page.
        assertTrue(browserRequests.contains("http://www.app-home.example/help"));
        choose("Visit");
        assertTrue(browserRequests.contains("http://www.app-home.example/"));
        onPage();
        show(help);
        choose("Log");
        waitForScreen(LogScreen.class);
        show(help);
        choose("About");
        AboutScreen about = waitForScreen(AboutScreen.class);
        // About shows the image first and the version text second.
        assertTrue(about.getItem(0) instanceof ImageView);
        assertTrue(((WrappedText) about.getItem(1)).getText().indexOf("Version: 1.0.0") > 0);
        paint();
        key(-6);
        onPage();
    }

    @Test
    public void logKeyShowsRecentEntriesClearsAndGoesBack() throws Exception {
        Log.warn("probe entry");
        key('9');
        LogScreen log = waitForScreen(LogScreen.class);
        // Four items come before the entries, the fourth a Divider, so texts reads from index 4.
        assertTrue(log.getItem(3) instanceof Divider);
        assertTrue(texts(log, 4).contains("[WARN] probe entry\n"));
        paint();
        key(-7); // Clear
        // Clear empties both the log and the screen's items.
        assertEquals(0, Log.getRecentEntries().length);
        assertEquals(0, log.getItemCount());
        key(-6); // Back
        onPage();
    }

    @Test
    public void optionsLogLevelDecidesWhatIsLogged() throws Exception {
        // Level 0 to 2 picks Info, Warn or Error in the last Options row's sub-menu; one entry of
        // each kind then keeps 3, 2 or 1 of them.
        for (int level = 0; level < 3; level++) {
            show(page());
            key('0');
            TimelineLoader options = waitForScreen(TimelineLoader.class);
            fire(options, options.getItemCount() - 1);
            waitForScreen(BaseForm.class);
            choose(new String[] {"Info", "Warn", "Error"}[level]);
            waitFor(() -> current() == options);
            key(-7); // Save
            // reset drops earlier entries so the count covers only the three lines below.
            Log.reset();
            Log.info("i");
            Log.warn("w");
            Log.error("e");
            assertEquals(3 - level, Log.getRecentEntries().length);
        }
        settings.setConfigured(true);
    }

    @Test
    public void optionsEditsFieldsChoicesAndBoxesSaveStoresThemBackDoesNot() throws Exception {
        key('0');
        TimelineLoader options = waitForScreen(TimelineLoader.class);
        // Item 9 is the first template: OK keeps "hello", Cancel drops "lost".
        edit(options, 9, "hello", "OK");
        edit(options, 9, "lost", "Cancel");
        assertEquals("hello", ((TextInput) options.getItem(9)).getText());
        // Item 1 is the password box, whose constraints hold the PASSWORD flag; item 4 takes only
        // numbers.
        assertEquals(TextField.PASSWORD, edit(options, 1, "wonderland", "OK") & TextField.PASSWORD);
        assertEquals(TextField.NUMERIC, edit(options, 4, "7", "OK"));
        // Item 2 opens the theme list, whose rows are OAuthConfig.themes in order.
        fire(options, 2);
        assertEquals(Arrays.asList(OAuthConfig.themes), rows(waitForScreen(BaseForm.class)));
        choose("pink");
        waitFor(() -> current() == options);
        // Firing item 6 flips its box, stored as jump to start.
        fire(options, 6);
        assertTrue(((CheckableItem) options.getItem(6)).isChecked());
        key(-7); // Save
        onPage();

        TwibbleSettings restarted = new TwibbleSettings(); // read again from the record store, as a restart does
        restarted.loadSettings();
        assertEquals("hello", restarted.getTemplate1());
        assertEquals("7", restarted.getCheckInterval());
        assertEquals("pink", restarted.getThemeName());
        assertTrue(restarted.isJumpToStart());

        key('0');
        TimelineLoader again = waitForScreen(TimelineLoader.class);
        assertEquals("hello", ((TextInput) again.getItem(9)).getText());
        // Back after an edit leaves the stored template as it was.
        edit(again, 9, "dropped", "OK");
        key(-6); // Back
        onPage();
        assertEquals("hello", settings.getTemplate1());

        // Puts back what this test changed, with configured set true.
        settings.setTemplate1("");
        settings.setCheckInterval("5");
        settings.setJumpToStart(false);
        settings.setConfigured(true);
    }

    /** Edits a field in its text box, leaves with the command; returns the box's constraints. */
    static int edit(TimelineLoader options, int item, String text, String command) throws Exception {
        fire(options, item);
        TextBox box = waitForScreen(TextBox.class);
        box.setString(text);
        command(command);
        waitFor(() -> current() == options);
        Image image = paint(); // the edited row is still in view, drawn selected
        int y = 0;
        // Scans down column x 2, up to y 199, for the separator colour; not finding it fails the
        // assertion below.
        while (y < 200 && pixel(image, 2, y) != ThemeManager.getTheme().getSeparatorColor()) {
            y++;
        }
        assertTrue(y < 200);
        // The box keeps its constraints after it closed; they may hold other flags than PASSWORD,
        // hence the mask in the caller.
        return box.getConstraints();
    }

    @Test
    public void eachThemeColoursPagesAndMenus() throws Exception {
        Set<Integer> headers = new HashSet<Integer>();
        // Each theme's header colour must show at the top and bottom of the page and at the top of
        // the menu, and the menu's selected background at y 30.
        for (int i = 0; i < 6; i++) {
            settings.setThemeIndex(i);
            HeaderTheme theme = ThemeManager.getTheme();
            show(page());
            Image image = paint();
            assertEquals(theme.getHeaderColor(), pixel(image, 2, 2));
            assertEquals(theme.getHeaderColor(), pixel(image, 2, image.getHeight() - 2));
            menu();
            image = paint();
            assertEquals(theme.getHeaderColor(), pixel(image, 2, 2));
            assertEquals(theme.getSelectedBackground(), pixel(image, 2, 30));
            headers.add(theme.getHeaderColor());
        }
        // Six different header colours prove each index gave its own theme, e.g. 0x0084B4 for
        // twibble and 0x505050 for grey.
        assertEquals(6, headers.size());
    }

}
