/*
 * Fetches one page of a timeline over HTTP on a background thread and hands the JSON body to that
 * kind's TweetList: kind 0 is home, 1 mentions, 2 direct messages and 3 search. The constructor
 * stores the kind, the paging id and the query, and for a new search it clears the search page and
 * records the query in TweetPager. run() takes a per-kind static counter so that only one load of
 * each kind is in flight at a time. It then builds the URL from the configured server or the
 * default host and adds paging parameters, signs non-search requests with an OAuth header, and
 * maps the response code to a status text or an error. Only a 200 or 304 outcome updates the list
 * through updateView; any other outcome writes the error to the list's title. isLoading reports
 * whether any counter is still above zero.
 */
package ralsanor;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.Log;
import unnamed.TokenPair;
import unnamed.MenuFilter;
import unnamed.TweetPager;
import unnamed.TweetView;

/**
 * Each instance loads one page, and kind picks both the endpoint and the TweetPager page that
 * receives the result.
 */
public final class TimelineLoader2 implements Runnable {
  
  private int kind;
  /**
   * When non-null, the request asks for items older than this id (max_id with count 20) rather
   * than items newer than the top one.
   */
  private String maxId;
  /**
   * This field is only used for kind 3; if it is null or shorter than 3 characters, run returns
   * without any request.
   */
  private String query;
  
  /**
   * These counters of loads in flight are shared by all instances; the start and end methods
   * change them under the class lock, and an end never takes a counter below zero.
   */
  private static int homeLoads = 0;
  private static int mentionsLoads = 0;
  private static int messagesLoads = 0;
  private static int searchLoads = 0;
  
  /**
   * Returns true when any of the four counters is positive, that is, when some load has started
   * and has not yet reached its finally block.
   */
  public static boolean isLoading() {
    if (homeLoads + mentionsLoads + messagesLoads + searchLoads > 0) {
      return true;
    }
    return false;
  }
  
  private static synchronized void startHome() {
    ++homeLoads;
  }
  private static synchronized void endHome() {
    if (homeLoads > 0) --homeLoads;
  }
  
  private static synchronized void startMentions() {
    ++mentionsLoads;
  }
  private static synchronized void endMentions() {
    if (mentionsLoads > 0) --mentionsLoads;
  }
  
  private static synchronized void startMessages() {
    ++messagesLoads;
  }
  private static synchronized void endMessages() {
    if (messagesLoads > 0) --messagesLoads;
  }
  
  private static synchronized void startSearch() {
    ++searchLoads;
  }
  private static synchronized void endSearch() {
    if (searchLoads > 0) --searchLoads;
  }
  
  
  // constructors
  public TimelineLoader2(int kind, String id, String query) {
    this.kind = kind;
    this.maxId = id;
    this.query = query; // could be null
    
    // a new search query resets the search page
    if (kind == 3 && query != null
        && !query.equalsIgnoreCase(TweetPager.getInstance().getQuery())) {
      final TweetList list = TweetPager.getInstance().getPage(3);
      list.clear();
      
      // The query becomes the current one before run starts, so a later loader with the same text,
      // in any case, keeps the page instead of clearing it again.
      TweetPager.getInstance().addRecent(query);
      TweetPager.getInstance().setQuery(query);
    }
  }
  
  
  
  public final void run() {
    // This page object receives the loading title, the final title and the parsed result.
    final TweetList list = TweetPager.getInstance().getPage(kind);
    
    HttpConnection connection = null;
    String statusText = "twibble"; // will be overwritten as needed
    String response = null;
    String error = null;
    // status stays 0 unless a response code is read, and 0 sends the end of run to the title path
    // instead of the view.
    int status = 0;
    String path = "";
    String lastId = null;
    
    // query parameters of the request
    final Hashtable params = new Hashtable();
    // This flag is set only after this loader took a counter, so finally releases only a counter
    // that this loader owns.
    boolean started = false;
    
    try {
      if (Log.isInfoEnabled()) Log.info("TimelineLoader run (before) f, r, d: " +
          homeLoads + ", " + mentionsLoads + ", " + messagesLoads);
      
      
      // At most one load per kind runs at a time: a second loader for a kind already in flight
      // returns without fetching. A search also needs a query of at least 3 characters. The test
      // and the start are one step, so two loaders of a kind cannot both pass.
      synchronized (TimelineLoader2.class) {
      // A turned-away loader returns from run here; finally releases nothing, and no title or view
      // update follows.
      switch(kind) {
        case 0:
          if (homeLoads > 0)
            return;
          else
            startHome();
          break;
        case 1:
          if (mentionsLoads > 0)
            return;
          else
            startMentions();
          break;
        case 2:
          if (messagesLoads > 0)
            return;
          else
            startMessages();
          break;
        case 3:
          if (query == null || query.length() < 3)
            return;
          else {
            if (searchLoads > 0)
              return;
            else
              startSearch();
          }
          break;
      } // switch
      } // synchronized
      started = true;
      
      
      // determine the endpoint to use from settings
      final String domain;
      final String apiUrl = TwibbleMIDlet.getInstance().getTwibbleSettings().getServer();
      // If no server is configured, or the value has fewer than 4 characters, the request goes to
      // the default host, so an empty setting falls back to it.
      if (apiUrl != null && apiUrl.length() >= 4)
        domain = apiUrl;
      else
        domain = "http://api.twitter.com";
      
      // The id of the top item on the page becomes since_id; on an empty list elementAt(0) throws,
      // lastId stays null, and the first-page count is used instead.
      try {
        // ask view for since_id
        lastId = ((TweetView) list.getItems().elementAt(0)).getId();
        
        if (Log.isInfoEnabled()) Log.info("TimelineLoader run lastStatusId: " + lastId);
      } catch(Exception e) {
        if (Log.isInfoEnabled()) Log.info("TimelineLoader run lastStatusId: " + e.getMessage());
      }
      
      // set remote path of resource (endpoint)
      switch(kind) {
        case 0:
          path = domain + "/1/statuses/home_timeline.json";
          
          try {
            // Title changes are best effort; any failure is ignored so that the load continues.
            if (list != null) list.setTitle("loading ...");
          }
          catch (Exception e) { ; }
          break;
        case 1:
          path = domain + "/1/statuses/mentions.json";
          
          try {
            if (list != null) list.setTitle("loading ...");
          }
          catch (Exception e) { ; }
          break;
        case 2:
          path = domain + "/1/direct_messages.json";
          
          try {
            if (list != null) list.setTitle("loading ...");
          }
          catch (Exception e) { ; }
          break;
        case 3: // different endpoint
          // Search ignores the configured server and always uses this host.
          path = "http://search.twitter.com/search.json";
          
          try {
            if (list != null) list.setTitle("searching ...");
          }
          catch (Exception e) { ; }
          break;
      }
      
      // put in parameters (query)
      
      if (maxId != null) {
        // older page
        params.put("max_id", maxId);
        // max_id takes precedence over since_id, so an older-page request never carries since_id
        // as well.
        params.put("count", "20");
      }
      else if (lastId != null) {
        // incremental
        params.put("since_id", lastId);
      }
      else {
        // first page
        switch(kind) {
          // Only kinds 0 to 2 get a first-page count; a first search page is sent without one.
          case 0:
            params.put("count", "10");
            break;
          case 1:
            params.put("count", "10");
            break;
          case 2:
            params.put("count", "10");
            break;
        }
      }
      
      if (kind == 3) {
        // The query is percent-encoded, then %3A and %3D are turned back into ':' and '=', so
        // "from:x" stays "from:x" in the URL.
        final String encodedQuery = MenuFilter.replace(
            MenuFilter.replace(MenuFilter.encode(query), "%3A", ":"), "%3D", "=");
        // The search path ends in json, so q opens the query string; the other branch adds it to a
        // path that already has parameters.
        if (path.endsWith("json"))
          path = path + "?q=" + encodedQuery;
        else
          path = path + "&q=" + encodedQuery;
      }
      
      // setup connection
      if (Log.isDebugEnabled())
        Log.debug("TimelineLoader run: starting ...");
      
      String authHeader = null;
      
      if (Log.isInfoEnabled())
        Log.info("TimelineLoader run: creating HTTP connection: " + path);
      
      // Search requests are sent unsigned, while other requests are signed over the path and the
      // params before those params are appended, so the signature covers exactly the parameters
      // that the URL carries.
      if (kind != 3) {
        final TokenPair tokens = TwibbleMIDlet.getInstance().getTwibbleSettings().getOAuthToken();
        authHeader = OAuthConfig.consumerCredentials.buildAuthHeader(path, tokens, params, "GET");
      }
      
      // append parameters
      final String remotePath = MenuFilter.appendParameters(path, params);
      // Under MIDP the request is actually sent when getResponseCode is first called, after the
      // headers below have been set.
      connection = (HttpConnection) Connector.open(remotePath, Connector.READ_WRITE);
      
      if (connection != null) {
        if (Log.isInfoEnabled())
          Log.info("TimelineLoader run: HTTP connection created");
        connection.setRequestMethod(HttpConnection.GET);
        connection.setRequestProperty("Accept-Charset", "utf-8");
        connection.setRequestProperty("User-Agent", TwibbleMIDlet.getInstance().getUserAgent());
        if (authHeader != null) {
          connection.setRequestProperty("Authorization", authHeader);
        }
        if (Log.isInfoEnabled()) Log.info("TimelineLoader run HTTP headers set");
        
        status = connection.getResponseCode();
        final String message = connection.getResponseMessage();
        if (Log.isDebugEnabled()) Log.debug("TimelineLoader run HTTP response received: " + message);
        
        // Each response code sets either statusText for the view or error for the title; only 200
        // and 304 count as success later on.
        switch(status) {
          case HttpConnection.HTTP_NOT_MODIFIED:
            statusText = "no new tweets";
            response = null;
            error = null;
            
            if (Log.isDebugEnabled())
              Log.debug("TimelineLoader run HTTP response received: " + connection.getResponseMessage());
            
            break;
          case HttpConnection.HTTP_MOVED_TEMP:
            response = null;
            error = "twitter offline";
            
            Log.error("TimelineLoader run HTTP response received: " + connection.getResponseMessage());
            
            break;
          case HttpConnection.HTTP_UNAVAILABLE: // twitter not responding
            response = null;
            error = "twitter is down";
            
            Log.error("TimelineLoader run HTTP response received: " + error);
            
            break;
          case HttpConnection.HTTP_GATEWAY_TIMEOUT: // twitter not responding
            response = null;
            error = "twitter timed out";
            
            Log.error("TimelineLoader run HTTP response received: " + error);
            
            break;
          case HttpConnection.HTTP_BAD_REQUEST: // rate limit exceeded
            response = null;
            error = "Rate limit exceeded";
            
            Log.error("TwibbleGetThread run HTTP response received: " + error);
            
            break;
          case HttpConnection.HTTP_UNAUTHORIZED:
            response = null;
            error = "Not authorized";
            
            Log.error("TimelineLoader run HTTP response received: " + connection.getResponseMessage());
            
            break;
          case HttpConnection.HTTP_OK:
            // Only the home timeline replaces the default status text on success.
            if (kind == 0) statusText = ":-)";
            
            // get response message
            response = MenuFilter.readResponse(connection);
            // A null body from readResponse is treated like a 304, so the view is still updated
            // and shows "no new tweets".
            if (response == null) {
              statusText = "no new tweets";
              response = null;
              error = null;
              status = HttpConnection.HTTP_NOT_MODIFIED;
              
              if (Log.isDebugEnabled())
                Log.debug("TimelineLoader run: empty result");
              
            }
            else {
              // check for empty search
              if (kind == 3) {
                // An empty search result starts with exactly this text; a match at index 0 turns
                // it into a 304 with "no results", so nothing is parsed.
                if (response.indexOf("{\"results\":[]") == 0) {
                  statusText = "no results";
                  status = HttpConnection.HTTP_NOT_MODIFIED;
                  response = null;
                }
              }
              
              error = null; // no error message
            }
            
            break;
          default:
            response = null;
            error = "oops!";
            
            Log.error("TimelineLoader run HTTP response received: " + connection.getResponseMessage());
            
            break;
        } // switch(status)
        
        final String sRemaining;
        // The header is logged at warn level whenever the server sends it, whatever the response
        // code was.
        if (connection != null
            && (sRemaining = connection.getHeaderField("X-RateLimit-Limit")) != null) {
          Log.warn("Remaining requests: " + sRemaining);
        }
        
      } // connection != null
      else {
        Log.error("TimelineLoader run HTTP connection is null");
      } // connection == null
    } // try(connection)
    catch (SecurityException se) {
      // If this is thrown before a response code is read, status stays 0 and the title shows this
      // text.
      response = null;
      error = "Security Exception";
      Log.warn("TimelineLoader run: " + se.getMessage());
    } // catch(security)
    catch (IOException ioe) {
      // An IO failure, also one reading the body of a 200, leaves error null and status 0, so the
      // list is not updated and is shown a null error.
      response = null;
      error = null;
      status = 0;
      Log.warn("TimelineLoader run: " + ioe.getMessage());
    } // catch(IO)
    catch (Exception e) {
      // Any other failure, such as a cast or a settings error, ends the load the same way and
      // shows "Error" when status is still 0.
      response = null;
      error = "Error";
      Log.error("TimelineLoader run: " + e.getMessage());
    } // catch(other)
    finally {
      // A failure to close is only logged, so the counter release below still runs.
      try {
        if (connection != null) {
          if (Log.isDebugEnabled())
            Log.debug("TimelineLoader run: closing HTTP connection");
          connection.close();
        }
      } catch (Exception ins) {
        // problem closing connection
        Log.error("TimelineLoader run finally: " + ins.getMessage());
      }
      // Runs on every exit from the try after the counter was taken, including exceptions, so
      // each kind's counter is released; a load turned away above leaves the running one's count.
      if (started) switch(kind) {
        case 0:
          endHome();
          break;
        case 1:
          endMentions();
          break;
        case 2:
          endMessages();
          break;
        case 3:
          endSearch();
          break;
      }
    } // finally
    
    if (Log.isInfoEnabled()) Log.info("TimelineLoader run (after) f, r, d: " +
        homeLoads + ", " + mentionsLoads + ", " + messagesLoads);
    
    // A 304 reaches updateView with a null response and the chosen status text; anything else,
    // including status 0 after a failed request, goes to the title.
    if (status == HttpConnection.HTTP_OK || status == HttpConnection.HTTP_NOT_MODIFIED) {
      // update the current list and add new values
      try {
        // Errors from updateView are logged, so the thread still ends normally.
        list.updateView(kind, response, statusText);
      } catch (Exception e) {
        Log.error("TimelineLoader run can't update view: " + e.getMessage());
      }
    }
    else {
      list.updateTitle(error);
    }
    
    return;
  }
}
