package com.ibm.team.filesystem.client.internal.daemon.trace;

import com.ibm.team.filesystem.client.daemon.events.ILightweightEvent;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEventListener;
import com.ibm.team.filesystem.client.internal.daemon.trace.reader.ILogDirectory.ILogDirectoryEntry;
import com.ibm.team.filesystem.client.restproxy.Discovery2.AutoTracingParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Traces daemon events into a directory of log files. Events are queued and written in batches
 * by whichever thread finds no write in progress, so other threads never wait for the disk. A new
 * file is started once the current one has reached the size limit; the one left behind is
 * gzipped if asked, and the oldest files are deleted while the folder is over its limit.
 * <p>
 * File names hold their creation time (UTC), so sorting them by name puts them in time order, as
 * {@link com.ibm.team.filesystem.client.internal.daemon.trace.reader.RotatedLogInputStream}
 * expects.
 */
public class RotatingDaemonTracer implements ILightweightEventListener<ILightweightEvent> {

    /**
     * Stands in the trace for events that were dropped because the queue was full. Its toString
     * is the line written.
     */
    public interface IDroppedEvent extends ILightweightEvent {
    }

    private static class DroppedEvent implements IDroppedEvent {
        private final int count;

        DroppedEvent(int count) {
            this.count = count;
        }

        @Override
        public String toString() {
            return "# " + count + " trace events were dropped because they arrived faster than they could be written"; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private static final Log log = LogFactory.getLog(RotatingDaemonTracer.class.getName());

    private static final String PREFIX = "daemon-"; //$NON-NLS-1$
    private static final String SUFFIX = ".log"; //$NON-NLS-1$
    private static final String GZIP_SUFFIX = ".gz"; //$NON-NLS-1$

    /** Events held at most while a batch is being written; further ones are dropped. */
    private static final int MAX_QUEUED = 10000;

    /** Last time stamp given to a file in this process; each new file gets a later one. */
    private static long lastStamp = 0;

    private final File directory;
    private final long maxSizeForLog;
    private final long maxSizeBeforeDeletion;
    private final boolean compress;

    /* guarded by queue */
    private final List<ILightweightEvent> queue = new ArrayList<ILightweightEvent>();
    private int dropped = 0;
    private boolean writing = false;

    /* only used by the thread that is writing */
    private DaemonTracer tracer;

    public RotatingDaemonTracer(AutoTracingParams params, File directory) {
        this.directory = directory;
        this.maxSizeForLog = params.getMaxSizeForLog();
        this.maxSizeBeforeDeletion = params.getMaxSizeOfRotatedLogs();
        this.compress = params.getCompressRotatedLogs();
        this.tracer = new DaemonTracer(newLogFile());
        deleteOldest();
    }

    @Override
    public void handleEvent(ILightweightEvent event) {
        synchronized (queue) {
            if (queue.size() >= MAX_QUEUED) {
                dropped++;
                return;
            }
            queue.add(event);
            if (writing) {
                // the thread writing now picks this event up
                return;
            }
            writing = true;
        }
        boolean done = false;
        try {
            while (true) {
                List<ILightweightEvent> batch;
                synchronized (queue) {
                    if (queue.isEmpty()) {
                        writing = false;
                        done = true;
                        return;
                    }
                    batch = new ArrayList<ILightweightEvent>(queue);
                    queue.clear();
                    // the drops happened while the queue was full, so after everything in it
                    if (dropped > 0) {
                        batch.add(new DroppedEvent(dropped));
                        dropped = 0;
                    }
                }
                write(batch);
            }
        } finally {
            if (!done) {
                synchronized (queue) {
                    writing = false;
                }
            }
        }
    }

    private void write(List<ILightweightEvent> batch) {
        if (tracer.getOutputFile().length() >= maxSizeForLog) {
            File full = tracer.getOutputFile();
            tracer = new DaemonTracer(newLogFile());
            if (compress) {
                gzip(full);
            }
            deleteOldest();
        }
        tracer.handleEvents(batch);
    }

    /**
     * A file named after the current time, later than any named before by this process. The
     * process id keeps daemons sharing the directory apart.
     */
    private File newLogFile() {
        long stamp;
        synchronized (RotatingDaemonTracer.class) {
            stamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
            lastStamp = stamp;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS"); //$NON-NLS-1$
        format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
        return new File(directory, PREFIX + format.format(new Date(stamp)) + "-" + ProcessHandle.current().pid() + SUFFIX); //$NON-NLS-1$
    }

    /**
     * Replaces the file with a gzipped copy. On failure the plain file stays.
     */
    private static void gzip(File file) {
        File gz = new File(file.getParentFile(), file.getName() + GZIP_SUFFIX);
        try (InputStream in = new FileInputStream(file);
                OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            in.transferTo(out);
        } catch (IOException e) {
            log.error("Could not compress trace file " + file, e); //$NON-NLS-1$
            gz.delete();
            return;
        }
        file.delete();
    }

    /**
     * Deletes trace files, oldest first, while the trace files in the directory together are over
     * the limit. The file being written is kept.
     */
    private void deleteOldest() {
        File[] files = directory.listFiles((dir, name) -> name.startsWith(PREFIX)
                && (name.endsWith(SUFFIX) || name.endsWith(SUFFIX + GZIP_SUFFIX)));
        if (files == null) {
            return;
        }
        Arrays.sort(files, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName()));
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        for (File f : files) {
            if (total <= maxSizeBeforeDeletion) {
                break;
            }
            if (f.equals(tracer.getOutputFile())) {
                continue;
            }
            long length = f.length();
            if (f.delete()) {
                total -= length;
            }
        }
    }

    /**
     * Opens a trace file written by this class, unpacking it if it is gzipped.
     */
    public static InputStream getInputStreamForLogFile(ILogDirectoryEntry entry) throws IOException {
        InputStream in = entry.getContent();
        if (entry.getName().toLowerCase().endsWith(GZIP_SUFFIX)) {
            return new GZIPInputStream(in);
        }
        return in;
    }
}
