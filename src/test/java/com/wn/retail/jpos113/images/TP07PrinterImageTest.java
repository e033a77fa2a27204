package com.wn.retail.jpos113.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wn.log.WNLogger;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import jpos.JposException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TP07PrinterImageTest
{
	static final short KEY = TP07PrinterImage.KEYCODE_MIN;
	static final WNLogger LOGGER = new WNLogger("TP07PrinterImageTest");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** writes a white PNG image with the given pixels (x, y pairs) black */
	File image(String name, int width, int height, int... darkPixels) throws Exception
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, 0xffffff);
		for (int i = 0; i < darkPixels.length; i += 2)
			image.setRGB(darkPixels[i], darkPixels[i + 1], 0);
		File file = new File(folder.getRoot(), name);
		ImageIO.write(image, "png", file);
		return file;
	}

	static void assertFails(int extendedCode, String imageFile)
	{
		try
		{
			new TP07PrinterImage(imageFile, KEY, KEY, LOGGER);
			fail("no JposException");
		}
		catch (JposException e)
		{
			assertEquals(114, e.getErrorCode());
			assertEquals(extendedCode, e.getErrorCodeExtended());
		}
	}

	@Test
	public void directPrintCmdOfKnownPattern() throws Exception
	{
		// 2 x 25 pixels: (0,0), (1,1) and (0,24) dark
		String file = image("pattern.png", 2, 25, 0, 0, 1, 1, 0, 24).getPath();
		assertArrayEquals(new byte[] {
				0x1b, '*', 33, 2, 0, (byte) 0x80, 0, 0, 0x40, 0, 0, 0x1b, 'J', 16,
				0x1b, '*', 33, 2, 0, (byte) 0x80, 0, 0, 0, 0, 0, 0x1b, 'J', 16 },
				new TP07PrinterImage(file, 33, KEY, KEY, LOGGER).buildImageDirectPrintCmd());
		// single density doubles the rows: 50 rows in three packages
		byte[] single = new TP07PrinterImage(file, 32, KEY, KEY, LOGGER).buildImageDirectPrintCmd();
		assertEquals(3 * 8 + 2 * 3 * 3, single.length);
		assertArrayEquals(new byte[] { 0x1b, '*', 32, 2, 0, (byte) 0xc0, 0, 0, 0x30, 0, 0, 0x1b, 'J', 16 },
				java.util.Arrays.copyOf(single, 14));
		assertEquals((byte) 0xc0, single[2 * 14 + 5]);
	}

	@Test
	public void constructorRules() throws Exception
	{
		assertEquals(33, new TP07PrinterImage(image("wide.png", 300, 1).getPath(), KEY, KEY, LOGGER).buildImageDirectPrintCmd()[2]);
		assertFails(206, image("tooWide.png", 577, 1).getPath());
		assertFails(207, image("logo.xyz", 1, 1).getPath());
		assertFails(207, new File(folder.getRoot(), "missing.png").getPath());
		String file = image("small.png", 1, 1).getPath();
		for (int[] args : new int[][] { { 32, 31, KEY }, { 32, KEY, 127 }, { 34, KEY, KEY } })
		{
			try
			{
				new TP07PrinterImage(file, args[0], (short) args[1], (short) args[2], LOGGER);
				fail("no IllegalArgumentException");
			}
			catch (IllegalArgumentException e)
			{
			}
		}
	}

	@Test
	public void reloadImageReadsTheChangedFile() throws Exception
	{
		File file = image("logo.png", 1, 1, 0, 0);
		TP07PrinterImage image = new TP07PrinterImage(file.getPath(), 33, KEY, KEY, LOGGER);
		assertEquals((byte) 0x80, image.buildImageDirectPrintCmd()[5]);
		image("logo.png", 1, 1);
		image.reloadImage();
		assertEquals(0, image.buildImageDirectPrintCmd()[5]);
	}

	@Test
	public void imageCmdInPrintLine()
	{
		String line = "ab\u001d(L\u0005\u000001234cd";
		assertEquals(2, TP07PrinterImage.indexOfImageCmdIn(line));
		assertEquals(11, TP07PrinterImage.endIndexOfImageCmdIn(line, 2));
		assertEquals(-1, TP07PrinterImage.indexOfImageCmdIn("abc"));
		assertEquals(-1, TP07PrinterImage.endIndexOfImageCmdIn("ab\u001d(X\u0005\u0000", 2));
		assertEquals(259 + 4, TP07PrinterImage.endIndexOfImageCmdIn("\u001d(L\u0003\u0001", 0));
	}
}
