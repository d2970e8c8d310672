// Example host: plays the media server's part for one FLV file (and an optional .properties file of recorder
// settings), hands every tag to a LiveStreamDvrRecorder and prints what the DVR store holds.
package example;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorder;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.DvrStore;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;

public class DvrRecorderExample
{
	public static void main(String[] args) throws Exception
	{
		ApplicationInstance appInstance = new ApplicationInstance("live", "_definst_");
		if (args.length > 1)
		{
			try (Reader reader = new FileReader(args[1]))
			{
				appInstance.getProperties().load(reader);
			}
		}
		MediaStream stream = new MediaStream(appInstance, "myStream");
		DvrStore dvrStore = new DvrStore();
		LiveStreamDvrRecorder recorder = new LiveStreamDvrRecorder();
		recorder.init("1", stream.getContextStr(), appInstance, new DvrRecorderItem(stream.getName(), dvrStore, true));
		if (recorder.shouldStartRecordingOnStartup())
			recorder.startRecording();
		recorder.internalStartStream(stream);

		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(args[0]))))
		{
			in.skipNBytes(5);
			in.skipNBytes(in.readInt() - 9 + 4);		// the rest of the header, then the first previous tag size
			long[] lastTimecodes = new long[32];
			Arrays.fill(lastTimecodes, -1);
			int type;
			while ((type = in.read()) >= 0)
			{
				int size = readUI24(in);
				long timecode = readUI24(in) | ((long)in.read() << 24);
				in.skipNBytes(3);
				byte[] body = in.readNBytes(size);
				in.skipNBytes(4);
				type &= 0x1f;
				long relative = lastTimecodes[type] < 0 ? 0 : timecode - lastTimecodes[type];
				lastTimecodes[type] = timecode;

				DvrAMFPacket packet = new DvrAMFPacket(type, timecode, relative, body);
				stream.onPacket(packet);
				recorder.internalHandlePacket(stream, packet);
			}
		}

		System.out.println("licence valid: " + recorder.getLicenseHolder().isValid());
		if (dvrStore.chunks.isEmpty())
			System.out.println("no chunk was stored");
		for (DvrStore.Chunk chunk : dvrStore.chunks)
			System.out.println("chunk " + chunk.info.index + ": audio " + count(chunk.audio) + " packets " + chunk.audioDuration + " ms, video " + count(chunk.video)
					+ " packets " + chunk.videoDuration + " ms, data " + count(chunk.data) + " packets " + chunk.dataDuration + " ms");
	}

	private static int readUI24(DataInputStream in) throws Exception
	{
		return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
	}

	private static int count(DvrPacketHolder holder)
	{
		return holder == null ? 0 : holder.getPacketCount();
	}
}
