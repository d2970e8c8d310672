// Stand-in for the host server's HLS packetizer: only named here for a logger.
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public class LiveStreamPacketizerCupertino
{
}
