/*
 * Menu action labelled "Online help" that asks the MIDlet to open the fixed help address in the
 * phone's browser. A failure is logged and not rethrown.
 */
package unnamed;

import ralsanor.TwibbleMIDlet;

/**
 * Opens the online help in the phone's browser.
 */
final class HelpLinkAction implements Action {

    HelpLinkAction(HelpScreen helpScreen) {
    }

    public final String getLabel() {
        return "Online help";
    }

    public final void execute() {
        try {
            TwibbleMIDlet.getInstance().platformRequest("http://www.app-home.example/help");
        } catch (Exception e) {
            Log.error("TwibbleForm: cannot open http://www.app-home.example/help");
        }
    }
}
