// Stand-in for the host server's AC-3 frame header.
package com.lanteza.wms.media.ac3;

public class AC3Frame
{
	int fscod;
	int frmsizecod;
	int bsid;
	int bsmod;
	int acmod;
	int lfeon;

	public int getSampleRate()
	{
		return new int[] {48000, 44100, 32000}[fscod];
	}

	// with the LFE channel
	public int getChannels()
	{
		return new int[] {2, 1, 2, 3, 3, 4, 4, 5}[acmod] + lfeon;
	}

	public int getSamplesPerFrame()
	{
		return 1536;
	}
}
