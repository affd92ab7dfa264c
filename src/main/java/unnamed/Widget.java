package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything shown as a row of a screen: it remembers the screen that painted it last,
 * is laid out through measure and painted translated and clipped to its own area.
 */
public abstract class Widget {

    private Navigator owner;
    private int alignment = Graphics.LEFT;
    private boolean focused;
    private boolean visible;
    /** Height from the last measure */
    private int contentHeight;

    /**
     * Paints the widget at x, y of the owner's graphics, clipped to w by h.
     */
    public final void paint(Graphics g, Theme theme, Navigator owner, int x, int y, int w, int h,
            boolean selected) {
        // Recorded on every paint. Until the first paint, repaint does nothing and getOwner is
        // null.
        this.owner = owner;
        // Focus callbacks fire only on a change, and before the content is painted.
        if (selected != focused) {
            focused = selected;
            if (selected) {
                onFocused();
            } else {
                onUnfocused();
            }
        }
        // The caller's clip is saved so it can be put back exactly after this widget's narrower
        // clip.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.translate(x, y);
        g.clipRect(0, 0, w, h);
        // Translation and clip are undone in finally. A throwing paintItem then does not shift or
        // crop the rows painted after it on the same Graphics.
        try {
            paintItem(g, theme, w, h, selected);
        } finally {
            g.translate(-x, -y);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /** Paints the content, with 0,0 at the widget's top left corner. */
    protected abstract void paintItem(Graphics g, Theme theme, int width, int height, boolean selected);

    /** Size for the given width: {width, height}. */
    protected int[] computeSize(Theme theme, int width, int height) {
        return new int[] {width, theme.getRowHeight()};
    }

    /** Lays the widget out and keeps its height. */
    protected int[] measure(Theme theme, int width, int height) {
        // contentHeight is 0 until the first measure and follows the latest one.
        int[] size = computeSize(theme, width, height);
        contentHeight = size[1];
        return size;
    }

    public int getPreferredHeight() {
        return contentHeight;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    /** Drops the owner's layout, so the next paint measures again. */
    protected void invalidate() {
        // Only a TweetListScreen owner has a layout to drop; for any other owner this does
        // nothing.
        if (owner instanceof TweetListScreen) {
            ((TweetListScreen) owner).invalidateLayout();
        }
    }

    public void repaint() {
        if (owner != null) {
            owner.repaint();
        }
    }

    public final Navigator getOwner() {
        return owner;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public boolean isSelectable() {
        return false;
    }

    /** A key pressed while this widget is selected. */
    public void handleKey(int keyCode) {
    }

    /** A tap on this widget. */
    public void handlePointer(int x, int y) {
    }

    public final void setVisible(boolean visible) {
        // onShown and onHide fire only when visibility actually changes; a new widget starts
        // hidden.
        if (visible != this.visible) {
            this.visible = visible;
            if (visible) {
                onShown();
            } else {
                onHide();
            }
        }
    }

    protected void onShown() {
    }

    protected void onHide() {
    }

    protected void onFocused() {
    }

    protected void onUnfocused() {
    }
}
