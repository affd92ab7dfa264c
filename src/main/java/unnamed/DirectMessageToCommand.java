package unnamed;

import ralsanor.TweetList;

/**
 * Label shows the recipient; the action itself is passed as mode code 40, so the recipient is only
 * used in the label.
 */
final class DirectMessageToCommand implements Action {

    private final String recipient;

    DirectMessageToCommand(UserMenu menu, String recipient) {
        this.recipient = recipient;
    }

    public final String getLabel() {
        return "DM to " + recipient +" [6]";
    }

    public final void execute() {
        TweetList currentScreen = TweetPager.getInstance().getCurrentPage();
        currentScreen.performAction(40);
    }

}
