package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.DvrStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

// a recorder as the server sets it up, and a publisher that hands FLV tag bodies to its packet handler
class Recording
{
	// FLV video tag body: AVC sequence header with a 320x180 High profile record (SAR 4:3, 25 fps)
	static final byte[] AVC_CONFIG = hex("17000000000164000cffe1001a6764000cacd941419f9f0e1000000300100000030320f142996001000668ebe3cb22c0fdf8f800");
	static final byte[] AVC_KEY = hex("170100000000000001650000");
	static final byte[] AVC_FRAME = hex("270100000000000001410000");
	// FLV audio tag bodies: AAC LC 44100 Hz stereo sequence header, and a raw frame
	static final byte[] AAC_CONFIG = hex("af001210");
	static final byte[] AAC_FRAME = hex("af01210000");
	// MPEG-1 layer 3, 128 kbit/s, 44100 Hz, joint stereo
	static final byte[] MP3_FRAME = hex("2ffffb90640000");

	final ApplicationInstance appInstance = new ApplicationInstance("live", "_definst_");
	final MediaStream stream = new MediaStream(appInstance, "myStream");
	final DvrStore store = new DvrStore();
	final LiveStreamDvrRecorder recorder;
	private final long[] lastTimecodes = {-1, -1, -1};

	// settings: key, value, key, value...
	Recording(boolean record, String... settings) throws Exception
	{
		for (int i = 0; i < settings.length; i += 2)
			appInstance.getProperties().setProperty(settings[i], settings[i + 1]);
		recorder = new LiveStreamDvrRecorder();
		recorder.init("1", stream.getContextStr(), appInstance, new DvrRecorderItem(stream.getName(), store, false));
		if (record)
			recorder.startRecording();
		recorder.internalStartStream(stream);
	}

	DvrPacketHandler handler() throws Exception
	{
		Field field = LiveStreamDvrRecorder.class.getDeclaredField("packetHandler");
		field.setAccessible(true);
		return (DvrPacketHandler)field.get(recorder);
	}

	// a packet whose relative timecode follows the last packet of its kind
	DvrAMFPacket packet(int type, long timecode, byte[] body)
	{
		int kind = type == 8 ? 0 : type == 9 ? 1 : 2;
		long relative = lastTimecodes[kind] < 0 ? 0 : timecode - lastTimecodes[kind];
		lastTimecodes[kind] = timecode;
		return new DvrAMFPacket(type, timecode, relative, body);
	}

	void send(int type, long timecode, byte[] body) throws Exception
	{
		send(List.of(packet(type, timecode, body)));
	}

	// the H.264 and AAC sequence headers at 0
	Recording sendConfigs() throws Exception
	{
		send(9, 0, AVC_CONFIG);
		send(8, 0, AAC_CONFIG);
		return this;
	}

	// as the server hands them on
	void send(List<DvrAMFPacket> packets) throws Exception
	{
		for (DvrAMFPacket packet : packets)
		{
			stream.onPacket(packet);
			handler().handlePacket(stream, packet);
		}
	}

	// media from start to end in timecode order: video at 25 fps with a key frame each second, AAC or MP3 frames at 44100 Hz
	List<DvrAMFPacket> media(long start, long end, boolean video, byte[] audioFrame)
	{
		TreeMap<Long, List<byte[]>> tags = new TreeMap<Long, List<byte[]>>();
		for (long t = start; video && t < end; t += 40)
			tags.computeIfAbsent(t, k -> new ArrayList<byte[]>()).add(t % 1000 == 0 ? AVC_KEY : AVC_FRAME);
		int samples = audioFrame == MP3_FRAME ? 1152 : 1024;
		for (long n = (long)Math.ceil(start * 44.1 / samples); audioFrame != null && audioTimecode(n, samples) < end; n++)
			tags.computeIfAbsent(audioTimecode(n, samples), k -> new ArrayList<byte[]>()).add(audioFrame);
		List<DvrAMFPacket> packets = new ArrayList<DvrAMFPacket>();
		for (long t : tags.keySet())
			for (byte[] body : tags.get(t))
				packets.add(packet(body[0] == AVC_KEY[0] || body[0] == AVC_FRAME[0] ? 9 : 8, t, body));
		return packets;
	}

	static long audioTimecode(long frame, int samples)
	{
		return Math.round(frame * samples * 1000d / 44100);
	}

	// the timecodes of the stored packets of one kind, chunk after chunk
	List<Long> storedTimecodes(int type)
	{
		List<Long> timecodes = new ArrayList<Long>();
		for (DvrStore.Chunk chunk : store.chunks)
		{
			DvrPacketHolder holder = type == 8 ? chunk.audio : type == 9 ? chunk.video : chunk.data;
			for (int i = 0; holder != null && i < holder.getPacketCount(); i++)
				timecodes.add(holder.getHolders().get(i).getPacketTimecode());
		}
		return timecodes;
	}

	static MediaCodecInfoAudio aacInfo()
	{
		MediaCodecInfoAudio info = new MediaCodecInfoAudio();
		info.setCodecId(10);
		info.setAudioObjectType(2);
		info.setAudioSamplesPerFrame(1024);
		info.setAudioChannels(2);
		info.setAudioSampleFrequency(44100);
		info.setCodecConfig(Arrays.copyOfRange(AAC_CONFIG, 2, 4));
		return info;
	}

	// an AMF0 data body: the metadata names, then an empty ECMA array
	static byte[] metadata() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (String name : new String[] {Base64.split(1617, ""), Base64.split(221, "")})
		{
			out.writeByte(2);
			out.writeUTF(name);
		}
		out.write(new byte[] {8, 0, 0, 0, 0, 0, 0, 9});
		return bytes.toByteArray();
	}

	static byte[] hex(String hex)
	{
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
