/*
 * Mutable public fields for a chunk index and six times, each -1 until assigned.
 */
package com.lanteza.wms.dvr;

public class DvrChunkStorageInfo
{
	public int index = -1;

	public long aDvrStartTime = -1;
	public long vDvrStartTime = -1;
	public long dDvrStartTime = -1;

	public long aPacketTime = -1;
	public long vPacketTime = -1;
	public long dPacketTime = -1;
}
