// Stand-in for the host server's packet: a media or data packet as the server receives it (8 audio, 9 video, 18 data).
package com.lanteza.wms.amf;

public class AMFPacket
{
	private int type;
	private long absTimecode;
	private long timecode;
	private byte[] data;

	// timecode: relative to the previous packet of its kind
	public AMFPacket(int type, long absTimecode, long timecode, byte[] data)
	{
		this.type = type;
		this.absTimecode = absTimecode;
		this.timecode = timecode;
		this.data = data;
	}

	public int getType()
	{
		return type;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getSize()
	{
		return data == null ? 0 : data.length;
	}

	public int getFirstByte()
	{
		return getSize() > 0 ? data[0] & 0xff : 0;
	}

	public String toString()
	{
		return "AMFPacket[type=" + type + " absTimecode=" + absTimecode + " timecode=" + timecode + " size=" + getSize() + "]";
	}
}
