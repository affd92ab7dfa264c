/*
 * Shows an optional wrapped label above a one-line value, and opens a separate TextInputBox for
 * editing when the widget gets a positive key code, the code -8 or any pointer event. textEntered,
 * the TextInputListener callback, stores a new value and repaints. The flags hold TextField
 * constraint and modifier bits that go to the editor and also steer painting: password mode masks
 * the value with asterisks, and the low constraint bits format ten-character values as phone
 * numbers.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Field showing an optional wrapped label above a single-line value; editing happens on a separate
 * TextInputBox.
 */
public final class TextInput extends Widget implements TextInputListener {

    /**
     * The label shown above the value. When it is null, measure, paint and the show and hide hooks
     * all skip it.
     */
    private WrappedText content;
    /**
     * Null means no value. paintItem then draws nothing, while getText reports an empty string.
     */
    private String text;
    private int maxLength = 128;
    /**
     * TextField.NUMERIC = phone mode, set by setPhoneMode().
     * TextField.PASSWORD = password mode
     */
    private int flags = 0;

    /**
     * A null label drops the WrappedText. Otherwise the existing one is reused and only its text
     * is replaced.
     */
    public final void setContent(String text) {
        if (text == null) {
            this.content = null;
        } else {
            if (this.content == null) {
                this.content = new WrappedText();
            }
            this.content.setText(text);
        }
    }

    public final String getText() {
        return text == null ? "" : text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setPhoneMode() {
        // Masking with CONSTRAINT_MASK keeps only the constraint bits and clears modifier bits
        // such as PASSWORD, then NUMERIC is added. Phone mode therefore also turns password
        // masking off.
        flags &= TextField.CONSTRAINT_MASK;
        flags |= TextField.NUMERIC;
    }

    public final void setPassword(boolean enabled) {
        if (enabled) {
            flags |= TextField.PASSWORD;
        } else {
            flags &= ~TextField.PASSWORD;
        }
    }

    public final void setMaxLength(int n) {
        int textLength = 0;
        if (this.text != null) {
            textLength = this.text.length();
        }
        // A longer current value is cut to the new limit, e.g. "abcdef" with n = 4 becomes "abcd".
        // A null value counts as length 0 and is left alone.
        if (n < textLength) {
            this.text = this.text.substring(0, n);
            invalidate();
        }
        this.maxLength = n;
    }

    protected final void paintItem(Graphics g, Theme theme,
            int w, int h, boolean selected) {

        int yt = 0;

        if (this.content != null) {
            this.content.setAlignment(getAlignment());
            this.content.paint(g, theme, getOwner(), 0, 0, w, h, selected);
            yt = this.content.getPreferredHeight();
            h -= yt;
        }

        if (this.text != null) {
            // The value starts 2 pixels below the label and 2 from the left, and the clip is
            // narrowed by 4 in each direction so drawing stays inside the field.
            yt += 2;
            int ht = 4;
            w -= 4;
            h -= ht;
            g.clipRect(2, yt, w, h);
            g.setColor(theme.getBorderColor());

            String s = this.text;
            if ((flags & TextField.PASSWORD) != 0) {
                final int len = this.text.length();
                final StringBuffer p = new StringBuffer(len);
                for (int i = 0; i < len; i++) {
                    p.append('*');
                }
                s = p.toString();
            } else if (((flags & 0x03) != 0) && (s.length() == 10)) {
                final StringBuffer p = new StringBuffer(15);
                p.append("(");
                p.append(s.substring(0, 3));
                p.append(") ");
                p.append(s.substring(3, 6));
                p.append("-");
                p.append(s.substring(6, 10));
                s = p.toString();
            }
            g.drawString(s, 2, yt, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final int[] measure(Theme theme, int w, int h) {
        // The height is one font line for the value, plus the label's measured height, plus 8
        // pixels of padding. The full offered width is always claimed.
        int prefHeight = theme.getFont().getHeight();
        if (this.content != null) {
            prefHeight += this.content.measure(theme, w, h)[1];
        }
        prefHeight += 8;
        return new int[]{w, prefHeight};
    }

    protected final void onShown() {
        if (this.content != null) {
            this.content.setVisible(true);
        }
        super.onShown();
    }

    protected final void onHide() {
        if (this.content != null) {
            this.content.setVisible(false);
        }
        super.onHide();
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void handleKey(int key) {
        // Positive codes and -8 open the editor. Other negative codes are ignored here.
        if (key > 0 || key == -8) {
            openEditor();
        }
    }

    public final void handlePointer(int x, int y) {
        openEditor();
    }

    private void openEditor() {
        Navigator navigator = DisplayManager.getNavigator();

        String label = this.content == null ? null :
            this.content.getText();
        // getText is used so the editor starts from an empty string when no value was set.
        String text = getText();

        final Display display = DisplayManager.getDisplay();
        // The new box is made current on the display. It is given the label text, the current
        // value, maxLength and flags.
        final TextInputBox screen = new TextInputBox(this,
                navigator, this, label, text, maxLength, flags);
        display.setCurrent(screen);
    }

    /** Takes the text of the edit box. */
    public final void textEntered(String text) {
        setText(text);
        repaint();
    }
}
