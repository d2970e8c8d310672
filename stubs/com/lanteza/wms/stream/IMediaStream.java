// Stand-in for the host server's live stream.
package com.lanteza.wms.stream;

public interface IMediaStream
{
	public String getName();

	public String getContextStr();

	// -1 until the server has received a packet of that kind, then the FLV codec id of those packets
	public int getPublishVideoCodecId();

	public int getPublishAudioCodecId();

	public IMediaStreamMetaDataProvider getMetaDataProvider();

	public MediaStreamMap getStreams();
}
