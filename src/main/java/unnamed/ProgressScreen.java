package unnamed;

/**
 * Progress and result screen of a send: the message shows in its header.
 */
public class ProgressScreen extends TweetListScreen {

    public ProgressScreen() {
        setHeaderVisible(true);
    }

    /**
     * The message becomes the title, which the header shows once setHeaderVisible has been called.
     */
    public final void setMessage(String message) {
        setTitle(message);
    }
}
