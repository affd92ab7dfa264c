/*
 * Shows a form with one text field where the user types, inserts or fills in a location string,
 * then hands that string to a TwibbleUpdateWorker. The constructor adds a command for each
 * non-empty stored template and, when the MIDlet reports a valid GPS position, a GPS command.
 * commandAction matches the pressed command by identity. It then fills the field, starts the
 * update or returns to the TweetPager screen.
 */
package ralsanor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import unnamed.TweetPager;

public final class LocationUpdateForm extends Form implements CommandListener {
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 100);
    private Command updateCommand = new Command("Update", Command.OK, 10);
    private Command gpsCommand = new Command("GPS", "Insert GPS position", Command.OK, 50);
    private Command insertTemplate1Command;
    private Command insertTemplate2Command;
    private Command insertTemplate3Command;
    private TextField locationField;
    /**
     * Captured once in the constructor, so the GPS command inserts these values rather than a
     * fresh reading.
     */
    private String latitude;
    private String longitude;
    private String template1;
    private String template2;
    private String template3;


    public LocationUpdateForm() {
        super("Update your location");
        // The field holds at most 32 characters; MIDP's setString throws IllegalArgumentException
        // for longer text, and this limit applies to the templates and coordinates set below.
        locationField = new TextField("Your current location:", "", 32, TextField.ANY);
        append(locationField);

        addCommand(updateCommand);
        template1 = TwibbleMIDlet.getInstance().getTwibbleSettings().getTemplate1();
        template2 = TwibbleMIDlet.getInstance().getTwibbleSettings().getTemplate2();
        template3 = TwibbleMIDlet.getInstance().getTwibbleSettings().getTemplate3();
        // Labels are built for all three templates, but only non-empty ones are added. Their
        // priorities of 70 to 90 sit between Update at 10, GPS at 50 and Cancel at 100.
        insertTemplate1Command = new Command("Insert '" + template1 + "'", Command.OK, 70);
        insertTemplate2Command = new Command("Insert '" + template2 + "'", Command.OK, 80);
        insertTemplate3Command = new Command("Insert '" + template3 + "'", Command.OK, 90);
        if (!(template1.equals(""))) {
            addCommand(insertTemplate1Command);   
        }
        if (!(template2.equals(""))) {
            addCommand(insertTemplate2Command);   
        }
        if (!(template3.equals(""))) {
            addCommand(insertTemplate3Command);   
        }

        
        // Replaces the title passed to super with the MIDlet's own title.
        setTitle(TwibbleMIDlet.getInstance().getTitle());
        if (TwibbleMIDlet.getInstance().isGPSPositionValid()) {
            latitude = TwibbleMIDlet.getInstance().getCurrentLatitude();
            longitude = TwibbleMIDlet.getInstance().getCurrentLongitude();
            // With a valid fix the field starts pre-filled as "latitude,longitude", and the GPS
            // command can restore that text after editing.
            locationField.setString(latitude + "," + longitude);
            addCommand(gpsCommand);
        }
        addCommand(cancelCommand);
        setCommandListener(this);

    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == updateCommand) {
            // An empty field starts no worker. Otherwise only this form, the constant 70 and the
            // field text are passed; every other argument is null or -1.
            if (!locationField.getString().equals("")) {
                new TwibbleUpdateWorker(this, 70, null, null, null, null, null, null, -1, this.locationField.getString(), null).start();
            }
            return;
        }

        if (command == this.insertTemplate1Command) {
            locationField.setString(template1);
            return;
        }

        if (command == this.insertTemplate2Command) {
            locationField.setString(template2);
            return;
        }

        if (command == this.insertTemplate3Command) {
            locationField.setString(template3);
            return;
        }

        if (command == gpsCommand) {
            String gpsString = latitude + "," + longitude;
            locationField.setString(gpsString);
            return;
        }

        if (command == cancelCommand) {
            // hide myself and go back to the previous screen
            TweetPager.getInstance().refresh(null);
            return;
        }
    }

}
