// Stand-in for the host server's application instance: its name, its application and its settings.
package com.lanteza.wms.application;

public interface IApplicationInstance
{
	public String getName();

	public IApplication getApplication();

	public WMSProperties getProperties();
}
