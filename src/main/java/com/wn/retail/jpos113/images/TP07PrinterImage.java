package com.wn.retail.jpos113.images;

import com.wn.log.WNLogger;

import java.io.IOException;

import jpos.JposException;

/**
 * This class is responsible for the creation of image commands on POS Printer devices which
 * understand the TP07 protocol.
 */
public class TP07PrinterImage implements com.wn.retail.jpos113.images.POSPrinterImage
{

	public final static short KEYCODE_MIN = 32;
	public final static short KEYCODE_MAX = 126;

	private short keyCode1;
	private short keyCode2;
	private int density;      // single 32, double 33
	private final ImageReader imageReader;
	private byte[] loadCmd;
	private byte[] referencePrintCmd;
	private byte[] eraseCmd;
	private byte[] directPrintCmd;
	private WNLogger logger = null;

	/**
	 * try single density first, if loading fails (e.g. the image is too wide) then
	 * double density is used.
	 *
	 * @param imageFile      Name of image file to be read.
	 * @param keyCode1       an allowed key code (32..126)
	 * @param keyCode2       an allowed key code (32..126)
	 * @param logger         trace object, must not be null
	 * @throws JposException  in case of issues reading the image file
	 */
	public TP07PrinterImage(String imageFile, short keyCode1, short keyCode2, WNLogger logger) throws JposException
	{
		if( logger == null ) {
			throw new IllegalArgumentException("trace object must not be null");
		}
		this.logger = logger;
		logger.trace("TP07rinterImage: constructor #1 called");

		// Both bounds are inclusive: 32 and 126 pass, while 31 and 127 are logged and rejected
		// with IllegalArgumentException.
		if( !(KEYCODE_MIN <= keyCode1 && keyCode1 <= KEYCODE_MAX) ) {
			logger.error("TP07PrinterImage: argument keyCode1 to exceeds valid range");
			throw new IllegalArgumentException("argument keyCode1 to exceeds valid range");
		}
		if( !(KEYCODE_MIN <= keyCode2 && keyCode2 <= KEYCODE_MAX) ) {
			logger.error("TP07PrinterImage: argument keyCode2 to exceeds valid range");
			throw new IllegalArgumentException("argument keyCode2 to exceeds valid range");
		}
		this.keyCode1 = keyCode1;
		this.keyCode2 = keyCode2;
		this.loadCmd = null;
		this.referencePrintCmd = null;
		this.directPrintCmd = null;
		this.eraseCmd = null;
		imageReader = ImageReaderFactory.createImageReaderFor(imageFile, logger);
		if ( imageReader == null )
		{
			throw new JposException(114, 207,
				                    "unsupported image format in " + imageFile);
		}
		this.density = 32; // single
		// Any exception from the single-density attempt leads to a second load with density 33,
		// not only a too-wide image. If that load fails too, its exception reaches the caller.
		try {
			loadImage();

		}catch( Exception e ) {
			this.density = 33; // double
			loadImage();
		}
	}

	/**
	 * Constructs a new instance, given the density and the graphics image file.
	 *
	 * @param imageFile  Name of image file to be read.
	 * @param density   Image format '32' for single, '33' for double
	 * @param keyCode1  an allowed key code (32..126)
	 * @param keyCode2  an allowed key code (32..126)
	 * @param logger    trace object, must not be null
	 * @throws JposException  in case of issues reading the image file.
	 */
	public TP07PrinterImage(String imageFile, int density, short keyCode1, short keyCode2, WNLogger logger) throws JposException
	{
		if( logger == null ) {
			throw new IllegalArgumentException("trace object must not be null");
		}
		this.logger = logger;
		logger.trace("TP07rinterImage: constructor #2 called");

		if( !(KEYCODE_MIN <= keyCode1 && keyCode1 <= KEYCODE_MAX) ) {
			logger.error("TP07PrinterImage: argument keyCode1 to exceeds valid range");
			throw new IllegalArgumentException("argument keyCode1 to exceeds valid range");
		}
		if( !(KEYCODE_MIN <= keyCode2 && keyCode2 <= KEYCODE_MAX) ) {
			logger.error("TP07PrinterImage: argument keyCode2 to exceeds valid range");
			throw new IllegalArgumentException("argument keyCode2 to exceeds valid range");
		}
		// Density is checked before the image file is read, so an invalid value never opens the
		// file.
		if( !(density == 32 || density == 33) ) { // only 32 or 33 are valid
			logger.error("TP07PrinterImage: constructor called with invalid density ");
			throw new IllegalArgumentException("argument density invalid ( single == 32 || double == 33)");
		}
		this.keyCode1 = keyCode1;
		this.keyCode2 = keyCode2;
		this.loadCmd = null;
		this.referencePrintCmd = null;
		this.directPrintCmd = null;
		this.eraseCmd = null;
		this.density = density;
		imageReader = ImageReaderFactory.createImageReaderFor(imageFile, logger);
		if ( imageReader == null )
		{
			throw new JposException(114, 207,
					                "unsupported image format in " + imageFile);
		}

		loadImage();
	}

	/**
	 * Reload the image from the file.  If the image was previously loaded, then this method
	 * causes the previously loaded information to be discarded and replaced with newly loaded
	 * information.
	 *
	 * @throws JposException  in case of issues reading the image file.
	 */
	public void reloadImage() throws JposException
	{
		logger.debug("TP07PrinterImage: reloadImage()");
		// Clearing directPrintCmd makes the next buildImageDirectPrintCmd rebuild from the newly
		// loaded data. The density chosen at construction is kept.
		loadCmd = null;
		referencePrintCmd = null;
		directPrintCmd = null;
		loadImage();
	}

	/**
	 * Not supported.
	 *
	 * @return never returns, always throws UnsupportedOperationException.
	 */
	public byte[] buildImageLoadCmd()
	{
		logger.debug("TP07PrinterImage: buildImageLoadCmd()");
		throw new UnsupportedOperationException("buildImageLoadCmd not implemented yet");
	}

	/**
	 * Not supported.
	 *
	 * @return never returns, always throws UnsupportedOperationException.
	 */
	public byte[] buildImageReferencePrintCmd()
	{
		logger.debug("TP07PrinterImage: buildESCReferencePrintCmd()");
		throw new UnsupportedOperationException("buildImageReferencePrint not implemented yet");
	}

	/**
	 * Not supported.
	 *
	 * @return never returns, always throws UnsupportedOperationException.
	 */
	public byte[] buildImageEraseCmd()
	{
		logger.debug("TP07PrinterImage: buildESCEraseCmd()");
		throw new UnsupportedOperationException("buildImageEraseCmd not implemented yet");
	}

	/**
	 * Build an ESC command string that directly prints an image.
	 *
	 * @return ESC command string to directly print an image.
	 */
	public byte[] buildImageDirectPrintCmd()
	{
		logger.debug("TP07PrinterImage: buildImageDirectCmd()");
		// The command is built once and cached. Later calls return the same array, so a change
		// made by one caller is seen by all until reloadImage.
		if( directPrintCmd == null )
		{
			logger.debug("TP07PrinterImage: initialization of directPrintCmd");
			int imageWidth = imageReader.imageWidth();
			int imageHeight = imageReader.imageHeight();
			byte[][] imageArray;        // monochrome bitmap of image. (lines of pixels ( >=1))
			if( density == 33 )         // double density
			{
				imageArray = imageReader.buildImage();
			}
			else
			{
			/*
				to build a single density image, we reuse the method
				of the image reader, but we double the height here
			*/
				imageArray = new byte[imageHeight * 2][(imageWidth + 7) / 8];
				byte[][] helpArray = imageReader.buildImage();
				for( int i = 0; i < imageHeight * 2; i++ )
				{
					// Every source row is used twice, and both entries refer to the same row array
					// rather than to a copy.
					imageArray[i] = helpArray[i / 2];
				}
				imageHeight *= 2;
			}
			int pos = 0;
			int lines = (imageHeight + 23) / 24; // total count of 24-pixel-lines
			// Example: for width 100 and single-density height 30, the height doubles to 60 and
			// lines = (60+23)/24 = 3. The array then holds 3*8 + 100*3*3 = 924 bytes: each package
			// has 5 header bytes, 3 bytes per column and 3 footer bytes.
			directPrintCmd = new byte[lines * 8 + imageWidth * lines * 3]; // packages need 8 Bytes (header+footer), one column of 24 pixels is stored in 3 bytes
			int MASKE = 0x01;
			// one horizontal package built from vertical columns
			for( int i = 0; i < lines; i++ )
			{
				directPrintCmd[pos++] = 0x1b; // start of package
				directPrintCmd[pos++] = 0x2a;
				directPrintCmd[pos++] = (byte) density; // kind of image
				// Example: a width of 300 gives a low byte of 44 and a high byte of 1.
				directPrintCmd[pos++] = (byte) (imageWidth % 256); // imageWidth parameter low byte
				directPrintCmd[pos++] = (byte) (imageWidth >> 8); // imageWidth parameter high byte
				for( int j = 0; j < imageWidth; j++ )
				{
					// Rows past the image end in the last package throw
					// ArrayIndexOutOfBoundsException, which is swallowed. The rest of that byte
					// stays 0 from array creation, so the package is padded with blank rows.
					// Example: with double density and height 30, rows 30 to 47 of the second
					// package are blank.
					try
					{
						// Each output byte holds 8 rows of one column, with the top row in bit 7.
						// Pixel column j is bit 7 - j%8 of byte j/8 in its row, so the leftmost
						// pixel is the high bit.
						directPrintCmd[pos] |= ((imageArray[i * 24 + 0][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x80 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 1][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x40 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 2][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x20 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 3][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x10 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 4][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x08 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 5][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x04 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 6][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x02 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 7][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x01 : 0x00;
					}
					catch( Exception e )
					{
					}
					pos++;
					try
					{
						directPrintCmd[pos] |= ((imageArray[i * 24 + 8][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x80 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 9][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x40 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 10][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x20 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 11][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x10 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 12][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x08 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 13][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x04 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 14][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x02 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 15][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x01 : 0x00;
					}
					catch( Exception e )
					{
					}
					pos++;
					try
					{
						directPrintCmd[pos] |= ((imageArray[i * 24 + 16][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x80 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 17][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x40 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 18][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x20 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 19][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x10 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 20][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x08 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 21][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x04 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 22][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x02 : 0x00;
						directPrintCmd[pos] |= ((imageArray[i * 24 + 23][j / 8] & (MASKE << (7 - j % 8))) != 0) ? 0x01 : 0x00;
					}
					catch( Exception e )
					{
					}
					pos++;
				}
				directPrintCmd[pos++] = 0x1b; // end of package
				directPrintCmd[pos++] = 0x4a;
				directPrintCmd[pos++] = 16; // paper feed after the package
			}
		}
		return directPrintCmd;
	}

	public static int indexOfImageCmdIn( String line)
	{
		for( int i = 0; i< line.length(); i++ )
		{
			// The char is cut to its low 8 bits, so any char whose low byte is 0x1D also matches.
			// The first match is returned, or -1 for an empty line or when nothing matches.
			if( 29 == (byte) line.charAt(i))        // GS
				return i;
		}
		return -1;
	}

	public static int endIndexOfImageCmdIn(String line, int startIndex)
	{
		// The line must hold the five header bytes from startIndex, or charAt throws. The data
		// part is not checked against the line length.
		int i = startIndex;
		if( 29 != (byte) line.charAt(i))        // GS = 0x1D
			return -1;
		i++;
		if( '(' !=  line.charAt(i))
			return -1;
		i++;
		if( 'L' !=  line.charAt(i))
			return -1;

		i++;
		// Example: length bytes 5 and 0 give startIndex + 9, which covers the five header bytes
		// plus five data bytes.
		byte lenLow = (byte)line.charAt(i);
		i++;
		byte lenHigh = (byte)line.charAt(i);
		// now follows data part which should be parsed explicitly
		return startIndex + ((lenHigh & 0xFF)*256 + (lenLow & 0xFF) +5 -1); // index of last byte of image command
	}

	/**
	 * loads the image and checks its width against the limit of the density

	 * @throws JposException  in case the image cannot be read or it is too wide
	 */
	private void loadImage() throws JposException
	{
		try
		{
			imageReader.loadImage();        // load binary black and white data for further processing
			int imageWidth = imageReader.imageWidth();  // from file/ imageReader
			if( density == 33 )
			{
				// Double density allows up to 576 pixels and single density up to 288. Wider
				// images fail with 114/206, while an IOException from the reader becomes 114/207.
				if( imageWidth > 576 ) {
					throw new JposException(114, 206,
											"width of image is too big :" + imageWidth + " (double density");
				}
			}
			else
			{
				if( imageWidth > 288 ) {
					throw new JposException(114, 206,
											"width of image is too big :" + imageWidth + " (single density");
				}
			}
		}
		catch( IOException e )
		{
			String msg = "reading of image file " + imageReader.imageName() + " failed - " + e.getMessage();
			logger.error("TP07PrinterImage: %s", msg);
			throw new JposException(114, 207, msg);
		}
	}
}
