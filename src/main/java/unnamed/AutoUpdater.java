/*
 * Keeps one shared AutoUpdater, created on the first getInstance call, whose run loop never
 * returns: each pass reads the check interval from the settings, may fetch updates through
 * MenuFilter, logs, then sleeps.
 */
package unnamed;

import ralsanor.TwibbleMIDlet;

/**
 * Background thread that periodically triggers an update, sleeping the
 * configured interval in minutes (at least one minute) in between.
 */
public final class AutoUpdater extends Thread
{

    private static AutoUpdater instance;
    
    public static AutoUpdater getInstance()
    {
        if (instance == null)
        {
            instance = new AutoUpdater();
        }
        return instance;
    }
    
    private AutoUpdater()
    {
        /* Hide constructor here */
    }
    

    public void run()
    {
        
        while (true)
        {
            // The interval is re-read on every pass, so a changed setting applies after the
            // current sleep; e.g. "5" gives 5 * 60 * 1000 = 300000 ms.
            long duration = Long
                .parseLong(TwibbleMIDlet.getInstance()
                    .getTwibbleSettings().getCheckInterval())
                * 60 * 1000;
            try
            {
                // A zero or negative interval skips fetching, but the loop still sleeps the
                // one-minute minimum.
                if (duration > 0)
                    MenuFilter.fetchUpdates();
                
                
                if (Log.isInfoEnabled())
                    Log.info("AutoUpdater waiting ... ");
                sleep(Math.max(60000, duration));
            } catch (InterruptedException ex)
            {
                // An interrupt only cuts the current sleep short; the loop goes straight on to the
                // next pass.
                ex.printStackTrace();
            }
            if (Log.isInfoEnabled())
                Log.info("AutoUpdater waked up ... ");
        }
    }
}
