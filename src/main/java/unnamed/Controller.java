/*
 * A selectable row that draws its label above the chosen option, kept as a list of option strings
 * and a selected index. Key code -8 or any pointer press builds a BaseForm on the row's navigator,
 * adds one TabAction per option (this row, the option text, its index) and shows it. selectTab
 * applies a choice and repaints.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Choice row: a label above the chosen option; fire opens a menu of all options.
 */
public final class Controller extends Widget {

    private String label = "";
    private Vector options = new Vector();
    /**
     * Index into options, 0 until select is called; select keeps it within the range.
     */
    private int selection;

    public final void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public final void addOption(String option) {
        options.addElement(option);
        invalidate();
    }

    /**
     * @throws IndexOutOfBoundsException for an index outside the options
     */
    public final void select(int index) {
        if (index < 0 || index >= options.size()) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        // Only stores the index. Nothing is repainted or invalidated here, so selectTab adds the
        // repaint.
        selection = index;
    }

    public final int getSelection() {
        return selection;
    }

    /** Chosen from the option menu. */
    public final void selectTab(int index) {
        select(index);
        repaint();
    }

    /** The screen this row is shown on. */
    public final Navigator getNavigator() {
        return getOwner();
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void handleKey(int keyCode) {
        if (keyCode == -8) {
            openMenu();
        }
    }

    public final void handlePointer(int x, int y) {
        openMenu();
    }

    private void openMenu() {
        BaseForm menu = new BaseForm(label, getNavigator());
        for (int i = 0; i < options.size(); i++) {
            menu.pushHandler(new TabAction(this, (String) options.elementAt(i), i));
        }
        menu.selectIndex(selection);
        menu.show();
    }

    protected final void paintItem(Graphics g, Theme theme, int width, int height, boolean selected) {
        Font font = theme.getFont();
        g.setColor(selected ? theme.getSeparatorColor() : theme.getTextColor());
        g.fillRect(0, 0, width, height);
        g.setColor(theme.getBorderColor());
        g.setFont(font);
        g.drawString(label, 2, 2, Graphics.LEFT | Graphics.TOP);
        g.setFont(theme.getBoldFont());
        // The size check keeps elementAt from throwing on a row with no options, which then shows
        // just " >".
        String value = options.size() > 0 ? (String) options.elementAt(selection) : "";
        g.drawString(value + " >", 6, 4 + font.getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    protected final int[] computeSize(Theme theme, int width, int height) {
        // The label line and the value line plus 8 pixels of padding, so a 14-pixel font and a
        // 16-pixel bold font give a row 38 high.
        return new int[] {width, theme.getFont().getHeight() + theme.getBoldFont().getHeight() + 8};
    }
}
