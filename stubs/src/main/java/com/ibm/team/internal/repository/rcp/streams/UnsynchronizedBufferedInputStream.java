// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A buffered input stream without locking, for use by one thread at a time. It supports mark and
 * reset: a mark stays valid at least until readlimit bytes have been read past it, and as long as
 * the buffer has room for what was read since.
 */
public class UnsynchronizedBufferedInputStream extends InputStream {

	private final InputStream in;
	private byte[] buffer;
	/** number of valid bytes in buffer */
	private int count;
	/** index of the next byte to read */
	private int pos;
	/** index of the mark, or -1 when there is none */
	private int markPos = -1;
	private int markLimit;

	public UnsynchronizedBufferedInputStream(InputStream in, int size) {
		if (size <= 0) {
			throw new IllegalArgumentException("Buffer size <= 0"); //$NON-NLS-1$
		}
		this.in = in;
		this.buffer = new byte[size];
	}

	/**
	 * Reads more bytes into the buffer once it has been read through, keeping the marked bytes.
	 * Blocks until at least one byte arrives or the stream ends.
	 */
	private void fill() throws IOException {
		if (markPos < 0) {
			pos = 0;
		} else if (pos >= buffer.length) {
			if (markPos > 0) {
				// move the marked bytes to the front
				int keep = pos - markPos;
				System.arraycopy(buffer, markPos, buffer, 0, keep);
				pos = keep;
				markPos = 0;
			} else if (buffer.length >= markLimit) {
				// read past the mark's limit: drop it
				markPos = -1;
				pos = 0;
			} else {
				int newSize = (int) Math.min((long) pos * 2, markLimit);
				buffer = Arrays.copyOf(buffer, newSize);
			}
		}
		count = pos;
		int n = in.read(buffer, pos, buffer.length - pos);
		if (n > 0) {
			count = pos + n;
		}
	}

	@Override
	public int read() throws IOException {
		if (pos >= count) {
			fill();
			if (pos >= count) {
				return -1;
			}
		}
		return buffer[pos++] & 0xff;
	}

	/**
	 * Reads from the buffer, refilling it while the underlying stream has bytes available without
	 * blocking.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}
		int total = 0;
		for (;;) {
			int n = readOnce(b, off + total, len - total);
			if (n <= 0) {
				return total == 0 ? n : total;
			}
			total += n;
			if (total >= len || in.available() <= 0) {
				return total;
			}
		}
	}

	private int readOnce(byte[] b, int off, int len) throws IOException {
		int avail = count - pos;
		if (avail <= 0) {
			// Large reads with no mark to keep bypass the buffer.
			if (len >= buffer.length && markPos < 0) {
				return in.read(b, off, len);
			}
			fill();
			avail = count - pos;
			if (avail <= 0) {
				return -1;
			}
		}
		int n = Math.min(avail, len);
		System.arraycopy(buffer, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		if (n <= 0) {
			return 0;
		}
		long avail = count - pos;
		if (avail <= 0) {
			if (markPos < 0) {
				return in.skip(n);
			}
			fill();
			avail = count - pos;
			if (avail <= 0) {
				return 0;
			}
		}
		long skipped = Math.min(avail, n);
		pos += (int) skipped;
		return skipped;
	}

	/**
	 * The buffered bytes plus what the underlying stream has available.
	 */
	@Override
	public int available() throws IOException {
		long avail = (long) (count - pos) + in.available();
		return (int) Math.min(avail, Integer.MAX_VALUE);
	}

	@Override
	public void mark(int readlimit) {
		markLimit = readlimit;
		markPos = pos;
	}

	@Override
	public void reset() throws IOException {
		if (markPos < 0) {
			throw new IOException("Resetting to invalid mark"); //$NON-NLS-1$
		}
		pos = markPos;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
