/*
 * Tests the sending forms: tweets with inserted templates, replies, direct messages, retweets,
 * favourites, profile location, follow and unfollow, and the progress alert. Helpers select a
 * tweet on the home page by its text, press a key or a menu row to open a form, fill TextFields
 * found by label and run a command. The tests then check what the ApiStub recorded. send succeeds
 * only when the home page is current and titled "yeah!". result waits for a ProgressAlert title
 * and closes the alert back to the form. The templates that the Insert commands use are set once,
 * at class start.
 */
package ralsanor;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import apistub.ApiStub;
import unnamed.*;

public class SendTest {
    /**
     * Copied from the harness in signIn; sent, the result checks and the tests query it for
     * recorded statuses, DMs and requests.
     */
    static ApiStub server;

    @BeforeClass
    public static void startAndSignIn() throws Exception {
        Harness.start();
        signIn();
        // Templates 1 and 3 back the "Insert '#tw'" and "Insert ' at home'" commands used by the
        // tweet and location tests.
        TwibbleSettings settings = TwibbleMIDlet.getInstance().getTwibbleSettings();
        settings.setTemplate1("#tw");
        settings.setTemplate3(" at home");
    }

    /** signIn may return before the pages show tweets. */
    static void signIn() throws Exception {
        Harness.signIn();
        server = Harness.server;
        // Waits on pages 0 to 2 until each one's first item is a tweet.
        for (int i = 0; i < 3; i++) {
            TweetList page = TweetPager.getInstance().getPage(i);
            Harness.waitFor(() -> page.getItem(0) instanceof TweetView);
        }
    }

    /** Shows the home page with the newest tweet containing text selected. */
    static TweetView home(String text) throws Exception {
        // Refreshing brings the home page to the front. The scan starts at index 0 and has no
        // bound, so some tweet on the page must contain the text.
        TweetPager.getInstance().refresh(null);
        TweetList page = TweetPager.getInstance().getPage(0);
        Harness.waitFor(() -> Harness.current() == page);
        int i = 0;
        while (((TweetView) page.getItem(i)).getBody().indexOf(text) < 0) {
            i++;
        }
        page.selectIndex(i);
        return (TweetView) page.getItem(i);
    }

    static Form compose(String tweet, int key) throws Exception {
        home(tweet);
        Harness.key(key);
        // Returns whichever Form becomes current, so callers can compare it with the screen later.
        return Harness.waitForScreen(Form.class);
    }

    static TextField field(String label) {
        Form form = (Form) Harness.current();
        for (int i = 0; i < form.size(); i++) {
            // Labels are compared exactly, including the trailing colon; a label that is missing
            // throws AssertionError naming it.
            if (label.equals(form.get(i).getLabel())) {
                return (TextField) form.get(i);
            }
        }
        throw new AssertionError(label);
    }

    static List<String> rows() throws Exception {
        BaseForm menu = (BaseForm) Harness.current();
        // Labels are read in display order, so each list index equals the menu index.
        Field label = Transition.class.getDeclaredField("label");
        label.setAccessible(true);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < menu.getItemCount(); i++) {
            rows.add((String) label.get(menu.getItem(i)));
        }
        return rows;
    }

    static void row(String label) throws Exception {
        List<String> rows = rows();
        ((BaseForm) Harness.current()).selectIndex(rows.indexOf(rows.stream().filter(r -> r.startsWith(label)).findFirst().get()));
        Harness.key(-5);
    }

    static List<String> locationMenu(String tweet) throws Exception {
        menu(tweet, -7);
        row("location ...");
        Harness.waitForScreen(UserTimelineForm.class);
        // The "location ..." row leads to a UserTimelineForm, whose row labels are returned.
        return rows();
    }

    static void menu(String tweet, int key) throws Exception {
        home(tweet);
        Harness.key(key);
        Harness.waitForScreen(UserMenu.class);
    }

    /** Sends and waits for home titled "yeah!". */
    static void send(String command) throws Exception {
        Harness.command(command);
        TweetList page = TweetPager.getInstance().getPage(0);
        // Only the current home page titled "yeah!" counts as a sent request, so a send that fails
        // never satisfies this wait.
        Harness.waitFor(() -> Harness.current() == page && "yeah!".equals(page.getTitle()));
    }

    static void result(Form form, String result) throws Exception {
        ProgressAlert progress = Harness.waitForScreen(ProgressAlert.class);
        // The title is matched by prefix; key -6 then closes the alert, and the form must be
        // current again.
        Harness.waitFor(() -> progress.getTitle().startsWith(result));
        Harness.key(-6);
        Harness.waitFor(() -> Harness.current() == form);
    }

    static ApiStub.Status sent(String text) {
        // Finds the first recorded status whose text matches exactly; when none matches, get()
        // throws.
        return server.getStatuses().stream().filter(s -> s.text.equals(text)).findFirst().get();
    }

    @Test
    public void tweetWithTemplateInserts() throws Exception {
        // An empty text matches every body (indexOf("") is 0), so the newest home tweet is the one
        // selected.
        compose("", '1');
        field("What are you doing:").setString("Hi ");
        Harness.command("Insert '#tw'");
        Harness.command("Insert ' at home'");
        send("twibble!");
        // The two inserts append the templates after "Hi ", giving "Hi #tw at home", and a plain
        // tweet carries no reply id.
        assertNull(sent("Hi #tw at home").inReplyToStatusId);
    }

    @Test
    public void replyPrefillsNameAndSendsReplyId() throws Exception {
        String id = home("coffee later").getId();
        compose("coffee later", 'r');
        assertEquals("@bob ", field("Reply Message:").getString());
        // Offset 5 is just after "@bob ", so the text becomes "@bob yes".
        field("Reply Message:").insert("yes", 5);
        send("twibble!");
        assertEquals(Long.valueOf(id), sent("@bob yes").inReplyToStatusId);
    }

    /** Empty text or recipient sends nothing; key 6 writes to the selected tweet's author. */
    @Test
    public void directMessages() throws Exception {
        List<ApiStub.DirectMessage> dms = server.getDirectMessages();
        Form form = compose("", '2');
        field("Direct Message:").setString("psst");
        Harness.command("twibble!");
        field("To:").setString("carol");
        field("Direct Message:").setString("");
        Harness.command("twibble!");
        // Neither attempt without text or recipient leaves the form; it is the same Form object.
        assertSame(form, Harness.current());
        field("Direct Message:").setString("psst");
        send("twibble!");
        compose("Meet me here", '6');
        // Key '6' on "Meet me here" fills To with that tweet's author, dave.
        assertEquals("dave", field("To:").getString());
        field("Direct Message:").setString("hi");
        send("twibble!");
        // Only the two DMs added after the snapshot size are checked, in order; their ids vary, so
        // they are matched with \d+.
        assertTrue(server.getDirectMessages().subList(dms.size(), dms.size() + 2).toString().matches("\\[DM \\d+ alice -> carol: psst, DM \\d+ alice -> dave: hi]"));
    }

    @Test
    public void retweetShowsTextReadOnly() throws Exception {
        TweetView tv = home("bike");
        compose("bike", '4');
        assertEquals(tv.getBody(), field("Retweet Message:").getString());
        // The retweet field holds the body and has the UNEDITABLE bit set in its constraints.
        assertTrue((field("Retweet Message:").getConstraints() & TextField.UNEDITABLE) != 0);
        send("twibble!");
        // The retweet request carries the tweet id as the path segment before ".json".
        assertTrue(server.getLastRequestUri("retweet").contains("/" + tv.getId() + ".json"));
    }

    @Test
    public void favouriteOfSelectedTweet() throws Exception {
        String id = home("Sunset").getId();
        // Key '7' opens a FavForm, whose send command is "Mark!".
        assertTrue(compose("Sunset", '7') instanceof FavForm);
        send("Mark!");
        assertTrue(server.getFavorites("alice").contains(Long.valueOf(id)));
    }

    /** The full menu's rows open the forms the keys open. */
    @Test
    public void menuRowsOpenTheForms() throws Exception {
        // Each entry is "row prefix|field label". "Add favorite" has no label, and its split
        // yields a single element; the || short-circuits on FavForm, so index 1 is never read for
        // it.
        for (String row : new String[] {"tweet|What are you doing:", "DM [|To:", "@-reply bob|Reply Message:",
            "RT|Retweet Message:", "DM to bob|To:", "Add favorite"}) {
            menu("coffee later", -7);
            row(row.split("\\|")[0]);
            Form form = Harness.waitForScreen(Form.class);
            assertTrue(form instanceof FavForm || field(row.split("\\|")[1]) != null);
        }
    }

    @Test
    public void profileLocationUpdate() throws Exception {
        locationMenu("coffee later");
        row("Update profile location");
        Harness.waitForScreen(LocationUpdateForm.class);
        Harness.command("Update");
        // Running Update with the location still empty leaves the form current.
        assertTrue(Harness.current() instanceof LocationUpdateForm);
        field("Your current location:").setString("Potsdam");
        Harness.command("Insert ' at home'");
        send("Update");
        // The stub ends up with " at home" alone; "Potsdam" is not kept before the inserted
        // template.
        assertEquals(" at home", server.getProfileLocation("alice"));
    }

    static Form followBob() throws Exception {
        menu("coffee later", -5);
        row("(Un)Follow bob");
        Form form = Harness.waitForScreen(FollowForm.class);
        // The name is filled with the selected tweet's author.
        assertEquals("bob", field("Name:").getString());
        return form;
    }

    /** From the tweet's menu: following twice is refused; an empty name sends nothing. */
    @Test
    public void followAndUnfollow() throws Exception {
        Form form = followBob();
        Harness.command("Follow!");
        // The first Follow! ends with a title starting "Not allowed", and result returns to the
        // form.
        result(form, "Not allowed");
        field("Name:").setString("");
        Harness.command("Follow!");
        // With the name empty, neither command sends a request.
        Harness.command("Unfollow!");
        field("Name:").setString("bob");
        send("Unfollow!");
        assertFalse(server.isFollowing("alice", "bob"));
        followBob();
        send("Follow!");
        assertTrue(server.isFollowing("alice", "bob"));
        // Worked count: Follow! is sent on the refused try and after the unfollow, which makes 2
        // creates; Unfollow! with "bob" is sent once, which makes 1 destroy.
        assertEquals("2 1", server.getRequestCount("friendships_create") + " " + server.getRequestCount("friendships_destroy"));
    }

    /** Cancel of a running send, then the failures; Back returns to the form. */
    @Test
    public void progressCancelAndFailures() throws Exception {
        Form form = compose("", 't');
        field("What are you doing:").setString("slow one");
        // A 3000 ms delay keeps the request running long enough for the alert's ActivityIndicator
        // to show and for the cancel to land.
        server.setDelayMillis(3000);
        Harness.command("twibble!");
        assertTrue(Harness.waitForScreen(ProgressAlert.class).getItem(1) instanceof ActivityIndicator);
        Harness.paint();
        Harness.key(-6);
        result(form, "Request canceled");
        server.setDelayMillis(0);
        // Each entry is a three-digit status followed by the title prefix expected; for example,
        // "403Not allowed" yields 403 and "Not allowed".
        for (String r : new String[] {"401Unauthorized", "403Not allowed", "500oops ..."}) {
            server.failNext(Integer.parseInt(r.substring(0, 3)));
            Harness.command("twibble!");
            result(form, r.substring(3));
        }
    }
}
