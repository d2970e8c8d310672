// Stand-in for the host server's application.
package com.lanteza.wms.application;

public interface IApplication
{
	public String getName();
}
