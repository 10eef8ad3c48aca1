// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.ByteArrayOutputStream;

/**
 * An in-memory output stream whose buffer can be read in place: the first size() bytes of
 * getBuffer() are the data written.
 */
public class UnsynchronizedByteArrayOutputStream extends ByteArrayOutputStream {

	public byte[] getBuffer() {
		return buf;
	}
}
