package unnamed;

/**
 * Page of text; Back returns to the parent screen.
 */
public final class MessageDialog extends TweetListScreen {

    private final Navigator parent;

    public MessageDialog(Navigator parent, String text) {
        this.parent = parent;
        setHeaderVisible(true);
        setTitle("Help");
        setSoftKeys("Back", "");
        // one row per line: a screen scrolls only through two or more rows
        String[] lines = Util.splitString(text, "\n");
        for (int i = 0; i < lines.length; i++) {
            addItem(new WrappedText(lines[i]));
        }
    }

    /**
     * Back is on whichever soft key holds the first label. The other key does nothing.
     */
    protected final void onLeftSoftKey() {
        if (isActionOnLeft()) {
            parent.show();
        }
    }

    protected final void onRightSoftKey() {
        if (!isActionOnLeft()) {
            parent.show();
        }
    }
}
