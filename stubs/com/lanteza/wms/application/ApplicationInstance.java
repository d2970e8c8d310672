// Stand-in for the host server's application instance, as the example and the tests create it.
package com.lanteza.wms.application;

public class ApplicationInstance implements IApplicationInstance
{
	private String applicationName;
	private String name;
	private WMSProperties properties = new WMSProperties();

	public ApplicationInstance(String applicationName, String name)
	{
		this.applicationName = applicationName;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public IApplication getApplication()
	{
		return () -> applicationName;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
