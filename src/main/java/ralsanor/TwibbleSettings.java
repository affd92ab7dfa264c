package ralsanor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Log;
import unnamed.TokenPair;

/**
 * All settings of the MIDlet, kept in record 1 of one record store. loadSettings reads them once;
 * every setter writes the whole record again. Getters never return null.
 */
public class TwibbleSettings
{
	/**
	 * Name of the record store; settings saved under another name are not found by loadSettings.
	 */
	private static final String STORE_NAME = "twibble";
	// Layout version of the record; a record of another version is ignored and defaults are kept.
	private static final int FORMAT_VERSION = 1;

	private String username;
	private String password;
	private String server;
	private String checkInterval;
	private int maxTweets;
	private String template1;
	private String template2;
	private String template3;
	private int profilePicsSize;
	private boolean jumpToStart;
	private int vibrateMode;
	private String themeName;
	private boolean configured;
	private TokenPair oauthToken;
	private String browserPath;
	private boolean browsing;
	// Handed out by getRecentSearches and changed in place by the pager, so it is never replaced.
	private final Vector recentSearches = new Vector();

	public TwibbleSettings()
	{
		// Defaults come first, so the getters never return null, even if loadSettings is never
		// called or fails.
		setDefaults();
	}

	private void setDefaults()
	{
		username = "";
		password = "";
		server = "";
		checkInterval = "5";
		maxTweets = 60;
		template1 = "";
		template2 = "";
		template3 = "";
		profilePicsSize = 0;
		jumpToStart = false;
		vibrateMode = 0;
		themeName = OAuthConfig.themes[0];
		configured = false;
		oauthToken = new TokenPair();
		browserPath = "/";
		browsing = false;
		// Cleared in place, not replaced, so a Vector already returned by getRecentSearches stays
		// the live list.
		synchronized (recentSearches)
		{
			recentSearches.removeAllElements();
		}
	}

	/**
	 * Reads record 1 of the store, creating the store if it is missing. An empty store, or any
	 * failure (logged), leaves the defaults.
	 */
	public synchronized void loadSettings()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(STORE_NAME, true);
			// Returning here still runs the finally block, which closes the store opened above.
			if (store.getNumRecords() == 0)
			{
				if (Log.isDebugEnabled())
				{
					Log.debug("TwibbleSettings: no stored settings, using defaults");
				}
				return;
			}
			// Only record 1 is read; save keeps all the settings there.
			byte[] data = store.getRecord(1);
			if (data == null)
			{
				return;
			}
			// A short or foreign record can fail halfway through readFrom with some fields already
			// changed; the catch below then resets every field, so no mix of old and new values
			// remains.
			readFrom(new DataInputStream(new ByteArrayInputStream(data)));
			if (Log.isDebugEnabled())
			{
				Log.debug("TwibbleSettings: settings loaded");
			}
		}
		catch (Exception e)
		{
			Log.logWithException("TwibbleSettings: cannot load settings", e);
			setDefaults();
		}
		finally
		{
			close(store);
		}
	}

	private void readFrom(DataInputStream in) throws IOException
	{
		// The version is checked before any field is assigned.
		int version = in.readInt();
		if (version != FORMAT_VERSION)
		{
			throw new IOException("unknown settings format " + version);
		}
		// Fields are read in exactly the order writeTo writes them; any change to either order or
		// to a field's type needs a new FORMAT_VERSION.
		username = in.readUTF();
		password = in.readUTF();
		server = in.readUTF();
		checkInterval = in.readUTF();
		maxTweets = in.readInt();
		template1 = in.readUTF();
		template2 = in.readUTF();
		template3 = in.readUTF();
		profilePicsSize = in.readInt();
		jumpToStart = in.readBoolean();
		vibrateMode = in.readInt();
		themeName = in.readUTF();
		configured = in.readBoolean();
		String token = in.readUTF();
		String tokenSecret = in.readUTF();
		String userId = in.readUTF();
		String screenName = in.readUTF();
		// writeTo stores null slots as empty strings, so the token read back holds empty strings,
		// not nulls.
		oauthToken = new TokenPair(token, tokenSecret, userId, screenName);
		browserPath = in.readUTF();
		browsing = in.readBoolean();
		int count = in.readInt();
		// Terms go into a local vector first, so the lock on recentSearches is not held while
		// reading.
		Vector terms = new Vector();
		for (int i = 0; i < count; i++)
		{
			terms.addElement(in.readUTF());
		}
		synchronized (recentSearches)
		{
			recentSearches.removeAllElements();
			for (int i = 0; i < terms.size(); i++)
			{
				recentSearches.addElement(terms.elementAt(i));
			}
		}
	}

	private void writeTo(DataOutputStream out) throws IOException
	{
		// writeUTF throws for a null string and for one over 65535 encoded bytes; that is why the
		// token slots go through notNull.
		out.writeInt(FORMAT_VERSION);
		out.writeUTF(username);
		out.writeUTF(password);
		out.writeUTF(server);
		out.writeUTF(checkInterval);
		out.writeInt(maxTweets);
		out.writeUTF(template1);
		out.writeUTF(template2);
		out.writeUTF(template3);
		out.writeInt(profilePicsSize);
		out.writeBoolean(jumpToStart);
		out.writeInt(vibrateMode);
		out.writeUTF(themeName);
		out.writeBoolean(configured);
		out.writeUTF(notNull(oauthToken.getToken()));
		out.writeUTF(notNull(oauthToken.getTokenSecret()));
		out.writeUTF(notNull(oauthToken.getUserId()));
		out.writeUTF(notNull(oauthToken.getScreenName()));
		out.writeUTF(browserPath);
		out.writeBoolean(browsing);
		// The pager pads the vector with nulls; only the real terms are kept.
		Vector terms = new Vector();
		synchronized (recentSearches)
		{
			// Copied under the vector's lock, so the pager cannot change it between size() and
			// elementAt().
			for (int i = 0; i < recentSearches.size(); i++)
			{
				Object term = recentSearches.elementAt(i);
				if (term != null)
				{
					terms.addElement(term.toString());
				}
			}
		}
		// The count is that of the non-null terms only, matching the loop in readFrom.
		out.writeInt(terms.size());
		for (int i = 0; i < terms.size(); i++)
		{
			out.writeUTF((String) terms.elementAt(i));
		}
	}

	/**
	 * Writes all settings into record 1, adding it when the store has none yet. A failure is
	 * logged; the values in memory stay.
	 */
	private synchronized void save()
	{
		RecordStore store = null;
		try
		{
			// The record bytes are built before the store is opened, so a failure in writeTo
			// leaves the store unopened and unchanged.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			writeTo(out);
			out.flush();
			byte[] data = bytes.toByteArray();

			store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() == 0)
			{
				// In a newly created store the first record added gets ID 1, the one loadSettings
				// reads.
				store.addRecord(data, 0, data.length);
			}
			else
			{
				try
				{
					store.setRecord(1, data, 0, data.length);
				}
				catch (InvalidRecordIDException e)
				{
					// record 1 was deleted; loadSettings reads record 1 only, so start afresh
					close(store);
					// Cleared so the finally block does not close the store twice; the store must
					// be closed first, because deleteRecordStore refuses an open store.
					store = null;
					RecordStore.deleteRecordStore(STORE_NAME);
					// The recreated store is empty, so this addRecord gets ID 1 again.
					store = RecordStore.openRecordStore(STORE_NAME, true);
					store.addRecord(data, 0, data.length);
				}
			}
			if (Log.isTraceEnabled())
			{
				Log.trace("TwibbleSettings: settings saved");
			}
		}
		catch (Exception e)
		{
			Log.logWithException("TwibbleSettings: cannot save settings", e);
		}
		finally
		{
			close(store);
		}
	}

	/**
	 * Takes null; close failures are only logged, so a finally block never throws.
	 */
	private static void close(RecordStore store)
	{
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch (RecordStoreException e)
			{
				Log.logWithException("TwibbleSettings: cannot close store", e);
			}
		}
	}

	/**
	 * Null becomes the empty string.
	 */
	private static String notNull(String s)
	{
		if (s == null)
		{
			return "";
		}
		return s;
	}

	/**
	 * Returns the number in the text, or -1 when it is not a non-negative integer.
	 */
	private static int parseNonNegative(String text)
	{
		if (text == null)
		{
			return -1;
		}
		try
		{
			// Surrounding spaces are allowed: " 15 " gives 15; "-3", "abc" and numbers past the
			// int range give -1.
			int n = Integer.parseInt(text.trim());
			if (n >= 0)
			{
				return n;
			}
		}
		catch (NumberFormatException e)
		{
		}
		return -1;
	}

	public synchronized String getUsername()
	{
		return username;
	}

	/**
	 * Each setter assigns under the lock and saves outside it; save is synchronized itself and
	 * writes the values current when it runs.
	 */
	public void setUsername(String username)
	{
		synchronized (this)
		{
			this.username = notNull(username);
		}
		save();
	}

	public synchronized String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		synchronized (this)
		{
			this.password = notNull(password);
		}
		save();
	}

	/**
	 * The API root, e.g. "https://api.twitter.com"; empty until set in Options.
	 */
	public synchronized String getServer()
	{
		return server;
	}

	public void setServer(String server)
	{
		synchronized (this)
		{
			this.server = notNull(server);
		}
		save();
	}

	/**
	 * Minutes between automatic updates as text, "0" for never.
	 */
	public synchronized String getCheckInterval()
	{
		return checkInterval;
	}

	/**
	 * Takes the text of Options; text that is not a non-negative integer keeps the old value.
	 */
	public void setCheckInterval(String text)
	{
		int minutes = parseNonNegative(text);
		if (minutes < 0)
		{
			Log.warn("TwibbleSettings: invalid check interval " + text);
			return;
		}
		synchronized (this)
		{
			// Stored in normal form: " 07" becomes "7".
			this.checkInterval = String.valueOf(minutes);
		}
		save();
	}

	public synchronized int getMaxTweets()
	{
		return maxTweets;
	}

	/**
	 * Takes the text of Options; text that is not a positive integer keeps the old value.
	 */
	public void setMaxTweets(String text)
	{
		int max = parseNonNegative(text);
		// Zero is refused, as is bad text, which parseNonNegative reports as -1.
		if (max <= 0)
		{
			Log.warn("TwibbleSettings: invalid max tweets " + text);
			return;
		}
		synchronized (this)
		{
			this.maxTweets = max;
		}
		save();
	}

	public synchronized String getTemplate1()
	{
		return template1;
	}

	public void setTemplate1(String template)
	{
		synchronized (this)
		{
			this.template1 = notNull(template);
		}
		save();
	}

	public synchronized String getTemplate2()
	{
		return template2;
	}

	public void setTemplate2(String template)
	{
		synchronized (this)
		{
			this.template2 = notNull(template);
		}
		save();
	}

	public synchronized String getTemplate3()
	{
		return template3;
	}

	public void setTemplate3(String template)
	{
		synchronized (this)
		{
			this.template3 = notNull(template);
		}
		save();
	}

	/**
	 * Size of the profile pictures in pixels; 10 or less means no pictures.
	 */
	public synchronized int getProfilePicsSize()
	{
		return profilePicsSize;
	}

	public void setProfilePicsSize(int size)
	{
		// Zero is allowed.
		if (size < 0)
		{
			Log.warn("TwibbleSettings: invalid profile pics limit " + size);
			return;
		}
		synchronized (this)
		{
			this.profilePicsSize = size;
		}
		save();
	}

	public synchronized boolean isJumpToStart()
	{
		return jumpToStart;
	}

	public void setJumpToStart(boolean jump)
	{
		synchronized (this)
		{
			this.jumpToStart = jump;
		}
		save();
	}

	/**
	 * 0 never, 1 on new mentions or direct messages, 2 on all new tweets.
	 */
	public synchronized int getVibrateMode()
	{
		return vibrateMode;
	}

	public void setVibrateMode(int mode)
	{
		if (mode < 0 || mode > 2)
		{
			Log.warn("TwibbleSettings: invalid vibrate mode " + mode);
			return;
		}
		synchronized (this)
		{
			this.vibrateMode = mode;
		}
		save();
	}

	/**
	 * One of OAuthConfig.themes.
	 */
	public synchronized String getThemeName()
	{
		return themeName;
	}

	/**
	 * Index into OAuthConfig.themes; an index outside it keeps the old theme.
	 */
	public void setThemeIndex(int index)
	{
		if (index < 0 || index >= OAuthConfig.themes.length)
		{
			Log.warn("TwibbleSettings: invalid theme index " + index);
			return;
		}
		synchronized (this)
		{
			this.themeName = OAuthConfig.themes[index];
		}
		save();
	}

	/**
	 * True after a successful sign-in; Options clears it when the account settings are saved.
	 */
	public synchronized boolean isConfigured()
	{
		return configured;
	}

	public void setConfigured(boolean configured)
	{
		synchronized (this)
		{
			this.configured = configured;
		}
		save();
	}

	/**
	 * The stored OAuth access token and secret, user id and screen name; slots never set are empty
	 * strings.
	 */
	public synchronized TokenPair getOAuthToken()
	{
		return oauthToken;
	}

	public void setOAuthToken(TokenPair token)
	{
		synchronized (this)
		{
			if (token == null)
			{
				this.oauthToken = new TokenPair();
			}
			else
			{
				// A new TokenPair is kept rather than the argument, with null slots made empty
				// strings for writeTo.
				this.oauthToken = new TokenPair(notNull(token.getToken()),
					notNull(token.getTokenSecret()), notNull(token.getUserId()),
					notNull(token.getScreenName()));
			}
		}
		save();
	}

	/**
	 * Folder the file browser opened last, "/" by default.
	 */
	public synchronized String getBrowserPath()
	{
		return browserPath;
	}

	public void setBrowserPath(String path)
	{
		synchronized (this)
		{
			// Null or empty falls back to the root "/".
			if (path == null || path.length() == 0)
			{
				this.browserPath = "/";
			}
			else
			{
				this.browserPath = path;
			}
		}
		save();
	}

	public void setBrowsing(boolean browsing)
	{
		synchronized (this)
		{
			this.browsing = browsing;
		}
		save();
	}

	/**
	 * The recent search terms, always the same Vector; callers change it in place and it is saved
	 * with the next setter call, null entries left out.
	 */
	public Vector getRecentSearches()
	{
		// Lock the returned Vector while changing it, because writeTo reads it under that lock;
		// changes reach the store only when a setter next saves.
		return recentSearches;
	}
}
