/*
 * Help menu action that asks the platform to open the project's web page and then refreshes
 * TweetPager; any exception is logged as an error.
 */
package unnamed;

import ralsanor.TwibbleMIDlet;

final class VisitMobilePageAction implements Action
{

    VisitMobilePageAction(HelpScreen helpScreen)
    {
        // No members yet.
    }

    public String getLabel()
    {
        return "Visit twibble mobile page";
    }

    public void execute()
    {
        try
        {
            TwibbleMIDlet.getInstance().platformRequest(
                    "http://www.app-home.example/");
            TweetPager.getInstance().refresh(null);
        }
        catch (Exception e)
        {
            Log.error("TwibbleForm: cannot open http://www.app-home.example/");
        }
    }
}
