package unnamed;

import ralsanor.TweetList;
import ralsanor.TwibbleMIDlet;

/**
 * starts the GPS
 *
 *
 */
final class StartGpsAction implements Action
{
	/**
	 * creates the action
	 */
	StartGpsAction(UserTimelineForm userTimelineForm)
    {
    }
	/**
     * the name of the action
     */
    public final String getLabel()
    {
        return "Start GPS";
    }

    /**
     * start the GPS, no position is known yet
     */
    public final void execute()
    {
    	TwibbleMIDlet.getInstance().startGPS();
    	// The status reads "no pos." until a position arrives.
    	TweetList.setLocation("no pos.");
    	TweetPager.getInstance().refresh(null);
    }
}
