// Stand-in for the host server's H.264 helpers: reads an AVC decoder configuration record and its first SPS,
// handing the SPS parsing on to jcodec.
package com.lanteza.wms.media.h264;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.codecs.h264.io.model.VUIParameters;
import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.jcodec.common.model.Size;

public class H264Utils
{
	// sample aspect ratios by aspect_ratio_idc 1 to 16 (H.264 table E-1)
	private static final int[][] SAMPLE_ASPECT_RATIOS = {{1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		try
		{
			if (data[offset] != 1)
				return null;
			AvcCBox avcc = org.jcodec.codecs.h264.H264Utils.parseAVCCFromBuffer(ByteBuffer.wrap(data, offset, data.length - offset).slice());
			SeqParameterSet sps = org.jcodec.codecs.h264.H264Utils.readSPS(avcc.getSpsList().get(0).duplicate());
			Size size = org.jcodec.codecs.h264.H264Utils.getPicSize(sps);

			H264CodecConfigInfo info = new H264CodecConfigInfo();
			info.profileIDC = sps.profileIdc;
			info.levelIDC = sps.levelIdc;
			info.width = size.getWidth();
			info.height = size.getHeight();
			info.displayWidth = info.width;
			info.displayHeight = info.height;

			VUIParameters vui = sps.vuiParams;
			if (vui != null && vui.aspectRatioInfoPresentFlag && vui.aspectRatio != null)
			{
				int idc = vui.aspectRatio.getValue();
				int[] sar = idc == 255 ? new int[] {vui.sarWidth, vui.sarHeight} : (idc >= 1 && idc <= 16 ? SAMPLE_ASPECT_RATIOS[idc - 1] : null);
				if (sar != null && sar[0] > 0 && sar[1] > 0)
					info.displayWidth = (int)Math.round((double)info.width * sar[0] / sar[1]);
			}
			if (vui != null && vui.timingInfoPresentFlag && vui.numUnitsInTick > 0)
				info.frameRate = vui.timeScale / (2d * vui.numUnitsInTick);
			return info;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
