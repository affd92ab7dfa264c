/*
 * Shows one timeline page as a list of tweet views and turns every kind of input into actions.
 * Menu commands, letter and number keys, soft keys and pointer gestures become handleKey key codes
 * or performAction mode codes. Those codes open compose, favorite, follow, search, options or menu
 * screens through the MIDlet's Display. Background loaders started through MenuFilter hand JSON
 * text to updateView, which parses it, inserts tweet views, restores the selection, sets a toast
 * title and then starts an avatar loader. The static location string is shared by every instance
 * and appears in each title that updateTitle builds.
 */
package ralsanor;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import unnamed.ProfileImageLoader;
import unnamed.HelpScreen;
import unnamed.JsonArray;
import unnamed.JsonObject;
import unnamed.Log;
import unnamed.LogScreen;
import unnamed.MenuFilter;
import unnamed.Panel;
import unnamed.SearchMenu;
import unnamed.TweetListScreen;
import unnamed.TweetPager;
import unnamed.TweetView;
import unnamed.TwibbleException;
import unnamed.UserMenu;
import unnamed.UserTimelineForm;
import unnamed.WrappedText;

/**
 * Timeline screen for one list type: 0 home, 1 mentions, 2 dms, 3 search. Menu commands, keys and
 * pointer gestures all end up in handleKey or performAction mode codes.
 */
public final class TweetList extends TweetListScreen implements CommandListener {
	/**
	 * True until the first updateView call, which clears the placeholder panel and hint that the
	 * constructor added.
	 */
	private boolean pendingInit;
	private String pageTitle = "";
	/**
	 * Read from settings only in the constructor, so a later settings change is not seen by this
	 * instance. It sizes every TweetView and decides whether updateView collects avatars.
	 */
	private int avatarSize;
	/**
	 * Selects the hint text, the title suffix and which loader the refresh key starts.
	 */
	private int listType;
	
	/**
	 * Shared by all lists. A non-empty value adds "/GPS" or "/" plus the value to every title
	 * built by updateTitle.
	 */
	private static String location = "";
	/**
	 * These menu commands are added only when hasFullMenu is true. Their priorities order the
	 * menu, and commandAction maps each one to a mode code.
	 */
	private Command cmdUpdateAll = new Command("update All", Command.OK, 5);
	private Command cmdTweet = new Command("tweet", Command.OK, 10);
	private Command cmdDirectMessage = new Command("direct message", Command.OK, 20);
	private Command cmdReply = new Command("@-reply to", Command.OK, 30);
	private Command cmdRetweet = new Command("retweet", Command.OK, 40);
	private Command cmdDirectMessageTo = new Command("direct message to", Command.OK, 50);
	private Command cmdAddFavorite = new Command("add favorite", Command.OK, 60);
	private Command cmdFollow = new Command("(un)follow", Command.OK, 70);
	private Command cmdSearches = new Command("searches ...", Command.OK, 80);
	private Command cmdLocation = new Command("location ...", Command.OK, 90);
	private Command cmdHelp = new Command("help ...", Command.OK, 100);
	private Command cmdOptions = new Command("Options", Command.OK, 500);
	private Command cmdHide = new Command("Hide twibble", Command.OK, 600);

	/**
	 * Set by any drag event and cleared on release, so a release that ends a drag is not counted
	 * as a tap.
	 */
	private boolean dragged = false; // drag detection
	/**
	 * Item index of the previous release; a second release on the same index counts as a double
	 * tap.
	 */
	private int lastTapIndex = -1; // detect double tap

	/**
	 * Takes effect the next time updateTitle runs on any list.
	 */
	public static void setLocation(String s) {
		location = s;
	}
	
	public TweetList(int type)
	{
		// The list starts with a placeholder: a panel plus a hint for the type. The first
		// updateView removes both.
		super();
		setHeaderVisible(true);
		setTitle("twibble");

		pendingInit = true;

		Panel loader = new Panel(0);
		addItem(loader);

		// show hint
		loader.setValue(getWidth() /2 - 32);
		WrappedText hint = new WrappedText();
		switch (type) {
			case 0: hint.setText("(no tweets)"); break;
			case 1: hint.setText("(no mentions)"); break;
			case 2: hint.setText("(no dms)"); break;
			case 3: hint.setText("(empty search)"); break;
			// For an unknown type the hint stays empty but is still added.
			default:
				break;
		}
		addItem(hint);
		hint.setAlignment(Graphics.HCENTER);
		selectItem(loader);
		
		listType = type;
		pageTitle = "twibble";
		avatarSize = TwibbleMIDlet.getInstance().getTwibbleSettings().getProfilePicsSize();
		
		// Without the full menu, the Hide and Menu soft keys take over, handled by onLeftSoftKey
		// and onRightSoftKey.
		if (hasFullMenu()) {
			getMenu().addCommand(cmdUpdateAll);
			getMenu().addCommand(cmdTweet);
			getMenu().addCommand(cmdDirectMessage);
			getMenu().addCommand(cmdReply);
			getMenu().addCommand(cmdRetweet);
			getMenu().addCommand(cmdDirectMessageTo);
			getMenu().addCommand(cmdAddFavorite);
			getMenu().addCommand(cmdFollow);
			getMenu().addCommand(cmdOptions);
			getMenu().addCommand(cmdHide);
			getMenu().addCommand(cmdLocation);
			getMenu().addCommand(cmdSearches);
			getMenu().addCommand(cmdHelp);
			getMenu().setCommandListener(this);
		}
		else {
			setSoftKeys("Hide", "Menu");
		}
	}
	
	
	// screen name, text, id and location of the selected tweet
	private String[] getSelectedTweetFields() {
		// Returns null when getSelectedTweet finds no tweet. Otherwise callers read the fields by
		// position: 0 screen name, 1 text, 2 id, 3 location.
		TweetView tv = getSelectedTweet();
		if (tv == null)
			return null;
		
		String name = tv.getScreenName();
		String text = tv.getBody();
		String id = tv.getId();
		String loc = tv.getCoordinates();
		// The location falls back from tweet coordinates, to coordinates found in the text, to the
		// profile location, and may still end up null.
		if (loc == null)
			loc = MenuFilter.extractCoordinates(text);
		if (loc == null)
			loc = tv.getLocation();

		return new String[] {name, text, id, loc};
	}



	/**
	 * Maps menu commands to the performAction mode codes that handleKey uses for the same actions.
	 */
	public final void commandAction(Command command, Displayable screen) {
		// Update All calls fetchUpdates directly instead of going through a mode code.
		if (command == cmdUpdateAll) {
			MenuFilter.fetchUpdates();
		}
		else if (command == cmdTweet) {
			performAction(10);
		}
		else if (command == cmdReply) {
			performAction(20);
		}
		else if (command == cmdDirectMessage) {
			performAction(30);
		}
		else if (command == cmdRetweet) {
			performAction(50);
		}
		else if (command == cmdDirectMessageTo) {
			// Code 30 composes a direct message with no recipient, while 40 fills in the selected
			// tweet's screen name.
			performAction(40);
		}
		else if (command == cmdAddFavorite) {
			performAction(80);
		}
		else if (command == cmdFollow) {
			performAction(90);
		}
		else if (command == cmdLocation) {
			performAction(110);
		}
		else if (command == cmdSearches) {
			performAction(60);
		}
		else if (command == cmdHelp) {
			performAction(120);
		}
		else if (command == cmdOptions) {
			performAction(130);
		}
		else if (command == cmdHide) {
			performAction(140);
		}
	}



	/**
	 * Returns null for a negative index, for an item that is not a TweetView (the
	 * ClassCastException is logged) and for any other Throwable.
	 */
	private TweetView getSelectedTweet() {
		TweetView tv = null;
		
		try {
			int i = getSelectedIndex();
			if (Log.isInfoEnabled())
				Log.info("TweetList getSelectedTwibbleView selIndex:" + i);
			if (i >= 0)
				tv = (TweetView) getItem(i);
		}
		catch (ClassCastException c) {
			if (Log.isInfoEnabled())
				Log.info("TweetList getSelectedTwibbleView:" + c.getMessage());
		} catch (Throwable e) {
			tv = null;
		}
		
		return tv;
	}


	public final void onActivate() {
	}


	/**
	 * Which soft key hides the app depends on header visibility; onRightSoftKey mirrors this.
	 * setCurrent(null) asks the platform to move the MIDlet to the background.
	 */
	protected final void onLeftSoftKey() {
		// With the header visible, the left key hides the app and the right key opens the full
		// menu. With the header hidden, the two are swapped.
		if (this.isHeaderVisible())
			Display.getDisplay(TwibbleMIDlet.getInstance()).setCurrent(null);
		else
			openView("full");
	}
	
	
	protected final void onRightSoftKey() {
		if (this.isHeaderVisible())
			openView("full");
		else
			Display.getDisplay(TwibbleMIDlet.getInstance()).setCurrent(null);
	}
	
	
	/**
	 * Without a selection, screenName, text and loc stay null and are passed on as null. The title
	 * is "Please select" in every case. A mode string other than those listed does nothing.
	 */
	private void openView(String mode) {
		String user;
		user = TwibbleMIDlet.getInstance().getTwibbleSettings().getUsername();
		
		String screenName = null;
		String text = null;
		String loc = null;
		String ids[] = getSelectedTweetFields();
		
		String title = "Please select"; 
		if (ids != null) {
			screenName = ids[0];
			text = ids[1];
			loc = ids[3];
		}
		
		if (mode.equals("full")) { // full Menu
			UserMenu usermenu = new UserMenu(this, title, true);
			usermenu.buildMenu(user, screenName, text, loc);
			usermenu.show();
		}
		else if (mode.equals("tiny")) {
			UserMenu usermenu = new UserMenu(this, title, false);
			usermenu.buildMenu(user, screenName, text, loc);
			usermenu.show();
		}
		else if (mode.equals("location")) {
			UserTimelineForm u = new UserTimelineForm(this);
			u.setUser(screenName, loc);
			u.show();
		}
		else if (mode.equals("searches")) {
			SearchMenu searchmenu = new SearchMenu(this);
			searchmenu.populate();
			searchmenu.show();
		}
		else if (mode.equals("help")) {
			HelpScreen menu = new HelpScreen(this);
			menu.buildMenu();
			menu.show();
		}
	}
	


	/**
	 * Same effect as the Update All command.
	 */
	public static void refreshAll() {
		MenuFilter.fetchUpdates();
	}
	

	protected final synchronized 
	void handleKey(int kc) {
		// Every key first resets the selection state and the title, even a key that then does
		// nothing.
		resetSelection();
		updateTitle(null);

		// The refresh key works only while no loader is running. Type 0 uses fetchUpdates; the
		// other types start a TimelineLoader2 for their own type, and search passes the stored
		// query. The key is consumed even when listType is outside 0 to 3.
		if (!TimelineLoader2.isLoading() && ((char) kc == 'u' || kc == Canvas.KEY_STAR)) {
			TimelineLoader2 t;
			switch (listType) {
				case 0:
					MenuFilter.fetchUpdates();
					break;
				case 1:
					t = new TimelineLoader2(1, null, null);
					MenuFilter.runInBackground(t);
					break;
				case 2:
					t = new TimelineLoader2(2, null, null);
					MenuFilter.runInBackground(t);
					break;
				case 3:
					t = new TimelineLoader2(3, null, TweetPager.getInstance().getQuery());
					MenuFilter.runInBackground(t);
					break;
			}
			return;
		}

		// This is the code that onPointerReleased sends on a double tap, so a double tap opens the
		// tiny menu.
		if (kc == -8) {
			openView("tiny");
		}
		
		// options
		else if (kc == Canvas.KEY_NUM0) {
			// Same screen as the Options command (mode 130).
			TimelineLoader f = new TimelineLoader();
			f.show();
		}
		
		// send && compose
		else if ((char) kc == 't' || kc == Canvas.KEY_NUM1) {
			performAction(10);
		}
		else if ((char) kc == 'd' || kc == Canvas.KEY_NUM2) {
			performAction(30);
		}
		else if ((char) kc == 'r' || kc == Canvas.KEY_NUM3) {
			performAction(20);
		}
		else if ((char) kc == 'f' || kc == Canvas.KEY_NUM4) {
			performAction(50);
		}
		else if (kc == Canvas.KEY_NUM6) {
			performAction(40);
		}
		
		// menu
		else if ((char) kc == 'v' || kc == Canvas.KEY_NUM7) {
			performAction(80);
		}	
		else if ((char) kc == 's' || kc == Canvas.KEY_POUND) {
			performAction(170);
		}
		
		// navigation
		else if (kc == -5 || (char) kc == ' ') { // next
			TweetPager.getInstance().next();
		}
		else if (kc == -2) { // previous
			TweetPager.getInstance().previous();
		}
		else if (kc == Canvas.KEY_NUM9) {
			LogScreen logscreen = new LogScreen(this);
			logscreen.show();
		}
		
		// moving down from the last item loads older entries
		else if ((kc == -6 || kc == 40) && this.getSelectedIndex() == this.getItemCount() -1) {
			// Stops once the count has reached the configured maximum.
			if (this.getItemCount() >= TwibbleMIDlet.getInstance().getTwibbleSettings().getMaxTweets()) {
				// This message lasts only until the next key, because handleKey starts with
				// updateTitle(null).
				this.setTitle("Chg limit in Opts");
				if (Log.isDebugEnabled())
					Log.debug("TweetList keyPressed: max no of tweets reached. Increase size in Options.");
				return;
			}
			
			// The last tweet's id is passed with the list type and stored query. Nothing loads
			// while another load runs, or when the last item is not a tweet.
			String ids[] = this.getSelectedTweetFields();
			if ((!TimelineLoader2.isLoading()) && (ids != null)) {
				String id = ids[2];
				TimelineLoader2 t = new TimelineLoader2(listType, id, TweetPager.getInstance().getQuery());
				MenuFilter.runInBackground(t);
			}
		}
		else {
			// Reached by other keys, for example -1 from a downward drag, or -6 and 40 when the
			// selection is not on the last item.
			super.handleKey(kc);
		}
	}
	
	
	/**
	 * Reads the selected tweet's fields first. Each mode then either opens its own screen and
	 * returns, or builds a MakeTweetForm that is shown at the end. Modes 20, 40, 50 and 80 need a
	 * selected tweet and return silently without one. Mode codes not handled here do nothing.
	 */
	public final void performAction(int mode) {
		MakeTweetForm form = null;
		String text = null;
		String screenName = null;
		String id = null;

		String ids[] = this.getSelectedTweetFields();
		if (ids != null) {
			screenName = ids[0];
			text = ids[1];
			id = ids[2];
		}
		
		switch (mode) {
			case 30:
				form = new MakeTweetForm(mode, null);
				form.insertMention(null);
				form.setMessageText(null);
				break;
				
			case 40: {
				if (ids == null) return;
				// The form is built before the null check, so a tweet without a screen name leaves
				// it unshown.
				form = new MakeTweetForm(mode, null);
				if (screenName == null) return;
				form.insertMention(screenName);
				form.setMessageText(null);
				break;
			}
			case 20:
				if (ids == null) return;
				// The reply form gets the selected tweet's id, and the author's screen name as a
				// mention.
				form = new MakeTweetForm(mode, id);
				form.setMessageText(null);
				form.insertMention(screenName);
				break;
			case 50: // do Retweet
				if (ids == null) return;
				// A retweet gets the selected id and the full tweet text.
				form = new MakeTweetForm(mode, id);
				form.insertMention(null);
				form.setMessageText(text);
				break;
			case 10:
				form = new MakeTweetForm(mode, null);
				form.insertMention(null);
				form.setMessageText(null);
				break;
				
			case 60:
				openView("searches");
				return;

			case 80: {
				if (ids == null) return;

				FavForm favpage = new FavForm(id, text, screenName);
				Display.getDisplay(TwibbleMIDlet.getInstance()).setCurrent(favpage);
				return;
			}
				
			case 90: {
				FollowForm follow = new FollowForm();
				// With no selection the name field keeps its initial content.
				if (ids != null)
					follow.nameField.setString(screenName); // else empty
				Display.getDisplay(TwibbleMIDlet.getInstance()).setCurrent(follow);
				return;
			}

			case 170: { // search form
				// The pager's recent searches become the form's insert shortcuts.
				SearchForm searchform = new SearchForm(TweetPager.getInstance().getRecent());
				Display.getDisplay(TwibbleMIDlet.getInstance()).setCurrent(searchform);
				return;
			}
			
			case 110:
				openView("location");
				break;
			case 120: // show help
				openView("help");
				break;
				
			case 125:
				try {
					// Asks the platform to open a web page with the app version as a query
					// parameter. A failure is logged and the action ends.
					TwibbleMIDlet.getInstance().platformRequest("http://m.app.example/?version="
							+ TwibbleMIDlet.getInstance().getTwibbleversion());
					return;
				} catch (Exception e) {
					Log.error("TwibbleForm: cannot open m.app.example");
					return;
				}
				
			case 130: { // options
				TimelineLoader f = new TimelineLoader();
				f.show();
				return;
			}
			case 140: // hide twibble
				Display.getDisplay(TwibbleMIDlet.getInstance()).setCurrent(null);
				return;
		}
		// Only the compose modes reach this point with a form. Modes 110 and 120 break here with
		// form still null.
		if (form != null) {
			resetSelection();
			Display.getDisplay(TwibbleMIDlet.getInstance()).setCurrent(form);
		}
	}
	

	
	/**
	 * Builds "user suffix". For example, list type 1 with a location set and no valid GPS position
	 * gives user + " mentions/" + location. A calledBy that does not contain "native" (any case)
	 * is shown instead, but pageTitle is still updated.
	 */
	public final void updateTitle(String calledBy)
	{
		TwibbleMIDlet twibble = TwibbleMIDlet.getInstance();
		String user;
		user = twibble.getTwibbleSettings().getUsername();
		String suffix = "";

		// pageTitle is rebuilt on every call, even when calledBy replaces the text shown on
		// screen.
		pageTitle = "twibble";
		
		switch (listType) {
			case 0: suffix += " home"; break;
			case 1: suffix += " mentions"; break;
			case 2: suffix += " dms"; break;
			case 3: suffix += " search"; break;
		}
		
		if (!location.equals("")) {
			if (twibble.isGPSPositionValid())
				suffix += "/GPS";
			else
				suffix += "/" + location;
		}
		
		// An unknown listType without a location leaves the suffix empty, so the title is just the
		// username. For example, type 3 without a location gives user + " search".
		if (suffix.equals(""))
			pageTitle = user;
		else
			pageTitle = user + suffix;
		

		if (calledBy != null) {
			if (calledBy.toLowerCase().indexOf("native") == -1) { // titles containing "native" are not shown
				setTitle(calledBy);
				return;
			}
		}

		// Reached with a null calledBy, or with one containing "native", which then gives way to
		// pageTitle.
		setTitle(pageTitle);
	}


	/**
	 * tlType, not this list's listType, controls search unwrapping, the empty-result message, the
	 * toast text and vibration.
	 */
	public final void updateView(int tlType, String json, String statusText) {
		// The status text is shown as title until the later setTitle calls replace them.
		setTitle(statusText);

		if (Log.isInfoEnabled())
			Log.info("TweetList updateView");

		if (pendingInit) {
			// The placeholder is cleared before the null check, so even a failed first load
			// removes the hint.
			pendingInit = false;
			this.clear();
		}
		boolean bRedraw = false;
		
		// Without JSON, updateTitle shows the status text unless it contains "native".
		if (json == null) {
			updateTitle(statusText);
			return;
		}
 		
		// unwrap the search result object into a plain array
		if (tlType == 3) {
			// substring(12) drops the 12 characters of {"results":[ and keeps the text from the
			// first result object on; that text is then wrapped in new brackets.
			if (json.startsWith("{\"results\":[{"))
				json= "[" + json.substring(12, json.length()) + "]";
		}
		
		JsonArray timeline;
		// Text that fails to parse is handled like an empty result: nothing is inserted and the
		// selection is not touched.
		try {
			timeline = new JsonArray(json);
		} catch (Exception je) {
			timeline = null;
		}
		
		if (timeline == null || timeline.size() == 0) {
			switch (tlType) {
				case 0: updateTitle("no new tweets"); break;
				case 1: updateTitle("no new mentions"); break;
				case 2: updateTitle("no new dms"); break;
				case 3:	updateTitle("no results"); break;
			}
			return;
		}
		
		TweetView saved = null;
		// With jumpToStart, new items move the selection to the top. Without it, the current
		// selection is saved here and restored after the update.
		boolean jumpToStart = TwibbleMIDlet.getInstance().getTwibbleSettings().isJumpToStart();
		if (!jumpToStart) {
			saved = getSelectedTweet();
			if (Log.isInfoEnabled())
				Log.info("TweetList updateView: selTv saved");
		}

		int vibrate = 0;
		int iconmode = 0;
		// Keyed by screen name, so each author appears once, and a later tweet's image URL
		// replaces an earlier one.
		Hashtable screennames_pics = new Hashtable();
		// Mode 0 never vibrates and mode 2 vibrates for new home tweets. Any non-zero mode
		// vibrates for new mentions or dms. Search results never vibrate.
		int vibrateno = TwibbleMIDlet.getInstance().getTwibbleSettings().getVibrateMode();
		// Avatars are collected only when the avatar size is above 10: 10 collects none, 11 collects
		// them.
		if (avatarSize > 10) iconmode = 1; // collect avatars only for avatar sizes above 10
		
		// Stays "twibble" when no tweet in this batch was new.
		String toast = "twibble";

		// An exception for one item is logged and skips only that item; the loop goes on with the
		// rest.
		for (int i = 0; i < timeline.size(); i++) {
			try {
				JsonObject ob = timeline.getObject(i);
				
				TweetView tweet = new TweetView(tlType, avatarSize);
				tweet.setStatus(ob);
				
				boolean addedNew = false;
				// insertTweet reports whether the tweet was new, and bRedraw stays true once any item
				// was added.
				addedNew = insertTweet(tweet);
				bRedraw = bRedraw || addedNew;
				if (Log.isInfoEnabled())
					Log.info("TweetList updateView: " + bRedraw);

				switch (tlType) { // update Toast title
					case 0:
						if (addedNew) {
							toast = "new tweets";
							if (vibrateno == 2)
								vibrate = 1;
						}
						break;
					case 1:
						if (addedNew) {
							toast = "new mentions";
							if (!(vibrateno == 0))
								vibrate = 1;
						}
						break;
					case 2:
						if (addedNew) {
							toast = "new dms";
							if (!(vibrateno == 0))
								vibrate = 1;
						}
						break;
					case 3: if (addedNew) toast = "new results"; break;
				}

				// Avatars are collected for every parsed tweet, not only for new ones.
				if (iconmode == 1)
					screennames_pics.put(tweet.getScreenName(), tweet.getImageUrl());

			} catch (TwibbleException nE) {
				Log.warn("updateView: " + nE.getMessage());
			} catch (Exception e) {
				Log.error("updateView: " + e.getMessage());
			}
		}

		if (vibrate == 1) {
			if (Log.isDebugEnabled())
				Log.debug("TweetList updateView vibrate ");
			Display.getDisplay(TwibbleMIDlet.getInstance()).vibrate(1000);
		}
		
		

		// restore sel position
		if (bRedraw && jumpToStart) {
			// The jump to the top happens only when something new was inserted. Otherwise the
			// saved selection is restored.
			this.selectIndex(0);
		}
		else {
			if (Log.isInfoEnabled())
				Log.info("TweetList updateView: restore selTv ");
			try {
				// A null saved view, when jumpToStart is set or no tweet was selected, selects
				// index 0 instead.
				if (saved != null)
					selectItem(saved);
				else
					selectIndex(0);
			} catch (IndexOutOfBoundsException e) {
				Log.warn("TweetList updateView setSelected: " + e.getMessage());
			}
		}
		
		setTitle(toast);

		// refresh every entry
		int i = 0;
		// The loop stops at the first item that is not a TweetView; later items are not refreshed.
		try {
			for (; i < getItems().size(); i++) {
				TweetView tv = (TweetView) getItems().elementAt(i);
				tv.updateDisplay();
			}
		} catch (ClassCastException c) {
			if (Log.isInfoEnabled())
				Log.info("TweetList run:" + c.getMessage());
		}

		repaint();

		// load avatars after repaint
		if (iconmode == 1) {
			// The loader gets the name-to-URL map, the avatar size and the type, and runs in the
			// background.
			ProfileImageLoader avThread = new ProfileImageLoader(screennames_pics, avatarSize, tlType);
			MenuFilter.runInBackground(avThread);
		}
	}


	
	public final void updatePictures() {
		// Null entries are skipped; the first item that is not a TweetView ends the loop.
		try {
			for (int i = 0; i < getItems().size(); i++) {
				TweetView twv = (TweetView) getItems().elementAt(i);
				if (twv != null)
					twv.loadAvatar();
			}
		} catch (ClassCastException c) {
			if (Log.isInfoEnabled())
				Log.info("TweetList updatePics:" + c.getMessage());
		}

		repaint();
	}
	
	
	protected final void onPointerDragged(int curX, int curY) {
		// Drags are ignored while a timeline loads, and the drag start point is then left
		// unchanged.
		if (TimelineLoader2.isLoading()) {
			if (Log.isInfoEnabled())
				Log.info("TweetList keyPressed: busy");
			return;
		}

		if (Log.isInfoEnabled())
			Log.info("TwibbleDeviceScreen pointerDragged: " + curX + ", " + curY);
		
		// Set even below the thresholds, so small finger jitter cancels a tap.
		dragged = true;
		
		// translate drag distance into key events
		if (curX > pointerX + 60) {
			pointerX = curX;
			pointerY = curY;
			handleKey(-5);
			return;
		}
		if (curX < pointerX - 60) {
			pointerX = curX;
			pointerY = curY;
			handleKey(-2);
			return;
		}
		if (curY > pointerY + 20) {
			pointerX = curX;
			pointerY = curY;
			handleKey(-1);
			return;
		}
		if (curY < pointerY - 20) {
			pointerX = curX;
			pointerY = curY;
			handleKey(-6);
			return;
		}
	}



	protected final void onPointerReleased(int pX, int pY) {
		if (TimelineLoader2.isLoading()) {
			if (Log.isInfoEnabled())
				Log.info("TweetList keyPressed: busy");
			return;
		}

		if (Log.isInfoEnabled())
			Log.info("TwibbleDeviceScreen pointerReleased: " + pX + ", " + pY);
		
		pointerX = pX;
		pointerY = pY;

		// The index comes from the touched position and is written straight into the base class's
		// selectedIndex.
		selectedIndex = findItemAt(pointerX, pointerY);
		repaint();
		// check doubletap
		if (!dragged) {
			// For example, two taps on item 4 with no drag between them send -8 on the second
			// release. lastTapIndex is kept afterwards, so a third tap on item 4 opens the menu
			// again.
			if (lastTapIndex == selectedIndex) {
				handleKey(-8);
			}
		}
		
		lastTapIndex = selectedIndex;
		dragged = false;
	}



	protected final void onPointerPressed(int pX, int pY) {
		if (TimelineLoader2.isLoading()) {
			if (Log.isInfoEnabled())
				Log.info("TweetList keyPressed: busy");
			return;
		}

		if (Log.isInfoEnabled())
			Log.info("TwibbleDeviceScreen pointerPressed: " + pX + ", " + pY);
		// A press only records the start point that the drag thresholds and the release position
		// use.
		pointerX = pX;
		pointerY = pY;
	}
}
