// Stand-in for the host server's map of an application instance's streams.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

public class MediaStreamMap
{
	private IApplicationInstance appInstance;

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
