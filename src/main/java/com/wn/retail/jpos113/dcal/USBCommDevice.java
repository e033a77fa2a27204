package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import jpos.JposException;

/**
 * The USB connection of a printer as the Linux usblp driver gives it: a device node (such as
 * /dev/usb/lp0) opened for reading and writing. Its path is the configuration value 'devicePath'.
 * The input is read by a daemon thread and handed to the listener as it comes.
 */
public class USBCommDevice extends IRetailDevice implements Runnable
{
	/** name of the configuration value holding the path of the device node */
	public final static String DEVICE_PATH = "devicePath";

	/** path of the device node                               */
	private final String devicePath;
	/** the opened device node, written directly              */
	private final RandomAccessFile node;
	/** channel of the node, read by the reader thread; closing it ends a blocked read */
	private final FileChannel channel;
	/** is the device still open ?                            */
	private volatile boolean isOpened = true;
	/** is the device claimed ?                               */
	private boolean isClaimed = false;
	/** is the device enabled ?                               */
	private boolean isEnabled = false;
	/** listener given by addEventListener()                  */
	private volatile DCALEventListener listener = null;

	/**
	 * opens the device node and starts reading its input.
	 * <p>
	 * @param param options of the user (such as "shared,asyncRead"); the input is always read asynchronously
	 * @param config configuration of the device, holding its path as 'devicePath'
	 * @throws JposException if the device node does not exist or cannot be opened
	 */
	public USBCommDevice(String param, OSServiceConfiguration config) throws JposException
	{
		devicePath = config.getValue(DEVICE_PATH);
		if (debug)
			System.out.println("USBCommDevice.<ctor>('" + param + "', " + config + ") opens '" + devicePath + "'.");
		// RandomAccessFile would create a missing node as a plain file.
		if (!new File(devicePath).exists())
			throw new JposException(109, "USBCommDevice: device " + devicePath + " does not exist.");
		try
		{
			node = new RandomAccessFile(devicePath, "rw");
		}
		catch (IOException e)
		{
			throw new JposException(111, "USBCommDevice: cannot open " + devicePath + " - " + e.getMessage(), e);
		}
		channel = node.getChannel();
		Thread reader = new Thread(this, "USBCommDevice " + devicePath);
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * reads the input until the device is closed and hands it to the listener. A failing read
	 * while the device is open is reported once by errorOccurred.
	 */
	@Override
	public void run()
	{
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		try
		{
			while (true)
			{
				buffer.clear();
				if (channel.read(buffer) < 0)
					throw new IOException("end of input");
				DCALEventListener l = listener;
				if (l != null)
					l.inputAvailable(buffer.array(), buffer.position());
			}
		}
		catch (IOException e)
		{
			DCALEventListener l = listener;
			if (isOpened && l != null)
				l.errorOccurred(111, 0, "USBCommDevice: reading " + devicePath + " failed - " + e.getMessage());
		}
	}

	@Override
	public void claim(int timeout)
	{
		isClaimed = true;
	}

	@Override
	public void release()
	{
		isClaimed = false;
	}

	@Override
	public void enable()
	{
		isEnabled = true;
	}

	@Override
	public void disable()
	{
		isEnabled = false;
	}

	@Override
	public boolean isEnabled()
	{
		return isEnabled;
	}

	/**
	 * stops reading and closes the device node.
	 * <p>
	 * @throws JposException if the node cannot be closed
	 */
	@Override
	public void close() throws JposException
	{
		isOpened = false;
		try
		{
			channel.close();
		}
		catch (IOException e)
		{
			throw new JposException(111, "USBCommDevice: cannot close " + devicePath + " - " + e.getMessage(), e);
		}
	}

	@Override
	public String getDescription(int idx)
	{
		return "USB printer at " + devicePath;
	}

	@Override
	public void addEventListener(DCALEventListener l)
	{
		listener = l;
	}

	@Override
	public void removeEventListener(DCALEventListener l)
	{
		listener = null;
	}

	/**
	 * sends the bytes to the device; the timeout is not used, the write blocks until done.
	 * <p>
	 * @throws JposException if writing fails
	 */
	@Override
	public boolean write(byte[] data, int offset, int bytes, int timeout) throws JposException
	{
		try
		{
			node.write(data, offset, bytes);
		}
		catch (IOException e)
		{
			throw new JposException(111, "USBCommDevice: writing " + devicePath + " failed - " + e.getMessage(), e);
		}
		return true;
	}

	/**
	 * nothing to do: the input is handed on as it comes and the output is not buffered.
	 */
	@Override
	public void flush(int timeout)
	{
	}
}
