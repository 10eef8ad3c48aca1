// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * A buffered input stream with mark and reset.
 */
public class UnsynchronizedBufferedInputStream extends BufferedInputStream {

	public UnsynchronizedBufferedInputStream(InputStream in, int size) {
		super(in, size);
	}
}
