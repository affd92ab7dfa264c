/*
 * Shows a form where the user types a user name and chooses Follow or Unfollow. A non-empty name
 * starts a TwibbleUpdateWorker with mode 90 to follow or 100 to unfollow, and the form stays on
 * screen. Cancel returns to the tweet pager without sending anything.
 */
package ralsanor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import unnamed.Log;
import unnamed.TweetPager;

public final class FollowForm extends Form implements CommandListener
{
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 100);
	private Command followCommand = new Command("Follow!", "Follow!", Command.OK, 1);
	private Command unfollowCommand = new Command("Unfollow!", "Unfollow!", Command.OK, 2);
	/**
	 * Holds up to 32 characters of any kind, either an id or a screen name.
	 */
	public TextField nameField = new TextField("Name:","",32,TextField.ANY);

	public FollowForm()
	{
		super("Follow/Unfollow");
		append(nameField);
		append(new StringItem("Enter the name of the user you want to (un)follow (id or screen name, e.g. 'twibble' without the quotes). You may get a 'Not allowed' error if you add followers twice.", ""));
		addCommand(followCommand);
		addCommand(unfollowCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}
	
	public final void commandAction(Command c, Displayable d)
	{
		if (c == followCommand)
		{
			try
			{
				String name = nameField.getString();
				
				// An empty name is only logged; no request is made and the form stays shown.
				if (name.equals(""))
				{
					if (Log.isDebugEnabled())
					{
						Log.debug("CreateFriendForm followCmd: empty text");
					}
				}
				else
				{
					// Mode 90 is the follow request. The name goes in the fifth argument, the slot
					// where MakeTweetForm passes its link; the size argument is -1.
					TwibbleUpdateWorker updateWorker = new TwibbleUpdateWorker(this,
			                                               90,
			                                               null,
			                                               null,
														   name,
														   null,
														   null,
														   null,
														   -1,
														   null,
														   null);
					updateWorker.start();
				}
			}
			catch (Throwable t)
			{
				// Errors from creating or starting the worker are only logged, so the user gets no
				// message here.
				Log.error("CreateFriendForm followCmd: "+t.getMessage());
			}
		}
		else if (c == unfollowCommand)
		{
			try
			{
				String name = nameField.getString();

				if(name.equals(""))
				{
					if (Log.isDebugEnabled())
					{
						Log.debug("CreateFriendForm unfollowCmd: empty text");
					}
				}
				else
				{
					// Same call as for follow, except that mode 100 is the unfollow request.
					TwibbleUpdateWorker updateWorker = new TwibbleUpdateWorker(this,
		                                               100,
													   null,
													   null,
													   name,
													   null,
													   null,
													   null,
													   -1,
													   null,
													   null);
					updateWorker.start();
				}
			}
				
			catch (Throwable t)
			{
				Log.error("CreateFriendForm unfollowCmd: "+t.getMessage());
			}
		}
		else if (c == cancelCommand)
		{
			// Cancel sends nothing and redisplays the tweet pager.
			TweetPager.getInstance().refresh(null);
		}
	}
}
