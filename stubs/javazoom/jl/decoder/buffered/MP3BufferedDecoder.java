// Stand-in for an MP3 decoder's header helpers: reads an MPEG audio frame header (ISO/IEC 11172-3, 13818-3).
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	private static final int[][] SAMPLE_RATES = {{11025, 12000, 8000}, {}, {22050, 24000, 16000}, {44100, 48000, 32000}};

	// the 4 header bytes as an int, 0 when they hold no valid frame header
	public static int syncHeader(byte syncMode, byte[] headerBytes, MP3HeaderData header)
	{
		int value = ((headerBytes[0] & 0xff) << 24) | ((headerBytes[1] & 0xff) << 16) | ((headerBytes[2] & 0xff) << 8) | (headerBytes[3] & 0xff);
		boolean valid = (value >>> 21) == 0x7ff && ((value >> 19) & 3) != 1 && ((value >> 17) & 3) != 0 && ((value >> 12) & 0x0f) != 0x0f && ((value >> 10) & 3) != 3;
		return valid ? value : 0;
	}

	public static void decodeHeader(int value, int syncMode, MP3HeaderData header)
	{
		header.h_version = (value >> 19) & 3;
		header.h_layer = 4 - ((value >> 17) & 3);
		header.h_sample_frequency = (value >> 10) & 3;
		header.h_mode = (value >> 6) & 3;
	}

	public static int frequency(MP3HeaderData header)
	{
		return SAMPLE_RATES[header.h_version][header.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData header)
	{
		if (header.h_layer == 1)
			return 384;
		return header.h_layer == 3 && header.h_version != 3 ? 576 : 1152;
	}
}
