// Stand-in for the host server's AC-3 helpers: reads an AC-3 sync frame header (ETSI TS 102 366).
package com.lanteza.wms.media.ac3;

public class AC3Utils
{
	public static AC3Frame decodeAC3Frame(byte[] data, int offset, int length)
	{
		if (length < 8 || (data[offset] & 0xff) != 0x0b || (data[offset + 1] & 0xff) != 0x77 || (data[offset + 4] & 0xc0) == 0xc0)
			return null;

		AC3Frame frame = new AC3Frame();
		frame.fscod = (data[offset + 4] >> 6) & 0x03;
		frame.frmsizecod = data[offset + 4] & 0x3f;
		frame.bsid = (data[offset + 5] >> 3) & 0x1f;
		frame.bsmod = data[offset + 5] & 0x07;

		int bits = ((data[offset + 6] & 0xff) << 8) | (data[offset + 7] & 0xff);
		int position = 16;
		frame.acmod = (bits >> (position -= 3)) & 0x07;
		if ((frame.acmod & 1) != 0 && frame.acmod != 1)
			position -= 2;		// cmixlev
		if ((frame.acmod & 4) != 0)
			position -= 2;		// surmixlev
		if (frame.acmod == 2)
			position -= 2;		// dsurmod
		frame.lfeon = (bits >> (position - 1)) & 0x01;
		return frame;
	}

	// the body of the AC-3 specific box
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		int bits = (frame.fscod << 22) | (frame.bsid << 17) | (frame.bsmod << 14) | (frame.acmod << 11) | (frame.lfeon << 10) | ((frame.frmsizecod >> 1) << 5);
		return new byte[] {(byte)(bits >> 16), (byte)(bits >> 8), (byte)bits};
	}
}
