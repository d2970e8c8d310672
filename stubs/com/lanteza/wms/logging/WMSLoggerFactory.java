// Stand-in for the host server's logger factory: log4j loggers, on the console unless log4j is set up otherwise.
package com.lanteza.wms.logging;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class WMSLoggerFactory
{
	static
	{
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
			BasicConfigurator.configure();
	}

	public static WMSLogger getLogger(Class<?> loggerClass)
	{
		return new WMSLogger(Logger.getLogger(loggerClass));
	}
}
