/*
 * Composes and sends an update whose kind comes from the mode code given to the constructor: 20 is
 * a reply, 30 and 40 are direct messages, 50 is a retweet with uneditable text, and any other code
 * is a plain tweet. The constructor builds the fields and commands for that mode. commandAction
 * checks the input and starts a TwibbleUpdateWorker carrying the mode, recipient, text, position,
 * reply id and any file. setSelectedFile stores a path and starts a FileUploadTask, which fills in
 * the size, type and preview through this class's static accessors. While a path is set, the tweet
 * command is replaced by the twitpic and moby commands. setMessageText loads the current GPS fix
 * into the title, the GPS command and the position sent with the update.
 */
package ralsanor;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import unnamed.Log;
import unnamed.TweetPager;
import unnamed.DisplayManager;

public final class MakeTweetForm extends Form implements CommandListener
{
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 100);
	private Command tweetCommand = new Command("twibble!", Command.OK, 10);
	private Command attachFileCommand = new Command("Attach file", Command.OK, 30);
	private Command clearFileCommand = new Command("Clear file", Command.OK, 40);
	private Command twitpicCommand = new Command("twitpic!", Command.OK, 11);
	private Command mobyCommand = new Command("moby!", Command.OK, 12);
	/**
	 * Exists only while a valid GPS fix was seen in setMessageText; its being null also records
	 * that the command is not on the form.
	 */
	private Command gpsCommand = null;
	private Command insertCommand1;
	private Command insertCommand2;
	private Command insertCommand3;
	/**
	 * Created only for direct messages; being non-null is how the other methods tell that this is
	 * a direct message needing a recipient.
	 */
	private TextField recipientField = null;
	private TextField messageField;
	private String snippet1;
	private String snippet2;
	private String snippet3;
	/**
	 * Set by setMessageText; when both coordinates are non-null, they are sent as "lat,lon" with
	 * plain tweets and moby uploads.
	 */
	private String latitudeText;
	private String longitudeText;
	/**
	 * The three file fields are also written by FileUploadTask from its own thread, through the
	 * static accessors below.
	 */
	private String selectedFilePath;
	private long selectedFileSize;
	private String selectedFileType;
	private StringItem fileStatusItem;
	private ImageItem fileImageItem;
	/**
	 * Set by insertMention; used as the recipient unless a recipient field exists.
	 */
	private String replyToUser;
	private String inReplyToId;
	private int tweetMode;
	private boolean isDirectMessage;
	
	public final void insertMention(String user)
	{
		// Stored even when user is null, which clears an earlier reply target.
		replyToUser = user;
		
		if (isDirectMessage)
		{
			// For direct messages the name goes into the recipient field and focus moves to the
			// message field.
			if ((user != null) && (recipientField != null))
			{
				recipientField.setString(user);
				DisplayManager.getDisplay().setCurrentItem(messageField);
			}
		}
		else
		{
			if (user != null)
			{
				messageField.setString("@"+user);
				// Replaces the whole message with "@user" and then adds a space after the name, so
				// "bob" gives "@bob" and then "@bob ".
				messageField.insert(" ", user.length()+1);
			}
		}
	}

	public final void setMessageText(String newText)
	{
		String msg;

		if (newText != null)
		{
			int oldLen = newText.length();
			
			// Only the last 140 characters are kept, so a 150-character text is cut to
			// substring(10).
			if(newText.length() > 140)
			{
				newText =  newText.substring(oldLen - 140);
			}
			msg = newText;

			messageField.setString(msg);
		}
		
		// Any attached file is dropped each time new text is set; for modes without attachments
		// this returns at once.
		setSelectedFile(null);
		
		if (TwibbleMIDlet.getInstance().isGPSPositionValid())
		{
			latitudeText = TwibbleMIDlet.getInstance().getCurrentLatitude();
			longitudeText = TwibbleMIDlet.getInstance().getCurrentLongitude();
			// The title shows the user or MIDlet name, then the coordinates on a new line.
			msg = TwibbleMIDlet.getInstance().getTitle() + "\n"  + latitudeText + " " + longitudeText;
			// The GPS command is created and added once, and later calls with a valid fix reuse
			// it.
			if (gpsCommand == null)
			{
				gpsCommand = new Command("GPS", "Insert GPS position", Command.OK, 50);
				addCommand(gpsCommand);
			}
		}
		else
		{
			// A fix that became invalid is no longer sent with the tweet.
			latitudeText = null;
			// Without a valid fix, the GPS command is removed and dropped so that no stale
			// position can be inserted.
			longitudeText = null;
			msg = TwibbleMIDlet.getInstance().getTitle();
			if (gpsCommand != null)
			{
				removeCommand(gpsCommand);
				gpsCommand = null;
			}
		}

		setTitle(msg);
	}

	public MakeTweetForm(int mode, String inReplyToId)
	{
		super("twibble");
		if (Log.isTraceEnabled())
		{
			Log.trace("MakeTweetForm: "+mode);
		}
		String labelText;
		this.tweetMode = mode;
		this.inReplyToId = inReplyToId;
		// Direct-message modes get an extra recipient field above the message.
		isDirectMessage = ((mode == 30) || (mode == 40)); 
		
		if (isDirectMessage)
		{
			recipientField = new TextField("To:","",32,TextField.ANY);
			append(recipientField);
		}

		// The message is limited to 140 characters; the insert commands below keep to the same
		// limit.
		messageField = new TextField("What are you doing:","",140,TextField.ANY);

		// Select the label for the message field
		switch (mode)
		{
			case 20 :
				labelText = "Reply Message:";
				break;
			case 30 :
				labelText = "Direct Message:";
				break;
			case 40 :
				labelText = "Direct Message:";
				break;
			case 50 :
				labelText = "Retweet Message:";
				// Replacing the ANY constraint with UNEDITABLE lets setMessageText fill in the
				// retweet text while the user cannot change it.
				messageField.setConstraints(TextField.UNEDITABLE);
				break;
			default :
				labelText = "What are you doing:";
				break;
		}
		messageField.setLabel(labelText);
		
		append(messageField);
		addCommand(tweetCommand);
	
		// Attachment controls appear only for plain tweets and replies, only when the
		// FileConnection API is present, and only when the server setting does not end in "api".
		// setSelectedFile repeats these checks, so it never touches a missing fileImageItem.
		if (!isDirectMessage && (mode != 50))
		{
			if (TwibbleMIDlet.getInstance().isJSR75Present())
			{
				if (!TwibbleMIDlet.getInstance().getTwibbleSettings().getServer().endsWith("api"))
				{
					append(new Spacer(1, 4));
					fileStatusItem = new StringItem("File to send (publicly viewable):", "");
					fileStatusItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
					append(fileStatusItem);
					fileImageItem = new ImageItem("(nothing selected)", null, Item.LAYOUT_CENTER, "(nothing selected)");
					append(fileImageItem);
					addCommand(attachFileCommand);
					addCommand(clearFileCommand);
				}
			}
		}

		// The three text templates from the settings become insert commands whose labels show the
		// template text.
		snippet1 = TwibbleMIDlet.getInstance().getTwibbleSettings().getTemplate1();
		snippet2 = TwibbleMIDlet.getInstance().getTwibbleSettings().getTemplate2();
		snippet3 = TwibbleMIDlet.getInstance().getTwibbleSettings().getTemplate3();
		insertCommand1 = new Command("Insert '" + snippet1 + "'",Command.OK, 70);
		insertCommand2 = new Command("Insert '" + snippet2 + "'",Command.OK, 80);
		insertCommand3 = new Command("Insert '" + snippet3 + "'",Command.OK, 90);

		// An empty template gets no command.
		if (!snippet1.equals("")) addCommand(insertCommand1);
		if (!snippet2.equals("")) addCommand(insertCommand2);
		if (!snippet3.equals("")) addCommand(insertCommand3);
		
		addCommand(cancelCommand);
		setCommandListener(this);
	}
	
	public final void commandAction(Command c, Displayable d)
	{
		if (Log.isTraceEnabled())
		{
			Log.trace("MakeTweetForm commandAction: "+c.getLabel());
		}
		if (c == tweetCommand)
		{
			// With an empty message, or an empty recipient for a direct message, the update is
			// only logged and nothing is sent.
			if(messageField.getString().equals(""))
			{
				if (Log.isDebugEnabled())
				{
					Log.debug("MakeTweetForm commandAction: empty text");
				}
			}
			else if ((recipientField != null) && (recipientField.getString().equals("")))
			{
				if (Log.isDebugEnabled())
				{
					Log.debug("MakeTweetForm commandAction: empty recipient");
				}
			}
			else
			{
				try
				{
					String recipient = null;

					try
					{
						String link = null;
						
						// The recipient defaults to the user set by insertMention, and for direct
						// messages it is replaced by the field's text.
						if (replyToUser != null)
						{
							recipient = replyToUser;
						}
						
						if (recipientField != null)
						{
							recipient = recipientField.getString();
						}
						
						String text = messageField.getString();
			
						if (Log.isDebugEnabled())
						{
							Log.debug("MakeTweetForm commandAction: create networkActivityScreen");
						}
						// The position is sent as latitude and longitude joined by a comma, for
						// example "52.1234,4.5678".
						String latLon = null;
						if ((latitudeText != null) && (longitudeText != null))
						{
							latLon = latitudeText+","+longitudeText;
						}
						// Text updates carry no file: the path and type are null and the size is
						// 0.
						TwibbleUpdateWorker updateWorker = new TwibbleUpdateWorker(this,
						                               tweetMode,
						                               recipient,
						                               text,
						                               link,
													   null,
													   null,
													   null,
													   0,
													   latLon,
													   inReplyToId);
						updateWorker.start();
					}
					catch (Throwable t)
					{
						Log.error("CreateFriendForm createFriendCommand: "+t.getMessage());
					}
				}
				catch (Throwable t)
				{
					throw t;
				}
			}
		}
		else if (c == twitpicCommand)
		{
			// Mode 160 uploads the selected file with the text, with no recipient, position or
			// reply id.
			String text = messageField.getString();

			TwibbleUpdateWorker updateWorker = new TwibbleUpdateWorker(this,
			                               160,
			                               null,
			                               text,
										   null,
										   null,
										   selectedFilePath,
										   selectedFileType,
										   selectedFileSize,
										   null,
										   null);
			updateWorker.start();
		}
		else if (c == mobyCommand)
		{
			String text = messageField.getString();
			String latLon = null;
			if ((latitudeText != null) && (longitudeText != null))
			{
				latLon = latitudeText+","+longitudeText;
			}
			
			// Mode 150 uploads the file as well, and unlike twitpic it also sends the position.
			TwibbleUpdateWorker updateWorker = new TwibbleUpdateWorker(this,
			                               150,
			                               null,
			                               text,
										   null,
										   null,
										   selectedFilePath,
										   selectedFileType,
										   selectedFileSize,
										   latLon,
										   null);
			updateWorker.start();
		}
		else if (c == insertCommand1)
		{
			// The template goes in at the caret only if the combined length stays within 140;
			// otherwise the command does nothing.
			if((snippet1.length() + messageField.getString().length()) <= 140)
			{
				messageField.insert(snippet1,messageField.getCaretPosition());
			}
		}
		else if (c == insertCommand2)
		{
			if((snippet2.length() + messageField.getString().length()) <= 140)
			{
				messageField.insert(snippet2,messageField.getCaretPosition());
			}
		}
		else if (c == insertCommand3)
		{
			if((snippet3.length() + messageField.getString().length()) <= 140)
			{
				messageField.insert(snippet3,messageField.getCaretPosition());
			}
		}
		else if (c == gpsCommand)
		{
			// The inserted text has the form " L:52.1234,4.5678: " (19 characters), and it is
			// inserted only if the total still fits in 140.
			String insertText = " L:"+latitudeText+","+longitudeText+": ";
			if((insertText.length() + messageField.getString().length()) <= 140)
			{
				messageField.insert(insertText,messageField.getCaretPosition());
			}
		}
		else if (c == attachFileCommand)
		{
			// The file browser gets this form, is shown, and then starts loading its listing.
			FileBrowserForm formFileBrowser = new FileBrowserForm(this);
			Display.getDisplay(TwibbleMIDlet.getInstance()).setCurrent(formFileBrowser);
			formFileBrowser.startLoad(0);

		}
		else if (c == clearFileCommand)
		{
			setSelectedFile(null);
		}
		else if (c == cancelCommand)
		{
			// Cancel drops any attached file before going back to the tweet pager.
			setSelectedFile(null);
			TweetPager.getInstance().refresh(null);
		}
	}

	public final void setSelectedFile(String selectedUploadFile)
	{
		// file attachments only for plain tweets and replies
		if (isDirectMessage || (tweetMode == 50))
		{
			return;
		}

		// The next two checks match the constructor's conditions for creating fileImageItem, so
		// the clearing branch below only runs when that item exists.
		if (!TwibbleMIDlet.getInstance().isJSR75Present())
		{
			return;
		}

		if (TwibbleMIDlet.getInstance().getTwibbleSettings().getServer().endsWith("api"))
		{
			return;
		}
		
		// The path is stored before the task starts because FileUploadTask reads it through
		// getFilePath.
		selectedFilePath = selectedUploadFile;
		
		if (selectedUploadFile != null)
		{
			// Size, type and preview are filled in later by the background task, so just after
			// this call they still hold their old values.
			new Thread(new FileUploadTask(this)).start();
		}
		else
		{
			fileImageItem.setLabel("nothing selected");
			fileImageItem.setAltText("nothing selected");
			fileImageItem.setImage(null);
			selectedFilePath = null;
			selectedFileType = null;
			selectedFileSize = 0;
		}
		
		// This reflects the path at this moment, before the background task has checked the file.
		boolean fileSelected = (selectedFilePath != null);
		
		// Removing a command that is not on the form does nothing, so after this exactly one set
		// is present: the tweet command, or the twitpic and moby commands.
		removeCommand(twitpicCommand);
		removeCommand(mobyCommand);
		removeCommand(tweetCommand);

		if (fileSelected)
		{
			addCommand(twitpicCommand);
			addCommand(mobyCommand);

		}
		else
		{
			addCommand(tweetCommand);
		}
	}

	/**
	 * FileUploadTask uses this for the item's label and to take the extension; the placeholder has
	 * no dot and so yields no type.
	 */
	public final String getSelectedFileName()
	{
		if (selectedFilePath == null)
		{
			return "<nothing selected>";
		}
		else
		{		
			return selectedFilePath;
		}
	}

	/**
	 * The static accessors below give FileUploadTask read and write access to the private file
	 * fields.
	 */
	static String getFilePath(MakeTweetForm form)
	{
		return form.selectedFilePath;
	}

	static long setFileSize(MakeTweetForm form, long size)
	{
		form.selectedFileSize = size;
		return size;
	}

	static String setFileType(MakeTweetForm form, String type)
	{
		form.selectedFileType = type;
		return type;
	}

	// derives the MIME type from the extension of the selected file
	static String getUploadFileType(MakeTweetForm form, FileConnection connection)
	{
		// Without a connection, no type is given.
		if (connection == null)
		{
			return null;
		}
		String fileName = form.getSelectedFileName();
		// the extension follows the last dot of the file's own name
		int dotIndex = fileName.lastIndexOf(".");
		// A name with no dot, a dot only in a directory, or a name starting with a dot yields
		// null: for "photos/.hidden" the dot is at index 7 and the last slash at 6, so 7 <= 7.
		if (dotIndex <= fileName.lastIndexOf("/") + 1)
		{
			return null;
		}
		// Every extension is lowercased and mapped to an image type, so "pic.PNG" gives
		// "image/png".
		String extension = fileName.substring(dotIndex + 1).toLowerCase();
		if (Log.isTraceEnabled())
		{
			Log.trace("getSelectedUploadFileType image/"+extension);
		}
		return "image/"+extension;
	}

	static long getFileSize(MakeTweetForm form)
	{
		return form.selectedFileSize;
	}

	static ImageItem getFileItem(MakeTweetForm form)
	{
		return form.fileImageItem;
	}

	/**
	 * Always sets the path to null and returns null, whatever argument is passed.
	 */
	static String clearFilePath(MakeTweetForm form, String path)
	{
		form.selectedFilePath = null;
		return null;
	}
}
