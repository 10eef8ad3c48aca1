/*
 * Limits reads from a shared connection stream to a request body of known length, and signals the
 * request once the last byte is consumed. remaining counts the bytes left before the limit, and
 * readSinceMark counts the bytes read since the last mark so that reset can give them back. An end
 * of the underlying stream before the limit is an error, and close leaves the underlying stream
 * open.
 */
package com.ibm.team.filesystem.client.internal.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpRequestLengthLimitedInputStream extends FilterInputStream
{
	protected long remaining;
	protected long readSinceMark;
	protected final HttpRequest request;
	
	public HttpRequestLengthLimitedInputStream(InputStream in, long limit, HttpRequest request)
	{
		super(in);
		in.mark(0);
		remaining = limit;
		this.request = request;
	}
	
	@Override
	public int read() throws IOException
	{
		if (remaining == 0)
			return -1;
		
		int result = in.read();
		if (result == -1)
		{
			throw new IOException("Stream ended prematurely");
		}
		
		remaining -= 1;
		readSinceMark += 1;
		if (remaining == 0)
			request.setFinishedReading();
		
		return result;
	}

	@Override
	public int available() throws IOException
	{
		// Caps the reported count at the bytes left in the body; for example, 500 buffered with
		// 200 remaining gives 200.
		return (int)Math.min(super.available(), remaining);
	}

	@Override
	public void close() throws IOException
	{
		// The underlying stream is intentionally left open.
	}

	@Override
	public void mark(int readlimit)
	{
		in.mark(readlimit);
		readSinceMark = 0;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		if (remaining == 0)
			return -1;
		
		// Clamping len stops the read from taking bytes that follow the body; for example, len
		// 4096 with 100 remaining asks for only 100.
		len = (int)Math.min(len, remaining);
		int read = in.read(b, off, len);
		if (read == -1)
		{
			throw new IOException("Stream ended prematurely");
		}
		remaining -= read;
		readSinceMark += read;
		if (remaining == 0)
			request.setFinishedReading();
		
		return read;
	}

	@Override
	public void reset() throws IOException
	{
		// After the limit is reached the request has already been signalled as finished, so
		// rewinding is refused.
		if (remaining == 0)
			throw new IOException("Will not reset once read to EOF");
		
		in.reset();
		// Gives back the bytes read since the mark; for example, 30 read after the mark with 70
		// remaining restores 100.
		remaining += readSinceMark;
		readSinceMark = 0;
	}

	@Override
	public long skip(long n) throws IOException
	{
		long skipped = in.skip(Math.min(n, remaining));
		remaining -= skipped;
		readSinceMark += skipped;
		if (remaining == 0)
			request.setFinishedReading();
		return skipped;
	}
}
