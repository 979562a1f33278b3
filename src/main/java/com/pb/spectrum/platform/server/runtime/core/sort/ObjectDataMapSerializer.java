/*
 * Encodes a DataMap as a byte array, and decodes it back, by writing each value as a one-byte type
 * tag plus a payload for that type; values of other types fall back to Java object serialization.
 * serialize first adds the map's keys to a shared column list and then writes one slot per listed
 * column. deserialize assigns the i-th decoded value to the i-th column of that same list. Column
 * names are not stored in the bytes, so decoding needs an instance whose column list already holds
 * the columns the array was written with.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;

import org.apache.commons.io.input.ClassLoaderObjectInputStream;

public class ObjectDataMapSerializer implements DataMapSerializer
{
	/**
	 * This list is shared state between serialize and deserialize: stream slot i maps to
	 * columnList.get(i), so its order must match between writing and reading.
	 */
	private ColumnList columnList = new ColumnList();
	private DataMapFactory dataMapFactory;

	/**
	 * Constructs an instance which creates deserialized data maps with the given factory.
	 *
	 * @param dataMapFactory factory for the data maps returned by deserialize
     */
	public ObjectDataMapSerializer(DataMapFactory dataMapFactory)
	{
		this.dataMapFactory = dataMapFactory;
	}

	public ColumnList getColumnList()
	{
		return columnList;
	}

	@Override
	public DataMap deserialize(byte[] bytes) throws IOException
	{
		ObjectInputStream ois = null;

		try
		{
			DataMap dataMap = dataMapFactory.create();

			// Use classloader of current thread to resolve serialized
			// java classes.  This allows objects within the DataMap to
			// be successfully unserialized.
			ByteArrayInputStream is = new ByteArrayInputStream(bytes);
			ois = new ClassLoaderObjectInputStream(
				Thread.currentThread().getContextClassLoader(), is);

			Object val;
			int i = 0;
			// Each pass consumes one tag and its payload, so N written columns decode in N passes,
			// with i running from 0 to N-1.
			while (ois.available() > 0)
			{
				DataMapType type =
					DataMapType.getType(ois.readByte());

				switch (type)
				{
					case STRING:
						val = ois.readUTF();
						break;
					case INTEGER:
						val = ois.readInt();
						break;
					case LONG:
						val = ois.readLong();
						break;
					case FLOAT:
						val = ois.readFloat();
						break;
					case DOUBLE:
						val = ois.readDouble();
						break;
					case BOOLEAN:
						val = ois.readBoolean();
						break;
					case DATE:
						val = new Date(ois.readLong());
						break;
					case DATETIME:
						val = new DateTime(ois.readLong());
						break;
					case TIME:
						val = new Time(ois.readLong());
						break;
					case BIGDECIMAL:
						val = new BigDecimal(ois.readUTF());
						break;
					case BYTEARRAY:
						// This is the length prefix written by serialize. readFully then reads
						// exactly that many bytes, or throws EOFException if fewer remain.
						int size = ois.readInt();
						byte[] valBytes = new byte[size];
						ois.readFully(valBytes);
						val = valBytes;
						break;
					case NULL:
						val = null;
						break;
					case OBJECT:
					default:
						// OBJECT values go through standard Java deserialization, using the
						// context class loader set up above.
						val = ois.readObject();
				}

				dataMap.put(columnList.get(i), val);
				i++;
			}

			return dataMap;
		}
		catch(ClassNotFoundException e)
		{
			// Only the message of the ClassNotFoundException is kept, because the cause is not
			// chained.
			throw new IOException("Unable to locate class: " + e.getMessage());
		}
		finally
		{
			if (ois != null)
				ois.close();
		}
	}

	@Override
	public byte[] serialize(DataMap map) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);

		// Keys are added before writing so that every key of this map has a slot. Columns added by
		// earlier calls stay in the list.
		for(String dataMapKey : map.keySet()){
			columnList.add(dataMapKey);
		}

		for(String column : columnList)
		{
			Object val = map.get(column);

			// A null value is written as a bare NULL tag with no payload, so every column still
			// takes exactly one slot.
			if (val != null)
			{
				if (val instanceof String)
				{
					oos.writeByte(DataMapType.STRING.value());
					oos.writeUTF((String)val);
				}
				else if (val instanceof Integer)
				{
					oos.writeByte(DataMapType.INTEGER.value());
					oos.writeInt((Integer)val);
				}
				else if (val instanceof Long)
				{
					oos.writeByte(DataMapType.LONG.value());
					oos.writeLong((Long)val);
				}
				else if (val instanceof Float)
				{
					oos.writeByte(DataMapType.FLOAT.value());
					oos.writeFloat((Float)val);
				}
				else if (val instanceof Double)
				{
					oos.writeByte(DataMapType.DOUBLE.value());
					oos.writeDouble((Double)val);
				}
				else if (val instanceof Boolean)
				{
					oos.writeByte(DataMapType.BOOLEAN.value());
					oos.writeBoolean((Boolean)val);
				}
				else if (val instanceof Date)
				{
					// Date and DateTime store getTimeInMilliSeconds, while Time stores
					// getMillisOfDay. deserialize rebuilds each one by passing that long to its
					// constructor.
					oos.writeByte(DataMapType.DATE.value());
					oos.writeLong(((Date)val).getTimeInMilliSeconds());
				}
				else if (val instanceof DateTime)
				{
					oos.writeByte(DataMapType.DATETIME.value());
					oos.writeLong(((DateTime)val).getTimeInMilliSeconds());
				}
				else if (val instanceof Time)
				{
					oos.writeByte(DataMapType.TIME.value());
					oos.writeLong(((Time)val).getMillisOfDay());
				}
				else if (val instanceof BigDecimal)
				{
					oos.writeByte(DataMapType.BIGDECIMAL.value());
					// The text form keeps the scale. For example, 12.50 is written as "12.50", and
					// new BigDecimal reads it back with scale 2.
					oos.writeUTF(val.toString());
				}
				else if (val instanceof byte[])
				{
					// A 3-byte array is written as the tag, then the int 3, then the 3 raw bytes.
					oos.writeByte(DataMapType.BYTEARRAY.value());
					oos.writeInt(((byte[])val).length);
					oos.write(((byte[])val));
				}
				else
				{
					oos.writeByte(DataMapType.OBJECT.value());
					oos.writeObject(val);
				}
			}
			else
			{
				oos.writeByte(DataMapType.NULL.value());
			}
		}

		// ObjectOutputStream buffers block data, so it must be flushed into baos before
		// toByteArray, or trailing values could be missing.
		oos.flush();

		byte[] data = baos.toByteArray();

		return data;
	}

}
