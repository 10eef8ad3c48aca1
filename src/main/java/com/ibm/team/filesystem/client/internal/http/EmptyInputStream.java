package com.ibm.team.filesystem.client.internal.http;

import java.io.InputStream;

/**
 * The body of a request that has none. It holds no state, so one instance is shared.
 */
public final class EmptyInputStream extends InputStream
{
	public static final EmptyInputStream instance = new EmptyInputStream();

	private EmptyInputStream()
	{
	}

	@Override
	public int read()
	{
		return -1;
	}

	@Override
	public int read(byte[] b, int off, int len)
	{
		if (off < 0 || len < 0 || len > b.length - off)
			throw new IndexOutOfBoundsException();
		return len == 0 ? 0 : -1;
	}

	@Override
	public long skip(long n)
	{
		return 0;
	}

	@Override
	public int available()
	{
		return 0;
	}

	@Override
	public void close()
	{
		// Shared, so closing leaves it usable.
	}
}
