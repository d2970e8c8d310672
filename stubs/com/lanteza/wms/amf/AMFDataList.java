// Stand-in for the host server's AMF0 data list: decodes the values of an AMF0 data body.
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AMFDataList
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataList(byte[] data, int offset, int length)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data, offset, length);
		while (buffer.hasRemaining())
			items.add(read(buffer));
	}

	private static AMFData read(ByteBuffer buffer)
	{
		int type = buffer.get() & 0xff;
		switch (type)
		{
		case 0:
			return new AMFData(type, buffer.getDouble());
		case 1:
			return new AMFData(type, buffer.get() != 0);
		case 2:
			return new AMFData(type, readString(buffer, buffer.getShort() & 0xffff));
		case 3:
			return new AMFData(type, readProperties(buffer));
		case 5:
		case 6:
			return new AMFData(type, null);
		case 8:
			buffer.getInt();
			return new AMFData(type, readProperties(buffer));
		case 10:
			List<Object> values = new ArrayList<Object>();
			for (long count = buffer.getInt() & 0xffffffffL; count > 0; count--)
				values.add(read(buffer).value);
			return new AMFData(type, values);
		case 11:
			double time = buffer.getDouble();
			buffer.getShort();
			return new AMFData(type, new Date((long)time));
		case 12:
			return new AMFData(type, readString(buffer, buffer.getInt()));
		default:
			throw new IllegalArgumentException("unsupported AMF0 type: " + type);
		}
	}

	private static String readString(ByteBuffer buffer, int length)
	{
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	// name/value pairs up to the empty name and the object end marker (9)
	private static Map<String, Object> readProperties(ByteBuffer buffer)
	{
		Map<String, Object> properties = new LinkedHashMap<String, Object>();
		while (true)
		{
			String name = readString(buffer, buffer.getShort() & 0xffff);
			if (name.isEmpty() && (buffer.get(buffer.position()) & 0xff) == 9)
			{
				buffer.get();
				return properties;
			}
			properties.put(name, read(buffer).value);
		}
	}

	public int size()
	{
		return items.size();
	}

	public AMFData get(int index)
	{
		return items.get(index);
	}

	public String getString(int index)
	{
		return (String)items.get(index).value;
	}

	public void remove(int index)
	{
		items.remove(index);
	}
}
