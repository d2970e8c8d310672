/*
 * Drives a LiveStreamDvrRecorder end to end with the Recording helper and inspects the DvrStore it
 * fills. It checks where chunks start and how long they run, the stored audio and video timecodes,
 * and the codec info read from configs and frame headers. It also covers the effect of settings,
 * pausing, a stream reset and the licence path, and how endChunk derives durations.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livedvr.DvrStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LiveStreamDvrRecorderTest
{
	/**
	 * Sends the H.264 and AAC configs, then 25 fps video with AAC from 0 up to end, and returns
	 * the same recording.
	 */
	private static Recording recordAV(Recording recording, long end) throws Exception
	{
		recording.sendConfigs().send(recording.media(0, end, true, Recording.AAC_FRAME));
		return recording;
	}

	/**
	 * Gives the first stored timecode of each chunk's audio or video group, or null where the
	 * chunk has none; a group that is present must hold at least one child.
	 */
	private static List<Long> chunkStarts(Recording recording, int type)
	{
		List<Long> starts = new ArrayList<Long>();
		for (DvrStore.Chunk chunk : recording.store.chunks)
		{
			DvrPacketHolder holder = type == 8 ? chunk.audio : chunk.video;
			starts.add(holder == null ? null : holder.getHolders().get(0).getPacketTimecode());
		}
		return starts;
	}

	/**
	 * Every chunk, the first and the last included, must be within 100 ms of the duration.
	 */
	private static void assertDurations(Recording recording, int type, int duration)
	{
		for (DvrStore.Chunk chunk : recording.store.chunks)
			assertEquals(duration, type == 8 ? chunk.audioDuration : chunk.videoDuration, 100);
	}

	/**
	 * When samples is given, the n-th timecode counts audio frames at 44100 Hz: n = 3 with 1024
	 * samples gives round(69.66) = 70. Otherwise the timecode is n times step.
	 */
	private static List<Long> expectedTimecodes(long count, long step, int samples)
	{
		List<Long> timecodes = new ArrayList<Long>();
		for (long n = 0; n < count; n++)
			timecodes.add(samples > 0 ? Recording.audioTimecode(n, samples) : n * step);
		return timecodes;
	}

	@Test
	public void recordsH264AndAacInChunksEndingAtKeyFrames() throws Exception
	{
		Recording recording = recordAV(new Recording(true), 6500);

		// Three chunks, each opened at a key frame 2000 ms apart.
		assertEquals(Arrays.asList(0L, 2000L, 4000L), chunkStarts(recording, 9));
		assertDurations(recording, 9, 2000);
		assertDurations(recording, 8, 2000);
		// 150 frames, 0 to 5960; the frames 6000 to 6460 are not in the store.
		assertEquals(expectedTimecodes(150, 40, 0), recording.storedTimecodes(9));
		List<Long> audio = recording.storedTimecodes(8);
		assertEquals(expectedTimecodes(audio.size(), 0, 1024), audio);
		// The frame after the last stored one lies past 5900, so the stored audio reaches close to
		// the video's 6000.
		assertTrue(Recording.audioTimecode(audio.size(), 1024) > 5900);

		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setCodecId(7);
		video.setVideoProfile(100);
		video.setVideoLevel(12);
		video.setVideoWidth(320);
		video.setVideoHeight(180);
		// 427 is 320 widened by the 4:3 sample aspect ratio, 426.67 rounded.
		video.setDisplayWidth(427);
		video.setDisplayHeight(180);
		video.setFrameRate(25);
		// The stored config is the body after the 5-byte FLV video header.
		video.setCodecConfig(Arrays.copyOfRange(Recording.AVC_CONFIG, 5, Recording.AVC_CONFIG.length));
		assertEquals(video, recording.store.chunks.get(0).video.getCodecInfo());
		assertEquals(Recording.aacInfo(), recording.store.chunks.get(0).audio.getCodecInfo());

		// AAC timecodes follow the sample count on the 1/90000 clock
		DvrPacketHolder firstAudio = recording.store.chunks.get(0).audio;
		// For example, n = 1 gives round(2089.8) = 2090, which is the 23 ms frame on the 90 kHz
		// scale.
		for (int n = 0; n < firstAudio.getPacketCount(); n++)
			assertEquals(Math.round(n * 1024 * 90000d / 44100), firstAudio.getHolders().get(n).getPacketTimecode90());
	}

	@Test
	public void chunksAudioOnlyByTargetDurationAndVideoOnlyAtKeyFrames() throws Exception
	{
		Recording aac = new Recording(true);
		aac.send(8, 0, Recording.AAC_CONFIG);
		// With no video, chunks end by duration alone: 10500 ms of audio gives five chunks of
		// about 2000 ms.
		aac.send(aac.media(0, 10500, false, Recording.AAC_FRAME));
		assertEquals(5, aac.store.chunks.size());
		assertDurations(aac, 8, 2000);

		Recording mp3 = new Recording(true);
		// No config packet is sent, so the MP3 codec info must come from the frame itself.
		mp3.send(mp3.media(0, 10500, false, Recording.MP3_FRAME));
		assertEquals(5, mp3.store.chunks.size());
		assertDurations(mp3, 8, 2000);
		assertEquals(expectedTimecodes(mp3.storedTimecodes(8).size(), 0, 1152), mp3.storedTimecodes(8));
		MediaCodecInfoAudio info = new MediaCodecInfoAudio();
		info.setCodecId(2);
		info.setAudioObjectType(34);
		info.setAudioSamplesPerFrame(1152);
		info.setAudioChannels(2);
		info.setAudioSampleFrequency(44100);
		// The expected config is the four bytes after the 1-byte FLV audio tag header.
		info.setCodecConfig(Arrays.copyOfRange(Recording.MP3_FRAME, 1, 5));
		assertEquals(info, mp3.store.chunks.get(0).audio.getCodecInfo());

		Recording video = new Recording(true);
		video.send(9, 0, Recording.AVC_CONFIG);
		video.send(video.media(0, 10500, true, null));
		// Video alone still starts every chunk on a key frame, 2000 ms apart.
		assertEquals(Arrays.asList(0L, 2000L, 4000L, 6000L, 8000L), chunkStarts(video, 9));
		// 250 frames, 0 to 9960; the frames from 10000 on are not stored.
		assertEquals(expectedTimecodes(250, 40, 0), video.storedTimecodes(9));
	}

	@Test
	public void readsSettingsUnderTheirKeys() throws Exception
	{
		// One setting, under the key the helper returns, is 1000: chunks run about 1000 ms, so
		// 10500 ms gives ten.
		Recording aac = new Recording(true, JSON.indexOf("", 67), "1000");
		aac.send(8, 0, Recording.AAC_CONFIG);
		aac.send(aac.media(0, 10500, false, Recording.AAC_FRAME));
		assertEquals(10, aac.store.chunks.size());
		assertDurations(aac, 8, 1000);

		// One setting set to false leaves all three chunks without a video group.
		Recording audioOnly = recordAV(new Recording(true, Base64.split(675, ""), "false"), 6500);
		assertEquals(3, audioOnly.store.chunks.size());
		assertEquals(Arrays.asList(null, null, null), chunkStarts(audioOnly, 9));
	}

	@Test
	public void storesNothingWhenNotRecordingOrPaused() throws Exception
	{
		// Without startRecording, nothing is stored.
		assertEquals(0, recordAV(new Recording(false), 6500).store.chunks.size());

		Recording paused = new Recording(true);
		// Pausing before any packet arrives stores nothing either.
		paused.recorder.pauseRecording();
		assertEquals(0, recordAV(paused, 6500).store.chunks.size());
	}

	@Test
	public void replacesTimecodeSpansBySummedDurationsWhenAudioAndVideoEndsDiffer() throws Exception
	{
		Recording recording = new Recording(true);
		LiveStreamDvrRecorder recorder = recording.recorder;
		// Calls the recorder's writer methods directly, skipping the packet handler: a chunk from
		// 1000 with video codec 7 and audio codec 10.
		recorder.startChunk(1, 7, 10, 1000, 0);
		for (long t = 1000; t < 3000; t += 40)
			recorder.addToChunk(new DvrPacketHolder(recording.packet(9, t, Recording.AVC_FRAME), 9, 7, false, t, t * 90));
		DvrPacketHolder audio = new DvrPacketHolder(null, 8, 10, false, 1000, 90000);
		// 86 AAC frames in one group; frame 85 sits at 1000 + 1974.
		for (long n = 0; n < 86; n++)
		{
			long t = 1000 + Recording.audioTimecode(n, 1024);
			DvrPacketHolder frame = new DvrPacketHolder(recording.packet(8, t, Recording.AAC_FRAME), 8, 10, false, t, t * 90);
			frame.setCodecInfo(Recording.aacInfo());
			audio.addHolder(frame);
		}
		recorder.addToChunk(audio);
		// The video end is given as 5000 and the audio end as -1.
		recorder.endChunk(5000, -1);

		// video: 40 ms frames from 1000 to 2960 sum up to 1960 where the span to 5000 is 4000; audio: its span, 1997, stays
		assertEquals(1960, recording.store.chunks.get(0).videoDuration);
		// 1974 plus the 23 ms of the last frame gives the span of 1997.
		assertEquals(1997, recording.store.chunks.get(0).audioDuration);
	}

	@Test
	public void resetStreamDropsPendingPacketsAndRecordsFromTheNextKeyFrame() throws Exception
	{
		Recording recording = recordAV(new Recording(true), 3000);
		assertEquals(1, recording.store.chunks.size());
		// Resets after one stored chunk, 0 to 2000; the packets from 2000 to 2960 never reach the
		// store.
		recording.recorder.internalResetStream(recording.stream);
		assertEquals(1, recording.store.resetCount);

		recording.send(recording.media(3040, 5500, true, Recording.AAC_FRAME));
		// The frames from 3040 to 3960 include no key frame, so video resumes at 4000.
		assertEquals(Arrays.asList(0L, 4000L), chunkStarts(recording, 9));
		// Frame 131, which is ceil(3040 × 44.1 / 1024), lands at round(3041.8) = 3042.
		assertEquals(3042L, (long)chunkStarts(recording, 8).get(1));		// the first audio frame after the reset
	}

	@Test
	public void storesNothingThatPassesTheRefusedLicence() throws Exception
	{
		Recording recording = new Recording(true);
		recording.recorder.sendOnMetadata(0, recording.packet(18, 0, Recording.metadata()));
		List<DvrAMFPacket> packets = new ArrayList<DvrAMFPacket>();
		packets.add(recording.packet(9, 0, Recording.AVC_CONFIG));
		packets.add(recording.packet(8, 0, Recording.AAC_CONFIG));
		packets.addAll(recording.media(0, 6500, true, Recording.AAC_FRAME));
		// Unlike Recording.send, packets go to internalHandlePacket and metadata goes to
		// sendOnMetadata, so the packet handler is not called.
		for (DvrAMFPacket packet : packets)
		{
			recording.stream.onPacket(packet);
			recording.recorder.internalHandlePacket(recording.stream, packet);
		}

		// Neither chunks nor metadata reach the store on this path.
		assertEquals(0, recording.store.chunks.size());
		assertEquals(0, recording.store.metadata.size());
	}
}
