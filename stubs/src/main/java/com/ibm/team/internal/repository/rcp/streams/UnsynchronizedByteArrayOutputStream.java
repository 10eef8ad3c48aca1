// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * An in-memory output stream without locking, whose buffer can be read in place.
 */
public class UnsynchronizedByteArrayOutputStream extends OutputStream {

	private byte[] buffer;
	private int count;

	public UnsynchronizedByteArrayOutputStream() {
		buffer = new byte[256];
	}

	@Override
	public void write(int b) {
		ensureCapacity(count + 1);
		buffer[count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		ensureCapacity(count + len);
		System.arraycopy(b, off, buffer, count, len);
		count += len;
	}

	/**
	 * The internal buffer itself, not a copy. Only its first {@link #size()} bytes are data, and
	 * later writes may replace the array.
	 */
	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * The number of bytes written.
	 */
	public int size() {
		return count;
	}

	private void ensureCapacity(int needed) {
		if (needed < 0) {
			throw new OutOfMemoryError("Buffer too large"); //$NON-NLS-1$
		}
		if (needed > buffer.length) {
			int newLength = Math.max(needed, buffer.length * 2);
			if (newLength < 0) {
				newLength = Integer.MAX_VALUE - 8;
			}
			buffer = Arrays.copyOf(buffer, newLength);
		}
	}
}
