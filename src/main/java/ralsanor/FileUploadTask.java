/*
 * Loads the file picked in a MakeTweetForm on its own thread and writes the results back into that
 * form through the form's static accessors. It opens the stored path, records the file's size and
 * extension-based MIME type, and labels the form's image item with the name and size in kb. It
 * then decodes the bytes into a preview scaled to the form's width. If decoding fails, the form's
 * path, type and size are reset and the preview is cleared. The stream and the connection are
 * closed in the finally block.
 */
package ralsanor;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import unnamed.ImageFunctions;
import unnamed.Log;

/**
 * Creates the data structures to attach a file to a tweet/update.
 */
final class FileUploadTask implements Runnable
{
	/**
	 * The form whose selected path this task reads and whose file fields and image item it fills.
	 */
	private final MakeTweetForm form; 
	
	FileUploadTask(MakeTweetForm form)
	{
		this.form = form;
	}
	
	public final void run()
	{
		InputStream image_in = null;
		FileConnection image_connection = null;

		try
		{
			if (Log.isDebugEnabled())
			{
				Log.debug("File Browser: setSelectedUploadFile: opening sel. file");
			}
			image_connection = (FileConnection)Connector.open("file:///" + MakeTweetForm.getFilePath(form), Connector.READ);

			if (Log.isDebugEnabled())
			{
				Log.debug("File Browser: setSelectedUploadFile: setting file size");
			}
			MakeTweetForm.setFileSize(form, image_connection.fileSize());
			
			if (Log.isDebugEnabled())
			{
				Log.debug("File Browser: setSelectedUploadFile: setting file type");
			}
			// The type comes only from the extension of the selected name, and is null when there
			// is none.
			MakeTweetForm.setFileType(form, MakeTweetForm.getUploadFileType(form, image_connection));
			
			if (Log.isDebugEnabled())
			{
				Log.debug("File Browser: setSelectedUploadFile: setting alt text");
			}
			// Integer division by 1000 gives whole kb, so a 2500-byte file shows as "name (2 kb)".
			String altText = form.getSelectedFileName()+" ("+MakeTweetForm.getFileSize(form)/1000+" kb)";
			MakeTweetForm.getFileItem(form).setLabel(altText);
			MakeTweetForm.getFileItem(form).setAltText(altText);
				
			if (Log.isDebugEnabled())
			{
				Log.debug("File Browser: setSelectedUploadFile: opening stream");
			}
			image_in = image_connection.openDataInputStream();
			
			if (Log.isDebugEnabled())
			{
				Log.debug("File Browser: setSelectedUploadFile: creating image");
			}
			Image orgImage = null;
			try
			{
				// createImage throws on bytes it cannot decode; the exception is swallowed so the
				// null check below handles it.
				orgImage = Image.createImage(image_in);
			}
			catch (Exception e3)
			{
				// a file that cannot be decoded leaves orgImage null, which clears the selection
			}
			
			if (orgImage != null)
			{
				Image img = null;
				
				try
				{
					if (Log.isDebugEnabled())
					{
						Log.debug("File Browser: setSelectedUploadFile: resizing image");
					}
					// Scales to fit a square of the form's width minus 5; if scaling throws, img
					// stays null and the preview is blanked.
					img = ImageFunctions.scaleImage(orgImage, form.getWidth()-5, form.getWidth()-5);
				}
				catch(Exception e2)
				{
					Log.error("File Browser: setSelectedUploadFile: cannot resize image");
				}
				MakeTweetForm.getFileItem(form).setImage(img);
			}
			else
			{
				Log.error("File Browser: cannot create image from stream");
				// Resetting path, type and size keeps a failed file from being sent later.
				MakeTweetForm.clearFilePath(form, null);
				MakeTweetForm.setFileType(form, null);
				MakeTweetForm.setFileSize(form, 0);
				MakeTweetForm.getFileItem(form).setImage(null);
			}
		}
		catch (Throwable t)
		{
			// Any other failure, such as the file not opening, is only logged, and fields set
			// before it keep their new values.
			Log.error(t.getMessage());
		}
		finally
		{
			if (Log.isDebugEnabled())
			{
				Log.debug("File Browser: setSelectedUploadFile: closing image connection");
			}
			try { if (image_in != null) image_in.close(); } catch (Exception e1) {}
			try { if (image_connection != null) image_connection.close(); } catch (Exception e2) {}
		}
	}
}
