/*
 * Encodes frames in the format FrameReader decodes: writeFrame writes 0xfe, the escaped header,
 * payload and big-endian CRC, then 0xfc, and flushes. Each 0xfe, 0xfd or 0xfc in the content goes
 * out as 0xfd followed by 0x5e, 0x5d or 0x5c.
 */
package com.renvetro.jkpp;

import java.io.IOException;
import java.io.OutputStream;

public class FrameWriter
{
	public FrameWriter()
	{
	}
	
	public FrameWriter(OutputStream out)
	{
		_out = out;
	}
	
	public OutputStream getOutputStream()
	{
		return _out;
	}
	
	public OutputStream setOutputStrem(OutputStream out)
	{
		OutputStream old = _out;
		_out = out;
		return old;
	}
	
	public void writeFrame(JKPPFrame frame) throws IOException
	{
		_out.write(0xfe);
		writeFrameByte(frame.frameType);
		writeFrameByte(frame.sequenceNumber);
		writeFrameByte(frame.windowCount);
		writeFrameDWord(frame.payloadSize);
		writeFrameBytes(frame.payloadData);
		writeFrameWord(frame.crc);
		_out.write(0xfc);
		_out.flush();
	}
	
	public void writeFrameByte(int ch) throws IOException
	{
		// Masking lets a signed byte such as (byte)0xfe, which is -2, match its escape case.
		switch (ch & 0xff) {
		case 0xfe:
			_out.write(0xfd);
			_out.write(0x5e);
			break;
		case 0xfd:
			_out.write(0xfd);
			_out.write(0x5d);
			break;
		case 0xfc:
			_out.write(0xfd);
			_out.write(0x5c);
			break;
		default:
			// OutputStream.write keeps only the low eight bits of ch.
			_out.write(ch);
			break;
		}
	}
	
	public void writeFrameBytes(byte[] bytes) throws IOException
	{
		for (byte b: bytes) {
			writeFrameByte(b);
		}
	}
	
	public void writeFrameWord(int value) throws IOException
	{
		// Example: 0x12fe becomes 12 then fe, which is written escaped as fd 5e.
		byte[] v = new byte[] { 
				(byte)((value >> 8) & 0xff),
				(byte)(value & 0xff) 
		};
		writeFrameBytes(v);
	}

	public void writeFrameDWord(long value) throws IOException
	{
		byte[] v = new byte[] { 
				(byte)((value >> 24) & 0xff),
				(byte)((value >> 16) & 0xff),
				(byte)((value >> 8) & 0xff),
				(byte)(value & 0xff) 
		};
		writeFrameBytes(v);
	}
	
	public void close() throws IOException
	{
		_out.close();
	}

	private OutputStream _out = null;
}
