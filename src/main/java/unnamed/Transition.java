/*
 * A selectable menu row with one label that, when triggered by key code -8 or by any tap, runs its
 * Action if it has one and otherwise shows its target screen. It is sized and painted through
 * Widget's measure and paint, so its drawing is already translated to the row's own area.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu row: runs an action, shows a screen or opens a sub-menu; fire triggers it.
 */
public final class Transition extends Widget {

    /**
     * When set, trigger runs this and never looks at screen.
     */
    private Action action;
    private Navigator screen;
    private String label;

    public Transition(Action action) {
        this.action = action;
        // The Action must be non-null here, since its label is read at once.
        this.label = action.getLabel();
    }

    public Transition(String label, Navigator screen) {
        this.label = label;
        this.screen = screen;
    }

    /**
     * @param subMenu true marks the label as leading to a further menu
     */
    public Transition(BaseForm menu, boolean subMenu) {
        this.screen = menu;
        // The " ..." suffix marks a row that opens a further menu, e.g. a form titled "Searches"
        // gives the row "Searches ...".
        this.label = subMenu ? menu.getTitle() + " ..." : menu.getTitle();
    }

    /**
     * Needs either action or screen to be set, which only the constructor chosen decides.
     */
    public final void trigger() {
        if (action != null) {
            action.execute();
        } else {
            screen.show();
        }
    }

    public final boolean isSelectable() {
        return true;
    }

    /**
     * Only key code -8 triggers the row; any other key is ignored here.
     */
    public final void handleKey(int keyCode) {
        if (keyCode == -8) {
            trigger();
        }
    }

    public final void handlePointer(int x, int y) {
        // A tap anywhere on the row triggers it; the coordinates are not used.
        trigger();
    }

    protected final void paintItem(Graphics g, Theme theme, int width, int height, boolean selected) {
        Font font = selected ? theme.getBoldFont() : theme.getFont();
        g.setColor(selected ? theme.getSelectedBackground() : theme.getTextColor());
        g.fillRect(0, 0, width, height);
        g.setColor(selected ? theme.getSelectedHighlight() : theme.getBorderColor());
        g.setFont(font);
        // The label sits 4 pixels in and is centred vertically, e.g. a row 20 high with a 14 high
        // font puts its top at y 3.
        g.drawString(label, 4, (height - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    }

    protected final int[] computeSize(Theme theme, int width, int height) {
        // The height ignores the height passed in: always the theme's bold row height plus 4, at
        // the full given width.
        return new int[] {width, theme.getBoldRowHeight() + 4};
    }
}
