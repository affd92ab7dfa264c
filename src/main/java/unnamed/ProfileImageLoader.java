/*
 * Downloads profile pictures over HTTP and stores them, scaled to a square of imageSize pixels, in
 * the shared ImageCache under each screen name. The run method walks the caller's table of screen
 * names to picture URIs and puts a placeholder first, so a name already in the cache, even as a
 * placeholder, is skipped on later runs. The placeholder stays whenever the format is not PNG or
 * JPEG, the response is not OK, the length is unknown or an exception occurs. After the walk the
 * caller's table is emptied, and the TweetList page for storeId is asked to update its pictures.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ralsanor.TweetList;

/**
 * load profile pictures from twitter and store them in an image cache
 * the cache is a hastable with the screen names as key positions
 *
 */
public final class ProfileImageLoader implements Runnable
{

	/**
	 * width and height of the scaled pictures
	 */
	private int imageSize;

	/**
	 * id of the store that is informed when loading has finished
	 */
	private int storeId;

	/**
	 * screen names mapped to the URIs of their profile pictures
	 */
	private Hashtable profileUris;

	/**
	 * place holder for an image
	 * stored while a picture is loading or when it cannot be loaded
	 */
	private static Image placeholder = Image.createImage(5, 5);

	/**
	 * set up the loader
	 */
	public ProfileImageLoader(Hashtable profileUris, int imageSize, int storeId)
    {
       this.imageSize  = imageSize;
       // The table is kept by reference, not copied; run clears it, so the caller's table ends up
       // empty.
       this.profileUris = profileUris;
       this.storeId = storeId;
    }

    /**
	 * called by thread to load the profile pictures and refresh the image table
	 */
	public final void run()
	{

		 DataInputStream is = null;
		 HttpConnection httpConn = null;

		 // The table is not changed while this enumeration runs; it is cleared only after the
		 // loop.
		 Enumeration keys = profileUris.keys();

		 while (keys.hasMoreElements())
		 {
			 String user = (String)keys.nextElement();
			 if (user == null)
			 {
				 Log.error("AsyncProfileImageLoader run: screen name is null");
			 }
			 else
			 {
				 String profilePicUri = (String)profileUris.get(user);
				 if (profilePicUri == null)
				 {
					 Log.error("AsyncProfileImageLoader run: profilePicUri is null");
					 ImageCache.getInstance().putImage(user, placeholder);
				 }
				 else
				 {
				     try
			         {
			    		 // A placeholder counts as loaded, so a name whose earlier load failed is
			    		 // not retried here.
			    		 if (ImageCache.getInstance().containsKey(user))
			    		 {
			    			 if (Log.isInfoEnabled())
			    			 {
			    				 Log.info("AsyncProfileImageLoader run: pic already loaded " + profilePicUri);
			    			 }

			             }
			    		 else
			    		 {
			    			  //put a placeholder image: we already started the load procedure!!!!
				              ImageCache.getInstance().putImage(user, placeholder);

				              String lowerCase = profilePicUri.toLowerCase();
				              // The check looks only at the end of the URI, ignoring case; any
				              // other ending keeps the placeholder already stored.
				              if (!lowerCase.endsWith("png") && !lowerCase.endsWith("jpg") && !lowerCase.endsWith("jpeg"))
				              {
			    			      if (Log.isInfoEnabled())
			    			      {
			    				      Log.info("AsyncProfileImageLoader run: unsupported pic format " + profilePicUri);
			    			      }
				              }
				              else
				              {
			                      httpConn = (HttpConnection) Connector.open(
		                                  profilePicUri,
		                                  Connector.READ_WRITE);

			                      if (httpConn != null)
			                      {
				                      // Getting HTTP response code
				                      int respCode = httpConn.getResponseCode();
				                      if (respCode == HttpConnection.HTTP_OK)
				                      {
				                          int len = (int) httpConn.getLength();

				                          // A length of 0, or -1 when the server sends no length,
				                          // skips decoding, so the placeholder stays.
				                          if (len > 0)
				                          {
				                        	  is = httpConn.openDataInputStream();
				                        	  Image picture = Image.createImage(is);

						                      //Resize image
						                      int sw = this.imageSize;
				                       		  // Source and target sizes are the same value, so
				                       		  // every picture becomes a square of imageSize
				                       		  // pixels.
				                       		  int sh = this.imageSize;
				                       		  int dw = this.imageSize;
				                       		  int dh = this.imageSize;

				           		              //scale image

				                       		  Image image = picture;

				                       		  if (image != null)
				                       		  {
				                       			  int w = image.getWidth();
				                       			  int h = image.getHeight();

				                                  // A picture that already matches the size is cached
				                                  // as decoded, with no copy.
				                                  if (w != sw || h != sh)
				                             	  {
				                       			      Image tempImgNew = Image.createImage(sw, sh);
				                       			      Graphics g = tempImgNew.getGraphics();

				                       			      for (int x = 0; x < dw; x++)
				                       			      {
				                       				      for (int y = 0; y < dh; y++)
				                       				      {
				                       					    // Each target pixel is drawn by clipping to one
				                       					    // pixel and shifting the whole source image so the
				                       					    // wanted source pixel lands under the clip.
				                       					    g.setClip(x, y, 1, 1);
				                       				        // For x = 10, w = 96 and dw = 48, x * w / dw is 20,
				                       				        // so dx = -10 and source pixel 20 lands at target
				                       				        // pixel 10; integer division picks the nearest lower
				                       				        // source pixel.
				                       				        int dx = x - (x * w / dw);
				                       				        int dy = y - (y * h / dh);

				                       				        g.drawImage(image, dx, dy,
				                       				                Graphics.LEFT | Graphics.TOP);
				                       				      }
				                       			      }
				                       			      image = tempImgNew;
				                       		       }
				                       	      }
				                       	      // This replaces the placeholder put above; a null
				                       	      // decode result is stored as null.
				                       	      ImageCache.getInstance().putImage(user, image);

				                       	      if (Log.isInfoEnabled())
				   			    	          {
				                       		      Log.info("AsyncProfileImageLoader run: save pic for " + user);
				   			    	          }
			                              }
				                      }
				                  }
				                  else
				                  {
				          	          Log.warn("AsyncProfileImageLoader run HTTP connection is null: " + profilePicUri);
				                  }
				              }
			    		  }
			          }
			          catch (Exception e)
			          {
		          	      // Any failure while connecting, reading or decoding leaves this name
		          	      // with the placeholder.
		          	      ImageCache.getInstance().putImage(user, placeholder);
		    			  Log.error("AsyncProfileImageLoader run: " + e.getMessage());
			          }
			          finally
			          {
			        	  try
			        	  {
			        		  if (httpConn != null)
			        		  {
			        		      httpConn.close();
			        	      }
			        	  }
			        	  catch (Exception e)
			        	  {
			    			  Log.error("AsyncProfileImageLoader run: " + e.getMessage());
			        	  }
			        	  // Reset so the next name's finally block never closes this connection a
			        	  // second time.
			        	  httpConn = null;

			        	  if (is != null)
			        	  {
			        		  try
			        		  {
			        	          // The stream is closed after the connection; each close failure
			        	          // is only logged, so the loop goes on.
			        	          is.close();
			        		  }
			        		  catch (IOException e)
			        		  {
				    			  Log.error("AsyncProfileImageLoader run: " + e.getMessage());
			        	      }
			        	  }
			        	  is = null;
			         }
				  }
			  }
		  }

		  if (Log.isInfoEnabled())
		  {
			  Log.info("AsyncProfileImageLoader run finished: update pics");
		  }

		  //clear the requests
		  profileUris.clear();

		  //inform the store that the pictures were updated
		  TweetList store = TweetPager.getInstance().getPage(this.storeId);
          // Called only after the loop has ended and the table is cleared, so the page sees every
          // picture from this run.
          store.updatePictures();
	}
}
