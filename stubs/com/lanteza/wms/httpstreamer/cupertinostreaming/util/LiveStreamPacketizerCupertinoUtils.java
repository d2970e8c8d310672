// Stand-in for the host server's HLS helpers: RFC 6381 codec strings.
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class LiveStreamPacketizerCupertinoUtils
{
	// "avc1.PPCCLL": profile, constraint flags of the configuration record's first SPS, level
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int version)
	{
		byte[] config = codecInfo.getCodecConfig();
		if (codecInfo.getCodecId() != 7 || config == null || config.length < 12)
			return null;
		return String.format("avc1.%02X%02X%02X", codecInfo.getVideoProfile(), config[10] & 0xff, codecInfo.getVideoLevel());
	}

	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo, int version)
	{
		if (codecInfo.getCodecId() != 10 && codecInfo.getCodecId() != 2)
			return null;
		return "mp4a.40." + codecInfo.getAudioObjectType();
	}
}
