package unnamed;

/**
 * Form whose left soft key reads "Cancel" only when a listener exists; the right reads "OK".
 */
public class BaseForm extends TweetListScreen {

    protected Navigator listener;

    public BaseForm() {
        setHeaderVisible(true);
        setSoftKeys(null, "OK");
    }

    public BaseForm(String title, Navigator listener) {
        this();
        this.listener = listener;

        setTitle(title);
        setListener(listener);
    }

    private void setListener(Navigator listener) {
        this.listener = listener;
        setSoftKeys(listener == null ? null : "Cancel", "OK");
    }

    public final void pushHandler(Action action) {
        addItem(new Transition(action));
    }

    public final void pushMessage(String text, Navigator onLeft) {
        addItem(new Transition(text, onLeft));
    }

    public final void pushDialog(BaseForm dialog) {
        addItem(new Transition(dialog, true));
    }

    protected final void onLeftSoftKey() {
        // isActionOnLeft swaps which key calls the listener and which triggers the selected
        // Transition.
        if (isActionOnLeft()) {
            closeWithCallback();
        } else {
            triggerSelection();
        }
    }

    protected final void onRightSoftKey() {
        if (isActionOnLeft()) {
            triggerSelection();
        } else {
            closeWithCallback();
        }
    }

    private void closeWithCallback() {
        if (listener != null) {
            // The listener is shown before the base close.
            listener.show();
        }
        super.onRightSoftKey();
    }

    private void triggerSelection() {
        final int current = getSelectedIndex();
        final Widget selectedWidget = getItem(current);

        // Only a Transition item is triggered; the base left-key handling runs either way.
        if (selectedWidget instanceof Transition) {
            final Transition transition = (Transition) selectedWidget;
            selectIndex(current);
            transition.trigger();
        }
        super.onLeftSoftKey();
    }

    protected final void handleKey(int i) {
        // Select is handled as enter; -2 skips the base handling entirely.
        if (i == -5) {
            // translate select to enter.
            i = -8;
        }
        if (i == -2) {
            // key -2 goes straight to the listener, if there is one.
            if (listener != null) {
                listener.show();
            }
            return;
        }
        boolean wrapToFirst = false;
        boolean wrapToLast = false;
        // Selection is checked before super.handleKey moves it: -6 on the last item wraps to 0, and -1
        // on the first goes to the last.
        if (i == -6) {
            wrapToFirst = (getSelectedIndex() == getItemCount() - 1);
        } else if (i == -1) {
            wrapToLast = (getSelectedIndex() == 0 && getItemCount() > 1);
        }
        super.handleKey(i);
        if (wrapToFirst) {
            selectIndex(0);
        } else if (wrapToLast) {
            selectIndex(getItemCount() - 1);
        }
    }

    protected final void handleKeyAction(int i) {
        super.handleKeyAction(i);
    }
}
