/*
 * Boots an ApiStub server and the MIDlet inside MicroEmulator with no visible UI, then drives the
 * app from tests by calling the protected Canvas key, pointer and paint methods and the screens'
 * command handlers through reflection. start must run first: it sets the static server and
 * fileRoot, points the JVM's TLS trust store and HTTP proxy at the server, and returns only once
 * the MIDlet shows a screen. The other helpers act on the current Displayable, and waitFor polls
 * conditions because the app's screens change after calls return rather than during them.
 */
package ralsanor;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import apistub.ApiStub;
import unnamed.Log;
import unnamed.LogEntry;

/**
 * Runs the MIDlet in-process in MicroEmulator's headless device, against the API stand-in, and
 * drives it as keys, taps and commands do.
 */
public final class Harness {

    /**
     * Every URL the app asks the platform to open, in order; as a CopyOnWriteArrayList it can take
     * additions while a test iterates it without throwing.
     */
    public static final List<String> browserRequests = new CopyOnWriteArrayList<String>();
    public static ApiStub server;
    public static File fileRoot;

    /** Starts the stand-in and the MIDlet; returns the MIDlet once startApp has run. */
    public static TwibbleMIDlet start() throws Exception {
        // The ports the server really uses are read back through getHttpsPort and getProxyPort
        // rather than fixed here.
        server = ApiStub.start("stubs/seed.txt", new File("target/stub-tls"), 0, 0);
        // The JVM trusts the server's store and sends HTTP through the server's proxy port, so the
        // app's network requests reach the server.
        System.setProperty("javax.net.ssl.trustStore", server.getTrustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getProxyPort()));
        // A new directory per start, named by nanoTime, so files from an earlier run are not seen;
        // e/photos is created under it.
        fileRoot = new File("target/fs-" + System.nanoTime());
        new File(fileRoot, "e/photos").mkdirs();

        // A headless device context: NoUiDisplayComponent paints nowhere, and resources are loaded
        // from the test classpath.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Harness.class.getResourceAsStream(name);
            }

            // No browser is opened: the URL is only recorded, and tests look for it in
            // browserRequests.
            public boolean platformRequest(String url) {
                browserRequests.add(url);
                return false;
            }
        };
        Common common = new Common(context);
        Map<String, String> fs = new HashMap<String, String>();
        // The file connection API treats fileRoot as its root; the trailing slash is appended to
        // the absolute path.
        fs.put("fsRoot", fileRoot.getAbsolutePath() + "/");
        common.registerImplementation("org.microemu.cldc.file.FileSystem", fs, true);
        // Record stores are kept in memory, the JAD under target supplies the MIDlet's properties,
        // and the MIDlet class is named last.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "target/twibble.jad", "ralsanor.TwibbleMIDlet"));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        // initMIDlet does not by itself guarantee a current screen, so this polls until both the
        // instance and a current Displayable exist.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TwibbleMIDlet.getInstance() != null && current() != null;
            }
        });
        return TwibbleMIDlet.getInstance();
    }

    /** Signs in with the seed account through Options and a refresh, as a user does. */
    public static void signIn() throws Exception {
        // Writes the seed account's credentials and the server's HTTPS address and clears
        // configured; the wait then holds until settings report configured again, no timeline load
        // is running and pages 0, 1 and 2 each start with a TweetView.
        TwibbleSettings settings = TwibbleMIDlet.getInstance().getTwibbleSettings();
        settings.setUsername("alice");
        settings.setPassword("wonderland");
        settings.setServer("https://127.0.0.1:" + server.getHttpsPort());
        settings.setConfigured(false);
        unnamed.MenuFilter.fetchUpdates();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                unnamed.TweetPager pager = unnamed.TweetPager.getInstance();
                return TwibbleMIDlet.getInstance().getTwibbleSettings().isConfigured() && !TimelineLoader2.isLoading()
                        && pager.getPage(0).getItem(0) instanceof unnamed.TweetView
                        && pager.getPage(1).getItem(0) instanceof unnamed.TweetView
                        && pager.getPage(2).getItem(0) instanceof unnamed.TweetView;
            }
        });
    }

    public static Displayable current() {
        return Display.getDisplay(TwibbleMIDlet.getInstance()).getCurrent();
    }

    /** Waits up to ten seconds for the condition. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms; after the deadline the AssertionError names the screen current at
        // that moment.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; current screen " + current());
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the screen of the given class is current and returns it. */
    public static <T> T waitForScreen(final Class<T> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(current());
            }
        });
        return type.cast(current());
    }

    /** Presses and releases a raw key on the current canvas. */
    public static void key(int keyCode) throws Exception {
        Displayable screen = current();
        // keyPressed and keyReleased are protected in Canvas, hence the reflection; the current
        // screen must be a Canvas or invoke throws.
        invoke(screen, "keyPressed", keyCode);
        invoke(screen, "keyReleased", keyCode);
    }

    /** Types the characters as keys. */
    public static void keys(String text) throws Exception {
        for (int i = 0; i < text.length(); i++) {
            // Each character is sent as its code, e.g. '5' as 53 and '*' as 42, the MIDP key codes
            // for those keys.
            key(text.charAt(i));
        }
    }

    private static void invoke(Displayable screen, String name, int keyCode) throws Exception {
        Method method = Canvas.class.getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        method.invoke(screen, keyCode);
    }

    /** Runs the command of the current screen with the given label. */
    public static void command(String label) throws Exception {
        Displayable screen = current();
        // Walks the screen's class and its superclasses for fields of type Command, so only
        // commands kept in a field are found; the first one with the label goes straight to the
        // screen's commandAction, which needs the screen to be its own CommandListener.
        for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() == Command.class) {
                    field.setAccessible(true);
                    Command command = (Command) field.get(screen);
                    if (command != null && command.getLabel().equals(label)) {
                        ((CommandListener) screen).commandAction(command, screen);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Paints the current canvas into an image and fails when painting logged a failure. */
    public static Image paint() throws Exception {
        // Paints on the calling thread into an off-screen image of the canvas's size; the current
        // screen must be a Canvas.
        Canvas canvas = (Canvas) current();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Method paint = Canvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, image.getGraphics());
        // Any recent log entry containing "paint:" fails the call, including one logged before
        // this paint.
        for (LogEntry entry : Log.getRecentEntries()) {
            if (entry.toString().indexOf("paint:") >= 0) {
                throw new AssertionError(entry.toString());
            }
        }
        return image;
    }

    /** The log's recent entries as one text. */
    public static String log() {
        // Each entry is followed by a newline, so an empty log gives an empty text.
        StringBuilder text = new StringBuilder();
        for (LogEntry entry : Log.getRecentEntries()) {
            text.append(entry).append('\n');
        }
        return text.toString();
    }
}
