/*
 * Runs one row of the user menu, choosing its action by the label's prefix: the follow form filled
 * with the link, a search built from the link, or the link opened in the browser.
 */
package unnamed;

import javax.microedition.lcdui.Display;

import ralsanor.FollowForm;
import ralsanor.TwibbleMIDlet;

/**
 * A per-user or link row of the user menu: the (un)follow form, a search about the user, or a
 * link opened in the browser.
 */
final class ConversationAction implements Action {

    private final String label;
    private final String link;
    private final String authUser;

    ConversationAction(UserMenu menu, String label, String link, String authUser) {
        this.label = label;
        this.link = link;
        this.authUser = authUser;
    }

    public final String getLabel() {
        return label;
    }

    /**
     * Prefixes are tested before the link, so a row with a known label never opens the browser. A
     * label with no known prefix and a non-http link falls back to a from: search. For example,
     * label "Conversation with bob", link "bob" and authUser "alice" search "from:bob to:alice".
     */
    public final void execute() {
        if (label.startsWith("(Un)Follow ")) {
            FollowForm follow = new FollowForm();
            follow.nameField.setString(link);
            Display.getDisplay(TwibbleMIDlet.getInstance()).setCurrent(follow);
        } else if (label.startsWith("Tweets of ")) {
            SearchResultsForm.search("from:" + link);
        } else if (label.startsWith("Timeline of ")) {
            SearchResultsForm.search("to:" + link);
        } else if (label.startsWith("Mentions of @")) {
            SearchResultsForm.search("@" + link);
        } else if (label.startsWith("Conversation with ")) {
            SearchResultsForm.search("from:" + link + " to:" + authUser);
        } else if (link.startsWith("http")) {
            // Any failure to open the link is logged with its message and not rethrown.
            try {
                TwibbleMIDlet.getInstance().platformRequest(link);
            } catch (Exception e) {
                Log.error("TwibbleForm open link: " + e.getMessage());
            }
        } else {
            SearchResultsForm.search("from:" + link);
        }
    }
}
