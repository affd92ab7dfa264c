package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full screen canvas with its own soft key bar. Raw soft keys go to the soft key hooks, every
 * other key to handleKey: arrows and fire as minus their game action (-1 up, -6 down, -2 left,
 * -5 right, -8 fire), the rest unchanged.
 */
public abstract class Navigator extends Canvas {

    /**
     * -6 equals a translated down arrow. Soft keys are matched on the raw code before translation,
     * so keyPressed never confuses the two.
     */
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;

    private String firstLabel;
    private String secondLabel;
    /** true: the first label and its action sit on the left soft key */
    private boolean actionOnLeft = true;

    protected Navigator() {
        // Full screen hides the system command bar; the soft key bar is painted here instead.
        setFullScreenMode(true);
    }

    public void setSoftKeys(String first, String second) {
        this.firstLabel = first;
        this.secondLabel = second;
        repaint();
    }

    public final void setActionOnLeft(boolean onLeft) {
        this.actionOnLeft = onLeft;
        repaint();
    }

    public final boolean isActionOnLeft() {
        return actionOnLeft;
    }

    /** Makes this screen the current one. */
    public void show() {
        DisplayManager.setNavigator(this);
        DisplayManager.getDisplay().setCurrent(this);
        onActivate();
        repaint();
    }

    /** Called each time the screen is shown. */
    public void onActivate() {
    }

    /**
     * On devices whose menu is the native command menu (BlackBerry) the commands go on the
     * screen itself.
     */
    protected final boolean hasFullMenu() {
        // Read on every call. A missing property gives false.
        String platform = System.getProperty("microedition.platform");
        return platform != null && (platform.startsWith("RIM") || platform.startsWith("BlackBerry"));
    }

    protected final Displayable getMenu() {
        return this;
    }

    public int getContentWidth() {
        return getWidth();
    }

    /** Height of the view above the soft key bar. */
    public final int getViewHeight() {
        return getHeight() - getSoftKeyBarHeight();
    }

    private int getSoftKeyBarHeight() {
        // One line of the theme font plus 2 pixels above and below, e.g. a 16 pixel font gives 20,
        // leaving 300 of a 320 pixel screen for the view.
        return ThemeManager.getTheme().getFont().getHeight() + 4;
    }

    /**
     * True when the rectangle overlaps the clip. Edges that only touch do not count.
     */
    protected final boolean isInClip(Graphics g, int x, int y, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        return x < clipX + g.getClipWidth() && x + w > clipX
                && y < clipY + g.getClipHeight() && y + h > clipY;
    }

    protected final void paint(Graphics g) {
        HeaderTheme theme = ThemeManager.getTheme();
        int width = getWidth();
        int viewHeight = getViewHeight();
        g.setColor(theme.getBackgroundColor());
        g.fillRect(0, 0, width, getHeight());

        // Items are clipped to the view so they cannot paint over the bar. The clip is widened
        // again for the bar.
        g.setClip(0, 0, width, viewHeight);
        paintItems(g);
        g.setClip(0, 0, width, getHeight());

        // soft key bar
        Font font = theme.getFont();
        g.setColor(theme.getHeaderColor());
        g.fillRect(0, viewHeight, width, getHeight() - viewHeight);
        g.setColor(theme.getHeaderTextColor());
        g.setFont(font);
        // The labels swap sides with actionOnLeft.
        String left = actionOnLeft ? firstLabel : secondLabel;
        String right = actionOnLeft ? secondLabel : firstLabel;
        if (left != null) {
            g.drawString(left, 2, viewHeight + 2, Graphics.LEFT | Graphics.TOP);
        }
        if (right != null) {
            g.drawString(right, width - 2, viewHeight + 2, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /** Paints the view above the soft key bar. */
    protected abstract void paintItems(Graphics g);

    protected void onLeftSoftKey() {
    }

    protected void onRightSoftKey() {
    }

    protected void handleKey(int keyCode) {
    }

    protected void handleKeyAction(int keyCode) {
    }

    protected void handleKeyReleased(int keyCode) {
    }

    protected void onPointerPressed(int x, int y) {
    }

    protected void onPointerDragged(int x, int y) {
    }

    protected void onPointerReleased(int x, int y) {
    }

    private int translateKey(int keyCode) {
        // Only negative codes are translated. Positive codes such as digits pass unchanged even
        // when they map to a game action.
        if (keyCode < 0) {
            int action = 0;
            try {
                // Codes that are not valid here throw, and are then treated as having no action.
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                // not a game key
            }
            if (action != 0) {
                // Negated so a game action never collides with a positive character code.
                return -action;
            }
        }
        return keyCode;
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == LEFT_SOFT_KEY) {
            onLeftSoftKey();
        } else if (keyCode == RIGHT_SOFT_KEY) {
            onRightSoftKey();
        } else {
            handleKey(translateKey(keyCode));
        }
    }

    protected final void keyRepeated(int keyCode) {
        // Soft keys report neither repeats nor releases.
        if (keyCode != LEFT_SOFT_KEY && keyCode != RIGHT_SOFT_KEY) {
            handleKeyAction(translateKey(keyCode));
        }
    }

    protected final void keyReleased(int keyCode) {
        if (keyCode != LEFT_SOFT_KEY && keyCode != RIGHT_SOFT_KEY) {
            handleKeyReleased(translateKey(keyCode));
        }
    }

    protected final void pointerPressed(int x, int y) {
        onPointerPressed(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        onPointerDragged(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        onPointerReleased(x, y);
    }
}
