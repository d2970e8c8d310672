// Stand-in for the host server's packet sorter: holds packets for a time and gives them back in timecode order.
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

public class LiveReceiverPacketSorter
{
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();
	private List<Long> arrivalTimes = new ArrayList<Long>();

	public void addPacket(AMFPacket packet, long arrivalTime)
	{
		// after every held packet with the same or a lower timecode
		int index = packets.size();
		while (index > 0 && packets.get(index - 1).getAbsTimecode() > packet.getAbsTimecode())
			index--;
		packets.add(index, packet);
		arrivalTimes.add(index, arrivalTime);
	}

	// the packets at the head that have waited at least sortTime
	public List<AMFPacket> getPackets(long now, int sortTime)
	{
		List<AMFPacket> ready = new ArrayList<AMFPacket>();
		while (!packets.isEmpty() && now - arrivalTimes.get(0) >= sortTime)
		{
			ready.add(packets.remove(0));
			arrivalTimes.remove(0);
		}
		return ready;
	}
}
