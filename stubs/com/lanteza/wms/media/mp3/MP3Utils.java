// Stand-in for the host server's MP3 helpers.
package com.lanteza.wms.media.mp3;

public class MP3Utils
{
	// MPEG-4 audio object types of layers 1, 2 and 3
	public static int layerToObjectType(int layer)
	{
		return layer >= 1 && layer <= 3 ? 31 + layer : -1;
	}
}
