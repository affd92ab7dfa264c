package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ralsanor.TwibbleMIDlet;

/**
 * Vertical list of widgets with an optional title header, cached layout arrays, a scroll offset
 * and a single selected index; any change to the items drops the cached layout.
 */
public class TweetListScreen extends Navigator {

    private String title = "";
    private int headerHeight;
    private boolean headerVisible;

    /** The items in this screen */
    private Vector items = new Vector(); // Widget

    /** The selected item */
    protected int selectedIndex = -1;

    /** The padding of regular items in this screen */
    private int padding = 0;
    /** Gap between list items */
    private int itemGap = 2;
    /** scroll offset */
    private int scrollOffset = 0;
    /** Cached widths of the items, as measured during layout */
    private int[] itemWidths = null;
    /** Top offsets of the items; the last entry holds the total height */
    private int[] itemTops = null;

    /** The last registered pointer positions */
    protected int pointerX = -1;
    protected int pointerY = -1;

    /** Creates a new, empty list screen */
    public TweetListScreen() {
        if (Log.isInfoEnabled()) {
            Log.info("TwibbleDeviceScreen: creating");
        }

        // Set gap and padding to their defaults
        resetItemGap(2);
        scrollOffset = 0;
        resetPadding(0);
    }

    /**
     * Sets the visibility of the title header.
     * @param visible
     */
    public final void setHeaderVisible(boolean visible) {
        headerVisible = visible;
    }

    /**
     * Sets the header of this dialog.
     * @param title the new title.
     */
    public final void setTitle(String title) {
        this.title = title;
        repaint();
    }

    /** @return the header text */
    public final String getTitle() {
        return title;
    }

    public final boolean isHeaderVisible() {
        return headerVisible;
    }

    /**
     * Keeps the selected item, but brings a selection behind the last item back into the list.
     */
    protected final synchronized void resetSelection() {
        if (selectedIndex >= items.size()) {
            selectedIndex = items.size() - 1;
        }
    }

    /**
     * Gets the items of this dialog.
     * @return items data vector
     */
    public final Vector getItems() {
        return items;
    }

    /**
     * Adds an item.
     * @param item the item to add
     */
    public final synchronized void addItem(Widget item) {
        invalidateLayout();
        items.addElement(item);
    }

    /**
     * Inserts new tweet into the list of tweets. Result is true when new tweet
     * is the most recent tweet in the list.
     * @param tweet the tweet that is inserted into the list, depending on its id
     * @return true when this is the most recent tweet, false otherwise
     */
    public final synchronized boolean insertTweet(TweetView tweet) {
        boolean newTweet = false;
        boolean found = false;
        invalidateLayout();

        // We try to find the tweet in the list by comparing its id with the ids
        // of the tweet in the list.

        // If the id's match no new tweet is inserted and in fact no update done.

        // If the id is bigger we find the first tweet in the list with a smaller id
        // and insert the tweet before this one.

        // If no such tweet is found the tweet is inserted at the end.

        try {
            // A tweet whose own id cannot be read is never inserted, but the list is still trimmed
            // to the maximum below.
            long tweetid = Long.parseLong(tweet.getStatus().getString("id"));

            for (int i = 0; !found && i < items.size(); i++) {
                try {
                    TweetView listElement = (TweetView) items.elementAt(i);
                    // A list element whose id cannot be read counts as id 0, so any new tweet with
                    // a positive id is placed before it.
                    long id = 0;
                    try {
                        id = Long.parseLong(listElement.getStatus().getString("id"));
                    } catch (TwibbleException ex) {
                        // ignore
                    }

                    // check if it is already in the list, using the id
                    // if we found the id, we don't need to do anything, we leave the loop
                    if (tweetid == id) {
                        if (Log.isInfoEnabled()) {
                            Log.info("updateView: id " + tweetid + " already in list");
                        }
                        found = true;
                    }

                    // Checked after the equality test, so a duplicate id sets found and stops the
                    // loop without inserting anything.
                    if (tweetid > id) {
                        // insert before the first tweet with a smaller id
                        found = true;

                        // inserted at the front: this is the most recent tweet
                        if (i == 0) {
                            newTweet = true;
                        }
                        items.insertElementAt(tweet, i);
                    }
                } catch (Exception ex) {
                    Log.warn("insertNewTweet: " + ex.getMessage());
                }
            }

            // check if we need to insert the tweet at the end
            if (!found) {
                items.addElement(tweet);
            }
        } catch (TwibbleException ex) {
            Log.warn("insertNewTweet: " + ex.getMessage());
        }

        Runtime.getRuntime().freeMemory();
        // trim the list to the configured maximum
        if (items.size() > TwibbleMIDlet.getInstance().getTwibbleSettings().getMaxTweets()) {
            items.setSize(TwibbleMIDlet.getInstance().getTwibbleSettings().getMaxTweets());
            items.trimToSize();
        }

        return newTweet;
    }
    
    /**
     * Removes all items.
     */
    public final void clear() {
        invalidateLayout();
        items.removeAllElements();
        selectedIndex = -1;
    }

    /**
     * Gets the number of items in this collection.
     * @return size of collection
     */
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Returns an item from the menu.
     * @param index the zero-based index
     * @return the item at that <i>index</i>
     */
    public final Widget getItem(int index) {
        Widget item = null;
        if (index >= 0 && index < items.size()) {
            item = (Widget) items.elementAt(index);
        }
        return item;
    }

    /**
     * Gets the index for the current selected item.
     * @return selected item, 0 if nothing selected
     */
    public final int getSelectedIndex() {
        // With nothing selected this returns 0, so callers cannot tell "no selection" from "first
        // item".
        if (selectedIndex < 0) {
            return 0;
        }
        return selectedIndex;
    }

    /**
     * Gets the index of the item at the given coordinates.
     *
     * @param x pixel
     * @param y pixel
     * @return the item index found, or -1
     */
    protected final synchronized int findItemAt(int x, int y) {
        int item = -1;

        // Lays out first when items changed since the last paint (as selectIndex does).
        if (itemTops == null) {
            layoutItems(ThemeManager.getTheme(), getContentWidth(), getViewHeight());
        }

        // Converts the screen y into content coordinates, which is what itemTops holds.
        int pointerY = scrollOffset + y;

        for (int i = 0; i < itemTops.length - 1; i++) {
            int itemTop = itemTops[i];
            int itemBottom = itemTops[i + 1] - itemGap;
            int itemLeft = padding;
            int itemRight = itemLeft + itemWidths[i];

            if (pointerY >= itemTop && pointerY < itemBottom &&
                    x >= itemLeft && x < itemRight) {
                item = i;
            }

            // Quick-exit if it's behind us
            if (pointerY < itemTops[i + 1]) {
                break;
            }
        }

        return item;
    }

    /**
     * Selects an item.
     * @param index the index
     */
    public final synchronized void selectIndex(int index) {
        // Holds the screen as paint does, so a layout that a paint on another thread is making
        // is never read half done (timeline loads select from their own thread).
        // Throws for an empty list, so callers must check the item count first.
        if (index < 0 || index >= items.size()) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        this.selectedIndex = index;

        // Now, ensure it's scrolled into view
        if (itemTops == null) {
            // Force layout (e.g. for selectItem() before paint)
            layoutItems(ThemeManager.getTheme(), getContentWidth(), getViewHeight());
        }

        if (index == 0) {
            // Scroll all the way to the top, so the header shows up
            scrollOffset = 0;
        } else {
            // Leaves room for the gap and the header so the selected item's top appears just under
            // the header.
            scrollOffset = itemTops[index] - itemGap - headerHeight;
        }

        // However, we don't wanna go beyond the end of the view
        int maxDelta = itemTops[itemTops.length - 1] - getViewHeight();

        if (maxDelta <= 0) {
            // Everything fits, no scrolling needed
            scrollOffset = 0;

        } else {
            if (scrollOffset > maxDelta) {
                scrollOffset = maxDelta;
            }
        }
    }

    /**
     * Selects an item.
     * @param item the item to select
     */
    public final void selectItem(Widget item) {
        // Compares by identity; if the item is absent the loop ends with index equal to the item
        // count.
        int index = 0;
        Enumeration i = items.elements();
        while (i.hasMoreElements()) {
            Widget currentItem = (Widget) i.nextElement();
            if (currentItem == item) {
                break;
            }
            index++;
        }

        int itemCount = items.size();
        if (index < itemCount) {
            // Found it - now scroll it into view
            selectIndex(index);
        } else {
            // Not found? Scroll to the end then
            if (itemCount > 0) {
                selectIndex(itemCount - 1);
            }
        }
    }

    /**
     * Layout and paint the items.
     * @param g the graphics
     */
    protected final synchronized void paintItems(Graphics g) {
        try {
            Theme theme = ThemeManager.getTheme();
            int clipHeight = getViewHeight();

            // Possibly paint scrollbar
            if (isScrollable()) {
                // The scrollbar is given the full width from the base class, unlike the items,
                // which get getContentWidth().
                int sbWidth = super.getContentWidth();
                int sbTotal = itemTops[itemTops.length - 1];
                int sbStart = headerHeight + itemGap;

                ThemeManager.getTheme().drawScrollbar(g, 0, sbStart, sbWidth, clipHeight - headerHeight - itemGap, scrollOffset, sbTotal);
            }

            int width = getContentWidth();
            // Bottom edge of the visible window in content coordinates.
            int clipBottom = scrollOffset + clipHeight;

            // Iterate and lay out items in view
            Enumeration items = this.items.elements();
            // Walks itemTops and the item enumeration together, which only works while the layout
            // matches the current items.
            for (int i = 0; i < (itemTops.length - 1); i++) {
                Widget item = (Widget) items.nextElement();
                int itemTop = itemTops[i];
                int itemBottom = itemTops[i + 1] - itemGap;

                // Ignore if top if beyond bottom
                if (itemTop >= clipBottom) {
                    item.setVisible(false);
                    continue;
                }

                // Ignore if bottom is above top
                if (itemBottom <= scrollOffset) {
                    item.setVisible(false);
                    continue;
                }

                item.setVisible(true);

                // Calculate contents
                int offY = itemTop - scrollOffset;
                int offX = padding;
                int shiftedHeight = itemBottom - itemTop;

                // Is it not in clip?
                if (!isInClip(g, offX, offY, width, shiftedHeight)) {
                    continue;
                }

                // Finally delegate to render item:
                item.paint(g, theme, this, offX, offY, width, shiftedHeight, i == selectedIndex);
            }

            // Header
            if (headerVisible) {
                paintHeader(g, (HeaderTheme) theme);
            }
        } catch (Exception ex) {
            // Any failure during painting, including a missing layout, is logged and the rest of
            // the frame is skipped.
            Log.warn("TwibbleDeviceScreen paint: null");
        }
    }

    /**
     * A plain Theme passed here causes a ClassCastException, which is caught by paintItems.
     */
    private synchronized void paintHeader(Graphics g, HeaderTheme theme) {
            // base painting
            if (title != null && title.length() > 0) {
                g.setColor(theme.getHeaderColor());
                g.fillRect(0, 0, super.getContentWidth(), headerHeight);

                g.setColor(theme.getHeaderColor());
                g.fillRect(0, headerHeight, super.getContentWidth(), itemGap);
            } else {
                g.setColor(theme.getHeaderColor());
                g.fillRect(0, 0, super.getContentWidth(), headerHeight + itemGap);
            }

            g.setColor(theme.getHeaderTextColor());
            g.drawString(title, 24, 3, Graphics.LEFT | Graphics.TOP);

            g.drawImage(HeaderTheme.icon, super.getContentWidth() - 50, -5, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Sets the item padding.
     * @param padding the new padding
     */
    private synchronized void resetPadding(int padding) {
        // The argument is overwritten, so the padding always stays 0 whatever value a caller
        // passes.
        padding = 0;
        if (padding != this.padding) {
            this.padding = padding;
            invalidateLayout();
        }
    }

    /**
     * Sets the item gap size.
     * @param itemGap the new item gap size
     */
    private synchronized void resetItemGap(int itemGap) {
        // The argument is overwritten, so the gap always stays 2 pixels.
        itemGap = 2;
        if (itemGap != this.itemGap) {
            this.itemGap = itemGap;
            invalidateLayout();
        }
    }

    /**
     * @return content width without padding, reduced for the scroll bar if scrollable
     */
    public final int getContentWidth() {
        // For example, a base width of 240 with padding 0 gives 240, or 234 when the scrollbar
        // takes its 6 pixels.
        int result = super.getContentWidth() - 2 * padding;

        if (isScrollable()) {
            result = result - 6; // reduce for scroll bar
        }

        return result;
    }

    /**
     * @return true if the items are higher than the screen
     */
    private synchronized boolean isScrollable() {

        int height = getViewHeight();
        int contentWidth = super.getContentWidth();

        // Now run a normal layout. If we're scrollable the first time, we'll
        // have to discard this and lay out again
        Theme theme = ThemeManager.getTheme();

        // If we have anything layed-out, don't do anything
        boolean freshlyAdded = false;
        if (itemTops == null) {
            // Take padding into account
            contentWidth = contentWidth - 2 * padding;

            layoutItems(theme, contentWidth, height);
            freshlyAdded = true;
        }

        // OK, getting here we have now valid heights/tops for all our items
        int itemsHeight = itemTops[itemTops.length - 1];

        if (itemsHeight > height) {
            // Not fitting, so, yes, this one is scrollable
            if (freshlyAdded) {
                // And since we're fresh out of layout, we'll need a new one,
                // sadly. This time with the insets accounted for.
                layoutItems(theme, contentWidth - 6, height);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Invalidate all items in the layout of this screen.
     */
    synchronized void invalidateLayout() {
        // Dropping the arrays forces a new layout on the next paint or selection, and the scroll
        // position is reset to the top.
        itemWidths = null;
        itemTops = null;
        scrollOffset = 0;
    }

    /**
     * Lays out the items. This will actually lay out and sum up heights and add
     * top offsets for specific items.
     * @param theme the theme
     * @param width width
     * @param height height
     */
    private synchronized void layoutItems(Theme theme, int width, int height) {
        // 0. Lay out header:
        if (headerVisible) {
            // Header height is the bold font height plus 5 pixels of room around the title.
            headerHeight = theme.getBoldFont().getHeight() + 5;
        } else {
            headerHeight = 0;
        }

        // 1. Create item arrays first
        itemWidths = new int[items.size() + 1];
        itemTops = new int[itemWidths.length];

        // The first item starts below the padding, the header and one gap.
        int top = padding + headerHeight + itemGap;
        Enumeration elements = items.elements();
        for (int i = 0; elements.hasMoreElements(); i++) {
            itemTops[i] = top;
            Widget item = (Widget) elements.nextElement();
            int[] size = item.measure(theme, width, height);
            // Entry 0 of the measured size is the width and entry 1 the height; only the height
            // moves the running top.
            itemWidths[i] = size[0];

            top += (size[1] + itemGap);

            // select the first selectable item if nothing is selected yet
            if (selectedIndex < 0 && item.isSelectable()) {
                selectedIndex = i;
            }
        }

        // Remember the one at the end
        itemTops[itemTops.length - 1] = top;
    }

    /**
     * Moves selection up or down.
     * @param forward selects the next item.
     */
    private synchronized void moveSelection(boolean forward) {
        // Does nothing with fewer than two items or before any layout exists.
        if (items != null && items.size() < 2) {
            return;
        }

        if (itemTops == null) {
            return;
        }

        int height = getViewHeight();
        int maxDelta = itemTops[itemTops.length - 1] - height;
        int clipBottom = scrollOffset + height;
        int moveToIndex = selectedIndex;
        int currIndex = selectedIndex;
        if (currIndex < 0) {
            currIndex = 0;
        }

        int currTop = itemTops[currIndex];
        int currBot = itemTops[currIndex + 1];

        // Choose the next item
        if (forward) {
            int itemCount = items.size();
            for (int i = selectedIndex + 1; i < itemCount; i++) {
                Widget item = getItem(i);
                if (item.isSelectable()) {
                    moveToIndex = i;
                    break;
                }
            }
        } else {
            for (int i = selectedIndex - 1; i >= 0; i--) {
                Widget item = getItem(i);
                if (item.isSelectable()) {
                    moveToIndex = i;
                    break;
                }
            }
        }
        int speed=0;

        if (isScrollable()) {
            // Scroll by at most 90% of the screen height
            int newTop = height * 9 / 10;

            // Covers the case where no selectable item exists in that direction; the view still
            // scrolls by a full step.
            if (moveToIndex < 0 || moveToIndex == selectedIndex) {
                // Do a big, forced jump, we won't be able to move far enough
                // otherwise
                speed = newTop;
            } else {
                // Try to move just enough to get the most out of the selection
                int nextTop = itemTops[moveToIndex];
                int nextBot = itemTops[moveToIndex + 1];

                if (forward) {
                    if (currTop < scrollOffset) {
                        currTop = scrollOffset;
                    }

                    // downward
                    speed = nextTop - currTop;

                    if (nextBot > clipBottom) {
                        // This one sticks out under the window,
                        // scroll just enough to show its bottom
                        speed = nextBot - clipBottom;
                    }

                    if (nextBot < clipBottom) {
                        // This one is fully visible, no need to move in here
                        speed = 0;
                    }

                } else {
                    // upward
                    if (currBot > clipBottom) {
                        // The current one is sticking below the window
                        currBot = clipBottom;
                    }

                    speed = currBot - nextBot;

                    if (nextTop - headerHeight < scrollOffset) {
                        // Next is overlapping above.
                        // Jump less, up until the next parks exactly below
                        // the header
                        speed = scrollOffset - (nextTop - headerHeight - itemGap);
                    } else if (nextTop - headerHeight >= scrollOffset) {
                        // This one is fully visible, no need to move in here
                        speed = 0;
                    }
                }
            }

            // Actually update offset
            if (speed > newTop) {
                speed = newTop;
            } else {
                // the step reaches the next item, so select it
                this.selectedIndex = moveToIndex;
            }

            if (!forward) {
                // we go up, so scroll to upper part
                speed = -speed;
            }

            scrollOffset += speed;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            } else if (scrollOffset > maxDelta) {
                scrollOffset = maxDelta;
            }
        } else {
            // Not scrollable - just move to the next one
            this.selectedIndex = moveToIndex;
        }        
        
        repaint();
    }

    /**
     * Handles a key press.
     * 
     * @param keyCode the key code
     */
    protected synchronized void handleKey(int keyCode) {
        // If the current item selected, pass it along
        Widget item = getItem(selectedIndex);
        if (item != null) {
            item.handleKey(keyCode);
        }

        // -1 and 38 move up and -6 and 40 move down; the selected item also receives the key
        // before the selection moves.
        if (keyCode == -1 || keyCode == 38) {
            moveSelection(false);
        } else if (keyCode == -6 || keyCode == 40) {
            moveSelection(true);
        }

        // Jumps to the last or the first item; with no items there is nothing to select.
        if (((char) keyCode == 'b' || (char) keyCode == 'v' || keyCode == Canvas.KEY_NUM8) && !items.isEmpty()) {
            selectIndex(items.size() - 1);
            repaint();
        }

        if (((char) keyCode == 'g' || keyCode == Canvas.KEY_NUM5) && !items.isEmpty()) {
            selectIndex(0);
            repaint();
        }

        super.handleKey(keyCode);
    }

    /**
     * A command key was pressed.
     * @param keyCode the key
     */
    protected void handleKeyAction(int keyCode) {
        if (keyCode == -1) {
            moveSelection(false);
        } else if (keyCode == -6) {
            moveSelection(true);
        }

        super.handleKeyAction(keyCode);
    }

    /**
     * A key was released.
     * @param keyCode the key
     */
    protected final void handleKeyReleased(int keyCode) {
        super.handleKeyReleased(keyCode);
    }

    protected void onPointerPressed(int x, int y) {
        if (Log.isInfoEnabled()) {
            Log.info("TwibbleDeviceScreen pointerPressed: " + x + ", " + y);
        }
        pointerX = x;
        pointerY = y;

        int index = findItemAt(x, y);
        // A tap outside every item sets the selection to -1.
        selectedIndex = index;
        super.onPointerPressed(x, y);
    }

    protected void onPointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        super.onPointerDragged(x, y);
    }

    protected void onPointerReleased(int x, int y) {
        if (Log.isInfoEnabled()) {
            Log.info("TwibbleDeviceScreen pointerReleased: " + x + ", " + y);
        }
        pointerX = x;
        pointerY = y;
        super.onPointerReleased(x, y);
    }
}
