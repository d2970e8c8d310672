// Stand-in for the host server's settings: string-keyed values, parsed on read.
package com.lanteza.wms.application;

import java.util.Properties;

public class WMSProperties extends Properties
{
	public int getPropertyInt(String key, int defaultValue)
	{
		String value = getProperty(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		String value = getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public String getPropertyStr(String key, String defaultValue)
	{
		return getProperty(key, defaultValue);
	}
}
