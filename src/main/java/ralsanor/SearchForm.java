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
	 * templates into it.
	 */
	private Command cmdCancel = new Command("Cancel", "Cancel", Command.CANCEL, 20);
	private Command cmdSearch = new Command("Search", "Search", Command.OK, 10);
	private Command cmdClear = new Command("Clear", "Clear search view", Command.OK, 40);
	private Command cmdInsertTemplate1;
	private Command cmdInsertTemplate2;
	private Command cmdInsertTemplate3;
	private Command cmdInsertRecent1, cmdInsertRecent2, cmdInsertRecent3;
	
	private TextField queryField = new TextField("Search term:", "", 1024, TextField.ANY);
	
	
	public SearchForm(Vector recentSearches) {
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
			// recent-search commands are skipped and the exception is ignored.
			cmdInsertRecent1 = new Command(recentSearches.elementAt(0).toString(), "Insert '" + recentSearches.elementAt(0) + "'", Command.OK, 70);
			addCommand(cmdInsertRecent1);
			cmdInsertRecent2 = new Command(recentSearches.elementAt(1).toString(), "Insert '" + recentSearches.elementAt(1) + "'", Command.OK, 80);
			addCommand(cmdInsertRecent2);
			cmdInsertRecent3 = new Command(recentSearches.elementAt(2).toString(), "Insert '" + recentSearches.elementAt(2) + "'", Command.OK, 90);
			addCommand(cmdInsertRecent3);
		}
		catch (Exception e) {}

		// insert 3 templates
		String template1 = TwibbleMIDlet.getInstance().getTwibbleSettings().getTemplate1();
		String template2 = TwibbleMIDlet.getInstance().getTwibbleSettings().getTemplate2();
		String template3 = TwibbleMIDlet.getInstance().getTwibbleSettings().getTemplate3();
		
		// Commands are added only for non-empty templates.
		if (!template1.equals("")) {
			cmdInsertTemplate1 = new Command(template1, "Insert '" + template1 + "'", Command.OK, 100);
			addCommand(cmdInsertTemplate1);
		}
		
		if (!template2.equals("")) {
			cmdInsertTemplate2 = new Command(template2, "Insert '" + template2 + "'", Command.OK, 110);
			addCommand(cmdInsertTemplate2);
		}

		if (!template3.equals("")) {
			cmdInsertTemplate3 = new Command(template3, "Insert '" + template3 + "'", Command.OK, 120);
			addCommand(cmdInsertTemplate3);
		}
		
		// Replaces the "Search twitter" title with the MIDlet title.
		setTitle(TwibbleMIDlet.getInstance().getTitle());
		
		addCommand(cmdCancel);
		setCommandListener(this);
	}
	
	
	/**
	 * An empty query is ignored and the form stays. A search starts the loader before selecting
	 * and refreshing page 3. Clear empties page 3 and drops the stored query. Any other command is
	 * a recent search or template whose short label replaces the field text.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == cmdSearch) {
			if (queryField.getString().equals("")) {
				return; // ignore empty
			}
			else {
				TimelineLoader2 t = new TimelineLoader2(3, null, queryField.getString());
				MenuFilter.runInBackground(t);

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
			// insert a recent search or a template
			queryField.setString(c.getLabel());
		}
	}
}
