// Stand-in for the host server's codec info type.
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public int getCodecId();

	public byte[] getCodecConfig();
}
