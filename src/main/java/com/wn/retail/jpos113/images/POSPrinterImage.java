package com.wn.retail.jpos113.images;

import jpos.JposException;

/**
 * An image turned into the commands of a POS printer.
 */
public interface POSPrinterImage
{
	/**
	 * Reload the image from the file.
	 * @throws JposException  in case of issues reading the image file.
	 */
	void reloadImage() throws JposException;

	/** @return command which loads the image into the printer */
	byte[] buildImageLoadCmd();

	/** @return command which prints the loaded image */
	byte[] buildImageReferencePrintCmd();

	/** @return command which erases the loaded image */
	byte[] buildImageEraseCmd();

	/** @return command which prints the image directly */
	byte[] buildImageDirectPrintCmd();
}
