// Part of the API server stand-in (apistub): the generated placeholder images it serves instead
// of real profile pictures, photos and maps (plain colours, headless java.awt + javax.imageio).
package apistub;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Images {
    private Images() {
    }

    private static Color colorOf(String name, float saturation, float brightness) {
        float hue = (name.hashCode() & 0xffff) / 65536f;
        return Color.getHSBColor(hue, saturation, brightness);
    }

    /** A solid colour chosen by name, with a darker border. */
    static BufferedImage placeholder(String name, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color fill = colorOf(name, 0.55f, 0.9f);
        g.setColor(fill.darker().darker());
        g.fillRect(0, 0, width, height);
        int border = Math.max(1, Math.min(width, height) / 16);
        g.setColor(fill);
        g.fillRect(border, border, width - 2 * border, height - 2 * border);
        g.dispose();
        return img;
    }

    /** A map-like picture: a grid that gets finer with the zoom level and a marker in the middle. */
    static BufferedImage map(String location, int width, int height, int zoom) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The location only picks the background colour through its hash; nothing of the real
        // place is drawn, unlike a real map service, whose picture shows the area around that
        // location.
        g.setColor(colorOf(location, 0.2f, 0.95f));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0x9a9a9a));
        int step = Math.max(4, 96 / Math.max(1, zoom));
        for (int x = (width / 2) % step; x < width; x += step) {
            g.drawLine(x, 0, x, height);
        }
        for (int y = (height / 2) % step; y < height; y += step) {
            g.drawLine(0, y, width, y);
        }
        g.setColor(new Color(0xd02020));
        g.setStroke(new BasicStroke(3));
        g.drawOval(width / 2 - 6, height / 2 - 6, 12, 12);
        g.fillOval(width / 2 - 2, height / 2 - 2, 5, 5);
        g.dispose();
        return img;
    }

    /** The image scaled down to fit max x max (kept when it already fits). */
    static BufferedImage thumbnail(BufferedImage src, int max) {
        int w = src.getWidth();
        int h = src.getHeight();
        if (w <= max && h <= max) {
            return src;
        }
        double scale = Math.min((double) max / w, (double) max / h);
        int tw = Math.max(1, (int) Math.round(w * scale));
        int th = Math.max(1, (int) Math.round(h * scale));
        BufferedImage img = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(src.getScaledInstance(tw, th, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
        g.dispose();
        return img;
    }

    /** The image in the given ImageIO format ("png", "jpeg", "gif"). */
    static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(img, format, out)) {
                throw new IllegalStateException("no ImageIO writer for " + format);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The decoded image, or null when the bytes are no image ImageIO can read. */
    static BufferedImage decode(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            return null;
        }
    }
}
