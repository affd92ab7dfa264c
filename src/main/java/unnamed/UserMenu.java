/*
 * Builds the action menu for a tweet or user view, with ownProfile choosing between two layouts.
 * When it is false, the menu holds picture previews, refresh, tweet, reply and retweet, and ends
 * with link actions taken from the tweet text. When it is true, the menu holds tweet, direct
 * messages, favourites, searches, the user timeline, help, options and exit. Items that act on a
 * selected user appear only when both user names are present and the authenticated one is not
 * empty.
 */
package unnamed;

import java.util.Enumeration;

import ralsanor.TweetList;

public final class UserMenu extends BaseForm
{
    
    /**
     * Set once in the constructor; picks the layout that buildMenu produces.
     */
    private boolean ownProfile;
    
    public UserMenu(final TweetList navigator, final String aTitle,
        final boolean aOwnProfile)
    {
        super(aTitle, navigator);
        // The inherited listener field keeps the navigator, which getOwner hands to other classes
        // in this package.
        this.listener = navigator;
        this.ownProfile = aOwnProfile;
        setSoftKeys("Back", "Select");
    }
    
    static Navigator getOwner(final UserMenu aMenu)
    {
        return aMenu.listener;
    }
    
    public void buildMenu(final String aAuthUserName,
        final String aSelectedUserName, final String aTweetText,
        final String aLocation)
    {
        
        // The entries are read back below as strings of the form label,,,link and split at the
        // first ",,,".
        ActionList myPreviews = new ActionList();
        
        // Clearing first lets buildMenu be called again to rebuild the menu from scratch.
        this.clear();
        
        if (!ownProfile)
        {
            // These user entries are only collected here; the final loop turns them into
            // ConversationAction items at the end of the menu.
            if (aSelectedUserName != null && aAuthUserName != null
                && !aAuthUserName.equals(""))
            {
                myPreviews.addEntry("(Un)Follow "+aSelectedUserName,
                    aSelectedUserName);
                myPreviews.addEntry("Tweets of "+aSelectedUserName,
                    aSelectedUserName);
                myPreviews.addEntry("Timeline of "+aSelectedUserName,
                    aSelectedUserName);
                myPreviews.addEntry("Mentions of @"+aSelectedUserName,
                    aSelectedUserName);
                myPreviews.addEntry("Conversation with "+aSelectedUserName,
                    aSelectedUserName);
            }
            
            /* add preview images to menu */
            myPreviews = MenuFilter
                .collectLinks(myPreviews, aTweetText);
            // The first pass pushes only entries whose label starts with "Preview", so previews
            // lead the menu.
            Enumeration iter = myPreviews.elements();
            while (iter.hasMoreElements())
            {
                String name = (String)iter.nextElement();
                int len = name.indexOf(",,,");
                String label = name.substring(0, len);
                String link = name.substring(len+3);
                
                if (label.startsWith("Preview"))
                {
                    pushHandler(new PreviewPictureCommand(this, link));
                }
            }
        }
        
        // Order of pushHandler calls sets the order shown in the menu, so these blocks stay in
        // sequence.
        if (!ownProfile)
        {
            pushHandler(new RefreshCommand(this));
        }
        pushHandler(new TweetCommand(this));
        if (ownProfile)
        {
            pushHandler(new DirectMessageCommand(this));
        }
        
        // Reply and retweet need both a selected user and a logged-in user name.
        if (aSelectedUserName != null && aAuthUserName != null
            && !aAuthUserName.equals(""))
        {
            pushHandler(new ReplyCommand(this, aSelectedUserName));
            pushHandler(new RetweetCommand(this));
            if (ownProfile)
            {
                pushHandler(new DirectMessageToCommand(this, aSelectedUserName));
                pushHandler(new AddFavoriteCommand(this));
            }
        }
        
        if (ownProfile)
        {
            // Sub-menus are built and populated before being pushed as dialogs.
            SearchMenu sm = new SearchMenu(this);
            sm.populate();
            pushDialog(sm);
        }
        
        if (aSelectedUserName != null && aAuthUserName != null
            && !aAuthUserName.equals(""))
        {
            if (ownProfile)
            {
                UserTimelineForm ut = new UserTimelineForm(this);
                ut.setUser(aSelectedUserName, aLocation);
                pushDialog(ut);
            }
        }
        
        if (ownProfile)
        {
            HelpScreen form = new HelpScreen(this);
            form.buildMenu();
            pushDialog(form);
        }
        
        if (ownProfile)
        {
            pushHandler(new OptionsCommand(this));
        }
        
        if (ownProfile)
        {
            pushHandler(new ExitAction(this));
        }
        
        /* add links to menu */
        if (!ownProfile)
        {
            // The second pass adds each non-preview entry as a ConversationAction, skipping links
            // equal to the authenticated user name ignoring case.
            Enumeration iter = myPreviews.elements();
            while (iter.hasMoreElements())
            {
                String name = (String)iter.nextElement();
                int len = name.indexOf(",,,");
                String label = name.substring(0, len);
                String link = name.substring(len+3);
                
                if (!label.startsWith("Preview") && !link.equalsIgnoreCase(aAuthUserName) )
                {
                    pushHandler(new ConversationAction(this, label, link,
                        aAuthUserName));
                }
            }
        }
        
    }
}
