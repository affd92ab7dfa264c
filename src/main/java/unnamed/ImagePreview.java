/*
 * Screen that shows a placeholder status line, downloads one image over HTTP when run, and
 * replaces the placeholder with the decoded image. Depending on isActionOnLeft, each soft key
 * either returns to the navigator or asks the platform to open linkUrl. run does blocking network
 * I/O, changes the item list and then repaints. The fields it reads are all set in the
 * constructor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ralsanor.TwibbleMIDlet;

final public class ImagePreview extends TweetListScreen implements Runnable {
    private Navigator navigator;
    private String imageUrl;
    private String linkUrl;
    private WrappedText status;
    
    
    public ImagePreview(Navigator navigator, final String imageUrl, final String linkUrl) {
        this.navigator = navigator;
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;

        final Panel panel = new Panel(0);
        this.addItem(panel);
        // Example: a content width of 240 gives a panel value of 240 / 2 - 32 = 88.
        panel.setValue(this.getContentWidth() / 2 - 32);

        this.status = new WrappedText();
        this.status.setText("loading thumb ...");
        this.status.setAlignment(Graphics.HCENTER);
        this.addItem(status);

        this.setTitle("twibble previewer");
        
        
        // The labels are given in back-then-browser order; the soft key handlers decide which
        // physical key performs each one.
        this.setSoftKeys("back", "show in browser");
    }
    
    /**
     * Which soft key means back depends on isActionOnLeft; the other key opens linkUrl.
     */
    protected final void onLeftSoftKey() {
        if (this.isActionOnLeft()) {
            this.navigator.show();
        } else {
            try {
                TwibbleMIDlet.getInstance().platformRequest(linkUrl);
            } catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();
            }
        }            
    }

    /**
     * Mirror of onLeftSoftKey, so the two keys always perform opposite actions.
     */
    protected final void onRightSoftKey() {
        if (!this.isActionOnLeft()) 
            this.navigator.show();
        else {
            try {
                // platformRequest hands the URL to the device. ConnectionNotFoundException means
                // the platform cannot handle it, and the screen then stays as it is.
                TwibbleMIDlet.getInstance().platformRequest(linkUrl);
            } catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();
            }
        }            
    }

    final public void run() {
        HttpConnection httpConnection = null;
        DataInputStream dis = null;

        if (this.imageUrl != null) {
            try {
                
                httpConnection = (HttpConnection) Connector.open(this.imageUrl,
                        Connector.READ_WRITE);

                if (httpConnection != null) {
                    int resCode = httpConnection.getResponseCode();
                    // Only a single 302 redirect is followed. A second redirect, or a 301, reaches
                    // the HTTP_OK check and nothing is shown.
                    if (resCode == HttpConnection.HTTP_MOVED_TEMP) {
                        // The first connection is closed before the redirected one replaces it.
                        final String location = httpConnection.getHeaderField("Location");
                        httpConnection.close();
                        httpConnection = (HttpConnection) Connector.open(location,
                                Connector.READ_WRITE);
                        resCode = httpConnection.getResponseCode();
                    }
                    
                    if (resCode == HttpConnection.HTTP_OK) {

                        int contentLength = (int) httpConnection.getLength();

                        // getLength returns -1 when the server sends no Content-Length header.
                        // Such responses are skipped, and the status keeps its loading text.
                        if (contentLength > 0) {
                            dis = httpConnection.openDataInputStream();
                            final Image image = Image.createImage(dis);
                            final ImageView imageView = new ImageView();
                            imageView.setImage(image);
                            imageView.setAlignment(Graphics.HCENTER);
                            // Clearing removes the panel and the status line, so the image view
                            // becomes the only item on the screen.
                            this.clear();
                            this.addItem(imageView);

                            this.repaint();

                            if (Log.isInfoEnabled())
                                Log.info("ImageDialog run: pic appended");
                        }
                    }
                } else {
                    Log.warn("ImageDialog run HTTP connection is null: "
                            + this.imageUrl);
                }
            } catch (Exception e) {
                // Any failure, including a body that createImage rejects, replaces the status text
                // with the exception's message.
                if (this.status != null)
                    this.status.setText(e.getMessage());
                Log.error("ImageDialog run: " + e.getMessage());
            } finally {
                // The connection and the stream are closed in separate try blocks, so a failure
                // closing one still lets the other close.
                try {
                    if (httpConnection != null)
                        httpConnection.close();
                } catch (Exception e) {
                    Log.error("ImageDialog run: " + e.getMessage());
                }

                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        Log.error("ImageDialog run: " + e.getMessage());
                    }
                }
            }
        } else
            Log.error("ImageDialog run: imageUri is null");
        
        if (Log.isInfoEnabled()) Log.info("ImageDialog run finished.");
    }
}
