/*
 * Receives recorded media one chunk at a time: startChunk opens a chunk with its type, codecs and
 * start times, addToChunk adds packet holders, and endChunk closes it with the video and audio end
 * timecodes. Codec info and metadata arrive alongside, and the canRecord methods report which
 * kinds are kept.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public void startChunk(int chunkType, int videoCodec, int audioCodec, long timecode, long utcTimecode);

	public void endChunk(long videoTimecode, long audioTimecode);

	public void addToChunk(DvrPacketHolder dvrPktHolder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public void sendOnMetadata(long utcTimecode, AMFPacket metaDataPacket);

	public boolean canRecordAudio();

	public boolean canRecordVideo();

	public boolean canRecordData();
}
