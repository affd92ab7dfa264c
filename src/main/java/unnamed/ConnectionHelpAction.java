/*
 * Help menu action labelled "Connection problems" that shows a message dialog with connection
 * troubleshooting advice.
 */
package unnamed;

final class ConnectionHelpAction implements Action
{

    private final HelpScreen owner;

    ConnectionHelpAction(HelpScreen owner)
    {
        this.owner = owner;
    }

    public String getLabel()
    {
        return "Connection problems";
    }

    public void execute()
    {
        // HelpScreen.parentOf supplies the dialog's parent from the owning help screen; each \n in
        // the text starts a new line.
        MessageDialog dialog = new MessageDialog(HelpScreen.parentOf(this.owner),
            "If twibble cannot connect make sure your Internet connection is set up correctly.\n"
                + "If it still does not connect please\n"
                + "check your APN if on Blackberry (advanced TCP settings)\n"
                + "try either 'https://api.twitter.com' or 'http://api.twitter.com' in Options->Server API root. "
                + "This might also help if you occasionally get 'Permission denied' errors.");
        dialog.show();
    }
}
