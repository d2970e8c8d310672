/*
 * Feeds FLV packets through the recorder's packet handler, via the Recording helper, and checks
 * what reaches the store and in which chunks. The cases are video discarded for jumping back or
 * gapping too far, swapped frames put back in order, a single metadata call ahead of chunk writes,
 * and AC-3 audio recorded alone.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DvrPacketHandlerTest
{
	/**
	 * Timecodes of 25 fps video, every 40 ms from start up to but not including end; for example,
	 * (0, 120) gives 0, 40, 80.
	 */
	private static List<Long> videoTimecodes(long start, long end)
	{
		List<Long> timecodes = new ArrayList<Long>();
		for (long t = start; t < end; t += 40)
			timecodes.add(t);
		return timecodes;
	}

	/**
	 * Position of the video packet with the given absolute timecode; the packet must be present,
	 * or get throws IndexOutOfBoundsException.
	 */
	private static int indexOfVideo(List<DvrAMFPacket> packets, long timecode)
	{
		int index = 0;
		while (packets.get(index).getType() != 9 || packets.get(index).getAbsTimecode() != timecode)
			index++;
		return index;
	}

	@Test
	public void discardsVideoBackInTimeOrTooLongAndResetsTheStreamAfterTenDiscards() throws Exception
	{
		Recording recording = new Recording(true).sendConfigs();
		recording.send(recording.media(0, 2560, true, Recording.AAC_FRAME));
		// Its absolute timecode 2560 follows the last frame, but its relative timecode claims a
		// 6000 ms gap.
		recording.send(List.of(new DvrAMFPacket(9, 2560, 6000, Recording.AVC_FRAME)));
		for (int i = 0; i < 11; i++)
			recording.send(List.of(new DvrAMFPacket(9, 100, 0, Recording.AVC_FRAME)));
		recording.send(recording.media(2600, 5500, true, Recording.AAC_FRAME));

		// the reset waits for the key frame at 3000 and ends the chunk there
		List<Long> expected = videoTimecodes(0, 2560);
		expected.addAll(videoTimecodes(3000, 5000));
		// So the packet at 2560, the eleven at 100 and the frames 2600 to 2960 are all missing,
		// and nothing from 5000 on is stored.
		assertEquals(expected, recording.storedTimecodes(9));
		// Chunk 2 is the one after the reset, and its first video holder is the key frame.
		assertEquals(3000L, recording.store.chunks.get(2).video.getHolders().get(0).getPacketTimecode());
	}

	@Test
	public void packetSortTimeRestoresTimecodeOrder() throws Exception
	{
		// One setting, under the key the helper returns, is set to 1.
		Recording recording = new Recording(true, JSON.indexOf("", 6), "1").sendConfigs();
		List<DvrAMFPacket> packets = recording.media(0, 4500, true, Recording.AAC_FRAME);
		// Sends the frame at 2520 ahead of the one at 2480.
		Collections.swap(packets, indexOfVideo(packets, 2480), indexOfVideo(packets, 2520));
		recording.send(packets);
		// The later packets are made after this pause, so their wall-clock stamps are at least 20
		// ms newer.
		Thread.sleep(20);
		recording.send(recording.media(4500, 4600, false, Recording.AAC_FRAME));

		// Video 0 to 3960 comes back in timecode order; frames from 4000 on are not stored.
		assertEquals(videoTimecodes(0, 4000), recording.storedTimecodes(9));
	}

	@Test
	public void sendsMetadataOnceBeforeTheFirstChunk() throws Exception
	{
		Recording recording = new Recording(true);
		List<String> calls = new ArrayList<String>();
		// The proxy logs each writer call by name and answers true to the boolean canRecord
		// queries and null to the void methods.
		recording.handler().setChunkWriter((IDvrPacketWriter)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDvrPacketWriter.class}, (proxy, method, args) ->
		{
			calls.add(method.getName());
			return method.getReturnType() == boolean.class ? true : null;
		}));
		// Metadata arrives before any codec config or media.
		recording.send(18, 0, Recording.metadata());
		recording.sendConfigs().send(recording.media(0, 4500, true, Recording.AAC_FRAME));

		assertEquals("sendOnMetadata", calls.get(0));
		assertEquals(1, Collections.frequency(calls, "sendOnMetadata"));
		assertTrue(calls.contains("startChunk"));
	}

	@Test
	public void recordsAc3AudioAloneWithTheCodecInfoOfItsFrameHeader() throws Exception
	{
		Recording recording = new Recording(true);
		// AC-3 at 48000 Hz, 384 kbit/s, 3/2 channels with LFE: 1536 samples, 32 ms a frame
		for (long t = 0; t < 10500; t += 32)
			recording.send(8, t, Recording.hex("1f0b7700001c40e100"));

		// 329 frames, up to 10496 ms, make five chunks of about 2000 ms each.
		assertEquals(5, recording.store.chunks.size());
		assertEquals(2000, recording.store.chunks.get(1).audioDuration, 100);
		MediaCodecInfoAudio expected = new MediaCodecInfoAudio();
		expected.setCodecId(1);
		expected.setAudioObjectType(0);
		expected.setAudioSamplesPerFrame(1536);
		expected.setAudioChannels(6);
		expected.setAudioSampleFrequency(48000);
		expected.setCodecConfig(Recording.hex("103dc0"));
		assertEquals(expected, recording.store.chunks.get(0).audio.getCodecInfo());
	}
}
