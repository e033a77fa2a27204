package com.wn.retail.jpos113.images;

import com.wn.log.WNLogger;

import javax.imageio.ImageIO;

/**
 * Creates the reader of an image file.
 */
public class ImageReaderFactory
{
	/**
	 * The file is not read here, ImageReader.loadImage reads it.
	 *
	 * @param imageFile name of the image file
	 * @param logger    trace object
	 * @return a reader when javax.imageio reads files with the suffix of imageFile, else null
	 */
	public static ImageReader createImageReaderFor(String imageFile, WNLogger logger)
	{
		String suffix = imageFile.substring(imageFile.lastIndexOf('.') + 1);
		if (!ImageIO.getImageReadersBySuffix(suffix).hasNext())
		{
			logger.error("ImageReaderFactory: no image reader for suffix '" + suffix + "' of " + imageFile);
			return null;
		}
		return new ImageReader(imageFile, logger);
	}
}
