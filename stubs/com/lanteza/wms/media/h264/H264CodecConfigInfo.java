// Stand-in for the host server's H.264 configuration info.
package com.lanteza.wms.media.h264;

public class H264CodecConfigInfo
{
	public int profileIDC;
	public int levelIDC;
	public int width;
	public int height;
	public int displayWidth;
	public int displayHeight;
	public double frameRate;
}
