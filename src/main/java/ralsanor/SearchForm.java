package ralsanor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import unnamed.MenuFilter;
import unnamed.TweetPager;

/*
 * Search form with insertable query shortcuts
 */
public final class SearchForm extends Form implements CommandListener {
	/**
	 * Search form: the query is preset from the pager, and commands insert recent entries or saved
	 * settings into it.
	 */
	private Command cmdCancel = new Command("Cancel", "Cancel", Command.CANCEL, 20);
	private Command cmdSearch = new Command("Search", "Search", Command.OK, 10);
	private Command cmdClear = new Command("Clear", "Clear search view", Command.OK, 40);
	private Command cmdInsertSetting1;
	private Command cmdInsertSetting2;
	private Command cmdInsertSetting3;
	private Command cmdInsertTemplate1, cmdInsertTemplate2, cmdInsertTemplate3;
	
	private TextField queryField = new TextField("Search term:", "", 1024, TextField.ANY);
	
	
public SearchForm(Vector scrArray) {
		super("Search twitter");
		append(queryField);
		
		// load/fill textfield
		String recent = TweetPager.getInstance().getQuery(); // preset
		if (recent != null)
			queryField.setString(recent);
		
		
		addCommand(cmdSearch);
		addCommand(cmdClear);
		
		// offer some ideas
		append(new StringItem("Save frequently used queries in text templates (Options). " +
				"You can use search operators supported by the twitter search API", ""));
		
		// insert menu 3 shortcuts
		try {
			// Only the first three entries of the vector are used. With fewer entries, or at the first
			// null entry (the pager pads the recent searches with nulls), this throws, the remaining
			// template commands are skipped and the exception is ignored.
			cmdInsertTemplate1 = new Command(scrArray.elementAt(0).toString(), "Insert '" + (String) scrArray.elementAt(0) + "'", Command.OK, 70);
			addCommand(cmdInsertTemplate1);
			cmdInsertTemplate2 = new Command(scrArray.elementAt(1).toString(), "Insert '" + (String) scrArray.elementAt(1) + "'", Command.OK, 80);
			addCommand(cmdInsertTemplate2);
			cmdInsertTemplate3 = new Command(scrArray.elementAt(2).toString(), "Insert '" + (String) scrArray.elementAt(2) + "'", Command.OK, 90);
			addCommand(cmdInsertTemplate3);
		}
		catch (Exception e) {}

		// insert 3 settings
		String setting1 = TwibbleMIDlet.getInstance().getTwibbleSettings().getTemplate1();
		String setting2 = TwibbleMIDlet.getInstance().getTwibbleSettings().getTemplate2();
		String setting3 = TwibbleMIDlet.getInstance().getTwibbleSettings().getTemplate3();
		
		// Commands are added only for non-empty settings.
		if (!setting1.equals("")) {
			cmdInsertSetting1 = new Command(setting1, "Insert '" + setting1 + "'", Command.OK, 100);
			addCommand(cmdInsertSetting1);
		}
		
		if (!setting2.equals("")) {
			cmdInsertSetting2 = new Command(setting2, "Insert '" + setting2 + "'", Command.OK, 110);
			addCommand(cmdInsertSetting2);
		}

		if (!setting3.equals("")) {
			cmdInsertSetting3 = new Command(setting3, "Insert '" + setting3 + "'", Command.OK, 120);
			addCommand(cmdInsertSetting3);
		}
		
		// Replaces the "Search twitter" title with the MIDlet title.
		setTitle(TwibbleMIDlet.getInstance().getTitle());
		
		addCommand(cmdCancel);
		setCommandListener(this);
	}
	
	
	/**
	 * An empty query is ignored and the form stays. A search starts the loader before selecting
	 * and refreshing page 3. Clear empties page 3 and drops the stored query. Any other command is
	 * a template or setting whose short label replaces the field text.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == cmdSearch) {
			if (queryField.getString().equals("")) {
				return; // ignore empty
			}
			else {
				TimelineLoader2 t = new TimelineLoader2(3, null, queryField.getString());
				MenuFilter.show(t);

				TweetPager.getInstance().select(3);
				TweetPager.getInstance().refresh(null);
			}
		}
		else if (c == cmdClear) {
			// clear search view
			TweetList li = TweetPager.getInstance().getPage(3);
			li.clear();
			TweetPager.getInstance().setQuery(null);
			TweetPager.getInstance().select(3);
			TweetPager.getInstance().refresh(null);
		}
		else if (c == cmdCancel) {
			TweetPager.getInstance().refresh(null);
		}
		else {
			// insert menu 3 shortcuts or settings
			queryField.setString(c.getLabel());
		}
	}
}
