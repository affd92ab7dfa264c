/*
 * Menu form titled "Searches" that offers a new-search item, followed by result forms for up to
 * five recent terms from TweetPager.
 */
package unnamed;

import java.util.Vector;

public final class SearchMenu extends BaseForm
{
    
    public SearchMenu(final Navigator aOwner)
    {
        super("Searches", aOwner);
        setSoftKeys("Back", "Select");
    }

    public void populate()
    {
        pushHandler(new SearchTermMenuItem(this));
        
        Vector searches = TweetPager.getInstance().getRecent();
        // Only the first five recent terms are tried. Null terms and terms under three characters
        // are skipped, and exceptions such as a missing index are swallowed.
        for (int i = 0; i < 5; ++i)
        {
            try
            {
                String term = (String)searches.elementAt(i);
                if (Log.isInfoEnabled())
                    Log.info("SearchMenu search term: " + term);
                if (term != null && term.length() > 2)
                {
                    pushHandler(new SearchResultsForm(this, term));
                }
            } catch (Exception ex)
            {
            }
        }
    }
    
}
