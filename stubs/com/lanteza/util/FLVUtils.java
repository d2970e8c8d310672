// Stand-in for the host server's FLV helpers: reads the bits of FLV audio and video tag bodies.
package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;

public class FLVUtils
{
	private static final String[] VIDEO_CODECS = {"", "JPEG", "H.263", "ScreenVideo", "VP6", "VP6A", "ScreenVideo2", "H.264", "", "", "", "", "H.265"};
	private static final String[] AUDIO_CODECS = {"PCM", "AC-3", "MP3", "PCM-LE", "Nellymoser16", "Nellymoser8", "Nellymoser", "G.711A", "G.711U", "", "AAC", "Speex", "", "", "MP3-8K"};

	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0f;
	}

	public static int getAudioCodec(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		return packet.getSize() > 0 && ((packet.getFirstByte() >> 4) & 0x0f) == 1 && !isVideoCodecConfig(packet);
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		return packet.getSize() > 1 && getVideoCodec(packet.getFirstByte()) == 7 && packet.getData()[1] == 0;
	}

	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		return packet.getSize() > 1 && getAudioCodec(packet.getFirstByte()) == 10 && packet.getData()[1] == 0;
	}

	// AVC composition time: signed 24 bits
	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		if (packet.getSize() < 5 || getVideoCodec(packet.getFirstByte()) != 7)
			return 0;
		byte[] data = packet.getData();
		return (data[2] << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
	}

	public static String videoCodecToString(int codecId)
	{
		return codecId >= 0 && codecId < VIDEO_CODECS.length && !VIDEO_CODECS[codecId].isEmpty() ? VIDEO_CODECS[codecId] : "unknown(" + codecId + ")";
	}

	public static String audioCodecToString(int codecId)
	{
		return codecId >= 0 && codecId < AUDIO_CODECS.length && !AUDIO_CODECS[codecId].isEmpty() ? AUDIO_CODECS[codecId] : "unknown(" + codecId + ")";
	}
}
