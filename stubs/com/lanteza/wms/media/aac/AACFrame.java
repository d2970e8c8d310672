// Stand-in for the host server's AAC configuration.
package com.lanteza.wms.media.aac;

public class AACFrame
{
	int profileObjectType;
	int sampleRate;
	int channels;
	int sampleCount;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}
}
