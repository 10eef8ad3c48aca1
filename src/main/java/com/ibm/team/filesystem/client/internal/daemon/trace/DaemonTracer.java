/*
 * Appends a plain-text trace of daemon events to one file, opening it in append mode for each
 * event or batch and closing it again afterwards. handleEvent and handleEvents are synchronized on
 * the instance, and both route each event through _handleEvent, which picks a write overload by
 * event class. Each overload builds a "time - type - port - description" header line and may add
 * tab-indented content lines. Payloads are rendered by clunkyPrettyPrint, which turns a parameter
 * wrapper into a query string, decodes each value, pretty-prints values that parse as JSON and
 * redacts fields named by TracerObscure.
 */
package com.ibm.team.filesystem.client.internal.daemon.trace;

import com.ibm.team.filesystem.client.daemon.JSONHandlerRequestEvent;
import com.ibm.team.filesystem.client.daemon.JSONHandlerResponseEvent;
import com.ibm.team.filesystem.client.daemon.events.IConnectedHttpServerEvent;
import com.ibm.team.filesystem.client.daemon.events.IConnectionEvent;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEvent;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEventListener;
import com.ibm.team.filesystem.client.daemon.events.RequestEvent;
import com.ibm.team.filesystem.client.daemon.events.ResponseEvent;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.daemon.FSDaemon;
import com.ibm.team.filesystem.client.internal.daemon.RegisteredSandboxPseudoEvent;
import com.ibm.team.filesystem.client.internal.http.HttpRequest;
import com.ibm.team.filesystem.client.internal.http.HttpResponse;
import com.ibm.team.filesystem.client.internal.marshalling.ParameterWrapperHandlerWithFallback;
import com.ibm.team.filesystem.client.rest.TracerObscure;
import com.ibm.team.filesystem.client.restproxy.notification.Notification;
import com.ibm.team.filesystem.client.restproxy.notification.NotificationDiscardedEvent;
import com.ibm.team.filesystem.client.restproxy.notification.NotificationDroppedEvent;
import com.ibm.team.filesystem.client.restproxy.notification.NotificationEvent;
import com.ibm.team.filesystem.client.restproxy.notification.NotificationQueuedEvent;
import com.ibm.team.filesystem.client.restproxy.notification.NotificationSentEvent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.IJSONSerializable;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.IParameterWrapper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.AccessControlException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

// Called from multiple threads
public class DaemonTracer implements ILightweightEventListener<ILightweightEvent> {

    /**
     * Each constant's file text is inFileName, and parse maps that text back to the constant.
     * DISCONNECT, RESPONSE and JSON_RESPONSE name their start type, so a reader of the trace can
     * pair a stop line with its start line.
     */
    public enum LineTypes {
        CONNECT, DISCONNECT(CONNECT), REQUEST, RESPONSE(REQUEST), NOTIFICATION_QUEUED("NOTIFICATION QUEUED"), NOTIFICATION_SENT("NOTIFICATION SENT"), NOTIFICATION_DISCARDED("NOTIFICATION DISCARDED"), NOTIFICATION_DROPPED("NOTIFICATION_DROPPED"), JSON_REQUEST, JSON_RESPONSE(JSON_REQUEST), START_LISTENING, AUTOJOINED_SANDBOX; //$NON-NLS-1$ //$NON-NLS-2$
        private final String inFileName;
        private final LineTypes starter;
        /**
         * Not final because later constants set it on their starter while they are being built.
         * This works because enum constants are constructed in declaration order, so a starter
         * must be declared before the constant that names it.
         */
        private boolean starts = false;

        LineTypes() {
            inFileName = name();
            starter = null;
        }

        LineTypes(String inFileName) {
            this.inFileName = inFileName;
            starter = null;
        }

        /**
         * Marks the starter as a start type. Only CONNECT, REQUEST and JSON_REQUEST are passed
         * here, so only those three return true from expectStop.
         */
        LineTypes(LineTypes starter) {
            inFileName = name();
            this.starter = starter;
            starter.starts = true;
        }

        @Override
        public String toString() {
            return inFileName;
        }

        public LineTypes getStartType() {
            return starter;
        }

        public boolean expectStop() {
            return starts;
        }

        public boolean isNotification() {
            if (this == NOTIFICATION_QUEUED || this == NOTIFICATION_SENT || this == NOTIFICATION_DISCARDED
                    || this == NOTIFICATION_DROPPED) {
                return true;
            }
            return false;
        }

        public boolean isHttp() {
            if (this == REQUEST || this == RESPONSE || this == JSON_REQUEST || this == JSON_RESPONSE) {
                return true;
            }
            return false;
        }

        /**
         * Any type that is neither a start type nor a notification counts as a stop. That includes
         * START_LISTENING and AUTOJOINED_SANDBOX, which have no start type, as well as the three
         * paired stop types.
         */
        public boolean isStop() {
            if (starts) {
                return false;
            }
            if (isNotification()) {
                return false;
            }
            return true;
        }

        /**
         * Linear search over values() comparing exact file text, for example "NOTIFICATION QUEUED"
         * with its space. Unknown text, or null, ends in IllegalArgumentException.
         */
        public static LineTypes parse(String s) {
            for (LineTypes t : values()) {
                if (t.inFileName.equals(s)) {
                    return t;
                }
            }
            throw new IllegalArgumentException(s);
        }
    }

    // Purposely no timezone information provided
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MMM/dd HH:mm:ss.SSS"); //$NON-NLS-1$
    /**
     * Platform line separator encoded in the default charset. Every header and content line in the
     * file ends with these bytes, even though clunkyPrettyPrint joins its lines with "\n", because
     * those lines are re-split by readLine before writing.
     */
    private static final byte[] NEWLINE = System.getProperty("line.separator").getBytes(); //$NON-NLS-1$
    private final File outputFile;

    public DaemonTracer(File outputFile) {
        this(outputFile, null);
    }

    /**
     * Writes the column header, and the optional "# " comment, as soon as the tracer is built,
     * creating the file and any missing parent directories. If the file cannot be opened, nothing
     * is written and construction still succeeds.
     */
    public DaemonTracer(File outputFile, String extraComment) {
        this.outputFile = outputFile;
        OutputStream outputStream = getOutputStream();
        try {
            if (outputStream != null) {
                write(outputStream, "# Time - Type - Port - Description", null); //$NON-NLS-1$
                if (extraComment != null) {
                    write(outputStream, "# " + extraComment, null); //$NON-NLS-1$
                }
            }
        } finally {
            closeOutputStream(outputStream);
        }
    }

    public File getOutputFile() {
        return outputFile;
    }

    /**
     * Builds one "key = value" line per query-string pair. For "a=x&b=y=z" the result is "a = x",
     * then "b = y=z", each followed by "\n". An empty query string gives "(no payload)" instead.
     */
    private String clunkyPrettyPrint(IParameterWrapper arg) throws UnsupportedEncodingException {
        ParameterWrapperHandlerWithFallback serializer = new ParameterWrapperHandlerWithFallback(getClass().getClassLoader());
        String s = serializer.createQueryString(arg, true);
        if (s.length() == 0) {
            return "(no payload)"; //$NON-NLS-1$
        }
        // Splitting on a literal "&". String.split drops trailing empty segments, while an empty
        // segment in the middle becomes a line holding only " = ".
        String[] strings = s.split(Pattern.quote("&")); //$NON-NLS-1$

        final Set<String> escapedFields;
        // Field names listed in the class's TracerObscure annotation are collected so that their
        // values print as "{redacted}". Classes without the annotation leave the set null, and
        // then every value is printed.
        if (arg.getClass().isAnnotationPresent(TracerObscure.class)) {
            final TracerObscure tracerObscure = arg.getClass().getAnnotation(TracerObscure.class);

            escapedFields = new HashSet<String>();
            for (String fieldName : tracerObscure.value()) {
                escapedFields.add(fieldName);
            }
        } else {
            escapedFields = null;
        }

        StringBuilder buf = new StringBuilder(s.length());
        for (String kvp : strings) {
            // The limit of 2 keeps any later "=" inside the value. A segment without "=" yields a
            // one-element array, so it gets a key and " = " but no value.
            String[] pair = kvp.split("=", 2); //$NON-NLS-1$
            if (pair.length > 0) {
                buf.append(pair[0]);
                buf.append(" = "); //$NON-NLS-1$
            }
            if (pair.length > 1) {
                // Matches the key exactly as createQueryString emitted it, without URL-decoding it
                // first.
                if (escapedFields != null && escapedFields.contains(pair[0])) {
                    buf.append("{redacted}"); //$NON-NLS-1$
                } else {
                    // URLDecoder turns "+" into a space. A malformed percent sequence throws
                    // IllegalArgumentException, which reaches the catch in handleEvent.
                    String jsonified = URLDecoder.decode(pair[1], "UTF-8"); //$NON-NLS-1$
                    Object any;
                    try {
                        any = JSONObject.parseAny(new StringReader(jsonified));
                    } catch (IOException e) {
                        // not JSON, use the decoded text as is
                        any = jsonified;
                    }
                    // Parsed JSON objects are written with toString(true). Other parsed values,
                    // and text that failed to parse, are appended in their plain string form.
                    if (any instanceof IJSONSerializable) {
                        buf.append(((IJSONSerializable) any).toString(true));
                    } else {
                        buf.append(any);
                    }
                }
            }
            buf.append("\n"); //$NON-NLS-1$
        }
        return buf.toString();
    }

    @Override
    public synchronized void handleEvent(ILightweightEvent event) {
        OutputStream outputStream = getOutputStream();
        try {
            if (outputStream != null) {
                try {
                    _handleEvent(outputStream, event);
                } catch (Exception e) { // ensure that we don't crash
                    CharArrayWriter stackTrace = new CharArrayWriter();
                    PrintWriter printWriter = new PrintWriter(stackTrace);
                    e.printStackTrace(printWriter);
                    printWriter.flush();
                    printWriter.close();
                    write(outputStream, "Exception while logging", new BufferedReader(new StringReader(stackTrace.toString()))); //$NON-NLS-1$
                }
            }
        } finally {
            closeOutputStream(outputStream);
        }
    }

    /**
     * @param events the events to write to the trace file
     * @return <code>true</code> if a shutdown event is one of the set provided; <code>false</code> otherwise.
     */
    public synchronized boolean handleEvents(List<ILightweightEvent> events) {
        boolean encounteredShutdown = false;
        // The file is opened once for the whole batch. An exception on one event is written to the
        // trace, and the remaining events are still processed. If the file cannot be opened, the
        // events are only looked through for a shutdown event.
        OutputStream outputStream = getOutputStream();
        try {
            if (outputStream != null) {
                for (ILightweightEvent event : events) {
                    try {
                        _handleEvent(outputStream, event);
                    } catch (Exception e) { // ensure that we don't crash
                        CharArrayWriter stackTrace = new CharArrayWriter();
                        PrintWriter printWriter = new PrintWriter(stackTrace);
                        e.printStackTrace(printWriter);
                        printWriter.flush();
                        printWriter.close();
                        write(outputStream, "Exception while logging", new BufferedReader(new StringReader(stackTrace.toString()))); //$NON-NLS-1$
                    }
                    // The check runs after the write attempt, so a shutdown event is still
                    // reported even when writing it threw.
                    if (event instanceof FSDaemon.IShutdownEvent) {
                        encounteredShutdown = true;
                    }
                }
                return encounteredShutdown;
            }
            // Reached only when the file could not be opened.
            for (ILightweightEvent event : events) {
                encounteredShutdown |= event instanceof FSDaemon.IShutdownEvent;
            }
        } finally {
            closeOutputStream(outputStream);
        }
        return encounteredShutdown;
    }

    /**
     * The first matching instanceof wins, so the order of the checks decides how an event that
     * implements several of these types is logged. Events matching none of them write nothing.
     * Dropped-event markers are written as their toString text alone, with no time, type or port.
     */
    private void _handleEvent(OutputStream outputStream, ILightweightEvent event) throws IOException {
        if (event instanceof RequestEvent) {
            write(outputStream, (RequestEvent) event);
        } else if (event instanceof ResponseEvent) {
            write(outputStream, (ResponseEvent) event);
        } else if (event instanceof NotificationEvent) {
            write(outputStream, (NotificationEvent) event);
        } else if (event instanceof JSONHandlerRequestEvent) {
            write(outputStream, (JSONHandlerRequestEvent) event);
        } else if (event instanceof JSONHandlerResponseEvent) {
            write(outputStream, (JSONHandlerResponseEvent) event);
        } else if (event instanceof IConnectionEvent) {
            write(outputStream, (IConnectionEvent) event);
        } else if (event instanceof FSDaemon.IInitializedEvent) {
            write(outputStream, (FSDaemon.IInitializedEvent) event);
        } else if (event instanceof RegisteredSandboxPseudoEvent) {
            write(outputStream, (RegisteredSandboxPseudoEvent) event);
        } else if (event instanceof RotatingDaemonTracer.IDroppedEvent) {
            write(outputStream, event.toString(), null);
        }
    }

    private void write(OutputStream outputStream, RegisteredSandboxPseudoEvent event) {
        write(outputStream, DaemonTracer.LineTypes.AUTOJOINED_SANDBOX, -1, event.getSandboxPath(), null);

    }

    /**
     * Fills a pseudo-parameter object so that the daemon entry directory, port, process UUID and
     * build id appear as content lines under the START_LISTENING header.
     */
    private void write(OutputStream outputStream, FSDaemon.IInitializedEvent event) {
        DaemonInfoPseudoParms parms = new DaemonInfoPseudoParms();
        File f = event.getDaemon().getDaemonEntryDir();
        if (f != null)
            parms.daemonEntryDir = f.getAbsolutePath();
        parms.listeningPort = event.getDaemon().getPort();
        parms.daemonUuid = event.getDaemon().getProcessUuid();
        try {
            // Reading the system property can be refused under a Security Manager, and the trace
            // then records a fixed explanation instead.
            parms.buildId = System.getProperty("scm.daemon.buildId", "(unset)"); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (AccessControlException e) {
            parms.buildId = "Unavailable due to Security Manager."; //$NON-NLS-1$
        }

        // The reader stays null only if UTF-8 decoding is unsupported, and in that case just the
        // header line is written.
        BufferedReader reader;
        try {
            reader = new BufferedReader(new StringReader(clunkyPrettyPrint(parms)));
        } catch (UnsupportedEncodingException e) {
            // Never happen.
            reader = null;
        }
        write(outputStream, LineTypes.START_LISTENING, event.getDaemon().getPort(), "Listening on port " //$NON-NLS-1$
                + event.getDaemon().getPort(), reader);
    }

    private void write(OutputStream outputStream, NotificationEvent event) throws UnsupportedEncodingException {
        Notification<?> notification = event.getNotification();
        LineTypes eventType = null;
        int port = -1;
        // Only sent and dropped events carry a peer port; queued and discarded events are written
        // with port -1.
        if (event instanceof NotificationQueuedEvent) {
            eventType = LineTypes.NOTIFICATION_QUEUED;
        } else if (event instanceof NotificationSentEvent) {
            eventType = LineTypes.NOTIFICATION_SENT;
            port = ((NotificationSentEvent) event).getPeerPort();
        } else if (event instanceof NotificationDiscardedEvent) {
            eventType = LineTypes.NOTIFICATION_DISCARDED;
        } else if (event instanceof NotificationDroppedEvent) {
            eventType = LineTypes.NOTIFICATION_DROPPED;
            port = ((NotificationDroppedEvent) event).getPeerPort();
        }

        BufferedReader reader = new BufferedReader(new StringReader(clunkyPrettyPrint(notification.notification)));
        write(outputStream, eventType, port, "Type: " + event.getNotification().type + ", Progress-Key: " //$NON-NLS-1$//$NON-NLS-2$
                + event.getNotification().key, reader);
    }

    /**
     * The description is just the last HTTP status code, for example "200".
     */
    private void write(OutputStream outputStream, ResponseEvent event) {
        HttpResponse resp = event.getResponse();
        write(outputStream, event, LineTypes.RESPONSE, Integer.toString(resp.getLastCode()));
    }

    private void write(OutputStream outputStream, RequestEvent event) {
        HttpRequest req = event.getRequest();
        write(outputStream, event, LineTypes.REQUEST, req.getMethod().toString() + " " + req.getRequestURI()); //$NON-NLS-1$
    }

    /**
     * Connection event types other than OPENED and CLOSED write nothing.
     */
    private void write(OutputStream outputStream, IConnectionEvent event) {
        if (event.getType() == IConnectionEvent.Type.OPENED) {
            write(outputStream, event, LineTypes.CONNECT, "Client connected"); //$NON-NLS-1$
        } else if (event.getType() == IConnectionEvent.Type.CLOSED) {
            write(outputStream, event, LineTypes.DISCONNECT, "Client disconnected"); //$NON-NLS-1$
        }
    }

    /**
     * Requests without parameters produce a header line only.
     */
    private void write(OutputStream outputStream, JSONHandlerRequestEvent reqEvent) throws UnsupportedEncodingException {
        IParameterWrapper params = reqEvent.getParams();
        BufferedReader reader;
        if (params == null) {
            reader = null;
        } else {
            reader = new BufferedReader(new StringReader(clunkyPrettyPrint(params)));
        }
        write(outputStream, LineTypes.JSON_REQUEST, reqEvent.getPeerPort(),
                "Request, Progress-Key: " + reqEvent.getProgressKey(), reader); //$NON-NLS-1$
    }

    private void write(OutputStream outputStream, JSONHandlerResponseEvent respEvent) {
        String jPayload = respEvent.getFormattedPayload();
        if (jPayload != null) {
            write(outputStream, respEvent, jPayload);
        }
    }

    /**
     * Writes the header line first, then the already formatted payload unindented, then a newline.
     */
    private void write(OutputStream outputStream, JSONHandlerResponseEvent respEvent, String jPayload) {
        OutputStreamWriter outputStreamWriter = null;
        write(outputStream, LineTypes.JSON_RESPONSE, respEvent.getPeerPort(),
                "Response (" + respEvent.getResponse().getLastCode() + ")", null); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            // The writer is flushed but not closed, because closing it would also close the shared
            // stream that handleEvent closes later. The flush is needed before NEWLINE goes
            // straight to the byte stream, otherwise the newline could land before the payload
            // text.
            outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(jPayload);
            outputStreamWriter.flush();
            outputStream.write(NEWLINE);
        } catch (IOException e) {
            // A write failure here goes to the product log, not to the trace, and it is not
            // rethrown.
            LoggingHelper.log(
                "com.ibm.team.filesystem.client.daemon", //$NON-NLS-1$
                new TeamRepositoryException("Exception while logging JSON payload: " + e.getMessage()) //$NON-NLS-1$
            );
        }
    }

    private void write(OutputStream outputStream, IConnectedHttpServerEvent event, LineTypes eventType,
            String eventDescription) {
        write(outputStream, eventType, event.getPeerPort(), eventDescription, null);
    }

    /**
     * Header line format is "<time> - <type> - <port> - <description>", for example "... - REQUEST
     * - 51234 - GET /path". Port is -1 for events with no peer.
     */
    private void write(OutputStream outputStream, LineTypes eventType, int port, String eventDescription,
                       BufferedReader multilineContent) {
        StringBuffer buf = new StringBuffer();
        writeTimeIntoBuffer(buf);
        buf.append(" - "); //$NON-NLS-1$
        buf.append(eventType.toString());
        buf.append(" - "); //$NON-NLS-1$
        buf.append(port);
        buf.append(" - "); //$NON-NLS-1$
        buf.append(eventDescription);

        write(outputStream, buf, multilineContent);
    }

    /**
     * Creates missing parent directories and the file, then opens it in append mode behind a
     * buffer so earlier trace lines are kept. On an I/O failure it prints the stack trace and
     * returns null, which every caller checks for.
     */
    private OutputStream getOutputStream() {
        OutputStream outputStream = null;
        try {
            if (!outputFile.exists()) {
                if (!outputFile.getParentFile().exists()) {
                    outputFile.getParentFile().mkdirs();
                }
                outputFile.createNewFile();
            }
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile, true));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputStream;
    }

    /**
     * Closing also flushes the buffered stream, so lines written since the open reach the file
     * only here.
     */
    private void closeOutputStream(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The header bytes come first, then each content line prefixed with a tab. The reader is
     * closed in the finally block even if a write fails, and I/O errors are printed rather than
     * thrown.
     */
    private void write(OutputStream out, CharSequence seq, BufferedReader multilineContent) {
        try {
            out.write(seq.toString().getBytes());
            out.write(NEWLINE);
            if (multilineContent != null) {
                try {
                    for (String line = multilineContent.readLine(); line != null; line = multilineContent.readLine()) {
                        out.write('\t');
                        out.write(line.getBytes());
                        out.write(NEWLINE);
                    }

                } finally {
                    multilineContent.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats the current local time into the buffer. DATE_FORMAT is one shared static
     * SimpleDateFormat, and calls to it are serialized only by the synchronized methods of each
     * instance.
     */
    private void writeTimeIntoBuffer(StringBuffer buf) {
        DATE_FORMAT.format(new Date(), buf, new FieldPosition(0));
    }

}
