// Stand-in for the host server's AMF value: one decoded AMF0 value and its type marker.
package com.lanteza.wms.amf;

public class AMFData
{
	private int type;
	Object value;

	AMFData(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	public int getType()
	{
		return type;
	}
}
