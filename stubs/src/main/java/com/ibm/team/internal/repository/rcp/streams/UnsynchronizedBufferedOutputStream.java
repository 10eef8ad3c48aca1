// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A buffered output stream without locking, for use by one thread at a time.
 */
public class UnsynchronizedBufferedOutputStream extends OutputStream {

	private final OutputStream out;
	private final byte[] buffer;
	private int count;

	public UnsynchronizedBufferedOutputStream(OutputStream out, int size) {
		if (size <= 0) {
			throw new IllegalArgumentException("Buffer size <= 0"); //$NON-NLS-1$
		}
		this.out = out;
		this.buffer = new byte[size];
	}

	@Override
	public void write(int b) throws IOException {
		if (count == buffer.length) {
			flushBuffer();
		}
		buffer[count++] = (byte) b;
	}

	/**
	 * Writes at least as large as the buffer go straight through, after what is buffered.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		if (len >= buffer.length) {
			flushBuffer();
			out.write(b, off, len);
			return;
		}
		if (len > buffer.length - count) {
			flushBuffer();
		}
		System.arraycopy(b, off, buffer, count, len);
		count += len;
	}

	@Override
	public void flush() throws IOException {
		flushBuffer();
		out.flush();
	}

	/**
	 * Flushes, then closes the underlying stream even if the flush fails.
	 */
	@Override
	public void close() throws IOException {
		try {
			flush();
		} finally {
			out.close();
		}
	}

	private void flushBuffer() throws IOException {
		if (count > 0) {
			out.write(buffer, 0, count);
			count = 0;
		}
	}
}
