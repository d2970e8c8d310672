/*
 * Adds to the base packet the wall-clock time, in milliseconds since the epoch, taken when the
 * object is constructed.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public class DvrAMFPacket extends AMFPacket
{
	private long utcTime = System.currentTimeMillis();

	public DvrAMFPacket(int type, long absTimecode, long timecode, byte[] data)
	{
		super(type, absTimecode, timecode, data);
	}

	public long getUtcTime()
	{
		return utcTime;
	}
}
