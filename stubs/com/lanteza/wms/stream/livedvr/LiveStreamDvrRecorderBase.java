// Stand-in for the host server's DVR recorder base: the recorder's settings, context, DVR store and recording state.
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

public class LiveStreamDvrRecorderBase
{
	protected Object lock = new Object();
	protected DvrStore dvrManager = null;
	protected String recordingStreamName = null;
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;

	private String contextStr = "";
	private WMSProperties properties = null;
	private boolean startRecordingOnStartup = false;
	private boolean recording = false;
	private boolean recordingPaused = false;
	private long lastTouchTime = -1;

	public void init(String instanceId, String loggingStr, IApplicationInstance appInstance, DvrRecorderItem item)
	{
		contextStr = loggingStr;
		properties = appInstance.getProperties();
		dvrManager = item.getDvrStore();
		recordingStreamName = item.getStreamName();
		startRecordingOnStartup = item.isStartRecordingOnStartup();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	// the last time the recorder saw activity
	public void touch(long time)
	{
		lastTouchTime = time;
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return startRecordingOnStartup;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public void startRecording()
	{
		recording = true;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	public void pauseRecording()
	{
		recordingPaused = true;
	}
}
