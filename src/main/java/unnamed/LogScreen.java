package unnamed;

import ralsanor.TwibbleMIDlet;

/**
 * Simple screen for viewing the log.
 */
public final class LogScreen extends TweetListScreen {
    
    /**
     * Screen shown again when the log screen is left.
     */
    private final Navigator parent;
    
    /**
     * Creates a new instance of LogScreen.
     */
    public LogScreen(Navigator parent) {
        setTitle(TwibbleMIDlet.getInstance().getTwibblename() + " " +
                TwibbleMIDlet.getInstance().getTwibbleversion());

        this.parent = parent;

        setSoftKeys("Back", "Clear");
    }

    /**
     * Clears and re-populates the form.
     */
    public final void onActivate() {
        // Remove old items
        clear();

        addItem(new WrappedText("(C) 2010 Acme Software, www.microclient.example"));
        addItem(new WrappedText("this version of twibble is available free of charge. Do not pay anybody for it!"));
        addItem(new WrappedText("to see more messages here raise the log level in the Options dialog"));
        addItem(new Divider());
        // Add all log entries
        LogEntry[] entries = Log.getRecentEntries();
        for (int i = 0; i < entries.length; i++) {
            final LogEntry entry = entries[i];
            addItem(new LogEntryItem(entry));
        }
    }

    /**
     * Which soft key goes back and which clears depends on isActionOnLeft(); if the parent field is
     * null, parent.show() throws.
     */
    protected final void onLeftSoftKey() {
        if (isActionOnLeft()) {
            parent.show();
        } else {
            clearLog();
        }
    }

    protected final void onRightSoftKey() {
        if (isActionOnLeft()) {
            clearLog();
        } else {
            parent.show();
        }
    }

    private void clearLog() {
        Log.reset();
        clear();
        repaint();
    }
}
