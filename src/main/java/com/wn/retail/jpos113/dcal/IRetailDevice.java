package com.wn.retail.jpos113.dcal;

import jpos.JposException;

/**
 * Abstract base of the communication devices.
 */
public abstract class IRetailDevice
{
	/** trace output to System.out, switched on by the system property com.wn.retail.jpos113.dcal.debug */
	protected static boolean debug = Boolean.getBoolean("com.wn.retail.jpos113.dcal.debug");

	public abstract void claim(int timeout) throws JposException;

	public abstract void release() throws JposException;

	public abstract void enable() throws JposException;

	public abstract void disable() throws JposException;

	public abstract boolean isEnabled();

	public abstract void close() throws JposException;

	/**
	 * @param idx index of the description
	 * @return a description of the device
	 */
	public abstract String getDescription(int idx);

	public abstract void addEventListener(DCALEventListener l) throws JposException;

	public abstract void removeEventListener(DCALEventListener l);

	/**
	 * @return true: successful, false: failure
	 */
	public abstract boolean write(byte[] data, int offset, int bytes, int timeout) throws JposException;

	public abstract void flush(int timeout) throws JposException;
}
