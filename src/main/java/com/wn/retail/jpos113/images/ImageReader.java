package com.wn.retail.jpos113.images;

import com.wn.log.WNLogger;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * One image file, read with javax.imageio and turned into a monochrome bitmap.
 */
public class ImageReader
{
	/** name of the image file                                */
	private final String imageName;
	/** trace object                                          */
	private final WNLogger logger;
	/** the loaded image                                      */
	private BufferedImage image = null;

	/**
	 * @param imageName name of the image file
	 * @param logger    trace object
	 */
	public ImageReader(String imageName, WNLogger logger)
	{
		this.imageName = imageName;
		this.logger = logger;
	}

	/**
	 * (re)reads the image file.
	 * @throws IOException  if the file is missing or cannot be read as an image
	 */
	public void loadImage() throws IOException
	{
		BufferedImage loaded = ImageIO.read(new File(imageName));
		if (loaded == null)
			throw new IOException("no image reader for the content of " + imageName);
		image = loaded;
		logger.debug("ImageReader: loaded " + imageName + " (" + image.getWidth() + "x" + image.getHeight() + ")");
	}

	public int imageWidth()
	{
		return image.getWidth();
	}

	public int imageHeight()
	{
		return image.getHeight();
	}

	public String imageName()
	{
		return imageName;
	}

	/**
	 * @return the loaded image as monochrome rows, the leftmost pixel in the high bit of the first
	 *         byte, a set bit for a dark pixel (opaque and below half brightness)
	 */
	public byte[][] buildImage()
	{
		int width = image.getWidth();
		byte[][] rows = new byte[image.getHeight()][(width + 7) / 8];
		for (int y = 0; y < rows.length; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int argb = image.getRGB(x, y);
				int brightness = (((argb >> 16) & 0xff) * 299 + ((argb >> 8) & 0xff) * 587 + (argb & 0xff) * 114) / 1000;
				if ((argb >>> 24) >= 128 && brightness < 128)
					rows[y][x / 8] |= 0x80 >> (x % 8);
			}
		}
		return rows;
	}
}
