package unnamed;

/**
 * Form whose left soft key reads "Cancel" only when a listener exists; the right reads "OK".
 */
public class BaseForm extends BaseForm2 {

    protected Navigator listener;

    public BaseForm() {
        setStyle(0);
        setSoftKeyLabels(null, "OK");
    }

    public BaseForm(String title, Navigator listener) {
        this();
        this.listener = listener;

        setCaption(title);
        setListener(listener);
    }

    private void setListener(Navigator listener) {
        this.listener = listener;
        setSoftKeyLabels(listener == null ? null : "Cancel", "OK");
    }

    public final void pushHandler(Action action) {
        add(new Transition(action));
    }

    public final void pushMessage(String text, Navigator onLeft) {
        add(new Transition(text, onLeft));
    }

    public final void pushDialog(BaseForm dialog) {
        add(new Transition(dialog, true));
    }

    protected final void onLeftKey() {
        // swapSoftKeys swaps which key calls the listener and which triggers the selected
        // Transition.
        if (Prefs.swapSoftKeys) {
            closeWithCallback();
        } else {
            closeCurrent();
        }
    }

    protected final void onRightKey() {
        if (Prefs.swapSoftKeys) {
            closeCurrent();
        } else {
            closeWithCallback();
        }
    }

    private void closeWithCallback() {
        if (listener != null) {
            // goBack runs before the base close.
            listener.goBack();
        }
        super.onRightKey();
    }

    private void closeCurrent() {
        final int current = getSelectedIndex();
        final Widget selectedWidget = getItem(current);

        // Only a Transition item is triggered; the base left-key handling runs either way.
        if (selectedWidget instanceof Transition) {
            final Transition transition = (Transition) selectedWidget;
            setSelectedIndex(current);
            transition.trigger();
        }
        super.onLeftKey();
    }

    protected final void onKey(int i) {
        // Select is handled as enter; -2 skips the base handling entirely.
        if (i == -5) {
            // translate select to enter.
            i = -8;
        }
        if (i == -2) {
            // key -2 goes straight to the listener.
            listener.goBack();
            return;
        }
        boolean wrapToFirst = false;
        boolean wrapToLast = false;
        // Selection is checked before super.onKey moves it: -6 on the last item wraps to 0, and -1
        // on the first goes to the last.
        if (i == -6) {
            wrapToFirst = (getSelectedIndex() == getItemCount() - 1);
        } else if (i == -1) {
            wrapToLast = (getSelectedIndex() == 0 && getItemCount() > 1);
        }
        super.onKey(i);
        if (wrapToFirst) {
            setSelectedIndex(0);
        } else if (wrapToLast) {
            setSelectedIndex(getItemCount() - 1);
        }
    }

    protected final void handleCommand(int i) {
        super.handleCommand(i);
    }
}
