// Stand-in for the host server's DVR store: keeps the stored chunks and metadata of one stream in memory.
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;

import java.util.ArrayList;
import java.util.List;

public class DvrStore
{
	public static class Chunk
	{
		public DvrChunkStorageInfo info;
		public int videoDuration, audioDuration, dataDuration;
		public DvrPacketHolder video, audio, data;
		public List<AMFPacket> metadata;
	}

	public final List<Chunk> chunks = new ArrayList<Chunk>();
	public List<AMFPacket> metadata = new ArrayList<AMFPacket>();	// held for the current chunk
	public int resetCount = 0;

	private long videoDvrTime = 0;
	private long audioDvrTime = 0;
	private long dataDvrTime = 0;

	public DvrChunkStorageInfo storeChunks(int videoDuration, DvrPacketHolder video, int audioDuration, DvrPacketHolder audio, int dataDuration, DvrPacketHolder data)
	{
		DvrChunkStorageInfo info = new DvrChunkStorageInfo();
		if (isEmpty(video) && isEmpty(audio) && isEmpty(data))
			return info;

		info.index = chunks.size();
		info.vDvrStartTime = videoDvrTime;
		info.aDvrStartTime = audioDvrTime;
		info.dDvrStartTime = dataDvrTime;
		info.vPacketTime = isEmpty(video) ? -1 : video.getPacketTimecode();
		info.aPacketTime = isEmpty(audio) ? -1 : audio.getPacketTimecode();
		info.dPacketTime = isEmpty(data) ? -1 : data.getPacketTimecode();
		videoDvrTime += isEmpty(video) ? 0 : Math.max(videoDuration, 0);
		audioDvrTime += isEmpty(audio) ? 0 : Math.max(audioDuration, 0);
		dataDvrTime += isEmpty(data) ? 0 : Math.max(dataDuration, 0);

		Chunk chunk = new Chunk();
		chunk.info = info;
		chunk.videoDuration = videoDuration;
		chunk.audioDuration = audioDuration;
		chunk.dataDuration = dataDuration;
		chunk.video = video;
		chunk.audio = audio;
		chunk.data = data;
		chunk.metadata = metadata;
		metadata = new ArrayList<AMFPacket>();
		chunks.add(chunk);
		return info;
	}

	private static boolean isEmpty(DvrPacketHolder holder)
	{
		return holder == null || holder.getPacketCount() == 0;
	}

	public void storeOnMetadata(long utcTimecode, long utcTimecodeLocal, AMFPacket metaDataPacket)
	{
		metadata.add(metaDataPacket);
	}

	public void resetStream()
	{
		metadata = new ArrayList<AMFPacket>();
		resetCount++;
	}
}
