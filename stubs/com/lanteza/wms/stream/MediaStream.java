// Stand-in for the host server's live stream, as the example and the tests create it: it notes the codec of
// each packet the server receives; it has no metadata provider.
package com.lanteza.wms.stream;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;

public class MediaStream implements IMediaStream
{
	private String name;
	private MediaStreamMap streams;
	private int publishVideoCodecId = -1;
	private int publishAudioCodecId = -1;

	public MediaStream(IApplicationInstance appInstance, String name)
	{
		this.streams = new MediaStreamMap(appInstance);
		this.name = name;
	}

	// the server received this packet
	public void onPacket(AMFPacket packet)
	{
		if (packet.getType() == 9 && packet.getSize() > 0)
			publishVideoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
		else if (packet.getType() == 8 && packet.getSize() > 0)
			publishAudioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
	}

	public String getName()
	{
		return name;
	}

	public String getContextStr()
	{
		IApplicationInstance appInstance = streams.getAppInstance();
		return appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + name;
	}

	public int getPublishVideoCodecId()
	{
		return publishVideoCodecId;
	}

	public int getPublishAudioCodecId()
	{
		return publishAudioCodecId;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return null;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}
}
