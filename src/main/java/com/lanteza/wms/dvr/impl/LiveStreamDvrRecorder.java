/*
 * Records a live stream into DVR chunks: a DvrPacketHandler takes the incoming packets and calls
 * back into this object through the IDvrPacketWriter methods startChunk, addToChunk and endChunk.
 * startChunk creates any missing audio, video and data holders, and addToChunk merges packet
 * holders into them by type. endChunk works out per-type durations, replaces implausible ones with
 * summed packet durations, hands the holders to dvrManager while recording and then clears them.
 * init must run first, because it loads the settings and configures the handler; a stream reset
 * replaces the handler and drops the pending holders.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	/**
	 * Logger category for every log call in this class; debug gates the verbose metadata and
	 * chunk-start logging.
	 */
	private static final Class<LiveStreamDvrRecorder> loggerClass = LiveStreamDvrRecorder.class;
	private static boolean debug = false;

	/**
	 * Caps how many successfully stored chunks endChunk logs; 0 means no cap, and resetStream
	 * restarts the count.
	 */
	private int chunkLogLimit = 10;
	/**
	 * Defaults for the packet handler's chunking and buffering, used unless init finds overriding
	 * properties.
	 */
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	private int maxChunkAudioCount = 1000;
	/**
	 * Used by endChunk: a duration over maxHolderDuration, or an audio/video end mismatch over
	 * syncToleranceMs, triggers a duration correction.
	 */
	private int maxHolderDuration = 60000;			// a single held duration should not exceed 60s
	private int syncToleranceMs = 500;				// target tolerance for start/end of audio/video
	/**
	 * A negative value removes the limit on adjustment warnings, as withinWarningLimit shows.
	 */
	private int maxWarningCount = 30;				// limit the max number of warnings
													
	/**
	 * Counts only the adjustments that were logged, so it stops growing once maxWarningCount is
	 * reached.
	 */
	private int adjustedChunkCount = 0;

	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketLimit = 200;
	
	/**
	 * Passed to the handler; a value above 0 also produces an info log line in init.
	 */
	private int packetSortTime = 0;
	private DvrPacketHandler packetHandler = new DvrPacketHandler();
	private int loggedChunkCount = 0;

	/**
	 * Points at this object so the handler's chunk callbacks land in startChunk, addToChunk and
	 * endChunk.
	 */
	private IDvrPacketWriter chunkWriter = this;
	
	/**
	 * Holders for the chunk being built: startChunk creates them, and endChunk and resetStream set
	 * them back to null.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Makes endChunk log codec information only for the first chunk this recorder finishes.
	 */
	private boolean firstChunk = true;

	/**
	 * Checked before every packet and metadata event; when it is invalid, input is silently
	 * dropped.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	private boolean chunkBreakOnPts = true;

	public LiveStreamDvrRecorder() throws LicensingException 
	{
		super();
	}

	/**
	 * Each setting is read from the properties with the field's current value as the default, so a
	 * missing property keeps the initializer value; applyConfiguration must run after all reads so
	 * the handler gets the final values.
	 */
	@Override
	public void init(String instanceId, String loggingStr, IApplicationInstance appInstance, DvrRecorderItem item)
	{
		super.init(instanceId, loggingStr, appInstance, item);

		WMSProperties props = getProperties();
		
		chunkLogLimit = props.getPropertyInt(Base64.split(91 - 86, ""), chunkLogLimit);
		packetSortTime = props.getPropertyInt(JSON.indexOf("", 1620 / 245),  packetSortTime);
		chunkDurationMinimum = props.getPropertyInt(JSON.indexOf("", 58 + 98),  chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(Base64.split(63 * 43, ""),  packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(JSON.indexOf("", 62 - -5),  chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(Base64.split(-27 - -59, ""),  waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.split(11 * 43, ""),  maxSaveHolderSize);
		maxChunkAudioCount = props.getPropertyInt(JSON.indexOf("", 196 / 52),  maxChunkAudioCount);
		maxHolderDuration = props.getPropertyInt(Base64.split(-31 - 44, ""),  maxHolderDuration);
		syncToleranceMs = props.getPropertyInt(JSON.indexOf("", 86 + 38),  syncToleranceMs);
		maxWarningCount = props.getPropertyInt(Base64.split(-20 - 26, ""),  maxWarningCount);
		canRecordAudio = props.getPropertyBoolean(JSON.indexOf("", -55 - 37),  canRecordAudio);
		canRecordVideo = props.getPropertyBoolean(Base64.split(25 * 27, ""),  canRecordVideo);
		canRecordData = props.getPropertyBoolean(Base64.split(51 * 11, ""),  canRecordData);
		
		// Only logs an error when neither audio nor video may be recorded; initialization still
		// continues.
		if (!canRecordAudio && !canRecordVideo)
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.split(98 - 56, ""), getContextStr()));
		
		String draPktInstStr = props.getPropertyStr(JSON.indexOf("", 31 * 9),  null);
		debugRawPackets = props.getPropertyBoolean(JSON.indexOf("", 113 + 69),  debugRawPackets);
		// When a pattern property is set, raw-packet debugging stays on only for instance ids that
		// match it.
		if (debugRawPackets && !StringUtils.isEmpty(draPktInstStr))
			debugRawPackets = matchesPattern(instanceId, draPktInstStr);
		debugRawPacketLimit = props.getPropertyInt(JSON.indexOf("", 925 / 138),  debugRawPacketLimit);
		debugTossedHolders = props.getPropertyBoolean(Base64.split(100 + 23, ""),  debugTossedHolders);
		chunkBreakOnPts = props.getPropertyBoolean(Base64.split(1076 / 158, ""),  chunkBreakOnPts);
		chunkBreakOnPts = props.getPropertyBoolean(Base64.split(1324 / 209, ""),  chunkBreakOnPts);

		audioGroupCount = props.getPropertyInt(Base64.split(117 + 44, ""),  audioGroupCount);
		
		applyConfiguration();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		if (packetSortTime > 0)
			logger.info(Base64.split(29 * 47, "") + getContextStr() + Base64.split(28 - -27, "") + packetSortTime + JSON.indexOf("", 89 + 61));

		logger.info(Base64.split(1328 / 220, "") + getContextStr() + JSON.indexOf("", 439 / 139) + chunkTargetDuration + JSON.indexOf("", 691 / 103));
		logger.info(Base64.split(23 - -4, "") + getContextStr() + JSON.indexOf("", 19 * 29) + waitForCodecTime + JSON.indexOf("", 26 - -43));
		logger.info(JSON.indexOf("", 55 * 7) + getContextStr() + Base64.split(6 + 71, "") + canRecordAudio());
		logger.info(Base64.split(32 + 71, "") + getContextStr() + JSON.indexOf("", 15 * 43) + canRecordVideo());
		logger.info(JSON.indexOf("", 1519 / 251) + getContextStr() + JSON.indexOf("", 885 / 135) + canRecordData());
	}
	
	/**
	 * An empty pattern matches everything, and exact equality is tested before regex matching so
	 * literal ids with regex metacharacters still match. An invalid regex throws, the exception is
	 * caught and the result is false; e.g. pattern "live.*" matches "live1".
	 */
	private final boolean matchesPattern(String instanceId, String instPattern)
	{
		if (StringUtils.isEmpty(instPattern))
			return true;
		
		if (instPattern.equals(instanceId))
			return true;
		
		try
		{
			if (!instanceId.matches(instPattern))
				return false;
			return true;
		}
		catch(Exception e) { }
		return false;
	}
	
	/**
	 * Pushes all settings into the current packetHandler. It runs from init and again after
	 * internalResetStream creates a new handler, so a setting left out here would be lost on
	 * reset.
	 */
	private final void applyConfiguration()
	{
		packetHandler.setChunkWriter(chunkWriter);
		
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setContextString(getContextStr());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}

	
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.split(12 - -13, "") + stream.getContextStr() + "");
		packetHandler.startStream(stream);
	}

	/**
	 * Replacing the handler discards whatever packet state it buffered; the new one is configured
	 * before resetStream clears the holders.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.indexOf("", -28 - -38) + stream.getContextStr() + "");
		
		packetHandler = new DvrPacketHandler();
		applyConfiguration();
		resetStream();
	}
	
	/**
	 * Runs under lock so endChunk cannot store holders while they are being cleared; dvrManager's
	 * reset is skipped when there is no manager.
	 */
	public void resetStream()
	{
		synchronized(lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			
			loggedChunkCount = 0;
			
			if (dvrManager != null)
				dvrManager.resetStream();
		}	
	}    
	
	
	/**
	 * touch records activity time before the packet is passed to the handler, which may in turn
	 * call the chunk methods.
	 */
	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfDvrPacket)
	{		
		if (licenseHolder == null || !licenseHolder.isValid())	
			return;

		touch(System.currentTimeMillis());

		packetHandler.handlePacket(stream, amfDvrPacket);
	}
	
	/**
	 * Activity is touched before the null check, so even an empty metadata event counts as
	 * activity. Recording starts lazily here when configured to start on startup, and metadata is
	 * stored only while recording.
	 */
	@Override
	public void sendOnMetadata(long utcTimecode, AMFPacket metaDataPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())	
			return;
		
		long utcTimecodeLocal = System.currentTimeMillis();
		touch(utcTimecodeLocal);
		
		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.split(625 / 139, "") + utcTimecode + JSON.indexOf("", 1362 / 196) + metaDataPacket);
		
		if (metaDataPacket == null)
			return;
		
		synchronized(lock)
		{
			if (dvrManager != null)
			{
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();
				if (isRecording())
					dvrManager.storeOnMetadata(utcTimecode, utcTimecodeLocal, metaDataPacket);
			}
		}
	}

	// IDvrPacketWriter implementation
	// allocate any missing holders for this chunk
	@Override
	public void startChunk(int chunkIndex, int videoCodec, int audioCodec, long videoTimecode, long videoTimecode90)
	{
		// Only missing holders are allocated, so a holder that already exists keeps its packets
		// and codec. Every new holder is stamped with the local wall-clock time.
		long utcTimecodeLocal = System.currentTimeMillis();
		
		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.split(39 * 31, "") + videoTimecode +  JSON.indexOf("", 878 / 249) + recordingStreamName + Base64.split(517 / 145, "") + videoCodec + JSON.indexOf("", 13 * 9) + audioCodec);
		
		if (pendingAudioPackets == null)
		{
			// Types follow FLV tag numbering: 8 audio, 9 video, 18 data; the data holder gets no
			// codec.
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(utcTimecodeLocal);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodec);
		}
		
		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(utcTimecodeLocal);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodec);
		}
		
		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();			
			pendingDataPackets.setUtcTimecode(utcTimecodeLocal);
			pendingDataPackets.setType(18);
		}
	}
	
	/**
	 * Builds a log prefix per track, using -1 as the codec when a track is absent, then logs codec
	 * details. It warns about codecs or settings outside codec 7 (h264), 10 (aac) and 2 (mp3) and
	 * about a missing track.
	 */
	private final void logCodecInfo(DvrPacketHolder audioChunks, DvrPacketHolder videoChunks)
	{
		int logCodecAudio = -1;
		MediaCodecInfoAudio audioInfo = null;
		int logCodecVideo = -1;
		MediaCodecInfoVideo videoInfo = null;
		
		if (audioChunks != null)
		{
			logCodecAudio = audioChunks.getCodec();
			audioInfo = (MediaCodecInfoAudio)audioChunks.getCodecInfo();
		}
		
		if (videoChunks != null)
		{
			logCodecVideo = pendingVideoPackets.getCodec();
			videoInfo = (MediaCodecInfoVideo)pendingVideoPackets.getCodecInfo();
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		String prefixStr = JSON.indexOf("", 13 * 33) + getContextStr() + "";
		String postFixVideoStr = "";
		String postFixAudioStr = "";
		String videoInfoStr = videoInfo == null ? "" : Base64.split(25 + 126, "") + videoInfo.toString();
		String audioInfoStr = audioInfo == null ? "" : Base64.split(3 * 53, "") + audioInfo.toString();
		String videoCodecStr = null;
		String audioCodecStr = null;
		String videoPrefixStr;
		String audioPrefixStr;
		
		if (logCodecVideo == -1)
		{
			videoPrefixStr = prefixStr + JSON.indexOf("", 51 * 35);
			videoInfoStr = "";
		}
		else
		{
			// A codecs string from the codec info is produced only for codec 7 or 12 with known
			// info; otherwise the numeric codec is appended.
			if (logCodecVideo == 7 || logCodecVideo == 12)
			{
				if (videoInfo != null)
					videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoInfo, 1);
			}

			if (videoCodecStr == null)
				videoCodecStr = Base64.split(-63 - -41, "") + logCodecVideo;
			
			videoPrefixStr = prefixStr + postFixVideoStr + videoCodecStr + postFixVideoStr;
		}
		
		if (logCodecAudio == -1)
		{
			audioPrefixStr = prefixStr + Base64.split(-55 - 57, "");
			audioInfoStr = "";
		}
		else
		{
			if (audioInfo != null)
				audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioInfo, 1);

			if (audioCodecStr == null)
				audioCodecStr = Base64.split(-53 - 30, "") + logCodecAudio;

			audioPrefixStr = prefixStr + postFixAudioStr + audioCodecStr + postFixAudioStr;
		}
		
		if (logCodecVideo == 7) // h264
			logger.info(videoPrefixStr + JSON.indexOf("", 924 / 148) + videoInfoStr);
		else
			logger.info(videoPrefixStr);
	
		if (logCodecAudio == 10) // aac
			logger.info(audioPrefixStr + JSON.indexOf("", 14 + 76) + audioInfoStr);
		else if (logCodecAudio == 2) // mp3
			logger.info(audioPrefixStr + JSON.indexOf("", 3 * 41) + audioInfoStr);
		else
			logger.info(audioPrefixStr);
		
		if (logCodecAudio == 2 && audioInfo != null && audioInfo.getAudioObjectType() != 34) // object type for mp3
			logger.warn(audioPrefixStr + JSON.indexOf("", 11 - -60));

		// AAC with more than 2 channels or a rate above 48000 Hz gets a warning; e.g. 6 channels
		// at 48000 warns.
		if (logCodecAudio == 10 && audioInfo != null && (audioInfo.getAudioChannels() > 2 || audioInfo.getAudioSampleFrequency() > 48000))
			logger.warn(audioPrefixStr + JSON.indexOf("", 13 * 17) + audioInfoStr);
		
		// A profile above 77 or a level above 31 warns; e.g. profile 100 at level 31 warns.
		if (logCodecVideo == 7 && videoInfo != null && (videoInfo.getVideoProfile() > 77 || videoInfo.getVideoLevel() > 31)) // h264 above main profile or level 3.1
			logger.warn(videoPrefixStr + JSON.indexOf("", 45 * 17) + videoInfoStr);
		
		if (logCodecVideo != -1 && logCodecVideo != 7)
			logger.warn(videoPrefixStr + Base64.split(27 * 19, "") + videoInfoStr);

		if (logCodecAudio != -1 && (logCodecAudio != 10 && logCodecAudio != 2))
			logger.warn(audioPrefixStr + Base64.split(9 * 3, "") + audioInfoStr);

		// Only one missing-track warning is written; a missing audio track takes precedence over a
		// missing video track.
		if (logCodecAudio == -1)
			logger.warn(audioPrefixStr + JSON.indexOf("", 35 * 53));
		else if (logCodecVideo == -1)
			logger.warn(videoPrefixStr + Base64.split(781 / 197, ""));
		
	}
	
	/**
	 * Codec logging happens before the lock is taken and reads the pending holders as they stand.
	 */
	@Override
	public void endChunk(long endChunkVideoTimecode, long endChunkAudioTimecode)
	{
		if (firstChunk)
		{	
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			firstChunk = false;
		}
		
		// The audio end is recomputed as the pending audio holder's start timecode plus its
		// duration, replacing the value passed in.
		endChunkAudioTimecode = getEndTimecode(endChunkAudioTimecode, pendingAudioPackets);

		synchronized (lock)
		{
			DvrPacketHolder videoChunkPackets = null;
			DvrPacketHolder audioChunkPackets = null;
			DvrPacketHolder dataChunkPackets = null;
			
			int chunkVideoDuration = -1;
			int chunkAudioDuration = -1;
			int chunkDataDuration = -1;
			
			// A track counts as present only if its holder exists and has at least one packet;
			// empty holders are not stored.
			boolean hasVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			boolean hasAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			boolean hasData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;
			
			boolean unrecordedChunk = false;
			
			if (dvrManager != null)
			{
				if (hasVideo)
				{
					videoChunkPackets = pendingVideoPackets;
					// Duration is end minus the holder's first timecode; e.g. start 10000 and end
					// 12000 give 2000.
					chunkVideoDuration = (int)(endChunkVideoTimecode - pendingVideoPackets.getPacketTimecode());
					
					boolean adjust = false;
					// A correction is tried for a non-positive or negative timecode, for a
					// duration over maxHolderDuration, or for an audio end missing or off by more
					// than syncToleranceMs; e.g. video end 12000 and audio end 12600 differ by
					// 600, above 500.
					if (endChunkVideoTimecode >= 0 && chunkVideoDuration > 0)
					{
						if (chunkVideoDuration > maxHolderDuration)
							adjust = true;
						else if (hasAudio && endChunkAudioTimecode < 0)
							adjust = true;
						else if (hasAudio && Math.abs(endChunkAudioTimecode - endChunkVideoTimecode) > syncToleranceMs)
							adjust = true;
					}
					else
						adjust = true;
					
					if (adjust)
					{
						int savedDuration = chunkVideoDuration;
						// The warning is logged only when the summed packet duration actually
						// replaced the computed one.
						chunkVideoDuration = adjustTimecode(pendingVideoPackets, chunkVideoDuration);
						if (chunkVideoDuration != savedDuration)
						{
							if (withinWarningLimit())
							{
								adjustedChunkCount++;
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.split(17 * 23, ""), Base64.split(24 + 16, ""), getContextStr(), savedDuration, chunkVideoDuration));
							}
						}
					}
				}

				if (hasAudio)
				{
					audioChunkPackets = pendingAudioPackets;
					
					// Audio uses the same rules as video, checked against the video end timecode.
					chunkAudioDuration = (int)(endChunkAudioTimecode - pendingAudioPackets.getPacketTimecode());
					boolean adjust = false;
					if (endChunkAudioTimecode >= 0 && chunkAudioDuration > 0)
					{
						if (chunkAudioDuration > maxHolderDuration)
							adjust = true;
						else if (hasVideo && endChunkVideoTimecode < 0)
							adjust = true;
						else if (hasVideo && Math.abs(endChunkAudioTimecode - endChunkVideoTimecode) > syncToleranceMs)
							adjust = true;
					}
					else
						adjust = true;
					
					if (adjust)
					{
						int savedDuration = chunkAudioDuration;
						chunkAudioDuration = adjustTimecode(pendingAudioPackets, chunkAudioDuration);
						if (chunkAudioDuration != savedDuration)
						{
							if (withinWarningLimit())
							{
								adjustedChunkCount++;
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.split(19 * 31, ""), Base64.split(17 * 47, ""), getContextStr(), savedDuration, chunkAudioDuration));
							}
						}
					}
				}
				
				// Data has no timing of its own and takes the video duration, else the audio one,
				// else keeps -1.
				if (hasData)
				{
					dataChunkPackets = pendingDataPackets;
					if (hasVideo)
						chunkDataDuration = chunkVideoDuration;
					else if (hasAudio)
						chunkDataDuration = chunkAudioDuration;
				}
				
				// A chunk that finishes while not recording or while paused is discarded, though
				// its holders are still cleared below.
				if (!isRecording() || isRecordingPaused())
					unrecordedChunk = true;
				
				if (!unrecordedChunk)
				{
					DvrChunkStorageInfo info = dvrManager.storeChunks(chunkVideoDuration, videoChunkPackets, chunkAudioDuration, audioChunkPackets, chunkDataDuration, dataChunkPackets);
					
					// A negative index means dvrManager did not store the chunk, and this is
					// logged on every occurrence rather than under chunkLogLimit.
					if (info.index < 0)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(42 + 18, ""), JSON.indexOf("", 398 / 98), getContextStr(),
								(audioChunkPackets == null ? 0 : audioChunkPackets.getPacketCount()), 
								(videoChunkPackets == null ? 0 : videoChunkPackets.getPacketCount()),
								(dataChunkPackets == null ? 0 : dataChunkPackets.getPacketCount()),
								
								chunkAudioDuration,
								chunkVideoDuration,
								chunkDataDuration
							)
						);
					else
					{
						if (chunkLogLimit == 0 || loggedChunkCount < chunkLogLimit)
						{
							loggedChunkCount++;
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(31 * 15, ""), JSON.indexOf("", 1036 / 177), getContextStr(),
									info.index,
									(audioChunkPackets == null ? 0 : audioChunkPackets.getPacketCount()), 
									(videoChunkPackets == null ? 0 : videoChunkPackets.getPacketCount()),
									(dataChunkPackets == null ? 0 : dataChunkPackets.getPacketCount()),
									
									chunkAudioDuration,
									chunkVideoDuration,
									chunkDataDuration,
									
									info.aDvrStartTime,
									info.vDvrStartTime,
									info.dDvrStartTime,
									
									info.aPacketTime,
									info.vPacketTime,
									info.dPacketTime
									)
	
								);
						}
					}
				}
			}
			
			// Clearing the holders here makes the next startChunk allocate fresh ones, so packets
			// never carry over into the next chunk.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}
	
	/**
	 * Decides both whether to warn and whether to count the adjustment.
	 */
	private final boolean withinWarningLimit()
	{
		return maxWarningCount < 0 || adjustedChunkCount < maxWarningCount;
	}
	
	// use the summed packet duration when it differs from the chunk duration by more than 50ms
	private final int adjustTimecode(DvrPacketHolder pendingPackets, int chunkDuration)
	{
		int totalDuration = getTotalDuration(pendingPackets);

		// E.g. chunk 2000 against a sum of 2030 differs by 30 and keeps 2000, while a sum of 1900
		// differs by 100 and returns 1900.
		if (Math.abs(chunkDuration - totalDuration) <= 50)
			return chunkDuration;
		
		return totalDuration;
	}
	
	/**
	 * Group holders are summed recursively over their children; a plain holder contributes its own
	 * duration.
	 */
	private final int getTotalDuration(DvrPacketHolder pendingPackets)
	{
		int duration = 0;
		if (pendingPackets.isGroup())
		{
			List<DvrPacketHolder> holders = pendingPackets.getHolders();
			
			for(DvrPacketHolder holder : holders)
				duration += getTotalDuration(holder);
		}
		else
			duration += pendingPackets.getDuration();
		
		return duration;
	}

	/**
	 * Relies on startChunk having run, since the matching pending holder is used without a null
	 * check for audio and video. The first nonzero timecode seen for a track becomes that holder's
	 * start.
	 */
	@Override
	public void addToChunk(DvrPacketHolder dvrPktHolder)
	{
		long packetTimecode = dvrPktHolder.getPacketTimecode();
		long packetTimecode90 = dvrPktHolder.getPacketTimecode90();
		long timeAdjustMs = -1;
		
		if (dvrPktHolder.getType() == 8)
		{
			// Codec and codec info are taken from the first packet holder that supplies them and
			// are not overwritten later.
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(dvrPktHolder.getCodecInfo());
			
			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(dvrPktHolder.getCodec());

			if (pendingAudioPackets.getPacketTimecode() == -1 && packetTimecode != 0)
				pendingAudioPackets.setPacketTimecode(packetTimecode);
			if (pendingAudioPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
			{
				pendingAudioPackets.setPacketTimecode90(packetTimecode90);

				// we'll adjust this if we have a 1/90 timecode...
				if (Math.abs(packetTimecode * 90 - packetTimecode90) > 90)
				{
					// E.g. ms 1000 and 1/90 timecode 90270: 90000 differs by 270, round(90270/90)
					// is 1003, and 1003 is within 3 of 1000, so 1003 is used; a larger gap leaves
					// the timecode unchanged.
					timeAdjustMs = Math.round((double)packetTimecode90 / 90d);
					if (Math.abs(packetTimecode - timeAdjustMs) <= 3)
					{
						pendingAudioPackets.setPacketTimecode(timeAdjustMs);
						dvrPktHolder.setPacketTimecode(timeAdjustMs);
					}
					else
						timeAdjustMs = -1;
				}
			}
			
			// The corrected value is applied again after copyHolders so that it is the timecode
			// left on the holder.
			copyHolders(dvrPktHolder, pendingAudioPackets);
			
			// we have to save the 1ms value
			if (timeAdjustMs != -1)
				pendingAudioPackets.setPacketTimecode(timeAdjustMs);
		}
		else if (dvrPktHolder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && packetTimecode != 0)
				pendingVideoPackets.setPacketTimecode(packetTimecode);
			if (pendingVideoPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
				pendingVideoPackets.setPacketTimecode90(packetTimecode90);
			
			// Codec config packets only update codec info, which replaces any earlier info, and
			// they are not added as media packets.
			if (dvrPktHolder.isCodecConfig())
			{
				IMediaCodecInfo codecInfo = dvrPktHolder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(codecInfo);
				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(dvrPktHolder.getCodec());
			}
			else
				copyHolders(dvrPktHolder, pendingVideoPackets);
		}
		else if (dvrPktHolder.getType() == 18)
		{
			// Data is kept only when it is at or after the start of a started audio or video
			// holder; data arriving before either track has a timecode is dropped.
			boolean addData = false;
			
			if (pendingAudioPackets != null)
			{
				if (pendingAudioPackets.getPacketTimecode() >= 0 && packetTimecode >= pendingAudioPackets.getPacketTimecode())
				addData = true;
			}
			if (pendingVideoPackets != null)
			{
				if (pendingVideoPackets.getPacketTimecode() >= 0 && packetTimecode >= pendingVideoPackets.getPacketTimecode())
				addData = true;
			}
		
			if (addData)
			{
				if (pendingDataPackets.getPacketTimecode() == -1 && packetTimecode != 0)
					pendingDataPackets.setPacketTimecode(packetTimecode);
				if (pendingDataPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
					pendingDataPackets.setPacketTimecode90(packetTimecode90);
				
				copyHolders(dvrPktHolder, pendingDataPackets);
			}					
		}
	}
	
	/**
	 * Groups are flattened one level: their child holders are added individually, and a group with
	 * a null list adds nothing.
	 */
	private final void copyHolders(DvrPacketHolder srcDvrPktHolder, DvrPacketHolder destDvrPktHolder)
	{
		if (srcDvrPktHolder.isGroup())
		{
			List<DvrPacketHolder> chunkHolders = srcDvrPktHolder.getHolders();
			if (chunkHolders != null)
			{
				for(DvrPacketHolder dvrPktHolder : chunkHolders)
					destDvrPktHolder.addHolder(dvrPktHolder);
			}
		}
		else
			destDvrPktHolder.addHolder(srcDvrPktHolder);			
	}

	/**
	 * Activity is always touched, but the info is ignored while no chunk is open.
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(codecInfoAudio);
	}

	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(codecInfoVideo);
	}
	
	/**
	 * E.g. a holder starting at 10000 with duration 2040 gives 12040.
	 */
	private final long getEndTimecode(long audioTimecode, DvrPacketHolder audioPendingPackets)
	{
		return audioPendingPackets.getPacketTimecode() + audioPendingPackets.getDuration();
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
}
