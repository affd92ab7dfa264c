/*
 * Help menu action that shows a dialog listing the key shortcuts.
 */
package unnamed;

final class KeyboardShortcutsCommand implements Action
{

    private final HelpScreen helpScreen;

    KeyboardShortcutsCommand(HelpScreen helpScreen)
    {
        this.helpScreen = helpScreen;
    }

    public String getLabel()
    {
        return "Keyboard shortcuts";
    }

    public void execute()
    {
        // The parent comes through HelpScreen.parentOf, as in the other help actions; each
        // \n-separated line describes one key binding.
        MessageDialog dialog = new MessageDialog(HelpScreen.parentOf(this.helpScreen),
                "[*] or [u]: Fetch new tweets\n[#] or [s]: search\n[0]: Options dialog\n[1] or [t]: send tweet\n[2]: direct message\n[3] or [r]: @-reply\n[4] or [f]: retweet\n[5] or [h]: scroll to top\n[6] or [d]: direct message to\n[7] or [v]: add favorite\n[8] or [b]: scroll to bottom\n[9]: Show log");
        dialog.show();
    }
}
