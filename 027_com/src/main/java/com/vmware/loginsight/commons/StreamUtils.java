/*
 * Checks the first bytes of a pushback stream for a format signature, then unreads whatever was
 * read so the caller still reads from the start. Each check does a single read. A short read
 * returns false, and the pushback buffer must hold the bytes read.
 */
package com.vmware.loginsight.commons;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StreamUtils {

	public static boolean isGzip(PushbackInputStream pushableInputSteam) throws IOException {
		byte[] bytes = new byte[2];
		int len;
		len = pushableInputSteam.read(bytes);
		if (len  <= 0) {
			return false;
		}
		
		pushableInputSteam.unread(bytes, 0, len);
		
		// A single read may return one byte even when more follow, and that gives false here.
		if (len != 2) {
			return false;
		}

		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		short magicNumber = byteBuffer.getShort();
		// gzip magic bytes 0x1f 0x8b, read little-endian
		if (magicNumber == (short) 0x8b1f) {
			return true;
		}
		return false;
	}
	
	public static boolean isBZip2(PushbackInputStream pushableInputSteam) throws IOException {
		byte[] bytes = new byte[4];
		int len;
		len = pushableInputSteam.read(bytes);
		if (len  <= 0) {
			return false;
		}
		
		pushableInputSteam.unread(bytes, 0, len);
		
		if (len != 4) {
			return false;
		}

		// This is the bzip2 header: "BZh" followed by a block-size digit from '1' to '9'.
		if (bytes[0] == (byte) 'B' && bytes[1] == (byte) 'Z' && bytes[2] == (byte) 'h' && (byte)'1' <= bytes[3] && (byte)'9' >= bytes[3]) {
			return true;
		}
		return false;
	}

	public static boolean isStra(PushbackInputStream pushableInputSteam) throws IOException {
		byte[] bytes = new byte[6];
		int len;
		len = pushableInputSteam.read(bytes);
		if (len  <= 0) {
			return false;
		}
		
		pushableInputSteam.unread(bytes, 0, len);
		
		// Six bytes must be read, though only the first four are compared.
		if (len != 6) {
			return false;
		}

		if (bytes[0] == (byte) 's' && bytes[1] == (byte) 't' && bytes[2] == (byte) 'r' && bytes[3] == (byte)'a') {
			return true;
		}
		return false;
	}
}
