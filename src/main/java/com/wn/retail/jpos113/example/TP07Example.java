/*
 * Builds a JavaPOS registry entry whose devicePath is the first argument and opens a
 * TP07CommDevice on it over USB. Incoming messages and errors are printed to System.out. It then
 * writes the image bytes from buildImageDirectPrintCmd and a text line, and reads one status byte.
 */
package com.wn.retail.jpos113.example;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.TP07CommDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113.dcal.USBCommDevice;
import com.wn.retail.jpos113.images.TP07PrinterImage;

import jpos.JposException;
import jpos.config.simple.SimpleEntry;

/**
 * Example: does a printer service's part. Prints an image and a line of text on the TP07 printer
 * at the given device path and asks its status.
 * <p>
 * usage: TP07Example DEVICE_PATH IMAGE_FILE
 */
public class TP07Example
{
	public static void main(String[] args) throws JposException
	{
		// The logical name given here is what OSServiceConfiguration.getKeyName returns.
		SimpleEntry entry = new SimpleEntry("TP07Printer", null);
		entry.addProperty(USBCommDevice.DEVICE_PATH, args[0]);
		TP07CommDevice device = new TP07CommDevice("USB", new OSServiceConfiguration(entry));
		device.addEventListener(new DCALEventListener()
		{
			public void inputAvailable(byte[] data, int len)
			{
				System.out.println("ASB message: " + TraceRetailDevice.Byte2String(data, 0, len));
			}

			public void errorOccurred(int errorCode, int errorCodeExtended, String errorText)
			{
				System.out.println("error " + errorCode + "/" + errorCodeExtended + ": " + errorText);
			}

			public void statusUpdateOccurred(int status)
			{
			}
		});
		device.claim(1000);
		device.enable();
		try
		{
			byte[] image = new TP07PrinterImage(args[1], TP07PrinterImage.KEYCODE_MIN, TP07PrinterImage.KEYCODE_MIN, new WNLogger("TP07Example")).buildImageDirectPrintCmd();
			device.write(image, 0, image.length, 2000);
			byte[] text = "Hello from the TP07 printer\n".getBytes();
			device.write(text, 0, text.length, 2000);
			byte[] status = new byte[1];
			// Sends the three bytes 0x10 0x04 1, then reads at most one byte within 2000 ms. If
			// nothing arrives, len is 0 and an empty status is printed.
			int len = device.writeRead(new byte[] { 0x10, 0x04, 1 }, 0, 3, status, 0, 1, 2000);
			System.out.println("status: " + TraceRetailDevice.Byte2String(status, 0, len));
		}
		catch (JposException e)
		{
			System.out.println(e.getMessage());
		}
		finally
		{
			// The finally block runs even when a write fails, undoing enable and then claim in
			// reverse order before closing.
			device.disable();
			device.release();
			device.close();
		}
	}
}
