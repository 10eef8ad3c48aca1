/*
 * Presents the files of a folder on disk as an ILogDirectory so RotatedLogInputStream can read a
 * trace folder; readAll wraps that and returns the whole stream as UTF-8 text. Each entry reads
 * its name, content and size from the file only when asked.
 */
package com.ibm.team.filesystem.client.internal.daemon.trace.reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The files of a trace folder as a log directory, as a caller of RotatedLogInputStream hands it
 * in.
 */
public class FolderLogDirectory implements ILogDirectory {
    private final File folder;

    public FolderLogDirectory(File folder) {
        this.folder = folder;
    }

    /** Everything in the folder, read back through RotatedLogInputStream. */
    public static String readAll(File folder) throws IOException {
        // The stream is closed even when reading fails.
        try (InputStream in = new RotatedLogInputStream(new FolderLogDirectory(folder))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public ILogDirectoryEntry[] getEntries() {
        // listFiles returns null for a missing folder, so getEntries then fails with a
        // NullPointerException; it gives the files in no set order, so any ordering is up to the
        // reader.
        File[] files = folder.listFiles();
        ILogDirectoryEntry[] entries = new ILogDirectoryEntry[files.length];
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            // Each entry asks the file when called, so its size and content reflect the file at
            // that moment, not when the list was made.
            entries[i] = new ILogDirectoryEntry() {
                public String getName() {
                    return f.getName();
                }

                public InputStream getContent() throws IOException {
                    return new FileInputStream(f);
                }

                public long getSize() {
                    return f.length();
                }
            };
        }
        return entries;
    }

    /**
     * Nothing is held open here; each stream from getContent is the caller's to close.
     */
    @Override
    public void close() {
    }
}
