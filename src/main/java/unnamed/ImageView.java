/*
 * Widget that draws one Image, either set directly or loaded from a resource path. The image is
 * placed horizontally by the widget's alignment and centered vertically. Both setters invalidate
 * the widget so the layout is recomputed. computeSize throws IllegalStateException until an image
 * is present.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageView extends Widget {
    private Image image;

    public ImageView() {
    }

    public final void setImage(Image image) {
        this.image = image;
        this.invalidate();
    }

    public final void loadImage(String path) throws IOException {
        this.image = Image.createImage(path);
        this.invalidate();
    }

    protected final void paintItem(Graphics g, Theme theme, int width,
            int height, boolean hasFocus) {
        if (image != null) {
            final int align = this.getAlignment();
            final int anchor = align | Graphics.TOP;
            // Example: a row height of 100 and a 60 pixel image give y = 20. An image taller than
            // the row gets a negative y and starts above the row's top.
            final int y = (height - image.getHeight()) / 2;
            // x is the anchor point that matches the alignment bits: HCENTER centers the image on
            // width / 2, and RIGHT ends it at width.
            final int x =
                (align == Graphics.LEFT)?
                    0: ((align == Graphics.HCENTER) ? width / 2 : width); 

            g.drawImage(image, x, y, anchor);
        }        
    }

    protected final int[] computeSize(Theme theme, int width, int height) {
        if (image == null) {
            throw new IllegalStateException();
        } else {
            return new int[] { image.getWidth(), image.getHeight() };
        }
    }
}
