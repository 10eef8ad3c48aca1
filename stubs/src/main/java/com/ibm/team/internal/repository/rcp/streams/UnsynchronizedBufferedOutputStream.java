// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * A buffered output stream.
 */
public class UnsynchronizedBufferedOutputStream extends BufferedOutputStream {

	public UnsynchronizedBufferedOutputStream(OutputStream out, int size) {
		super(out, size);
	}
}
