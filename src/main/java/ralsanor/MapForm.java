/*
 * Full-screen map view for a location string. The constructor fetches a map at zoom 4 right away,
 * and '*' and '#' fetch it again at a zoom from 1 to 12. fetchMap makes two HTTP requests: first
 * for a text response from which extractMapLocation cuts the image address, then for the PNG
 * itself. The result goes into mapImage, which paintItems draws with the label. The closing soft
 * key shuts any open connection and returns to the tweet pager.
 */
package ralsanor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Log;
import unnamed.MenuFilter;
import unnamed.Navigator;
import unnamed.TweetPager;

/**
 * The Class MapForm.
 */
public final class MapForm extends Navigator {
	private Image mapImage = null;
	private String location;
	/**
	 * True only until the first fetch ends. While true, paintItems shows a preparing note instead
	 * of the label and zoom hints.
	 */
	private boolean loading;
	private int zoom;
	private String label;
	private String mapLocationUri;
	/**
	 * Connection and stream of the request in progress. closeConnections shares them, so they are
	 * closed after every fetch and when leaving the map.
	 */
	private HttpConnection connection = null;
	private InputStream is = null;

	public MapForm(String theLocation, String theLabel) {
		setTitle("Map");
		label = theLabel;
		location = theLocation;
		loading = true;
		mapImage = null;
		setSoftKeys("Back", "");
		// With the action set off the left side, only onRightSoftKey closes the map.
		setActionOnLeft(false);
		zoom = 4;
		if (Log.isDebugEnabled()) {
			Log.debug("TwibbleForm map: " + theLocation + " " + theLabel);
		}
		fetchMap();
	}

	private void zoomTo(int z) {
		zoom = z;
		if (Log.isDebugEnabled()) {
			Log.debug("Get map " + z);
		}
		// Without a usable location no request is made and the map is cleared, so paintItems shows
		// "no map available."
		if (location != null && !location.equals("") && !location.equals("<unknown>")) {
			fetchMap();
		} else {
			mapImage = null;
		}
	}

	protected void onLeftSoftKey() {
		// Only one soft key closes the map, chosen by isActionOnLeft.
		if (isActionOnLeft()) {
			closeAndReturn();
		}
	}

	protected void onRightSoftKey() {
		if (!isActionOnLeft()) {
			closeAndReturn();
		}
	}

	private void closeAndReturn() {
		closeConnections();
		TweetPager.getInstance().refresh(null);
	}

	/**
	 * Zooms in with '*' and out with '#'.
	 */
	public void handleKey(int keyCode) {
		if (keyCode == Canvas.KEY_STAR) {
			// zoom is clamped to 1..12 before fetching again, so '*' at 1 stays at 1 and '#' at 12
			// stays at 12.
			zoom--;
			if (zoom <= 0) {
				zoom = 1;
			}
			zoomTo(zoom);
		} else if (keyCode == Canvas.KEY_POUND) {
			zoom++;
			if (zoom > 12) {
				zoom = 12;
			}
			zoomTo(zoom);
		} else {
			super.handleKey(keyCode);
		}
	}

	protected void paintItems(Graphics g) {
		// Draw black background
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getViewHeight());
		if (mapImage != null) {
			setTitle(label + " in map");
			// Draw map image
			g.drawImage(mapImage, getContentWidth() / 2, getViewHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			// Draw note
			g.setColor(0xe41b5b);
			if (loading) {
				g.drawString("preparing map ...", getContentWidth() / 2, getViewHeight() / 2 + 24,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString(label.trim(), getContentWidth() / 2, getViewHeight() / 2 + 7,
						Graphics.TOP | Graphics.HCENTER);
				g.drawString("* in", 0, getViewHeight(), Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("out #", getContentWidth(), getViewHeight(), Graphics.RIGHT
						| Graphics.BOTTOM);
			}
		} else {
			setTitle("No map");
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getViewHeight());
			g.setColor(0x7fffff);
			g.drawString("no map available.", getContentWidth() / 2, getViewHeight() / 2 + 24,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Closes the stream before the connection and nulls each field, so calling it again after
	 * fetchMap's own closes does nothing more.
	 */
	private void closeConnections() {
		try {
			if (is != null) {
				is.close();
				is = null;
			}
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (Exception ex) {
			Log.error("YahooGetMap getMap finally "
					+ ex.getMessage());
		}
	}

	/**
	 * Fetches the map image for the current location and zoom level.
	 */
	private void fetchMap() {
		try {
			String yahooUri = "http://local.yahooapis.com/MapsService/V1/mapImage"
					+ "?appid=YOUR_APP_ID"
					+ "&location=" + MenuFilter.encode(location)
					+ "&image_height=" + getViewHeight()
					+ "&image_width=" + getContentWidth()
					+ "&zoom=" + zoom;
			if (Log.isInfoEnabled()) {
				Log.info("YahooGetMap yahooUri: " + yahooUri);
			}
			connection = (HttpConnection) Connector.open(yahooUri,
					Connector.READ_WRITE);
			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("User-Agent", TwibbleMIDlet
					.getInstance().getUserAgent());
			int code;
			code = connection.getResponseCode();
			if (Log.isInfoEnabled()) {
				Log.info("YahooGetMap getMap: status: " + code);
			}
			if (code == HttpConnection.HTTP_OK) {
				// len is only logged. The body is read byte by byte until end of stream, so a
				// missing length (-1) still works.
				int len = (int) connection.getLength();
				int actual = 0;
				if (Log.isInfoEnabled()) {
					Log.info("YahooGetMap getMap: bytes to read: "
							+ len);
				}
				is = connection.openInputStream();
				ByteArrayOutputStream yahooStream = new ByteArrayOutputStream();
				String yahooResponse;
				while ((actual = is.read()) != -1) {
					yahooStream.write(actual);
				}
				yahooResponse = yahooStream.toString();
				is.close();
				connection.close();
				// The first response is text describing the map. The image address is cut from it
				// and then requested with a PNG Accept header.
				mapLocationUri = extractMapLocation(yahooResponse);
				if (Log.isInfoEnabled()) {
					Log.info("YahooGetMap mapLocationUri: "
							+ mapLocationUri);
				}
				connection = (HttpConnection) Connector.open(mapLocationUri,
						Connector.READ_WRITE);
				connection.setRequestMethod(HttpConnection.GET);
				connection.setRequestProperty("Accept",
						"image/png");
				connection.setRequestProperty("User-Agent", TwibbleMIDlet
						.getInstance().getUserAgent());
				if (((code = connection.getResponseCode()) == HttpConnection.HTTP_OK)) {
					is = connection.openDataInputStream();
					mapImage = Image.createImage(is);
					if (Log.isDebugEnabled()) {
						Log.debug("YahooGetMap getMap: map read from HTTP stream");
					}
					is.close();
				} else {
					Log.error("YahooGetMap getMap: map read from HTTP stream: "
							+ connection.getResponseMessage());
					mapImage = null;
				}
				connection.close();
			}
		} catch (SecurityException se) {
			// Denied network access is only logged and keeps any earlier map, so a refused zoom
			// leaves the old image on screen.
			Log.debug("getYahooMap: "
					+ se.getMessage());
		} catch (Exception ex) {
			Log.error("YahooGetMap getMap: "
					+ ex.getMessage());
			mapImage = null;
		} finally {
			closeConnections();
		}
		// Runs after both success and failure, so the first paint after any fetch shows either the
		// image with its label or the no-map text.
		loading = false;
		repaint();
	}

	private String extractMapLocation(String yahoo_response) {
		String extract = null;
		int firstUse = yahoo_response.indexOf("Error");
		// Any response that contains "Error" after its first character yields no address.
		if (firstUse > 0) {
			return null;
		}
		// End of name space between map location URL and data
		int first = yahoo_response.indexOf("XMLSchema-instance");
		if (first < 0) {
			return null;
		}
		int end = yahoo_response.indexOf("<", first);
		if (end < 0) {
			return null;
		}
		// 20 is just after XMLSchema-instance string
		extract = yahoo_response.substring(first + 18 + 2, end);
		if (Log.isDebugEnabled()) {
			Log.debug("extractMapLocation Location: "
					+ extract);
		}
		return extract;
	}
	
}
