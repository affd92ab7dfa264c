package unnamed;

import ralsanor.MapForm;
import ralsanor.TwibbleMIDlet;

/**
 * shows my current location in the map
 *
 *
 */
final class ShowMyLocationAction implements Action
{
	/**
	 * creates the action
	 */
	ShowMyLocationAction(UserTimelineForm userTimelineForm)
    {
    }

    /**
     * the name of the action
     */
    public final String getLabel()
    {
        return "Show me in map";
    }

    /**
     * open map and show my current location
     */
    public final void execute()
    {
    	// The map is centred on the stored coordinates. After StopGpsAction these are 0.0,0.0.
    	String geoCode = TwibbleMIDlet.getInstance().getCurrentLatitude() + "," +
    	                 TwibbleMIDlet.getInstance().getCurrentLongitude();

    	// Labelled with the name of the configured user.
    	MapForm map = new MapForm(
    			geoCode,
    			TwibbleMIDlet.getInstance().getTwibbleSettings().getUsername());

        map.show();
    }
}
