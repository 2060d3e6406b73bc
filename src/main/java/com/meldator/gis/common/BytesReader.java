/*
 * Reads values one after another from a byte array, each read moving past the bytes it consumed;
 * numbers are decoded little-endian, and reading past the end throws BufferUnderflowException.
 */
package com.meldator.gis.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sequential reader of little-endian values in a byte array (geometry blobs).
 */
public class BytesReader
{
	private ByteBuffer m_buffer;

	public BytesReader( byte[] bytes )
	{
		m_buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	public byte readByte()
	{
		return m_buffer.get();
	}

	public int readInt()
	{
		return m_buffer.getInt();
	}

	public double readDouble()
	{
		return m_buffer.getDouble();
	}

	public byte[] readBytes( int count )
	{
		byte[] bytes = new byte[count];
		m_buffer.get(bytes);
		return bytes;
	}
}
