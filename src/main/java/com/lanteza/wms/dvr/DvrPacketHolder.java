/*
 * Holds either one media packet with its type, codec, flags and timecodes, or, when made without a
 * packet, an ordered group of child holders. As children are added, the group gives each child the
 * timecode of the child added after it. getDuration builds on that link: a leaf's duration is the
 * gap to its successor, and a group's duration runs from its own timecode to the end of its last
 * child.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.List;

// one packet, or a group of holders (a holder made without a packet)
public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private List<DvrPacketHolder> holders = null;
	private int type = -1;
	private int codec = -1;
	private boolean codecConfig = false;
	private boolean key = false;
	private IMediaCodecInfo codecInfo = null;
	private long utcTimecode = -1;
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long nextTimecode = -1;		// timecode of the packet added after this one to the same group

	public DvrPacketHolder()
	{
		holders = new ArrayList<DvrPacketHolder>();
	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		if (packet == null)
			holders = new ArrayList<DvrPacketHolder>();
		this.type = type;
		this.codec = codec;
		this.codecConfig = isCodecConfig;
		this.packetTimecode = timecode;
		this.packetTimecode90 = timecode90;
	}

	public boolean isGroup()
	{
		return holders != null;
	}

	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}

	/**
	 * Works only on groups, because a leaf's list is null. The current last child receives the
	 * newcomer's timecode here, so a child's duration is known only once a successor is added, and
	 * children added out of timecode order give negative gaps.
	 */
	public void addHolder(DvrPacketHolder holder)
	{
		if (!holders.isEmpty())
			holders.get(holders.size() - 1).nextTimecode = holder.packetTimecode;
		holders.add(holder);
	}

	public int getPacketCount()
	{
		return isGroup() ? holders.size() : 1;
	}

	// media time in ms
	public long getDuration()
	{
		if (isGroup())
		{
			if (holders.isEmpty())
				return 0;
			// For example, a group at 1000 whose last child is an AAC frame at 2974 gives 2974 +
			// 23 - 1000 = 1997. A group built by the no-argument constructor measures from -1
			// until setPacketTimecode is called.
			DvrPacketHolder last = holders.get(holders.size() - 1);
			return last.packetTimecode + last.getDuration() - packetTimecode;
		}

		// Audio with usable codec info has a fixed frame length: 1024 samples at 44100 Hz give
		// round(23.22) = 23 ms. If either value is not positive, the timecode gap below is used
		// instead.
		if (type == 8 && codecInfo instanceof MediaCodecInfoAudio)
		{
			MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio)codecInfo;
			if (audioInfo.getAudioSamplesPerFrame() > 0 && audioInfo.getAudioSampleFrequency() > 0)
				return Math.round(audioInfo.getAudioSamplesPerFrame() * 1000d / audioInfo.getAudioSampleFrequency());
		}
		// The last video child of a group has no successor, so it counts 0.
		return nextTimecode < 0 ? 0 : nextTimecode - packetTimecode;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}
}
