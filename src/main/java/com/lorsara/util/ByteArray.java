/*
 * Wraps a private copy of a byte array; a null input leaves it null.
 */
package com.lorsara.util;

public class ByteArray {
	private byte[] data;

	ByteArray(byte[] data) {
		if (data == null)
			return;
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
	}

	public byte[] getByteArray() {
		// Returns the internal copy itself, so caller edits change this object.
		return this.data;
	}

	public static ByteArray valueOf(byte[] data) {
		return new ByteArray(data);
	}
}
