/*
 * Presents every entry of a log directory as one continuous byte stream, read one entry after
 * another in case-insensitive name order. The constructor sorts the entries once.
 * read(byte[],int,int) opens each entry through RotatingDaemonTracer when it is needed and moves
 * to the next entry when one is exhausted; read() and close() build on it. Closing releases the
 * open entry and then the directory.
 */
package com.ibm.team.filesystem.client.internal.daemon.trace.reader;

import com.ibm.team.filesystem.client.internal.daemon.trace.RotatingDaemonTracer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;

public class RotatedLogInputStream extends InputStream
{
    private final ILogDirectory dir;
    private final Iterator<ILogDirectory.ILogDirectoryEntry> entries;
    private InputStream currentIn;
    
    public RotatedLogInputStream(ILogDirectory dir)
    {
        this.dir = dir;
        // A TreeSet keyed by this comparator drops entries whose names differ only in case,
        // keeping the one that comes first in the array.
        final TreeSet<ILogDirectory.ILogDirectoryEntry> sorted = new TreeSet<ILogDirectory.ILogDirectoryEntry>(comparator);
        Collections.addAll(sorted, dir.getEntries());
        entries = sorted.iterator();
    }

    @Override
    public int read() throws IOException
    {
        byte[] buf = new byte[1];
        int read = read(buf);
        if (read == -1)
        {
            return -1;
        }
        // Masking keeps bytes 128 to 255 from coming back as negative values; byte 0xFF would
        // otherwise return -1 and look like end of stream.
        return buf[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        while (true)
        {
            if (currentIn == null)
            {
                try
                {
                    // Iterator.next throws NoSuchElementException once all entries are used, and
                    // that is turned into end of stream.
                    currentIn = RotatingDaemonTracer.getInputStreamForLogFile(entries.next());
                }
                catch (NoSuchElementException e)
                {
                    return -1;
                }
            }
            int read = currentIn.read(b, off, len);
            if (read != -1)
            {
                return read;
            }
            // An exhausted entry is closed and cleared so the loop opens the next one; an empty
            // entry just passes through here again.
            currentIn.close();
            currentIn = null;
            // next
        }
    }

    @Override
    public void close() throws IOException
    {
        super.close();
        try
        {
            if (currentIn != null)
            {
                currentIn.close();
            }
        }
        finally
        {
            // The finally closes the directory even if closing the current entry throws.
            dir.close();
        }
    }

    private static final Comparator<ILogDirectory.ILogDirectoryEntry> comparator = new Comparator<ILogDirectory.ILogDirectoryEntry>()
    {
        public int compare(ILogDirectory.ILogDirectoryEntry o1, ILogDirectory.ILogDirectoryEntry o2)
        {
            return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
        }
    };
}
