package com.wn.retail.jpos113;

import jpos.config.JposEntry;

/**
 * The configuration of a device service, built on its JavaPOS registry entry (as jpos.xml holds it).
 */
public class OSServiceConfiguration
{
	/** the registry entry of the device                      */
	private final JposEntry entry;

	/**
	 * @param entry registry entry of the device
	 */
	public OSServiceConfiguration(JposEntry entry)
	{
		this.entry = entry;
	}

	/**
	 * @return the logical name of the registry entry, the key of the configuration
	 */
	public String getKeyName()
	{
		return entry.getLogicalName();
	}

	/**
	 * @param name name of a property of the registry entry
	 * @return the value of the property as string, or null if the entry has no such property
	 */
	public String getValue(String name)
	{
		Object value = entry.getPropertyValue(name);
		return value == null ? null : value.toString();
	}

	@Override
	public String toString()
	{
		return "OSServiceConfiguration('" + getKeyName() + "')";
	}
}
