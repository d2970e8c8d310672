/*
 * Writes a holder's type, codec, timecodes, duration, key flag and count as one log line at the
 * given level. For a group it then recurses into each child with the prefix extended by two
 * spaces, so nesting reads as indentation.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		logger.log(level, prefix + "type=" + holder.getType() + " codec=" + holder.getCodec() + " timecode=" + holder.getPacketTimecode() + " timecode90=" + holder.getPacketTimecode90()
				+ " utc=" + holder.getUtcTimecode() + " duration=" + holder.getDuration() + " key=" + holder.isKey() + " count=" + holder.getPacketCount());
		if (holder.isGroup())
		{
			for(DvrPacketHolder child : holder.getHolders())
				logPacketHolder(logger, level, prefix + "  ", child);
		}
	}
}
