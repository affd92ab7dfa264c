/*
 * Browses the device file system on a background thread so the user can pick a file for the
 * MakeTweetForm parent. startLoad sets the listing mode and runs run(), which builds a new Form
 * for the current path and shows it while filling it. Choosing a directory or ".. (UP)" changes
 * the path and reloads. Choosing any other entry goes to showFile, which saves the path in the
 * settings and passes the full name back to the parent.
 */
package ralsanor;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import unnamed.ActionList;
import unnamed.ImageFunctions;
import unnamed.Log;

/**
 * The Class FileBrowser.
 */
public final class FileBrowserForm extends Form implements Runnable, CommandListener, ItemCommandListener {
	private String path;
	private Command openCommand = new Command("Open", Command.ITEM, 10);
	private Command showAllCommand = new Command("Show all thumbs", Command.SCREEN, 20);
	private Command latestCommand = new Command("Thumbs of latest", Command.SCREEN, 30);
	private Command backCommand = new Command("Back", Command.BACK, 90);
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 100);
	private MIDlet midlet;
	private MakeTweetForm parent;
	private int columns;
	private int thumbSize;
	// mode 0 = file names
	// mode 1 = thumbs of all JPEGs
	// mode 2 = Latest JPEGs with thumb
	private int mode = 0;

	public FileBrowserForm(MakeTweetForm theParent) {
		super("preparing thumbs ...");
		midlet = TwibbleMIDlet.getInstance();
		parent = theParent;
		path = TwibbleMIDlet.getInstance().getTwibbleSettings()
				.getBrowserPath();
		if (path == null) {
			path = "/";
		}
		// There is roughly one column per 60 pixels, plus one. For a form 240 pixels wide, columns
		// = 1 + 240/60 = 5 and thumbSize = 240/5 + 4 = 52.
		columns = 1 + getWidth() / 60;
		thumbSize = getWidth() / columns + 4;
	}

	public void commandAction(Command c, Item i) {
		String filename;
		// Thumbs are image items, all other entries are string items.
		if (i instanceof ImageItem) {
			ImageItem image = (ImageItem) i;
			filename = image.getAltText();
		} else {
			StringItem stringItem = (StringItem) i;
			filename = stringItem.getText();
		}
		if (Log.isInfoEnabled()) {
			Log.info("commandAction file selected: " + filename);
		}
		// A trailing '/' marks a directory or disk root, and ".. (UP)" moves one level up. Both
		// only change path and reload in file-name mode, and ".. (UP)" at the root is ignored.
		if (filename.endsWith("/") || filename.equals(".. (UP)")) {
			if (path.equals("/")) {
				if (filename.equals(".. (UP)")) {
					return;
				}
				path = filename;
			} else if (filename.equals(".. (UP)")) {
				// Starting the search at length - 2 skips the trailing slash. For "E:/photos/"
				// (length 11) the search starts at 9, finds the slash at 3 and leaves "E:/". With
				// no earlier slash, as for "E:/", it falls back to the roots.
				int j = path.lastIndexOf('/', path.length() - 2);
				if (j != -1) {
					path = path.substring(0, j + 1);
				} else {
					path = "/";
				}
			} else {
				path += filename;
			}
			startLoad(0);
		} else {
			showFile(filename);
		}
	}

	/**
	 * Back reloads the current path as plain names, and the two thumb commands reload it in mode 1
	 * or 2. Cancel returns to the parent without saving the path.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			startLoad(0);
		} else if (c == showAllCommand) {
			startLoad(1);
		} else if (c == latestCommand) {
			startLoad(2);
		} else if (c == cancelCommand) {
			Display.getDisplay(midlet).setCurrent(parent);
		}
	}

	/**
	 * Runs on the thread started by startLoad and replaces the shown screen with a new Form
	 * instead of filling this one.
	 */
	public void run() {
		Enumeration e;
		FileConnection fc = null;
		Form resultForm;
		setTitle("preparing thumbs ...");
		Hashtable latestMap = new Hashtable();
		ActionList modTimes = new ActionList();
		Vector latestNameVector = new Vector();
		try {
			// The root lists the registry's disk roots, with no up entry and no thumb commands.
			if ("/".equals(path)) {
				e = FileSystemRegistry.listRoots();
				resultForm = new Form("Select Disk");
			} else {
				fc = (FileConnection) Connector.open("file:///" + path,
						Connector.READ);
				e = fc.list("*", false);
				resultForm = new Form("preparing thumbs ...");
				resultForm.addCommand(showAllCommand);
				resultForm.addCommand(latestCommand);
				StringItem stringItem = new StringItem("", ".. (UP)");
				stringItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
				stringItem.setDefaultCommand(openCommand);
				stringItem.setItemCommandListener(this);
				resultForm.append(stringItem);
				// Mode 2 needs a first pass over the listing to find the newest JPEGs by
				// lastModified. It then lists the directory again, because that pass has used up
				// the enumeration.
				if (mode == 2) {
					// Fill a hashtable with JPEG file modification times (keys)
					// and name values
					while (e.hasMoreElements()) {
						String name = (String) e.nextElement();
						if (name.toLowerCase().endsWith("jpeg")
								|| name.toLowerCase().endsWith("jpg")) {
							FileConnection fileThumb = (FileConnection) Connector
									.open("file:///" + path + name,
											Connector.READ);
							Long modTime = new Long(fileThumb.lastModified());
							fileThumb.close();
							latestMap.put(modTime, name);
							// Add modification time to list
							modTimes.addElement(modTime);
						}
					}
					// Sort names by latest mod time
					modTimes.sortDescending();
					// We want only the latest 6 images
					modTimes.setSize(6);
					Enumeration latestTimes = modTimes.elements();
					// Latest name list
					while (latestTimes.hasMoreElements()) {
						Long aTime = (Long) latestTimes.nextElement();
						if (aTime != null) {
							latestNameVector.addElement(latestMap.get(aTime));
						}
					}
					// Now e will be used to fill the Form
					e = fc.list("*", false);
				}
				fc.close();
			}
			// The form is shown before it is filled, so entries appear while thumbnails are still
			// loading, and the title names the file being processed.
			Display.getDisplay(midlet).setCurrent(resultForm);
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				resultForm.setTitle("preparing " + name);
				String lowerName = name.toLowerCase();
				// Choose next step depending on filenames mode
				switch (mode) {
				case 0:
					insertFileItem(resultForm, name, false);
					break;
				case 1:
					if (lowerName.endsWith("jpeg") || lowerName.endsWith("jpg")) {
						insertFileItem(resultForm, name, true);
					} else {
						insertFileItem(resultForm, name, false);
					}
					break;
				case 2:
					if (latestNameVector.contains(name)) {
						insertFileItem(resultForm, name, true);
					} else {
						insertFileItem(resultForm, name, false);
					}
					break;
				default:
				}
			}
			resultForm.setTitle(path);
			resultForm.addCommand(cancelCommand);
			resultForm.setCommandListener(this);
		} catch (SecurityException se) {
			Log.error(se.getMessage());
			Display.getDisplay(midlet).setCurrent(parent);
		} catch (Exception ex) {
			Log
					.error(ex.getMessage());
			// Any other failure resets the stored path to the roots and ends browsing, so the next
			// browser starts from "/".
			path = "/";
			TwibbleMIDlet.getInstance().getTwibbleSettings().setBrowserPath(path);
			TwibbleMIDlet.getInstance().getTwibbleSettings().setBrowsing(false);
			Display.getDisplay(midlet).setCurrent(parent);
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Inserts a new <code>StringItem</code> or <code>ImageItem</code> into
	 * this <code>Form</code> according the item type requested. Images are
	 * transformed into thumbnails.
	 * 
	 * @param r
	 *            The <code>Form</code> to be filled with file information.
	 * @param name
	 *            The name of file or disk.
	 * @param thumb
	 *            true means show image items where appropriate.
	 */
	private void insertFileItem(Form r, String name, boolean thumb) {
		StringItem stringItem;
		ImageItem imageItem;
		Image image;
		try {
			if (thumb) {
				image = ImageFunctions.loadImage("file:///"
						+ path + name, thumbSize, thumbSize);
				imageItem = new ImageItem("", image,
						Item.LAYOUT_2, name);
				imageItem.setDefaultCommand(openCommand);
				imageItem.setItemCommandListener(this);
				// Thumbnails are inserted at index 0, so they gather above the up entry and the
				// names, with the last one inserted on top.
				r.insert(0, imageItem);
			} else {
				stringItem = new StringItem("", name);
				stringItem.setLayout(Item.LAYOUT_2
						| Item.LAYOUT_NEWLINE_BEFORE);
				stringItem.setDefaultCommand(openCommand);
				stringItem.setItemCommandListener(this);
				r.append(stringItem);
			}
		} catch (Exception ex) {
			// If an image or item fails, only its name is logged; the entry is left out and the
			// listing continues.
			Log.error("FileBrowser: insertFileItem " + name);
		}
	}

	public void startLoad(int theMode) {
		// Start retrieving file names
		mode = theMode;
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Hands the selected file over to the parent screen.
	 * @param filename name of the file within the current path
	 */
	private void showFile(String filename) {
		String fullName = path + filename;
		if (Log.isDebugEnabled()) {
			Log.debug("File browser showFile: " + fullName);
		}
		// The directory is saved before returning, so the next browser opens where this one ended.
		// The parent receives the name after it is shown again.
		TwibbleMIDlet.getInstance().getTwibbleSettings().setBrowserPath(path);
		TwibbleMIDlet.getInstance().getTwibbleSettings().setBrowsing(false);
		Display.getDisplay(midlet).setCurrent(parent);
		parent.setSelectedFile(fullName);
	}
	
}
