/*
 * Checks the first start with no login stored: the first screen is the TimelineLoader options
 * form. Its items at fixed indexes must show the stored settings: 0 username, 3 server, 4 check
 * interval, 6 jump-to-start and 12 max tweets. The test also checks the client string and that a
 * paint yields a positive width.
 */
package ralsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.CheckableItem;
import unnamed.TextInput;

public class StartTest {

    /** Without a stored login the MIDlet opens Options, showing the stored values. */
    @Test
    public void firstStartShowsOptionsWithStoredValues() throws Exception {
        TwibbleMIDlet midlet = Harness.start();
        TimelineLoader options = Harness.waitForScreen(TimelineLoader.class);
        TwibbleSettings settings = midlet.getTwibbleSettings();

        assertEquals(settings.getUsername(), ((TextInput) options.getItem(0)).getText());
        assertEquals(settings.getServer(), ((TextInput) options.getItem(3)).getText());
        assertEquals(settings.getCheckInterval(), ((TextInput) options.getItem(4)).getText());
        assertEquals(settings.isJumpToStart(), ((CheckableItem) options.getItem(6)).isChecked());
        // Max tweets comes back as a number and is shown as text, hence the String.valueOf.
        assertEquals(String.valueOf(settings.getMaxTweets()), ((TextInput) options.getItem(12)).getText());
        assertEquals("twibble/1.0.0", midlet.getTwibbleclient());
        assertTrue(Harness.paint().getWidth() > 0);
    }
}
