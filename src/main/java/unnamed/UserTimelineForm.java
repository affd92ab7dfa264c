package unnamed;

import ralsanor.TwibbleMIDlet;

/**
 * The location menu: GPS on or off, the profile location and the maps.
 */
public final class UserTimelineForm extends BaseForm {

    private String screenName;
    private String geoCode;

    public UserTimelineForm(Navigator owner) {
        super("location", owner);
        setSoftKeys("Back", "Select");
    }

    /**
     * Fills the menu for the selected user and the geocode of the selected tweet.
     */
    public final void setUser(String name, String geo) {
        this.screenName = name;
        this.geoCode = geo;
        // Clearing first keeps repeated calls from stacking rows.
        clear();
        boolean locationApi = TwibbleMIDlet.getInstance().isJSR179Present();
        // Without the location API there is no GPS row and no "Show me in map". When the GPS row
        // is present it always comes first.
        if (locationApi) {
            if (TwibbleMIDlet.getInstance().isGPSRunning()) {
                pushHandler(new StopGpsAction(this));
            } else {
                pushHandler(new StartGpsAction(this));
            }
        }
        pushHandler(new UpdateProfileLocationAction(this));
        if (locationApi) {
            pushHandler(new ShowMyLocationAction(this));
        }
        // The user's map row needs both a name and a geocode.
        if (name != null && geo != null) {
            pushHandler(new ShowUserLocationAction(this));
        }
    }

    static String getScreenName(UserTimelineForm form) {
        return form.screenName;
    }

    static String getGeoCode(UserTimelineForm form) {
        return form.geoCode;
    }
}
