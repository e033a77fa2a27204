package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.JposException;

/**
 * A communication device shared by all users of one configuration key name. The device stays
 * open while any user holds a reference, claimed while any user holds a claim and enabled while
 * any user holds an enable. Every listener gets each event of the device.
 */
public class SharedCommDevice implements DCALEventListener
{
	/** running instances by configuration key name           */
	private static final Map<String, SharedCommDevice> instances = new HashMap<String, SharedCommDevice>();

	/** configuration the device was created with             */
	private final OSServiceConfiguration config;
	/** the device which is shared                            */
	private final IRetailDevice device;
	/** number of users which opened this instance            */
	private int references = 1;
	/** number of users which claimed the device              */
	private int claims = 0;
	/** number of users which enabled the device              */
	private int enables = 0;
	/** listeners which get the events of the device          */
	private final List<DCALEventListener> listeners = new CopyOnWriteArrayList<DCALEventListener>();

	private SharedCommDevice(OSServiceConfiguration config, IRetailDevice device)
	{
		this.config = config;
		this.device = device;
	}

	/**
	 * @param keyName configuration key name
	 * @return the running instance for the key name, or null
	 */
	public static synchronized SharedCommDevice portExists(String keyName)
	{
		return instances.get(keyName);
	}

	/**
	 * creates the device com.wn.retail.jpos113.dcal.&lt;className&gt; and registers it under the key name of
	 * the configuration with one reference.
	 * <p>
	 * @param className name of the device class in this package
	 * @param options parameter handed to the constructor of the device
	 * @param config configuration of the device
	 * @return the new instance
	 * @throws JposException if the device cannot be created
	 */
	public static synchronized SharedCommDevice createInstance(String className, String options, OSServiceConfiguration config)
			throws JposException
	{
		IRetailDevice device;
		try
		{
			device = (IRetailDevice) Class.forName("com.wn.retail.jpos113.dcal." + className)
					.getConstructor(String.class, OSServiceConfiguration.class).newInstance(options, config);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof JposException)
				throw (JposException) e.getCause();
			throw new JposException(104, "SharedCommDevice: cannot create " + className + " - " + e.getCause(), e);
		}
		catch (Exception e)
		{
			throw new JposException(104, "SharedCommDevice: cannot create " + className + " - " + e, e);
		}
		SharedCommDevice shared = new SharedCommDevice(config, device);
		device.addEventListener(shared);
		instances.put(config.getKeyName(), shared);
		return shared;
	}

	/**
	 * adds a user of this instance.
	 */
	public void addRef()
	{
		synchronized (SharedCommDevice.class)
		{
			references++;
		}
	}

	/**
	 * drops the reference of one user; the last one closes the device.
	 * <p>
	 * @throws JposException if the device cannot be closed
	 */
	public void close() throws JposException
	{
		synchronized (SharedCommDevice.class)
		{
			if (--references > 0)
				return;
			instances.remove(config.getKeyName());
		}
		device.close();
	}

	public synchronized void claim(int timeout) throws JposException
	{
		if (claims == 0)
			device.claim(timeout);
		claims++;
	}

	public synchronized void release() throws JposException
	{
		if (--claims == 0)
			device.release();
	}

	public synchronized void enable() throws JposException
	{
		if (enables == 0)
			device.enable();
		enables++;
	}

	public synchronized void disable() throws JposException
	{
		if (--enables == 0)
			device.disable();
	}

	public boolean write(byte[] data, int offset, int bytes, int timeout) throws JposException
	{
		return device.write(data, offset, bytes, timeout);
	}

	public void flush(int timeout) throws JposException
	{
		device.flush(timeout);
	}

	public String getDescription(int idx)
	{
		return device.getDescription(idx);
	}

	public OSServiceConfiguration getOSServiceConfiguration()
	{
		return config;
	}

	public void addEventListener(DCALEventListener l)
	{
		listeners.add(l);
	}

	public void removeEventListener(DCALEventListener l)
	{
		listeners.remove(l);
	}

	@Override
	public void inputAvailable(byte[] data, int len)
	{
		for (DCALEventListener l : listeners)
			l.inputAvailable(data, len);
	}

	@Override
	public void errorOccurred(int errorCode, int errorCodeExtended, String errorText)
	{
		for (DCALEventListener l : listeners)
			l.errorOccurred(errorCode, errorCodeExtended, errorText);
	}

	@Override
	public void statusUpdateOccurred(int status)
	{
		for (DCALEventListener l : listeners)
			l.statusUpdateOccurred(status);
	}
}
