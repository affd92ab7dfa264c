package ralsanor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.Test;

import apistub.ApiStub;
import unnamed.ImagePreview;
import unnamed.ImageView;
import unnamed.TweetListScreen;
import unnamed.TweetPager;
import unnamed.TweetView;
import unnamed.UserMenu;

/** Pictures: file browser, attach, upload to twitpic and mobypicture, preview a picture link. */
public class PictureTest {

    static File photos;

    @BeforeClass
    public static void startAndSignIn() throws Exception {
        Harness.start();
        Harness.signIn();
        // signIn may return before the last load (DMs) is in
        Harness.waitFor(() -> !TimelineLoader2.isLoading() && TweetPager.getInstance().getPage(2).getItem(0) instanceof TweetView);
        photos = new File(Harness.fileRoot, "e/photos");
        // The last argument is the minute of the modification time, which decides "Thumbs of
        // latest": the newest are big 12, notes 11, b.png 10 and a 9.
        write("a.jpg", image(64, 48, "jpg"), 9);
        write("b.png", image(40, 40, "png"), 10);
        write("notes.jpg", "no picture here".getBytes(), 11);
        // over 170 kB, landscape, with a portrait JPEG (the thumbnail) in its APP1 segment
        byte[] main = image(200, 150, "jpg");
        byte[] thumb = image(24, 32, "jpg");
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        // Layout: the JPEG's start marker, then an APP1 segment carrying the thumbnail, then the
        // rest of the main image.
        big.write(main, 0, 2);
        // The big-endian segment length counts its own two bytes and "Exif" with two zero bytes, 8
        // in all, plus the thumbnail. E.g. a 600 byte thumbnail gives 608.
        big.write(new byte[] {-1, (byte) 0xE1, (byte) ((thumb.length + 8) >> 8), (byte) (thumb.length + 8), 'E', 'x', 'i', 'f', 0, 0});
        big.write(thumb);
        big.write(main, 2, main.length - 2);
        // Zero padding to exactly 180000 bytes.
        big.write(new byte[180000 - big.size()]);
        write("big.jpg", big.toByteArray(), 12);
        // over 170 kB with no embedded thumbnail
        big.reset();
        big.write(main);
        big.write(new byte[180000 - main.length]);
        // Minute 0 makes it the oldest file.
        write("huge.jpg", big.toByteArray(), 0);
        for (int i = 1; i <= 4; i++) {
            write("p" + i + ".jpg", image(20, 20, "jpg"), i);
        }
    }

    @Test
    public void attachBrowsesFoldersAndPicksAFile() throws Exception {
        MakeTweetForm form = compose('t');
        // Browsing starts at the root, where e/ is the only entry.
        settings().setBrowserPath("/");
        assertEquals("[e/]", names(go("Attach file", "/"), false).toString());
        assertEquals("[.. (UP), photos/]", names(go("e/", "e/"), false).toString());
        go("photos/", "e/photos/");
        go(".. (UP)", "e/");
        go(".. (UP)", "/");
        go("e/", "e/");
        assertTrue(names(go("photos/", "e/photos/"), false).containsAll(Arrays.asList(".. (UP)", "a.jpg", "b.png")));

        open("a.jpg");
        assertSame(form, Harness.waitForScreen(MakeTweetForm.class));
        ImageItem preview = MakeTweetForm.getFileItem(form);
        Harness.waitFor(() -> preview.getImage() != null);
        // The preview is scaled to the form width less 5 pixels.
        assertEquals(form.getWidth() - 5, preview.getImage().getWidth());
        long size = new File(photos, "a.jpg").length();
        assertEquals(size, MakeTweetForm.getFileSize(form));
        assertEquals("image/jpg", field(form, "selectedFileType"));
        // The label gives the size in whole kilobytes of 1000 bytes.
        assertEquals("e/photos/a.jpg (" + size / 1000 + " kb)", preview.getLabel());
        // With a file attached, twibble! gives way to the two upload commands; Clear file brings
        // it back.
        assertEquals("twitpic!|moby!|Attach file|Clear file|Cancel|", commands(form));
        assertEquals("e/photos/", settings().getBrowserPath());

        Harness.command("Clear file");
        assertNull(preview.getImage());
        assertEquals("twibble!|Attach file|Clear file|Cancel|", commands(form));
        // the browser reopens in the last folder; Cancel returns without a file
        go("Attach file", "e/photos/");
        command("Cancel");
        assertSame(form, Harness.waitForScreen(MakeTweetForm.class));
        assertNull(MakeTweetForm.getFilePath(form));
    }

    @Test
    public void attachOnlyForTweetsAndRepliesWithAnApiRootNotEndingInApi() throws Exception {
        assertTrue(commands(compose('r')).contains("Attach file"));
        assertFalse(commands(compose('d')).contains("Attach file"));
        assertFalse(commands(compose('f')).contains("Attach file"));
        // Server and property are put back before the assertion, so a failure does not leave them
        // changed for later tests.
        String server = settings().getServer(), fileApi = "microedition.io.file.FileConnection.version";
        settings().setServer(server + "/api");
        boolean withApiRoot = commands(compose('t')).contains("Attach file");
        settings().setServer(server);
        String version = System.clearProperty(fileApi);
        boolean withoutFileApi = commands(compose('t')).contains("Attach file");
        System.setProperty(fileApi, version);
        assertFalse(withApiRoot || withoutFileApi);
    }

    @Test
    public void thumbsOfAllJpegsAndOfTheLatestSix() throws Exception {
        compose('t');
        settings().setBrowserPath("e/photos/");
        go("Attach file", "e/photos/");
        Form all = go("Show all thumbs", "e/photos/");
        // b.png is no JPEG and gets no thumb. notes.jpg holds no picture, and huge.jpg is over 170
        // kB with no embedded thumbnail, so both get no image.
        assertEquals("[a.jpg, big.jpg, huge.jpg, notes.jpg, p1.jpg, p2.jpg, p3.jpg, p4.jpg]", names(all, true).toString());
        Image big = ((ImageItem) item(all, "big.jpg")).getImage();
        assertTrue("embedded thumbnail", big.getHeight() > big.getWidth());
        assertNull(((ImageItem) item(all, "notes.jpg")).getImage());
        assertNull(((ImageItem) item(all, "huge.jpg")).getImage());

        Form latest = go("Thumbs of latest", "e/photos/");
        // The six newest JPEGs by minute: big 12, notes 11, a 9, p4, p3, p2. p1 and huge.jpg are
        // older, and p1 stays a plain entry.
        assertEquals("[a.jpg, big.jpg, notes.jpg, p2.jpg, p3.jpg, p4.jpg]", names(latest, true).toString());
        assertTrue(item(latest, "p1.jpg") instanceof StringItem);
        command("Cancel");
    }

    @Test
    public void twitpicAndMobyUploadThenPostTheStatusWithTheUrl() throws Exception {
        // 139 spaces and "!", with space pairs turned to "a ", give 140 characters, so the status
        // must be cut to fit the url.
        send("twitpic!", "b.png", String.format("%140s", "!").replace("  ", "a "), "api.twitpic.com", "message");
        send("moby!", "a.jpg", "Sunset again", "api.mobypicture.com", "d");
    }

    /** A file that is no image is dropped: no preview, path and size; its upload fails, and nothing is posted. */
    @Test
    public void noImageFileAndItsFailingUpload() throws Exception {
        MakeTweetForm form = attach("notes.jpg", "no pic");
        Harness.waitFor(() -> MakeTweetForm.getFilePath(form) == null && MakeTweetForm.getFileSize(form) == 0
                && field(form, "selectedFileType") == null);
        // Counters are read only after the file is dropped, so they hold whatever earlier tests
        // left.
        int requests = Harness.server.getRequestCount("twitpic_upload");
        int uploads = Harness.server.getUploads().size();
        int statuses = Harness.server.getStatuses().size();
        assertNull(MakeTweetForm.getFileItem(form).getImage());
        Harness.command("twitpic!");
        Harness.waitFor(() -> Harness.current() instanceof TweetListScreen
                && ((TweetListScreen) Harness.current()).getTitle().equals("Unauthorized"));
        // The upload request is still made and answered "Unauthorized", but nothing is stored or
        // posted.
        assertEquals(requests + 1, Harness.server.getRequestCount("twitpic_upload"));
        assertEquals(uploads, Harness.server.getUploads().size());
        assertEquals(statuses, Harness.server.getStatuses().size());
    }

    @Test
    public void previewPictureOfTwitpicAndMobyLinks() throws Exception {
        // twitpic answers the thumbnail with a redirect, which is followed once
        for (String link : new String[] {"http://twitpic.com/b1k3s", "http://moby.to/snst1"}) {
            ImagePreview preview = preview(link);
            Harness.waitFor(() -> preview.getItem(0) instanceof ImageView);
            Harness.paint();
            Harness.key(-7);
            // Key -7 hands the link to the platform, recorded in browserRequests; key -6 returns
            // to the list.
            assertEquals(link, Harness.browserRequests.get(Harness.browserRequests.size() - 1));
            Harness.key(-6);
            Harness.waitForScreen(TweetList.class);
        }
    }

    @Test
    public void previewOfAMissingPictureShowsNoneAndStillOpensTheLink() throws Exception {
        int thumbs = Harness.server.getRequestCount("twitpic_thumb");
        ImagePreview preview = preview("http://twitpic.com/g0n3x");
        Harness.waitFor(() -> Harness.server.getRequestCount("twitpic_thumb") > thumbs);
        Harness.key(-7);
        assertEquals("http://twitpic.com/g0n3x", Harness.browserRequests.get(Harness.browserRequests.size() - 1));
        Harness.paint();
        assertFalse(preview.getItems().toString().contains("ImageView"));
        Harness.key(-6);
        Harness.waitForScreen(TweetList.class);
    }

    static void send(String command, String file, String text, String host, String messageField) throws Exception {
        attach(file, text);
        int before = Harness.server.getUploads().size();
        Harness.command(command);
        // Snapshot of the statuses before the command, so the new one is found by index.
        List<ApiStub.Status> statuses = Harness.server.getStatuses();
        Harness.waitFor(() -> Harness.server.getUploads().size() > before
                && Harness.server.getStatuses().size() > statuses.size());
        ApiStub.Upload up = Harness.server.getUploads().get(before);
        // Each service names the message field differently, so the caller passes it.
        assertEquals(host + " alice " + text + " " + new File(photos, file).length(),
                up.host + " " + up.uploader + " " + up.fields.get(messageField) + " " + up.size);
        String status = Harness.server.getStatuses().get(statuses.size()).text;
        // Example: a 25 character url leaves 114 characters of text, joined by a space: 140 in
        // all.
        assertEquals(text.substring(0, Math.min(text.length(), 139 - up.url.length())) + " " + up.url, status);
    }

    static MakeTweetForm attach(String file, String text) throws Exception {
        MakeTweetForm form = compose('t');
        ((TextField) field(form, "messageField")).setString(text);
        settings().setBrowserPath("e/photos/");
        go("Attach file", "e/photos/");
        open(file);
        return Harness.waitForScreen(MakeTweetForm.class);
    }

    /** Selects the tweet with the link; fire opens its menu; fire on "Preview picture". */
    static ImagePreview preview(String link) throws Exception {
        TweetPager.getInstance().refresh(null);
        TweetList home = Harness.waitForScreen(TweetList.class);
        home.selectIndex(0);
        // Up to 30 presses of key -2 until the selected tweet contains the link. If none does, the
        // menu check below fails.
        for (int n = 0; n < 30 && !((TweetView) home.getItem(home.getSelectedIndex())).getBody().contains(link); n++) {
            Harness.key(-2);
        }
        Harness.key(-5);
        UserMenu menu = Harness.waitForScreen(UserMenu.class);
        assertEquals("Preview picture", field(menu.getItem(0), "label"));
        Harness.key(-5);
        return Harness.waitForScreen(ImagePreview.class);
    }

    static MakeTweetForm compose(char key) throws Exception {
        TweetPager.getInstance().refresh(null);
        TweetList home = Harness.waitForScreen(TweetList.class);
        // Row 1 is selected before the key, so the compose key acts on that tweet.
        home.selectIndex(1);
        Harness.key(key);
        return Harness.waitForScreen(MakeTweetForm.class);
    }

    static TwibbleSettings settings() {
        return TwibbleMIDlet.getInstance().getTwibbleSettings();
    }

    /** Opens the entry or runs the command; waits for the finished listing of path. */
    static Form go(String name, String path) throws Exception {
        Displayable before = Harness.current();
        if (before instanceof MakeTweetForm) {
            Harness.command(name);
        } else if (name.contains("/") || name.startsWith(".")) {
            open(name);
        } else {
            command(name);
        }
        // Waits for a new Form titled with the path whose command listener is set. The listener
        // being set is taken as the listing being finished.
        Harness.waitFor(() -> Harness.current() != before && Harness.current() instanceof Form
                && path.equals(Harness.current().getTitle()) && call(Harness.current(), "getCommandListener") != null);
        return (Form) Harness.current();
    }

    static String text(Item it) {
        return it instanceof StringItem ? ((StringItem) it).getText() : ((ImageItem) it).getAltText();
    }

    /** Names of the entries (or of the thumbnails), sorted. */
    static List<String> names(Form f, boolean thumbsOnly) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < f.size(); i++) {
            if (!thumbsOnly || f.get(i) instanceof ImageItem) {
                names.add(text(f.get(i)));
            }
        }
        Collections.sort(names);
        return names;
    }

    static Item item(Form f, String name) {
        for (int i = 0; i < f.size(); i++) {
            if (name.equals(text(f.get(i)))) {
                return f.get(i);
            }
        }
        throw new AssertionError("no entry " + name);
    }

    /** Fires the entry's default command, as select on it does. */
    static void open(String name) throws Exception {
        Item it = item((Form) Harness.current(), name);
        ((ItemCommandListener) field(it, "commandListener")).commandAction((Command) field(it, "defaultCommand"), it);
    }

    static void command(String label) throws Exception {
        Displayable d = Harness.current();
        for (Object o : (Vector<?>) call(d, "getCommands")) {
            if (((Command) o).getLabel().equals(label)) {
                ((CommandListener) call(d, "getCommandListener")).commandAction((Command) o, d);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    static String commands(Displayable d) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Object o : (Vector<?>) call(d, "getCommands")) {
            sb.append(((Command) o).getLabel()).append('|');
        }
        return sb.toString();
    }

    static Object call(Displayable d, String name) throws Exception {
        // Displayable's command accessors are not public, so they are reached by reflection.
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }

    static Object field(Object o, String name) throws Exception {
        // Fields of Item are declared on Item itself, so they are looked up there rather than on
        // the subclass.
        Field f = (o instanceof Item ? Item.class : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static byte[] image(int w, int h, String format) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.getGraphics().fillOval(0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** Writes the file; the minute orders it by modification time. */
    static void write(String name, byte[] data, int minute) throws Exception {
        File f = new File(photos, name);
        Files.write(f.toPath(), data);
        // A fixed base plus the minute: minute 9 lands 540000 ms after the base.
        f.setLastModified(1000000000000L + minute * 60000L);
    }
}
