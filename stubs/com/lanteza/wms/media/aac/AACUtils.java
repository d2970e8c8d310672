// Stand-in for the host server's AAC helpers: reads an AudioSpecificConfig (ISO/IEC 14496-3).
package com.lanteza.wms.media.aac;

public class AACUtils
{
	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
	{
		long bits = 0;
		for (int i = 0; i < 8; i++)
			bits = (bits << 8) | (offset + i < data.length ? data[offset + i] & 0xff : 0);
		int position = 64;

		AACFrame frame = new AACFrame();
		frame.profileObjectType = (int)(bits >>> (position -= 5)) & 0x1f;
		if (frame.profileObjectType == 31)
			frame.profileObjectType = 32 + ((int)(bits >>> (position -= 6)) & 0x3f);
		int sampleRateIndex = (int)(bits >>> (position -= 4)) & 0x0f;
		if (sampleRateIndex == 15)
			frame.sampleRate = (int)(bits >>> (position -= 24)) & 0xffffff;
		else if (sampleRateIndex < SAMPLE_RATES.length)
			frame.sampleRate = SAMPLE_RATES[sampleRateIndex];
		else
			return null;
		frame.channels = (int)(bits >>> (position -= 4)) & 0x0f;
		boolean frameLengthFlag = ((bits >>> (position -= 1)) & 1) == 1;
		frame.sampleCount = frameLengthFlag ? 960 : 1024;
		return frame;
	}
}
