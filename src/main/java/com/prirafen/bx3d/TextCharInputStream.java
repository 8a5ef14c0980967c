package com.prirafen.bx3d;

import java.io.InputStream;

/*
	Returns the characters of the decoded byte data one at a time.
*/
class TextCharInputStream extends InputStream {

	protected TextCharInputStream(byte[] inData) {
		// Decoded with the platform default charset; read returns whole char values, not bytes.
		text = new String(inData).toCharArray();
		len = text.length;
	}

	public int read() {
		if (pos< len) {
			return text[pos++];
		} else { 
			return -1; 
		} 
	}

	private char[] text;
	private int pos;
	private int len;
}
