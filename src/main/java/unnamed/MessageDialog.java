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
        addItem(new WrappedText(text));
    }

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
