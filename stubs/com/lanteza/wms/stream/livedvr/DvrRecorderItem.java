// Stand-in for the host server's DVR recorder item: the stream a recorder records and the DVR store it writes to.
package com.lanteza.wms.stream.livedvr;

public class DvrRecorderItem
{
	private String streamName;
	private DvrStore dvrStore;
	private boolean startRecordingOnStartup;

	public DvrRecorderItem(String streamName, DvrStore dvrStore, boolean startRecordingOnStartup)
	{
		this.streamName = streamName;
		this.dvrStore = dvrStore;
		this.startRecordingOnStartup = startRecordingOnStartup;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public DvrStore getDvrStore()
	{
		return dvrStore;
	}

	public boolean isStartRecordingOnStartup()
	{
		return startRecordingOnStartup;
	}
}
