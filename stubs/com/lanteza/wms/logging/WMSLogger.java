// Stand-in for the host server's logger: hands on to log4j.
package com.lanteza.wms.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WMSLogger
{
	private Logger logger;

	WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	public void info(String msg)
	{
		logger.info(msg);
	}

	public void warn(String msg)
	{
		logger.warn(msg);
	}

	public void error(String msg)
	{
		logger.error(msg);
	}

	public void error(String msg, Throwable t)
	{
		logger.error(msg, t);
	}

	public void log(Level level, String msg)
	{
		logger.log(level, msg);
	}
}
