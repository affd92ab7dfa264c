/*
 * Action labeled Exit that ends the application through TwibbleMIDlet.exit. The menu argument is
 * ignored.
 */
package unnamed;

import ralsanor.TwibbleMIDlet;

final class ExitAction implements Action {
    ExitAction(UserMenu menu) {
    }

    public final String getLabel() {
        return "Exit";
    }

    public final void execute() {
        TwibbleMIDlet.exit();
    }
}
