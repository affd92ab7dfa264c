package unnamed;

import ralsanor.MapForm;

/**
 * showed a single user in the map function of the internal browser
 *
 */
final class ShowUserLocationAction implements Action
{

	/**
	 * user time line source of this action
	 */
	private final UserTimelineForm userTimelineForm;

	/**
	 * setup the action
	 * @param form form providing the user's name and geocode
	 */
	ShowUserLocationAction(UserTimelineForm form)
    {
        this.userTimelineForm = form;
    }

	/**
	 * display the name on the menu
	 */
    public final String getLabel()
    {
        // The label is built on each call, so it follows the form's current screen name.
        return "Show " + UserTimelineForm.getScreenName(userTimelineForm) + " in map";
    }

    /**
     * show the user's location in the map
     */
    public final void execute()
    {
    	// The geocode and name are both read at execution time from the form.
    	MapForm map =
    		new MapForm(UserTimelineForm.getGeoCode(userTimelineForm),
    				UserTimelineForm.getScreenName(userTimelineForm));

        map.show();
    }

}
