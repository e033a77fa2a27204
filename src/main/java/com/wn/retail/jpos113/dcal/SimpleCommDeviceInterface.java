package com.wn.retail.jpos113.dcal;

import jpos.JposException;

/**
 * Synchronous reading of a communication device, on top of its events.
 */
public interface SimpleCommDeviceInterface
{
	/**
	 * Reads up to maxBytes bytes from the input, waiting at most timeout milliseconds.
	 * @return number of bytes actually read.
	 */
	int read(byte[] buffer, int offset, int maxBytes, int timeout) throws JposException;

	/**
	 * Writes the data, then reads the answer as read does.
	 * @return number of bytes actually read.
	 */
	int writeRead(byte[] data, int dataOffset, int bytes, byte[] buffer, int bufferOffset, int maxBytes, int timeout)
			throws JposException;
}
