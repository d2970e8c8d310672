/*
 * Turns a live stream's audio, video and data packets into time-ordered chunks and hands them to
 * an IDvrPacketWriter. Packets enter through handlePacket and may first pass through a wall-clock
 * packet sorter. handlePacketSorted then filters them by recorded type, drops out-of-order or
 * overlong ones, reads codec details and wraps them in DvrPacketHolder objects, grouping several
 * audio packets into one holder. handleHolder passes each holder to handleHolderInternal, which
 * decides whether it is written to the current chunk or kept in pendingHolders, and whether the
 * queue must be replayed after a chunk boundary. Boundaries come from key frames, audio durations
 * and counts, codec changes and reset requests. setChunkWriter must be called before the chunker
 * starts.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;
	
	/**
	 * Outcome of handleHolderInternal. keep means the holder was not written and must stay queued
	 * in pendingHolders. flush means a start point or chunk boundary was reached, so the queued
	 * holders must be replayed.
	 */
	class HandlerHolderResult
	{
		boolean keep 		= false;
		boolean flush		= false;
		
		/**
		 * Shows both flags for debug output.
		 */
		public String toString()
		{
			return new StringBuilder().append(Base64.split(161, "")).append(keep).append(JSON.indexOf("",8)).append(flush).toString();
		}
	}
	
	private static boolean debug = false;
	
	/**
	 * Set by resetStream and consumed by the next break decision, which treats it like a codec
	 * change and forces a new chunk. In the audio/video case it is consumed only at a key frame
	 * seen while no break key is pending.
	 */
	private boolean resetRequested = false;
	
	/**
	 * While true, video packets are dropped until the first key frame, and codec config packets
	 * seen meanwhile are stored in videoConfigPacket.
	 */
	private boolean waitingForVideo = true;
	/**
	 * Last accepted absolute timecode per media type, with -1 meaning none yet. A later packet of
	 * the same type with a smaller timecode is discarded.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	/**
	 * Data packets older than this are skipped. Unlike the audio and video values, resetState does
	 * not clear it.
	 */
	private long lastDataTimecode = -1;
	
	private long lastAudioMediaTimecode = -1;
	private long lastVideoMediaTimecode = -1;
	
	// handle audio discontinuities
	private AACFrame aacConfig = null;
	/**
	 * AAC timestamp smoothing state: the sample rate in use and a running sample position counted
	 * from time zero, seeded from a packet timecode.
	 */
	private int audioSampleRate = -1;
	private long audioSamplePosition = -1;
	/**
	 * The same smoothing state for MP3, driven by each packet's own frame header instead of the
	 * AAC config.
	 */
	private int mp3SampleRate = -1;
	private long mp3SamplePosition = -1;
	/**
	 * Collects up to audioGroupCount non-config audio holders into one holder before it reaches
	 * handleHolder. It is null between groups and is not cleared by resetState.
	 */
	private DvrPacketHolder audioGroupHolder = null;

	/**
	 * Publish codec ids reported by the stream, with -1 meaning unknown. They are polled only
	 * until the chunker starts, and the start decision waits on them.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	/**
	 * Codec of the first packet seen per type. startChunk falls back to it when the publish codec
	 * id is unknown.
	 */
	private int firstVideoCodec = -1;
	private int firstAudioCodec = -1;
	
	/**
	 * Becomes true once codecs are known or the wait limits are exceeded; until then every holder
	 * is only queued. resetState leaves it set.
	 */
	private boolean chunkStarted = false;
	/**
	 * Timecode of the first media holder, the reference point for waitForCodecTime.
	 */
	private long firstPacketTimecode = -1;
	
	/**
	 * Chunk kind passed to startChunk: 1 by default, and 2, 3 or 4 for audio-only MP3, AAC or AC3
	 * when the chunker starts.
	 */
	private int chunkType = 1;
	
	/**
	 * Holders not yet written, in arrival order. handleHolder replays them when a flush is
	 * signalled.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();
	
	// handle wait for codec and minimum total chunk duration
	private int audioGroupCount 		= 3;
	/**
	 * Milliseconds after the first media holder at which the chunker starts even if the codec ids
	 * are still unknown.
	 */
	private int waitForCodecTime 		= 8000;
	/**
	 * Time from chunk start that must pass before a key frame may begin a new chunk when video is
	 * recorded.
	 */
	private int chunkDurationMinimum 	= 1500;
	/**
	 * Break time for audio-only chunks, and also the summed audio duration that breaks an
	 * audio/video chunk after a long run of audio with no video.
	 */
	private int chunkTargetDuration 	= 2000;
	/**
	 * Queue length beyond which the chunker starts, or a chunk break is forced.
	 */
	private int maxSaveHolderSize 		= 500;
	/**
	 * Packets, other than codec config, whose own getTimecode value (not the absolute timecode)
	 * exceeds this are dropped with a warning.
	 */
	private int packetDurationMaximum	= 5000;
	
	/**
	 * Key frames allowed per chunk before a break is forced.
	 */
	private int maxChunkKeyCount		= 50;
	/**
	 * Audio holders allowed per audio-only chunk before a break is forced.
	 */
	private int maxChunkAudioCount		= 1000;
	/**
	 * When true, the video composition offset is added, so break decisions use presentation time.
	 */
	private boolean chunkBreakOnPTS		= true;
	

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;

	/**
	 * Reused buffer and header for the MP3 timestamp path, allocated on the first MP3 packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;
	
	/**
	 * Codec info captured for the current chunk, with flags recording whether the writer has
	 * already received it. All four are cleared when the chunk state resets.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean chunkAudioInfoSet = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean chunkVideoInfoSet = false;
	
	// state tracking for current chunk
	private long chunkAudioTimecode = -1;
	/**
	 * End time (timecode plus duration) of the last audio holder in the current chunk. It is
	 * compared with chunkKeyTimecode to decide when audio has caught up with the break key frame.
	 */
	private long audioEndTimecode = -1;
	/**
	 * Timecode of the key frame chosen to begin the next chunk; it is meaningful only while
	 * keyFound is true.
	 */
	private long chunkKeyTimecode = -1;
	private boolean keyFound = false;
	/**
	 * Start timecode, start presentation time and start UTC of the current chunk, with -1 meaning
	 * not yet set. The first holder handled after a reset sets them.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartPtsTimecode = -1;
	private long chunkStartUtc = -1;
	
	/**
	 * Per-chunk counters used by the break rules. audioRunCount counts audio holders since the
	 * last video holder, and audioDurationSum totals audio durations over the whole chunk.
	 */
	private long videoKeyCount = 0;
	private long audioCount = 0;
	private long audioDurationSum = 0;
	private long audioRunCount = 0;
	
	/**
	 * True once the writer has received startChunk for the current chunk.
	 */
	private boolean chunkStartSent = false;
	/**
	 * endChunk must be sent before the next holder is handled.
	 */
	private boolean chunkEndPending = false;
	/**
	 * Per-chunk state must be cleared before the next holder is handled.
	 */
	private boolean chunkReady = false;
	
	/**
	 * Receives every chunk start, codec info, packet, metadata and end. The chunker's start
	 * decision calls it, so it must be set before then.
	 */
	private IDvrPacketWriter chunkWriter = null;
	private String contextString = "";
	
	/**
	 * Consecutive out-of-order discards per type. More than 10 in either type triggers
	 * resetStream.
	 */
	private int audioDiscardCount = 0;
	private int videoDiscardCount = 0;
	
	/**
	 * Only the first out-of-order discard per type is logged until the next reset.
	 */
	private boolean audioWarnPending = true;
	private boolean videoWarnPending = true;
	
	/**
	 * Latest codec info parsed from config packets or frame headers. Each new holder is given it.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	
	private AMFPacket videoConfigPacket = null;
	
	private boolean metaDataSent = false;
	/**
	 * Last data packet recognised as metadata. It is sent in preference to the stream's metadata
	 * provider.
	 */
	private AMFPacket metaDataPacket;
	
	/**
	 * Which packet types the handler records; set by initCapabilities.
	 */
	private boolean recordAudio 						= true;
	private boolean recordVideo 						= true;
	private boolean recordData 							= true;
	
	/**
	 * Raw packet logging, where a limit of 0 logs every packet.
	 */
	private boolean debugRawPackets						= false;
	private int	debugRawPacketLimit						= 200;
	private int	debugRawPacketCount						= 0;
	private boolean debugTossedHolders					= false;
	
	/**
	 * Reordering window in milliseconds. A value of 0 or less bypasses the sorter.
	 */
	private int packetSortTime							= 0;
	private LiveReceiverPacketSorter packetSorter 		= new LiveReceiverPacketSorter();
	
	// -------------------------------------------------------------------------------------------------
	
	public void initCapabilities(boolean recordAudio, boolean recordVideo, boolean recordData)
	{
		this.recordAudio = recordAudio;
		this.recordVideo = recordVideo;
		this.recordData = recordData;
		// Follows the video setting, so audio-only recording never waits for a key frame.
		this.waitingForVideo = canRecordVideo();
	}
	
	// -------------------------------------------------------------------------------------------------
	// stream state
	// -------------------------------------------------------------------------------------------------
	
	public void startStream(IMediaStream stream)
	{
		// Refreshes the context label when a stream is given and clears per-stream state. Unlike
		// resetStream, it does not force a new chunk.
		if (stream != null)
			contextString = buildContextString(stream);
		resetState();
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(Base64.split(-26,"")+contextLabel()+"");
	}
	
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			contextString = buildContextString(stream);
		resetState();
		
		// Makes the next break decision act as if the codec changed, so a new chunk is started.
		resetRequested = true;

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(Base64.split(-50,"")+contextLabel()+"");
	}
	
	/**
	 * Clears timing, discard and metadata state, drops queued holders and replaces the sorter, so
	 * packets still buffered in it are lost. Chunk state, codec ids, audio grouping and sample
	 * positions are left as they are.
	 */
	private final void resetState()
	{
		audioDiscardCount = 0;
		videoDiscardCount = 0;
		audioWarnPending = true;
		videoWarnPending = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastAudioMediaTimecode = -1;
		lastVideoMediaTimecode = -1;
		waitingForVideo = canRecordVideo();
		
		metaDataSent = false;
		
		pendingHolders.clear();
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Logs one packet with type-specific detail: key frame flag, config flag and codec id for
	 * video, config flag and codec id for audio, and the timecode for data and other types.
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		String prefix = String.format(Base64.split(52, ""), contextLabel());
		int type = packet.getType();
		if (type == 9)
		{
			boolean isKf = FLVUtils.isVideoKeyFrame(packet);
			boolean isCc = FLVUtils.isVideoCodecConfig(packet);
			int codecId = FLVUtils.getVideoCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("",-66), prefix, packet.getAbsTimecode(), isKf ? JSON.indexOf("",5) : JSON.indexOf("",175), isCc ? JSON.indexOf("",203) : Base64.split(1925,"%&'()"), codecId, packet));
		}
		else if (type == 8)
		{
			boolean isCc = FLVUtils.isAudioCodecConfig(packet);
			int codecId = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(629, ""), prefix, packet.getAbsTimecode(), isCc ? JSON.indexOf("",5) : Base64.split(5,"%&'()"), codecId, packet));
		}
		else if (type == 18)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("",6), prefix, packet.getAbsTimecode(), packet));
		}
		else 
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("",91), packet.getAbsTimecode(), prefix, packet.getAbsTimecode(), packet));
		}
	}
	
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		// A limit of 0 means there is no cap; otherwise logging stops after the limit.
		if (debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit))
		{
			debugRawPacketCount++;
			logPacket(packet);
		}
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// The sorter receives each packet stamped with the wall-clock time. Whatever packets
			// it releases for the window are processed in the order returned.
			long currentTime = System.currentTimeMillis();
			
			packetSorter.addPacket(packet, currentTime);

			List packets = packetSorter.getPackets(currentTime, packetSortTime);
			if (packets.size() > 0)
			{
				for(DvrAMFPacket packet2 : (List<DvrAMFPacket>)packets)
					handlePacketSorted(stream,  packet2);
			}
		}
	}
	
	/**
	 * Per-packet stage. It filters, validates ordering, derives codec info and a 90 kHz timestamp,
	 * and turns the packet into holders for handleHolder. Exceptions are logged, and the discard
	 * check at the end runs in every case.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			// ignore packet types that we don't care about
			int type = packet.getType();
			if (shouldIgnorePacket(packet, type))
				return;
			
			// 90 kHz form of the millisecond timecode; the audio smoothing below may replace it
			// with a value derived from sample counts.
			long timecode = packet.getAbsTimecode();
			long timecode90 = timecode * 90;
			int packetSize = packet.getSize();
			// Empty packets are ignored.
			if (packetSize <= 0)
				return;
			
			boolean isCodecConfig = false;
			boolean isKeyFrame = false;
			boolean writePacket = true;
			int videoCodec = -1;
			int audioCodec = -1;
			
			// 18: data, 9: video, 8: audio
			if (type == 18)
			{
				try
				{
					byte data[] = packet.getData();
					if (data != null && data.length > 0)
					{
						int offset = 0;
						// A leading zero byte is skipped before AMF decoding.
						if (data[0] == 0)
							offset++;
						
						AMFDataList dataList = new AMFDataList(data, offset, data.length - offset);
						// 2: string
						if (dataList.size() > 1 && dataList.get(0).getType() == 2)
						{
							if (dataList.getString(0).equals(Base64.split(1617, "")))
								dataList.remove(0);
	
							if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.split(221, "")))
								metaDataPacket = packet;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("",53) + contextLabel() + JSON.indexOf("",-91), e);
				}
			}
			
			// figure out the codec we're recording
			if (!chunkStarted)
			{
				// we've not started the chunker
				if (videoCodecId == -1 && canRecordVideo())
				{
					int codecId = stream.getPublishVideoCodecId();
					if (codecId != -1)
					{
						videoCodecId = codecId;
						WMSLoggerFactory.getLogger(logClass).info(Base64.split(3, "") + contextLabel() + Base64.split(1813, "") + FLVUtils.videoCodecToString(codecId) + JSON.indexOf("",3) + isValidVideoCodec(codecId));
					}
				}
				
				if (audioCodecId == -1 && canRecordAudio())
				{
					int codecId = stream.getPublishAudioCodecId();
					if (codecId != -1)
					{
						audioCodecId = codecId;
						WMSLoggerFactory.getLogger(logClass).info(Base64.split(165, "") + contextLabel() + JSON.indexOf("",160) + FLVUtils.audioCodecToString(codecId) + Base64.split(5, "") + isValidAudioCodec(codecId));
					}
				}
			}			
			
			// process the packet
			if (type == 9)
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

				// The first non-negative codec seen is kept even when it is not a supported one.
				if (firstVideoCodec == -1 && videoCodec != -1)
					firstVideoCodec = videoCodec;
				
				// 7: H.264
				if (isCodecConfig && videoCodec == 7)
				{
					// The AVC config record starts after the 5-byte FLV video header. Its bytes
					// are copied into fresh codec info, so each config packet replaces
					// videoCodecInfo.
					H264CodecConfigInfo h264CodecConfig = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
					if (h264CodecConfig != null)
					{
						byte[] data = new byte[packet.getSize() - 5];
						System.arraycopy(packet.getData(), 5, data, 0, data.length);
						videoCodecInfo = new MediaCodecInfoVideo();
						videoCodecInfo.setCodecId(7);
						videoCodecInfo.setVideoLevel(h264CodecConfig.levelIDC);
						videoCodecInfo.setVideoProfile(h264CodecConfig.profileIDC);
						videoCodecInfo.setVideoWidth(h264CodecConfig.width);
						videoCodecInfo.setVideoHeight(h264CodecConfig.height);
						videoCodecInfo.setDisplayWidth(h264CodecConfig.displayWidth);
						videoCodecInfo.setDisplayHeight(h264CodecConfig.displayHeight);
						videoCodecInfo.setFrameRate(h264CodecConfig.frameRate);
						videoCodecInfo.setCodecConfig(data);
					}
				}				
				
				if (waitingForVideo)
				{
					// The first key frame ends the wait. Earlier non-key video, including config
					// packets, is not written.
					if (isKeyFrame)
						waitingForVideo = false;
					else
					{
						writePacket = false;
						if (isCodecConfig)
							videoConfigPacket = packet;
					}
				}
			}
			else if (type == 8)
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
				if (firstAudioCodec == -1 && audioCodec != -1)
					firstAudioCodec = audioCodec;
				
				// 10: AAC
				if (isCodecConfig && audioCodec == 10)
				{
					// AAC config starts after the two FLV audio header bytes. A config packet
					// shorter than 4 bytes sets aacConfig to null, which turns off the AAC
					// timestamp smoothing below.
					aacConfig = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
					if (aacConfig != null)
					{
						byte[] data = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, data, 0, data.length);
						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(aacConfig.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aacConfig.getSampleCount());
						audioCodecInfo.setAudioChannels(aacConfig.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aacConfig.getSampleRate());
						audioCodecInfo.setCodecConfig(data);
					}
				}
				
				// 1: AC3
				if (audioCodec == 1)
				{
					// AC3 codec info is taken from the first decodable frame after the one-byte
					// FLV header, and only while no audio codec info is known yet.
					if (audioCodecInfo == null && packet.getSize() >= 9)
					{
						byte[] data = packet.getData();
						int offset = 1;

						AC3Frame frame = AC3Utils.decodeAC3Frame(data, offset, packet.getSize() - offset);
						if (frame != null)
						{
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(1);
							audioCodecInfo.setAudioObjectType(0);
							audioCodecInfo.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
							audioCodecInfo.setAudioChannels(frame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(frame.getSampleRate());
							audioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(frame));
						}
					}
				}
				// 2: MP3
				else if (audioCodec == 2)
				{
					if (audioCodecInfo == null && packet.getSize() >= 5)
					{
						// The four header bytes after the FLV flag byte are synced and decoded.
						// Header mode 3 gives one channel and every other mode gives two. This
						// runs only while no audio codec info exists.
						int headerBytesLength = 4;
						byte[] headerBytes = new byte[headerBytesLength];
						MP3HeaderData header = new MP3HeaderData();
						
						byte[] packetData = packet.getData();
						System.arraycopy(packetData, 1, headerBytes, 0, headerBytesLength);
						int iheader = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, header);
						if (iheader != 0)
						{
							MP3BufferedDecoder.decodeHeader(iheader, 0, header);
							int channels = 2;
							switch(header.h_mode)
							{
							case 0:
								channels = 2;
								break;
							case 1:
								channels = 2;
								break;
							case 2:
								channels = 2;
								break;
							case 3:
								channels = 1;
								break;
							}
							
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
							audioCodecInfo.setAudioChannels(channels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
							audioCodecInfo.setCodecConfig(headerBytes);
						}
					}
				}
			}
			else if (type == 18)
			{
			}
			else
				writePacket = false;
			
			if (writePacket)
			{
				if (type == 9)
				{
					// Out-of-order video is discarded and counted; otherwise, non-config packets
					// whose own getTimecode exceeds packetDurationMaximum are dropped.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (videoWarnPending)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("",4) + contextLabel() + Base64.split(-21, "") + timecode + "" + lastVideoTimecode);
							videoWarnPending = false;
						}
						videoDiscardCount++;
						writePacket = false;
					}
					else if (!isCodecConfig && packet.getTimecode() > packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.split(3, "") + contextLabel() + JSON.indexOf("",-30) + packet);
						writePacket = false;
					}
					else
					{
						// An accepted packet becomes the new ordering reference, and the
						// consecutive discard count restarts.
						lastVideoTimecode = timecode;
						if (!isCodecConfig)
							lastVideoMediaTimecode = timecode;
						videoDiscardCount = 0;
					}		
				}
				else if (type == 8)
				{
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (audioWarnPending)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.split(57, "") + contextLabel() + Base64.split(675, "") + timecode + Base64.split(-42, "") + lastAudioTimecode);
							audioWarnPending = false;
						}
						audioDiscardCount++;
						writePacket = false;
					}
					else if (!isCodecConfig && packet.getTimecode() > packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("",43) + contextLabel() + Base64.split(279, "") + packet);
						writePacket = false;
					}
					else
					{
						lastAudioTimecode = timecode;
						if (!isCodecConfig)
							lastAudioMediaTimecode = timecode;
						audioDiscardCount = 0;
						
						// calculate timestamps for AAC and MP3 packets accurately
						if (packetSize >= 5 && audioCodec == 2)
						{
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3Header = new MP3HeaderData();
							}
							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
							int iheader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							if (iheader != 0)
							{
								MP3BufferedDecoder.decodeHeader(iheader, 0, mp3Header);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
								int mp3SampleRateNew = MP3BufferedDecoder.frequency(mp3Header);
								if (mp3SampleRate == -1 || mp3SampleRate != mp3SampleRateNew)
								{
									mp3SampleRate = mp3SampleRateNew;
									mp3SamplePosition = Math.round(((double)timecode * (double)mp3SampleRate) / 1000d);
								}
								else
								{
									mp3SamplePosition += samplesPerFrame;
									long timecode_new= Math.round(((double)mp3SamplePosition * 1000d) / (double)mp3SampleRate);
									// The cast to int truncates the millisecond difference before
									// the 1 ms tolerance test.
									long timecode_diff = (int)Math.abs(timecode_new - timecode);

									if (debugMP3Timecodes)
										System.out.println(JSON.indexOf("",4) + timecode_diff + Base64.split(124, "") + timecode_new + "" + timecode + "" + mp3SampleRate);

									if (timecode_diff <= 1)
										timecode90 = Math.round(((double)mp3SamplePosition * 90000d) / (double)mp3SampleRate);
									else
									{
										mp3SamplePosition = Math.round(((double)timecode * (double)mp3SampleRate) / 1000d);
										if (debugMP3Timecodes)
											System.out.println(JSON.indexOf("",5) + mp3SamplePosition);
									}
								}
							}														
						}
						else if (!isCodecConfig && audioCodec == 10 && aacConfig != null)
						{
							// Same scheme using the rate and frame size from the AAC config.
							// Example at 44100 Hz with 1024 samples: timecode 1000 seeds 44100;
							// the next packet at 1023 gives 45124, which is 1023.2 ms, so
							// timecode90 becomes round(45124*90000/44100) = 92090 instead of
							// 92070.
							if (audioSampleRate == -1 || audioSampleRate != aacConfig.getSampleRate())
							{
								audioSampleRate = aacConfig.getSampleRate();
								audioSamplePosition = Math.round(((double)timecode * (double)audioSampleRate) / 1000d);
							}
							else
							{
								audioSamplePosition += aacConfig.getSampleCount();
								long timecode_new= Math.round(((double)audioSamplePosition * 1000d) / (double)audioSampleRate);
								long timecode_diff = (int)Math.abs(timecode_new - timecode);

								if (debugAACTimecodes)
									System.out.println(Base64.split(136, "") + timecode_diff + JSON.indexOf("",92) + timecode_new + "" + timecode + "" + audioSampleRate);

								if (timecode_diff <= 1)
									timecode90 = Math.round(((double)audioSamplePosition * 90000d) / (double)audioSampleRate);
								else
								{
									audioSamplePosition = Math.round(((double)timecode * (double)audioSampleRate) / 1000d);
									if (debugAACTimecodes)
										System.out.println(Base64.split(105, "") + audioSamplePosition);
								}
							}
						}
					}
				}
				
				if (writePacket)
				{
					// sendMetadata runs before the first holder so the writer gets metadata first.
					// Video codec config packets are not queued as holders; their data reaches the
					// writer only through codec info.
					if (type == 9)
					{
						sendMetadata(stream, timecode);
						
						if (!isCodecConfig)
						{
							DvrPacketHolder holder = new DvrPacketHolder(packet, 9, videoCodec, isCodecConfig, timecode, timecode90);
							holder.setUtcTimecode(packet.getUtcTime());
							holder.setKey(isKeyFrame);
							holder.setCodecInfo(videoCodecInfo);
							handleHolder(holder);
						}
					}
					else if (type == 8)
					{
						sendMetadata(stream, timecode);
						
						// A group holder, stamped with the first packet's timecodes and the
						// current codec info, collects audio. Config holders are created but not
						// added. At audioGroupCount packets the group is passed on, and the next
						// packet starts a new one.
						if (audioGroupHolder == null)
						{
							audioGroupHolder = new DvrPacketHolder(null, 8, audioCodec, false, timecode, timecode90);
							audioGroupHolder.setCodecInfo(audioCodecInfo);
							audioGroupHolder.setUtcTimecode(packet.getUtcTime());
						}
						DvrPacketHolder holder = new DvrPacketHolder(packet, 8, audioCodec, isCodecConfig, timecode, timecode90);
						holder.setCodecInfo(audioCodecInfo);
						holder.setUtcTimecode(packet.getUtcTime());
	
						if (!isCodecConfig)
							audioGroupHolder.addHolder(holder);
	
						if (audioGroupHolder.getPacketCount() >= audioGroupCount)
						{
							handleHolder(audioGroupHolder);
							audioGroupHolder = null;
						}
					}
					else if (type == 18)
					{
						// Data packets are ordered separately against lastDataTimecode, and older
						// ones are skipped without a warning.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							sendMetadata(stream, timecode);
							if (writePacket && !isCodecConfig)
							{
								DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, isCodecConfig, timecode, timecode90);
								holder.setKey(isKeyFrame);
								holder.setUtcTimecode(packet.getUtcTime());
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("",-2) + contextLabel() + "", e);
		}
		// More than 10 consecutive discards of either type resets stream state and requests a new
		// chunk.
		if (audioDiscardCount > 10 || videoDiscardCount > 10)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("",6) + contextLabel() + JSON.indexOf("",102) + audioDiscardCount + "" + videoDiscardCount + JSON.indexOf("",8));
			audioDiscardCount = 0;
			videoDiscardCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Returns true for a packet type whose recording is disabled. Other unknown types pass here
	 * and are dropped later in handlePacketSorted.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		if (type == 8 && !canRecordAudio())
			return true;

		if (type == 9 && !canRecordVideo())
			return true;
		
		if (type == 18 && !canRecordData())
			return true;
		
		return false;
	}
	
	/**
	 * Sends metadata at most once per reset. It prefers a metadata packet seen in the stream, else
	 * the first packet from the stream's metadata provider. The flag is set even when nothing was
	 * found.
	 */
	private final void sendMetadata(IMediaStream stream, long timecode)
	{
		if (!metaDataSent)
		{
			AMFPacket metadataPacket = null;
			if (metaDataPacket != null)
				metadataPacket = metaDataPacket;
			else
				metadataPacket = findMetaDataPacket(stream, timecode);
			
			if (metadataPacket != null)
				sendOnMetadata(timecode, metadataPacket);

			metaDataSent = true;
		}
	}
	
	/**
	 * Asks the provider to fill a list for a stream start at the given timecode and uses only the
	 * first entry. A null stream, a missing provider or an empty list gives null.
	 */
	private final AMFPacket findMetaDataPacket(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider != null)
		{
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			metaDataProvider.onStreamStart(packets, timecode);
			if (packets.size() > 0)
				return packets.get(0);
		}
		return null;
	}

	/**
	 * Runs the holder through handleHolderInternal with the current queue length and queues it if
	 * kept. On flush, each queued holder is retried with a queue length of 0, and kept ones
	 * collect in removeList. When a replayed holder flushes again, the kept ones move back to the
	 * front to retry against the new chunk state; whatever remains kept at the end becomes the new
	 * queue. Exceptions are logged, not thrown.
	 */
	public void handleHolder(DvrPacketHolder packetHolder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(packetHolder, pendingHolders.size());

			if (result.keep)
				pendingHolders.add(packetHolder);

			if (result.flush)
			{
				List<DvrPacketHolder> newList = new ArrayList<DvrPacketHolder>();
				newList.addAll(pendingHolders);
				pendingHolders.clear();
				List<DvrPacketHolder> removeList = new ArrayList<DvrPacketHolder>();

				int tryCount = 0;
				// Caps replay at ten flush rounds per queued holder; with 30 queued holders, the
				// 301st round stops the replay.
				int maxTries = newList.size()*10;
				while(newList.size() > 0)
				{
					DvrPacketHolder tryHolder = newList.remove(0);
					HandlerHolderResult dvrResult = handleHolderInternal(tryHolder, 0);

					if (dvrResult.keep)
						removeList.add(tryHolder);

					if (dvrResult.flush)
					{
						newList.addAll(0, removeList);
						removeList.clear();

						if (newList.size() <= 0)
							break;

						tryCount++;
						if (tryCount > maxTries)
						{
							removeList.clear();
							WMSLoggerFactory.getLogger(logClass).warn(Base64.split(645, "") + contextLabel() + Base64.split(221, ""));
							String msg = "" + Base64.split(4, "") + audioEndTimecode;
							msg += JSON.indexOf("",3) + chunkKeyTimecode;
							msg += Base64.split(173, "") + chunkStartTimecode;
							msg += Base64.split(20, "") + chunkStartPtsTimecode;
							msg += JSON.indexOf("",152) + keyFound;
							msg += Base64.split(176, "") + chunkAudioCodecInfo;
							msg += Base64.split(-9, "") + chunkAudioInfoSet;
							msg += JSON.indexOf("",10) + chunkVideoCodecInfo;
							msg += JSON.indexOf("",14) + chunkVideoInfoSet;
							msg += Base64.split(9, "") + videoKeyCount;
							msg += JSON.indexOf("",98) + audioCount;
							msg += JSON.indexOf("",40) + audioRunCount;
							msg += JSON.indexOf("",-40) + audioDurationSum;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.indexOf("",4) + contextLabel() + Base64.split(91, "") + msg);

							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
								logger.warn(Base64.split(45, "") + contextLabel() + Base64.split(4, ""));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", tryHolder);
								logger.warn(Base64.split(4, ""));
								for(DvrPacketHolder debugHolder : pendingHolders)
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", debugHolder);
							}						
							break;
						}
					}
				}
				pendingHolders.addAll(removeList);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("",33) + contextLabel() + "", e);
		}

	}
	
	/**
	 * Only H.264 (id 7) is supported. Other video holders are dropped in handleHolderInternal once
	 * the chunker has started.
	 */
	public boolean isValidVideoCodec(int codecId)
	{
		// H.264
		return codecId == 7;
	}
	
	/**
	 * This set decides both which audio holders are kept and whether the audio/video, video-only
	 * or audio-only break rules apply.
	 */
	public boolean isValidAudioCodec(int codecId)
	{
		// AAC, MP3 or AC3
		return codecId == 10 || codecId == 2 || codecId == 1;
	}
	
	/**
	 * Decides what happens to one holder. newListSize is the queue length the caller saw, or 0
	 * during replay. Before the chunker starts, holders are only queued. After that, unsupported
	 * codecs are dropped, any pending end or reset is applied, the break rule for the codec mix is
	 * evaluated, and a holder that is not kept is written after the chunk start and codec info.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder packetHolder, int newListSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		final WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		long packetTimecode = packetHolder.getPacketTimecode();
		long utcTimecode = packetHolder.getUtcTimecode();
		long pts = packetHolder.getPacketTimecode();
		int packetType = packetHolder.getType();
		int codecId = packetHolder.getCodec();
		long compositionOffset = 0;
		
		if (packetType == 9 && packetHolder.getPacket() != null)
			compositionOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());

		// Video presentation time is the decode timecode plus the composition offset from the FLV
		// header.
		if (chunkBreakOnPTS)
			pts += compositionOffset;
		
		boolean startHandling = false;
		
		// End of this holder's time span. It feeds the audio duration and the audio-only backwards
		// check.
		long chunkEndTimecode = packetTimecode + packetHolder.getDuration();
		if (!chunkStarted)
		{
			// Data holders are queued before the start without being counted toward the codec
			// wait.
			if (packetType == 18)
			{
				result.keep = true;
				startHandling = true;
			}
			else
			{
				if (firstPacketTimecode == -1)
					firstPacketTimecode = packetTimecode;
				
				// start once the codecs of all recorded media types are known
				if ((canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1)
						|| (canRecordAudio() && !canRecordVideo() && audioCodecId != -1)
						|| (!canRecordAudio() && canRecordVideo() && videoCodecId != -1))
				{
					chunkStarted = true;
					result.keep = true;
					result.flush = true;
					startHandling = true;
				}
				// codec discovery timeout starts at first media packet
				else if (newListSize > maxSaveHolderSize || packetTimecode - firstPacketTimecode > waitForCodecTime)
				{
					chunkStarted = true;
					result.keep = true;
					result.flush = true;
					startHandling = true;
				}
				else
				{
					result.keep = true;		
					startHandling = true;
				}
			}
			
			if (startHandling)
			{
				// check for early known audio only and audio/video only
				if (chunkStarted)
				{
					// Decides audio-only chunk types from the publish codec ids. The writer is
					// queried here, so it must already be set; otherwise chunkType stays 1.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						// audio only alone MP3
						chunkType = 2;
					}
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						// audio only alone AAC
						chunkType = 3;
					}
					else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						// audio only alone AC3
						chunkType = 4;
					}
				}
				
				// Even the holder that starts the chunker is only queued; the flush then replays
				// it under the new state.
				return result;
			}
		}
		
		if (packetType == 8)
		{
			// Holders with unsupported codecs are dropped, neither written nor queued.
			if (!isValidAudioCodec(codecId))
				return result;
		}
		else if (packetType == 9)
		{
			if (!isValidVideoCodec(codecId))
				return result;
			
			// Video is dropped once the chunk type is audio-only MP3.
			if (chunkType == 2)
			{
				logger.warn(String.format(JSON.indexOf("",135), Base64.split(2655, ""), contextLabel()));
				return result;
			}
		}
		
		boolean chunkBreak = false;
		boolean keyFrame = false;
		
		// finish any in-progress chunk and reset the chunk state
		if (chunkEndPending || chunkReady)
		{
			// A break from an earlier holder takes effect here. endChunk is sent if the writer
			// received a start, then all per-chunk state is cleared so this holder begins the new
			// chunk.
			if (debug)
				logger.info(String.format(JSON.indexOf("",5), Base64.split(5, ""), contextLabel(), packetTimecode, chunkAudioTimecode));

			if (chunkEndPending)
				endChunk(packetTimecode, audioEndTimecode);

			chunkAudioTimecode = -1;
			audioEndTimecode = -1;
			chunkKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPtsTimecode = -1;
			chunkStartUtc = -1;
			keyFound = false;
			chunkAudioCodecInfo = null;
			chunkAudioInfoSet = false;
			chunkVideoCodecInfo = null;
			chunkVideoInfoSet = false;
			videoKeyCount = 0;
			audioCount = 0;
			audioRunCount = 0;
			audioDurationSum = 0;
			chunkReady = false;
			chunkEndPending = false;
		}

		// if this is the first packet in the chunk, record the chunk start time
		if (chunkStartTimecode == -1)
		{
			// The first holder after a reset sets the chunk's start timecode and start
			// presentation time.
			chunkStartTimecode = packetTimecode;
			chunkStartPtsTimecode = pts;
		}
		if (chunkStartUtc == -1)
			chunkStartUtc = utcTimecode;
		
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			// h264 and aac
			if (packetType == 9)
			{
				// After the break key frame is found, every later video holder is kept for the
				// next chunk. Before that, a key frame other than the chunk's first becomes the
				// break point if codec info changed, a reset was requested, the key count exceeds
				// maxChunkKeyCount, time went backwards, or pts is more than chunkDurationMinimum
				// past the start. Example: start 10000, minimum 1500; pts 11600 qualifies and
				// 11400 does not.
				audioRunCount = 0;
				if (keyFound)
				{
					result.keep = true;
					keyFrame = packetHolder.isKey();
				}
				else if (packetHolder.isKey())
				{
					boolean videoCodecChanged = false;
					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) packetHolder.getCodecInfo();
					if (codecInfo != null)
					{
						if (this.chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfo))
							videoCodecChanged = true;
						if (this.chunkVideoCodecInfo == null)
							this.chunkVideoCodecInfo = codecInfo;
					}

					if (resetRequested)
					{
						videoCodecChanged = true;
						resetRequested = false;
					}
					videoKeyCount += 1;
					if (videoKeyCount > 1 && (videoCodecChanged || videoKeyCount > maxChunkKeyCount || packetTimecode < chunkStartTimecode || (pts - chunkStartTimecode) > chunkDurationMinimum))
					{
						chunkKeyTimecode = packetTimecode;
						keyFound = true;
						result.keep = true;
					}
				}
			}
			else if (packetType == 8)
			{
				audioRunCount += 1;
				long duration = 0;
				// Duration is the gap from the previous audio end to this holder's end, for
				// example 5070 - 5000 = 70. The first audio of a chunk counts 0, and a negative
				// gap counts as 47.
				if (audioEndTimecode >= 0)
					duration = chunkEndTimecode - audioEndTimecode;
				if (duration < 0)
					duration = 47;
				
				audioDurationSum += duration;
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) packetHolder.getCodecInfo();
				audioEndTimecode = chunkEndTimecode;
				chunkAudioTimecode = packetTimecode;
				audioCount += 1;
			}

			// Breaks after 100 or more audio holders since the last video with at least
			// chunkTargetDuration of chunk audio. It also breaks once the break key is found and
			// audio passes it, the queue overflows, or another key frame arrives. An audio holder
			// that triggers the break is kept for the next chunk.
			if ((audioRunCount >= 100 && audioDurationSum >= this.chunkTargetDuration)
					|| (keyFound && (audioEndTimecode > chunkKeyTimecode || (newListSize > maxSaveHolderSize || keyFrame))))
			{
				chunkBreak = true;
				if (packetType == 8)
					result.keep = true;
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// video only
			if (packetHolder.isKey())
			{
				boolean videoCodecChanged = false;
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) packetHolder.getCodecInfo();
				if (codecInfo != null)
				{
					if (this.chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfo))
						videoCodecChanged = true;
					if (this.chunkVideoCodecInfo == null)
						this.chunkVideoCodecInfo = codecInfo;
				}

				if (resetRequested)
				{
					videoCodecChanged = true;
					resetRequested = false;
				}
				
				videoKeyCount += 1;
				if (videoCodecChanged || newListSize > maxSaveHolderSize || videoKeyCount > maxChunkKeyCount || packetTimecode < chunkStartTimecode || isChunkDurationReached(pts))
				{
					chunkKeyTimecode = packetTimecode;
					keyFound = true;
					chunkBreak = true;
					result.keep = true;
				}
			}
		}
		else
		{
			// audio only
			boolean audioCodecChanged = false;
			if (resetRequested)
			{
				audioCodecChanged = true;
				resetRequested = false;
			}
			
			// Every holder counts. The one that trips a limit is kept for the next chunk: a reset,
			// queue overflow, more than maxChunkAudioCount holders, an end before the chunk start,
			// or more than chunkTargetDuration past the start. Example: start 20000 with target
			// 2000; a holder at 22010 breaks.
			audioCount += 1;
			
			if (audioCodecChanged || newListSize > maxSaveHolderSize || audioCount > maxChunkAudioCount || chunkEndTimecode < chunkStartTimecode || isChunkTargetDurationReached(packetTimecode))
			{
				chunkBreak = true;
				result.keep = true;
			}
		}
		
		if (!result.keep)
		{
			// startChunk is sent when the first holder of a chunk is actually written, so a chunk
			// is opened only when it receives a holder.
			if (!chunkStartSent)
			{
				if (debug)
					logger.info(JSON.indexOf("",79) + contextLabel() + JSON.indexOf("",30) + chunkStartTimecode + JSON.indexOf("",16) + chunkStartUtc);
				startChunk(chunkStartTimecode, chunkStartUtc);
				chunkStartSent = true;
			}		
			
			if (packetHolder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio) packetHolder.getCodecInfo();

			// write the codec info
			if (chunkAudioCodecInfo != null && !chunkAudioInfoSet)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				chunkAudioInfoSet = true;
			}
			
			if (chunkVideoCodecInfo != null && !chunkVideoInfoSet)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				chunkVideoInfoSet = true;
			}
			
			boolean writePacket = true;
			// The writer's own capabilities can filter out types the handler records.
			switch (packetHolder.getType())
			{
			case 8:
				if (!chunkWriter.canRecordAudio())
					writePacket = false;
				break;
			case 9:
				if (!chunkWriter.canRecordVideo())
					writePacket = false;
				break;
			case 18:
				if (!chunkWriter.canRecordData())
					writePacket = false;
				break;
			}
			
			if (writePacket)
				addToChunk(packetHolder);
		}

		if (chunkBreak)
		{
			
			if (chunkStartSent)
			{
				chunkEndPending = true;		// end the chunk on the next handled packet
				chunkStartSent = false;		// the next chunk needs its own start
			}
			chunkReady = true;				// reset the chunk state on the next handled packet
			// handleHolder then replays the queue, and the next holder handled applies the end and
			// the state reset.
			result.flush = true;
		}
		return result;
	}
	
	private final boolean isChunkDurationReached(long timecode)
	{
		// The test is strictly greater: with start 10000 and minimum 1500, 11500 is not reached
		// and 11501 is.
		return ((timecode - chunkStartTimecode) > chunkDurationMinimum);
	}

	private final boolean isChunkTargetDurationReached(long timecode)
	{
		// Strictly greater, like isChunkDurationReached, but measured against chunkTargetDuration.
		return ((timecode - chunkStartTimecode) > chunkTargetDuration);
	}
	
	private final void sendOnMetadata(long timecode, AMFPacket metaDataPacket)
	{
		if (metaDataPacket != null)
		{
			// The flag is set only when a packet is actually passed to the writer.
			metaDataSent = true;
			chunkWriter.sendOnMetadata(timecode, metaDataPacket);
		}
	}
	
	private final void startChunk(long timecode, long utcTimecode)
	{
		// Prefers the publish codec ids and falls back to the first codec seen in packets, giving
		// -1 when neither is known.
		int audioCodec = this.audioCodecId != -1 ? this.audioCodecId : this.firstAudioCodec;
		int videoCodec = this.videoCodecId != -1 ? this.videoCodecId : this.firstVideoCodec;
		chunkWriter.startChunk(chunkType, videoCodec, audioCodec, timecode, utcTimecode);
	}

	private final void endChunk(long timecode, long utcTimecode)
	{
		// handleHolderInternal passes the last audio end time as the second argument.
		chunkWriter.endChunk(timecode, utcTimecode);
	}
	
	private final void addToChunk(DvrPacketHolder packet)
	{
		chunkWriter.addToChunk(packet);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}
	
	public void setAudioGroupCount(int audioGroupCount)
	{
		// Takes effect on the next audio group; a group already collecting is passed on once its
		// count reaches the new value.
		this.audioGroupCount = audioGroupCount;
	}
	
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}
	
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}
	
	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}
	
	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}
	
	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}
	
	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}
	
	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}
	
	public void setChunkWriter(IDvrPacketWriter packetWriter)
	{
		// Required before the chunker starts, since starting and writing call this writer.
		chunkWriter = packetWriter;
	}
	
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}
	
	public void setDebugAACTimecodes(boolean value)
	{
		debugAACTimecodes = value;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}
	
	public void setDebugRawPackets(boolean value, int limit)
	{
		// The count is not reset, so a new limit counts packets already logged.
		debugRawPackets = value;
		debugRawPacketLimit = limit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}
	
	public void setDebugTossedHolders(boolean value)
	{
		debugTossedHolders = value;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}
	
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}
	
	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}
	
	public void setDebugMP3Timecodes(boolean value)
	{
		debugMP3Timecodes = value;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}
	
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}
	
	public boolean canRecordAudio()
	{
		// Handler-level flags from initCapabilities. The writer's own canRecord flags are checked
		// separately before each write.
		return recordAudio;
	}
	
	public boolean canRecordVideo()
	{
		return recordVideo;
	}
	
	public boolean canRecordData()
	{
		return recordData;
	}
	
	public int getPacketSortTime()
	{
		return packetSortTime;
	}
	
	public void setPacketSortTime(int packetSortTime)
	{
		// Changing this to 0 bypasses the sorter without releasing the packets it still holds.
		this.packetSortTime = packetSortTime;
	}
	
	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}
	
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		// Changing this alters how video presentation time is computed for later break decisions.
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
	public int getMaxChunkAudioCount()
	{
		return maxChunkAudioCount;
	}
	
	public void setMaxChunkAudioCount(int maxChunkAudioCount)
	{
		this.maxChunkAudioCount = maxChunkAudioCount;
	}
	
	/**
	 * Joins application, instance and stream names for log lines. Any exception while reading them
	 * gives an empty string.
	 */
	private final String buildContextString(IMediaStream stream)
	{
		String result = "";
		try
		{
			result = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		}
		catch (Exception e)
		{
		}
		return result;
	}

	public void setContextString(String contextString)
	{
		// startStream and resetStream overwrite this when they are given a stream.
		this.contextString = contextString;
	}
	
	private final String contextLabel()
	{
		// A null context gives an empty label.
		return contextString != null ? contextString : "";
	}
}
