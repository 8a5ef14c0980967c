/*
 * Serves the chars of a byte array, decoded with the platform default charset, one per read call,
 * then -1.
 */
package com.prirafen.bx3d;

import java.io.InputStream;

class CharBufferInputStream extends InputStream {
	private char[] chars;
	private int readPos = 0, length;

	protected CharBufferInputStream(byte[] data) {
		chars = new String(data).toCharArray();
		length = chars.length;
	}

	@Override
	public int read() {
		if (readPos < length)
			return chars[readPos++];
		return -1;
	}
}
