/*
 * Wraps an output stream so that exactly the given number of bytes must pass through. A write
 * beyond the remaining count throws before anything reaches the wrapped stream, and close throws
 * if bytes are still owed. errorOccured is raised around each delegated call and cleared only on
 * success, so after a failed write or flush, close stays silent.
 */
package com.ibm.team.filesystem.client.internal.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Helps protect against programmer errors.
 */
public class LengthLimitedOutputStream extends FilterOutputStream {

    protected long lengthRemaining;
    protected boolean errorOccured;
    public LengthLimitedOutputStream(OutputStream out, long length) {
        super(out);
        lengthRemaining = length;
    }
    
    public long getLengthRemaining() {
        return lengthRemaining;
    }
    
    /**
     * Never closes the wrapped stream.
     */
    @Override
    public void close() throws IOException {
        if(lengthRemaining != 0 && !errorOccured)
            throw new IOException("Wrote too few bytes");
    }
    
    @Override
    public void flush() throws IOException {
        errorOccured = true;
        out.flush();
        errorOccured = false;
    }
    
    /**
     * With 10 remaining, writing 4 leaves 6; a following write of 7 throws and leaves errorOccured
     * set.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if(len == 0)
            return;
        errorOccured = true;
        if(len > lengthRemaining)
            throw new IOException("Attempting to write too many bytes");
        out.write(b, off, len);
        lengthRemaining -= len;
        errorOccured = false;
    }

    @Override
    public void write(int b) throws IOException {
        errorOccured = true;
        if(lengthRemaining == 0)
            throw new IOException("Attempting to write too many bytes");
        out.write(b);
        lengthRemaining--;
        errorOccured = false;
    }
}
