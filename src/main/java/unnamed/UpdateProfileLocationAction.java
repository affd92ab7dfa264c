package unnamed;

import javax.microedition.lcdui.Display;

import ralsanor.LocationUpdateForm;
import ralsanor.TwibbleMIDlet;

/**
 * action to set your actual position as your profile position
 *
 *
 */
final class UpdateProfileLocationAction implements Action
{
	/**
	 * creates the action
	 */
	UpdateProfileLocationAction(UserTimelineForm userTimelineForm)
    {
    }
    /**
     * the name of the action
     */
    public final String getLabel()
    {
        return "Update profile location";
    }

    /**
     * open the location input screen
     */
    public final void execute()
    {
    	// A new screen is created each time and shown directly on the MIDlet's display.
    	LocationUpdateForm locationInputScreen = new LocationUpdateForm();

    	Display.getDisplay(TwibbleMIDlet.getInstance()).
    	        setCurrent(locationInputScreen);
     }
}
