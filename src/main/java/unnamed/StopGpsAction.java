package unnamed;

import ralsanor.TweetList;
import ralsanor.TwibbleMIDlet;

/**
 * stops the GPS and clears the current position
 *
 *
 */
final class StopGpsAction implements Action
{
	/**
	 * creates the action
	 */
	StopGpsAction(UserTimelineForm userTimelineForm)
    {
    }
    /**
     * the name of the action
     */
    public final String getLabel()
    {
        return "Stop GPS";
    }

    /**
     * stop the GPS and reset the position
     */
    public final void execute()
    {
    	// Resets the coordinates to 0.0 and clears the status text, then refreshes with a null
    	// argument.
    	TwibbleMIDlet.getInstance().stopGPS();

    	TwibbleMIDlet.getInstance().setLatitude(0.0);
    	TwibbleMIDlet.getInstance().setLongitude(0.0);
    	TweetList.setLocation("");
    	TweetPager.getInstance().refresh(null);
    }
}
