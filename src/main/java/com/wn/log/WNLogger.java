package com.wn.log;

import java.util.logging.Logger;

/**
 * Trace object, written through java.util.logging.
 */
public class WNLogger
{
	/** the logger which gets the messages                    */
	private final Logger logger;

	/**
	 * @param name name of the java.util.logging logger
	 */
	public WNLogger(String name)
	{
		logger = Logger.getLogger(name);
	}

	public void trace(String msg)
	{
		logger.finer(msg);
	}

	public void debug(String msg)
	{
		logger.fine(msg);
	}

	public void error(String msg)
	{
		logger.severe(msg);
	}

	public void error(String format, Object... args)
	{
		logger.severe(String.format(format, args));
	}
}
