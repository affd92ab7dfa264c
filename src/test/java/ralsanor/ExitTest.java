/*
 * Checks that firing the last menu row, Exit, ends the MIDlet: MicroEmulator still holds a context
 * for it before the row fires and holds none after.
 */
package ralsanor;

import static org.junit.Assert.*;
import static ralsanor.Harness.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.TweetPager;
import unnamed.UserMenu;

/** Exit ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest {

    @Test
    public void exitInTheMenuDestroysTheMidlet() throws Exception {
        TwibbleMIDlet midlet = start();
        TweetPager.getInstance().getPage(0).show();
        waitForScreen(TweetList.class);
        // Key -7 on the home page opens the UserMenu, as the wait below shows.
        key(-7);
        UserMenu menu = waitForScreen(UserMenu.class);
        assertEquals("Exit", ScreensTest.rows(menu).get(menu.getItemCount() - 1));
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        ScreensTest.fire(menu, menu.getItemCount() - 1);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
