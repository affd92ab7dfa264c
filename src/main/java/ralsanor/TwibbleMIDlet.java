/*
 * Serves as the MIDlet entry point and as a process-wide singleton reached through getInstance.
 * startApp sets up the display, settings and tweet pager only on its first run. It then shows a
 * TimelineLoader when the settings are not configured, or else the first page while starting the
 * AutoUpdater. The class also answers device checks from system properties, holds the GPS thread
 * and the coordinates set from outside, and builds the title and user agent from MIDlet
 * properties.
 */
package ralsanor;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AutoUpdater;
import unnamed.Log;
import unnamed.TweetPager;
import unnamed.DisplayManager;

public class TwibbleMIDlet extends MIDlet
{
	private String twibbleName = null;
	private String twibbleVersion = null;
	private GpsThread gpsThread = null;
	private TwibbleSettings settings = null;
	private double latitude;
	private double longitude;
	/**
	 * Set by the constructor; getInstance returns null until the MIDlet has been constructed.
	 */
	private static TwibbleMIDlet instance;
	/**
	 * Being non-null marks that startup has run, since startApp is called again each time the app
	 * resumes.
	 */
	private TweetPager tweetStore = null;
	private String platform;

	public static TwibbleMIDlet getInstance()
	{
		return instance;
	}

	public TwibbleMIDlet()
	{
		instance = this;
	}

	protected void pauseApp()
	{
		if (Log.isDebugEnabled())
		{
			Log.debug("pausing app");
		}
		return;
	}

	protected void startApp()
	{
		// Later calls to startApp, such as on resume, only log.
		if (this.tweetStore == null)
		{
			DisplayManager.init(this);

			platform = System.getProperty("microedition.platform");
			if (platform != null && Log.isDebugEnabled())
			{
				String profiles = System.getProperty("microedition.profiles");
				Log.debug("TwibbleMIDlet: running on "+platform);
				Log.debug("TwibbleMIDlet: profiles "+profiles);
			}

			// Settings supplied earlier through setTwibbleSettings are kept and not loaded again.
			if (settings == null)
			{
				settings = new TwibbleSettings();
				settings.loadSettings();
			}

			if (Log.isTraceEnabled())
			{
				Log.trace("startApp: creating tweet list");
			}
			
			tweetStore = TweetPager.getInstance();
			
			if (!settings.isConfigured())
			{
				TimelineLoader loader = new TimelineLoader();
				loader.show();
			}
			else
			{
				TweetPager.getInstance().getPage(0).show();
				AutoUpdater.getInstance().start();
			}
			if (Log.isTraceEnabled())
			{
				Log.trace("startApp: MIDlet started");
			}
		}
		else
		{
			if (Log.isDebugEnabled())
			{
				Log.debug("waked up");
			}
		}
	}
	
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		notifyDestroyed();
	}
	
	/**
	 * Called from anywhere to quit; destroyApp here does not throw, so the empty catch only
	 * satisfies the declared exception.
	 */
	public static void exit()
	{
		try
		{
			instance.destroyApp(true);
		}
		catch (MIDletStateChangeException e)
		{
		}
	}

	public String getUserAgent()
	{
		// Gives "name/version", followed by " (platform)" when the platform property exists.
		String str = getTwibbleclient();
		if (platform != null)
		{
			str += " ("+platform+")";
		}
		return str;
	}

	/**
	 * Falls back to the MIDlet name when reading the user name throws, for example while
	 * settings are still null.
	 */
	public String getTitle()
	{
		String title = getTwibblename();
		try {
			title = getTwibbleSettings().getUsername();	
		}
		catch (Exception e)
		{
		}
		return title;
	}

	public String getTwibblename()
	{
		// The name is cached after the first read; the fallback is returned, not cached, only when
		// reading the property throws.
		if (twibbleName == null)
		{
			try
			{
				twibbleName = getAppProperty("MIDlet-Name");
				return twibbleName;
			}
			catch (Exception e)
			{
			}
			return "TWIBBLNAME";
		}
		return twibbleName;
	}

	public String getTwibbleversion() {
		if (twibbleVersion == null)
		{
			try
			{
				twibbleVersion = getAppProperty("MIDlet-Version");
				return twibbleVersion;
			}
			catch (Exception e)
			{
			}
			return "0.0.0";
		}
		return twibbleVersion;
	}

	public String getTwibbleclient() {
		return getTwibblename()+"/"+getTwibbleversion();
	}
	
	public boolean isJSR179Present()
	{
		String version;
		
		// Location support is judged only by whether this system property is set.
		version = System.getProperty("microedition.location.version");
		
		if (version != null)
		{
			if (Log.isTraceEnabled())
			{
				Log.trace("TwibbleMIDlet: JSR 179 available in version "+version);
			}
			return true;
		}
		else
		{
			if (Log.isDebugEnabled())
			{
				Log.debug("TwibbleMIDlet: JSR 179 not available");
			}
			return false;
		}
	}

	public boolean isJSR75Present()
	{
		String version;
		
		version = System.getProperty("microedition.io.file.FileConnection.version");
		
		if (version != null)
		{
			if (Log.isTraceEnabled())
			{
				Log.trace("TwibbleMIDlet: JSR 75 available in version "+version);
			}
			return true;
		}
		else
		{
			if (Log.isDebugEnabled())
			{
				Log.debug("TwibbleMIDlet: JSR 75 not available");
			}
			return false;
		}
	}	

	public boolean isGPSPositionValid()
	{
		if (isJSR179Present())
		{
			// A fix counts only when the location API exists and neither coordinate is exactly
			// 0.0.
			if ((latitude != 0.0) && (longitude != 0.0))
				return true;
		}
		return false;
	}

	public void setLatitude(double pos)
	{
		this.latitude = pos;
	}

	public void setLongitude(double pos)
	{
		this.longitude = pos;
	}

	public void setTwibbleSettings(TwibbleSettings settings)
	{
		this.settings = settings;
	}

	public TwibbleSettings getTwibbleSettings()
	{
		return this.settings;
	}

	public boolean isGPSRunning()
	{
		if (gpsThread != null)
		{
			return gpsThread.isAlive();
		}
		else
		{
			return false;
		}
	}

	public void startGPS()
	{
		if (isJSR179Present())
		{
			// A thread is created only when the location API exists.
			gpsThread = new GpsThread();
			if (gpsThread != null)
			{
				gpsThread.start();
			}
		}
	}

	public void stopGPS()
	{
		if (isJSR179Present())
		{
			if (gpsThread != null)
			{
				gpsThread.shutdown();
			}
		}
		// The reference is cleared even without the location API, so isGPSRunning then returns
		// false.
		gpsThread = null;
	}

	private static String formatCoordinate(double x, int fracDigits)
	{
		String textCoordinate = Double.toString(x);
		String textFormatedCoordinate = textCoordinate;
		
		try
		{
		   // Cuts the decimal text short rather than rounding: 52.123456 with 4 digits gives
		   // "52.1234". With fewer digits, such as 52.5, substring throws and the full text is
		   // returned.
		   textFormatedCoordinate = textCoordinate.substring(0, textCoordinate.indexOf(".") + fracDigits + 1);
		}
		catch (Exception e)
		{
		}
		
		return textFormatedCoordinate;
	}

	public String getCurrentLatitude()
	{
		if (isGPSPositionValid())
		{
			return formatCoordinate(latitude, 4);
		}
		// Without a valid fix, a zero value with four decimals is returned.
		return "0.0000";
	}

	public String getCurrentLongitude()
	{
		if (isGPSPositionValid())
		{
			return formatCoordinate(longitude, 4);
		}
		return "0.0000";
	}
}
