/*
 * Decodes frames from a byte stream in which 0xfe starts a frame, 0xfc ends it and 0xfd escapes
 * the next byte. readFrame discards input up to a start marker, then reads three header bytes, a
 * big-endian four-byte size and the bytes up to the end marker. The last two bytes before the end
 * marker become the CRC and any earlier ones the payload. The payload length comes from the end
 * marker, not from the size field.
 */
package com.renvetro.jkpp;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class FrameReader
{
	public FrameReader()
	{
	}

	public FrameReader(InputStream in)
	{
		_in = in;
	}
	
	public InputStream getInputStream()
	{
		return _in;
	}
	
	public InputStream setInputStream(InputStream in)
	{
		InputStream old = _in;
		_in = in;
		return old;
	}
	
	public JKPPFrame readFrame() throws EOFException, IOException, FrameReadException
	{
		int ch;

		while ((ch = readFrameByteCore()) != READ_EOF) { //loop find SOF
			if (ch == READ_FRAME_START) {

				JKPPFrame frame = new JKPPFrame();
				do { //loop retry
					try {
						// The same frame object is reused on each retry, and payloadSize is built
						// by shifting onto its old value, so the frame is cleared before each
						// attempt.
						frame.clear();
						
						// Frame Type
						frame.frameType = readFrameByte();
						// Sequence Number
						frame.sequenceNumber = readFrameByte();
						// Window Count
						frame.windowCount = readFrameByte();
						// Payload Size
						for (int i = 0; i < 4; ++i) {
							// Example: size bytes 00 00 01 02 accumulate to 0x0102, which is 258.
							frame.payloadSize = frame.payloadSize << 8;
							frame.payloadSize |= readFrameByte() & 0xff;
						}
						// CRC
						byte[] crc = new byte[] { readFrameByte(), readFrameByte() };
						

						ByteArrayOutputStream mem = new ByteArrayOutputStream();
						boolean isLoop = true;
						while (isLoop) { //Loop Read Data
							switch (ch = readFrameByteCore()) {
							case READ_FRAME_END://End of frame
								isLoop = false;
								break;
							case READ_FRAME_START://Retry
								throw new FrameStartException();
							case READ_EOF://No Data
								throw new EOFException();
							default://Read Data
								// This slides a two-byte window: each new byte pushes the oldest
								// CRC byte into the payload. Example: with c0 c1 read as CRC, data
								// A B leaves payload c0 c1 and CRC A B.
								mem.write(crc[0]);
								crc[0] = crc[1];
								crc[1] = (byte)(ch & 0xff);
								break;
							}
						}

						frame.crc = crc[0] & 0xff;
						frame.crc <<= 8;
						frame.crc |= crc[1] & 0xff;
						mem.flush();
						// With no payload bytes, payloadData is not assigned here.
						if (mem.size() > 0) {
							frame.payloadData = mem.toByteArray();
						}
						return frame;
						
					} catch (FrameStartException ex) {
					} catch (FrameEndException ex) {
						// An end marker inside the header reaches the caller as a
						// FrameReadException. A start marker, caught above, loops back to reread
						// the header of the new frame.
						throw ex;
					}
				} while (true);
				
			}
		}
		
		throw new EOFException();
	}
	
	private byte readFrameByte() throws EOFException, FrameStartException, FrameEndException, IOException
	{
		int ch = readFrameByteCore();
		
		switch (ch) {
		case READ_EOF: throw new EOFException();
		case READ_FRAME_START: throw new FrameStartException();
		case READ_FRAME_END: throw new FrameEndException();
		}
		return (byte)(ch & 0xff);
	}
	
	private int readFrameByteCore() throws IOException
	{
		int ch = _in.read();
		switch (ch) {
		case -1:
			return READ_EOF;
		case 0xfe:
			return READ_FRAME_START;
		case 0xfc:
			return READ_FRAME_END;
		case 0xfd:
			// 0xfd escapes the following byte
			do {
				ch = _in.read();
			} while (ch == 0xfd);
			switch (ch) {
			case -1:
				return READ_EOF;
			case 0x5e:
				return 0xfe;
			case 0x5d:
				return 0xfd;
			case 0x5c:
				return 0xfc;
			case 0xfe:
				return READ_FRAME_START;
			case 0xfc:
				return READ_FRAME_END;
			}
		}
		return ch;
	}
	
	public void close() throws IOException
	{
		_in.close();
	}
	
	private static class FrameStartException extends FrameReadException { }
	private static class FrameEndException extends FrameReadException { }

	/**
	 * These sentinels are negative so they never clash with the byte values 0 to 255 that read
	 * returns.
	 */
	private static final int READ_EOF = -1;
	private static final int READ_FRAME_START = -2;
	private static final int READ_FRAME_END = -3;
	
	private InputStream _in = null;
}
