package com.wn.retail.jpos113.dcal;

/**
 * Helpers for the trace output of the devices.
 */
public class TraceRetailDevice
{
	/**
	 * @param data bytes to show
	 * @param offset index of the first byte
	 * @param len number of bytes
	 * @return the bytes in readable form: printable characters as they are, the others as hex value in angle brackets
	 */
	public static String Byte2String(byte[] data, int offset, int len)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + len; i++)
		{
			if (data[i] >= 0x20 && data[i] < 0x7f)
				sb.append((char) data[i]);
			else
				sb.append(String.format("<%02X>", data[i] & 0xff));
		}
		return sb.toString();
	}
}
