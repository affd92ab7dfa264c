/*
 * Tests the location features with the location API version property set and a fixed GPS position:
 * starting and stopping GPS, inserting the fix into the compose and profile forms, map requests
 * with their location and zoom, a failed map, and the menu without the API. The MIDlet is started
 * and signed in once for the class, so tests leave GPS and system properties as they found them or
 * set them first. locationMenu, row, compose, field, send and sent come from SendTest.
 */
package ralsanor;

import static org.junit.Assert.*;
import static ralsanor.SendTest.*;

import java.net.URLDecoder;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.*;

public class LocationTest {
    static TwibbleMIDlet midlet;

    @BeforeClass
    public static void startWithGps() throws Exception {
        // Both properties are set before Harness.start; the position 52.5200,13.4050 shows up in
        // the assertions as 52.52,13.405.
        System.setProperty("microedition.location.version", "1.0");
        System.setProperty("gps.position", "52.5200,13.4050");
        midlet = Harness.start();
        SendTest.signIn();
    }

    static void gps(boolean on) throws Exception {
        // Acts only when GPS state differs, through the location menu's first row, then waits for
        // a valid fix to match, so a test gets the state it asks for whatever ran before.
        if (midlet.isGPSRunning() != on) {
            locationMenu("");
            row(on ? "Start GPS" : "Stop GPS");
            Harness.waitFor(() -> midlet.isGPSPositionValid() == on);
        }
    }

    static String lastMap() throws Exception {
        // Decoded, so a comma in the location reads as a comma rather than %2C.
        return URLDecoder.decode(server.getLastRequestUri("map"), "UTF-8");
    }

    @Test
    public void startAndStopGps() throws Exception {
        // GPS off first, so the location menu's first row reads Start GPS.
        gps(false);
        home("");
        Harness.command("location ...");
        Harness.waitForScreen(UserTimelineForm.class);
        row("Start GPS");
        TweetList page = TweetPager.getInstance().getPage(0);
        Harness.waitFor(() -> midlet.isGPSPositionValid() && Harness.current() == page);
        // After '5' the home title carries /GPS while a fix is valid, and loses it once GPS stops.
        Harness.key('5');
        assertEquals("alice home/GPS", page.getTitle());
        assertEquals("Stop GPS", locationMenu("").get(0));
        row("Stop GPS");
        // Stopping drops the fix at once, with no wait.
        assertFalse(midlet.isGPSPositionValid());
        Harness.waitFor(() -> Harness.current() == page);
        Harness.key('5');
        assertEquals("alice home", page.getTitle());
        assertEquals("Start GPS", locationMenu("").get(0));
    }

    /** With a fix the compose and location forms insert it and a tweet carries it. */
    @Test
    public void gpsInsertsPosition() throws Exception {
        gps(true);
        compose("coffee later", '1');
        field("What are you doing:").setString("here");
        // The GPS command appends " L:lat,lon: " to the text, so "here" becomes "here
        // L:52.52,13.405: " and the sent tweet's latitude is 52.52.
        Harness.command("GPS");
        send("twibble!");
        assertEquals(52.52, sent("here L:52.52,13.405: ").latitude, 0);
        compose("coffee later", '6');
        Harness.command("GPS");
        assertEquals(" L:52.52,13.405: ", field("Direct Message:").getString());
        locationMenu("");
        row("Update profile location");
        Harness.waitForScreen(LocationUpdateForm.class);
        field("Your current location:").setString("x");
        // In the profile form GPS replaces the text with plain lat,lon, so the "x" typed first is
        // not stored.
        Harness.command("GPS");
        send("Update");
        assertEquals("52.52,13.405", server.getProfileLocation("alice"));
        gps(false);
        // With GPS off again the compose title is only the user name, without /GPS.
        assertEquals("alice", compose("", '1').getTitle());
    }

    /** The map shows the tweet's coordinates, its L: marker or its user's location. */
    @Test
    public void showUserInMap() throws Exception {
        // Triples of the text that selects the tweet, the user named in the map row and the
        // location expected in the map request; e.g. the third triple selects bob's tweet and
        // expects his profile location.
        String[] cases = {"Brandenburg", "carol", "52.5163,13.3777", "Meet me", "dave", "52.52,13.40",
            "coffee later", "bob", "San Francisco, CA"};
        for (int i = 0; i < cases.length; i += 3) {
            locationMenu(cases[i]);
            row("Show " + cases[i + 1] + " in map");
            MapForm map = Harness.waitForScreen(MapForm.class);
            // The trailing & checks the whole location parameter, not just a prefix of it.
            assertTrue(lastMap().contains("location=" + cases[i + 2] + "&"));
            Harness.paint();
            assertEquals(cases[i + 1] + " in map", map.getTitle());
        }
    }

    /** '*' zooms in and '#' out within 1..12; Back returns home. */
    @Test
    public void showMeInMapAndZoom() throws Exception {
        gps(true);
        locationMenu("");
        row("Show me in map");
        Harness.waitForScreen(MapForm.class);
        assertTrue(lastMap().contains("location=52.52,13.405&"));
        // Digits are stripped to get the keys and non-digits to get the expected zoom: "*3" is one
        // '*' and zoom 3, "***1" three more with zoom staying at 1, "#2" one '#' to 2, and ten '#'
        // reach 12.
        for (String step : new String[] {"*3", "***1", "#2", "##########12"}) {
            Harness.keys(step.replaceAll("\\d", ""));
            assertTrue(lastMap().endsWith("zoom=" + step.replaceAll("\\D", "")));
        }
        Harness.paint();
        Harness.key(-7);
        Harness.waitFor(() -> Harness.current() == TweetPager.getInstance().getPage(0));
    }

    @Test
    public void failedMapSaysNoMap() throws Exception {
        locationMenu("coffee later");
        String port = System.getProperty("http.proxyPort");
        // Proxy port 1 is in force only while the row is pressed, so the map fetch it starts goes
        // there and the title becomes No map; finally restores the port for later tests.
        System.setProperty("http.proxyPort", "1");
        try {
            row("Show bob in map");
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        MapForm map = Harness.waitForScreen(MapForm.class);
        Harness.paint();
        assertEquals("No map", map.getTitle());
    }

    @Test
    public void withoutLocationApiNoGps() throws Exception {
        // Without the property the GPS row and Show me in map are gone, leaving two rows; finally
        // restores it since the MIDlet is shared by the class.
        System.clearProperty("microedition.location.version");
        try {
            assertEquals("[Update profile location, Show bob in map]", locationMenu("coffee later").toString());
        } finally {
            System.setProperty("microedition.location.version", "1.0");
        }
    }
}
