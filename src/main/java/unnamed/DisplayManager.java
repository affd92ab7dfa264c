/*
 * Static holder for the display and the current Navigator. getDisplay returns null until init
 * runs, and setNavigator is package-private, so only this package changes the current screen.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the MIDlet's display and the screen shown last through Navigator.show().
 */
public final class DisplayManager {

    private static Display display;
    private static Navigator navigator;

    public static void init(MIDlet midlet) {
        display = Display.getDisplay(midlet);
    }

    public static Display getDisplay() {
        return display;
    }

    public static Navigator getNavigator() {
        return navigator;
    }

    static void setNavigator(Navigator current) {
        navigator = current;
    }
}
