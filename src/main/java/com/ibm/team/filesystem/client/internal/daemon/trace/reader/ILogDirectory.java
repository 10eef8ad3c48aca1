/*
 * Abstracts a directory of log files as named entries whose content and size can be read, plus a
 * close that ends access to the directory.
 */
package com.ibm.team.filesystem.client.internal.daemon.trace.reader;

import java.io.IOException;
import java.io.InputStream;

public interface ILogDirectory
{
    static interface ILogDirectoryEntry
    {
        public String getName();
        public InputStream getContent() throws IOException;
        public long getSize() throws IOException;
    }
    
    public ILogDirectoryEntry[] getEntries();
    
    public void close();
}
