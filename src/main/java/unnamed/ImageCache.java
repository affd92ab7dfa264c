/*
 * Process-wide map from URI strings to decoded Images, created on the first getInstance call. The
 * typed accessors only narrow Hashtable's put and get to these types, and this class adds no
 * eviction.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache extends Hashtable {
    private static ImageCache instance;

    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public final void putImage(String uri, Image image) {
        super.put(uri, image);
    }

    public final Image getImage(String uri) {
        return (Image) super.get(uri);
    }

}
