package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * the class contains code extracting thumbnails from JPG images
 * and loading and scaling images.
 */
public class ImageFunctions {

	/** data of the image (in JPEG format) */
    private byte[] data;

    /**
     * create the image form a byte array
     * @param data array of bytes in JPEG format
     */
	public ImageFunctions(byte[] data)
	{
		this(data, 0, data.length);
	}

    /**
     * create the image from byte array
     * @param data array of bytes in JPEG format
     * @param position start index
     * @param length length of the data to be copied
     */
    public ImageFunctions(byte[] data, int position, int length)
    {
    	this.data = new byte[length];
    	System.arraycopy(data, position, this.data, 0, length);
    }

    /**
     * return the binary data of the image
     * @return binary data of the image
     */
	public byte[] getData()
	{
		return this.data;
	}

	/**
	 * empty constructor
	 */
	public ImageFunctions()
	{
	}

	/**
	 * scale the image so it is not larger than the given dimension
	 * preserving the aspect ratio
	 * @param img image to be scaled
	 * @param cellWidth maximum width
	 * @param cellHeight maximum height
	 * @return scaled image
	 */
	public static Image scaleImage(Image img, int cellWidth, int cellHeight)
	{
		if (img != null)
		{
			int width = img.getWidth();
			int height = img.getHeight();

			// The two extra shifts by 2 cancel out, so this is width * 512 / cellWidth, the width
			// ratio in 9-bit fixed point. cellWidth and cellHeight must be positive, or the
			// division throws ArithmeticException.
			int division = (width << 9 << 2) / (cellWidth << 2);
			// The larger of the two ratios is used for both axes, so the image fits the cell and
			// keeps its aspect ratio. For example, 1024x768 into 128x128 gives 4096 for width and
			// 3072 for height, so 4096 wins and the result is 128x96.
			int acc = ((height << 9) / cellHeight > division) ? (height << 9)
					/ cellHeight : division;

			img = resamplePoor(img, acc);
		}

		return img;
	}

    /**
     *  Resample the image with nearest neighbour replication.
     *  Division factor is specified as 512 times the ratio of the
     *  source dimension to the target dimension.
     *
     * @param img      Image to be resampled
     * @param division Division factor
     * @return         Resampled image, null if image is null
     */
    private static Image resamplePoor(Image img, int division)
    {
        if (img != null)
        {
            int swidth = img.getWidth();
            int sheight = img.getHeight();
            int srow[] = new int[swidth];
            // Target sizes are the source sizes multiplied by 512 and divided by the factor. A
            // factor of 1024 halves each side.
            int dheight = (sheight << 9) / division;
            int dwidth = (swidth << 9) / division;
            int drow[] = new int[dwidth];

            Image resampledImage;
            if ((resampledImage = Image.createImage(dwidth, dheight)) != null)
            {
                Graphics g;
                if ((g = resampledImage.getGraphics()) != null)
                {
                    int sx = 0;
                    int sy = 0;

                    // sy and sx advance by the factor each step, so the source row or column is
                    // the value shifted right by 9.
                    for (int y = 0; y < dheight; y++)
                    {
                        sx = 0;

                        img.getRGB(
                                srow,
                                0,
                                swidth,
                                Math.max(0,
                                        Math.min(swidth - 1, 0)),
                                Math.max(0,
                                        Math.min(sheight - 1, sy >> 9)),
                                swidth,
                                1);

                        for (int x = 0; x < dwidth; x++)
                        {
                            drow[x] = srow[Math.max(0, Math.min(srow.length, sx >> 9))];
                            sx += division;
                        }

                        // The image is built one row at a time, so only one source row and one
                        // target row are held in memory.
                        g.drawRGB(drow, 0, dwidth, 0, y, dwidth, 1, false);
                        sy += division;
                    }
                    return resampledImage;
                }
                else
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * extrakt the thumbnail embedded in JPEG binary data
     *
     * @param fileBytes array of bytes in JPEG format
     * @return the decoded thumbnail, null if none is found
     */
    public static Image extractThumbnail(byte [] fileBytes)
    {
    	Image img = null;

    	try
    	{
    		/*
    		 search the first embedded image, which lies between the markers
    			0xFF  0xD8 SOI (start of image)
    			0xFF  0xD9 EOI (end of image)
    		 */

    		if (isJpegHeader(fileBytes[0], fileBytes[1]))
    		{
    			// The scan starts after the file's own SOI at bytes 0 and 1, so it finds the next
    			// SOI, which is the embedded image.
    			int i = 2;
    			int SOIcntr = 0;
    			int EOIcntr = 0;
    			while (true)
    			{
    				while (fileBytes[i] != (byte) 0xFF)
    				{
    					i++;
    				}
    				i++;
    				if ((fileBytes[i] & 255) == 216)
    				{
    					SOIcntr = i - 1;
    					i++;

    					while (true)
    					{
    						while (fileBytes[i] != (byte) 0xFF)
    						{
    							i++;
    						}
    						i++;
    						if ((fileBytes[i] & 255) == 217)
    						{
    							// The length covers both marker bytes. For example, SOI at 100 and
    							// 0xD9 at 500 give 500 - 100 + 1 = 401 bytes.
    							EOIcntr = i - SOIcntr + 1;
    							return Image.createImage(fileBytes, SOIcntr, EOIcntr);
    						}
    					}
    				}
    			}
    		}
    	}
    	catch (Throwable t)
    	{
    		System.out.println("Thrown in getJPegthumb(filenytes): No Thumb? "
    				+ t.getMessage() + " " + t.toString());
    		img = null;
    	}

    	return img;
    }

    /**
     * the function checks the first to bytes for the signature of a JPEG file
     * @param firstChar first byte in the byte array
     * @param secondChar second byte in the byte array
     * @return true, if the signature matches
     */
    private static boolean isJpegHeader(byte firstChar, byte secondChar)
    {
    	if ((((firstChar) & 255) == 255) && (((secondChar) & 255) == 216))
    	{
    		return true;
    	}

    	return false;
    }

    /**
     * extract the thumbnail written into a JPEG file
     * @param stream open stream with the binary data
     * @return decoded thumbnail image
     */
    private static Image readThumbnail(InputStream stream)
    {
    	// A thumbnail larger than this buffer throws an index exception, which is caught, and null
    	// is returned.
    	byte[] imgBuff = new byte[65136];
    	byte[] data = new byte[1];

    	try
    	{
    		// The stream is read one byte at a time, so the image is never loaded whole, only the
    		// embedded thumbnail.
    		stream.read(data);

    		int EOIcntr = 0;
    		int cntr = 0;

    		byte rd = data[0];
    		stream.read(data);

    		if (isJpegHeader(rd, data[0]))
    		{
    			rd = 0;

    			// search the start of the embedded image (0xFF 0xD8)
    			while (true)
    			{
    				while (rd != (byte) 0xFF)
    				{
    					if (stream.read(data) < 0) throw new IOException("no thumbnail");
    					rd = data[0];
    				}

    				if (stream.read(data) < 0) throw new IOException("no thumbnail");
    				rd = data[0];

    				if ((rd & 255) == 216)
    				{
    					// The 0xFF 0xD8 that was consumed while searching is written back, so the
    					// buffer holds a complete JPEG stream.
    					imgBuff[cntr++] = (byte) 0xFF;
    					imgBuff[cntr++] = rd;
    					rd = 0;

    					// copy up to the end of the embedded image (0xFF 0xD9)
    					while (true)
    					{
    						while (rd != (byte) 0xFF)
    						{
    							stream.read(data);
    							rd = data[0];
    							imgBuff[cntr++] = rd;
    						}

    						stream.read(data);
    						rd = data[0];
    						imgBuff[cntr++] = rd;

    						if ((rd & 255) == 217)
    						{
    							EOIcntr = cntr;
    							imgBuff[cntr++] = (byte) 0xFF;

    							Image img = Image.createImage(imgBuff, 0, EOIcntr);
    							return img;
    						}
    					}
    				}
    			}
    		}
    		else
    		{
    			// The stream is closed here only when the JPEG signature is missing. In loadImage
    			// the caller closes it again in its finally block.
    			stream.close();
    		}
    	}

    	catch (Exception ff)
    	{
    		System.out.println(" getThumbFromFile(): " + ff.toString());
    	}
    	return null;

    }

  /**
   * load an image from disk
   * the method uses a thumbnail if the original image is to large
   * @param filename name of the image
   * @param cellWidth width the image shall be scaled
   * @param cellHeight height the image shall be scaled
   * @return loaded image
   */
    public static Image loadImage(String filename, int cellWidth, int cellHeight)
    {
      	if (Log.isInfoEnabled())
    	{
    		Log.info("ImageFunctions::createImage: " + filename);
    	}

      	Image img = null;

    	FileConnection fc = null;
    	InputStream stream = null;
    	try
    	{
    		fc = (FileConnection) Connector.open(filename,
    				Connector.READ);

       		stream = fc.openInputStream();
        	if (Log.isInfoEnabled())
        	{
        		Log.info("ImageFunctions::createImage file size " + fc.fileSize());
        	}
        	// Files over 170000 bytes are not read whole. Only the embedded thumbnail is streamed
        	// and scaled.
        	if (fc.fileSize() > (170 * 1000))
        	{
               	if (Log.isInfoEnabled())
            	{
            		Log.info("ImageFunctions::createImage use thumb");
            	}

            	 Image scaleMe = readThumbnail(stream);

            	 img = scaleImage(scaleMe, cellWidth, cellHeight);
        	}
        	else
        	{
           		// The file is read fully into an array of exactly fileSize bytes, so this path
           		// depends on fileSize matching the real content length.
           		int size = (int)fc.fileSize();

           		DataInputStream in = new DataInputStream(stream);
           		byte[] array = new byte[size];

           		in.readFully(array);
           		in.close();

       	    	Image scaleMe = createImage(array);

       	    	img = scaleImage(scaleMe, cellWidth, cellHeight);
        	}
    	}
        catch (Exception ce)
        {
        	// On any failure img stays null. The finally block still closes both the stream and
        	// the connection.
        	Log.error("ImageFunctions::createImage " + ce.toString() + " " + ce.getMessage());
        }
    	finally
    	{
    		if (stream != null)
    		{
    			try { stream.close(); }
    		    catch (IOException e) { e.printStackTrace(); }
    		}

    		if (fc != null)
    		{
    			try { fc.close(); }
		        catch (IOException e) { e.printStackTrace(); }
		    }
    	}

    	return img;
    }

    /**
     * create an image from binary data
     * @param array binary data in PNG, GIF, or JPEG format
     * @return new image form the data
     */
    private static Image createImage(byte [] array)
    {
    	Image img = null;
    	try
    	{
    		// This uses the same 170000-byte limit as loadImage, so large arrays go straight to
    		// the thumbnail.
    		if (array.length > (170 * 1000))
    		{
    			img = extractThumbnail(array);
    		}
    		else
    		{
    			img = Image.createImage(array, 0, array.length);
    		}
    	}
    	catch (Exception re)
    	{
    		// If decoding throws an Exception, memory is reclaimed and the smaller embedded
    		// thumbnail is tried instead. If that also fails, null is returned.
    		System.gc();
    		try
    		{
    			img = extractThumbnail(array);
    		}
    		catch (Exception refff)
    		{

    			System.out.println(" IamgeFunctions::createImage "
					 + refff.toString());
    		}
    	}
    	return img;
    }
}
