/*
 * Confirmation screen for favoriting one tweet. The constructor shows the tweet text and author
 * but keeps only the status id. commandAction either starts a TwibbleUpdateWorker for that id or
 * returns to the tweet list through TweetPager.
 */
package ralsanor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import unnamed.Log;
import unnamed.TweetPager;

/**
 * Form that asks to mark a tweet as a favorite.
 */
public final class FavForm extends Form implements CommandListener {
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 100);
	private Command markCommand = new Command("Mark!", "Fav it", Command.OK, 1);
	private String statusId = null;

	public FavForm(String theStatusid, String theTweet, String theScreen_name) {
		super("Fav tweet");
		statusId = theStatusid;
		append(new StringItem("The tweet '" + theTweet + "' from " + theScreen_name
				+ " will be marked as a favorite.", ""));
		addCommand(markCommand);
		addCommand(cancelCommand);
		setTitle(TwibbleMIDlet.getInstance().getTitle());
		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == markCommand) {
			// The worker gets action code 80, with the status id as its sixth argument. Any
			// failure while creating or starting it is only logged, and this form stays on screen.
			try {
				(new TwibbleUpdateWorker(this, 80, null, null, null, statusId, null, null, -1L, null, null)).start();
			} catch (Throwable t) {
				Log
						.error("CreateFavForm createFavCommand: " + t.getMessage());
			}
		} else if (command == cancelCommand) {
			TweetPager.getInstance().refresh(null);
		}
	}
	
}
