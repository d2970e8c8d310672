// Stand-in for the host server's licence holder: the licence check. It always refuses; there is no key.
package com.lanteza.wms.client;

public class LicenseHolder
{
	public boolean isValid()
	{
		return false;
	}
}
