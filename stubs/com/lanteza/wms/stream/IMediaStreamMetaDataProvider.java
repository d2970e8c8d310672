// Stand-in for the host server's metadata provider: adds the packets a stream starts with.
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List<AMFPacket> metaDataPackets, long timecode);
}
