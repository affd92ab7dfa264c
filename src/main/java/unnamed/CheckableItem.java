package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A checkable item.
 */
public final class CheckableItem extends Widget {
    
    private WrappedText label = new WrappedText();
    
    private boolean checked;
    
    
    /**
     * Set text label.
     * @param text label
     */
    public final void setText(final String text) {
        label.setText(text);
        invalidate();
    }

    /**
     * Whether the item is checked.
     * @return whether the item is checked
     */
    public final boolean isChecked() {
        return checked;
    }

    /**
     * Set checked status.
     * @param checked the new status
     */
    public final void setChecked(boolean checked) {
        this.checked = checked;
    }
    

    protected final void onFocused() {
        label.setBold(true);
        super.onFocused();
    }
    
    
    protected final void onUnfocused() {
        label.setBold(false);
        super.onUnfocused();
    }


    protected final void paintItem(
            Graphics g, 
            Theme theme, 
            int width, 
            int shiftedHeight, 
            boolean isSelected) {

        // Checkbox size is 70% of the font height
        int boxRadius = computeRowHeight(theme);

        // Checkbox top:
        int boxTop = (shiftedHeight - boxRadius) / 2;
        
        int boxPadding = 0;
        
        int boxWidth = boxRadius - boxPadding * 2;
        int boxHeight = boxRadius - boxPadding * 2;
        
        // Outer highlight ring/rectangle:
        int roundingFactor = Math.min(boxWidth / 4, 5);
        if (isSelected) {
            g.setColor(theme.getHighlightColor());
            g.drawRoundRect(0, boxTop, boxWidth - 1, boxHeight - 1, roundingFactor, roundingFactor);
        } 
        
        // Inner rectangle in normal track color
        g.setColor(theme.getTrackColor());
        g.drawRect(1, boxTop + 1, boxWidth - 2 - 1, boxHeight - 2 - 1);
        
        // Now, if set, draw the box filled with the highlight color
        int checkMargin = Math.max(2, roundingFactor /2);
        if (checked) {
            g.setColor(theme.getHighlightColor());
            int checkPadding = checkMargin + 1;
            // Reusing here the width/height of the box we already computed
            int checkWidth = boxRadius - checkPadding * 2;
            int checkHeight = boxRadius - checkPadding * 2;
            g.fillRect(checkPadding, boxTop + checkPadding, checkWidth, checkHeight);
        }

        // The label starts 1.5 box widths from the left; a 14-pixel box puts it at 21.
        int insetWidth = (int) (boxRadius * 1.5);

        // The label takes the width right of the checkbox
        int checkboxWidth = width - insetWidth;
        int contentHeight = label.measure(theme, checkboxWidth, shiftedHeight)[1];
        int contentTop = (shiftedHeight - contentHeight) / 2;
        label.paint(g, theme, getOwner(), insetWidth, contentTop, checkboxWidth, contentHeight, isSelected);
    }

    
    private static int computeRowHeight(Theme theme) {
        Font font = theme.getFont();
        int labelHeight = font.getHeight();
        return (int) (labelHeight * 0.7);
    }
    

    protected final int[] computeSize(Theme theme, int width, int height) {
        int radius = computeRowHeight(theme);

        // Measures the label at the width it is painted with, right of the 1.5 box widths inset.
        int labelWidth = width - (int) (radius * 1.5);
        int neededHeight = label.measure(theme, labelWidth, height)[1];
        
        int result = Math.max(radius, neededHeight);
        
        // If the value is uneven, add one pixel to make it even again
        result = result + (result % 2);

        return new int[]{width, result};
    }
    

    public final boolean isSelectable() {
        return true;
    }
    
        
    public final void handleKey(final int keyCode) {
        // toggle the flag
        if ((keyCode > 0) || keyCode == -8) {
            checked = !checked;
            repaint();
        }

        super.handleKey(keyCode);
    }


    public final void handlePointer(int x, int y) {
        // toggle the flag
        checked = !checked;
        repaint();

        super.handlePointer(x, y);
    }

}
