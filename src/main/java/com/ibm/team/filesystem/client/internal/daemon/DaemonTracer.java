/*
 * Appends a timestamped, human-readable trace of daemon events to a file. handleEvent passes each
 * event to _handleEvent, which picks a write overload by runtime type. Each overload builds a
 * header line of the form time - type - port - description, sometimes followed by tab-indented
 * detail lines, and hands it to the synchronized write, which reopens the file in append mode for
 * every record and closes it afterward. Events of unrecognised types produce no output.
 */
package com.ibm.team.filesystem.client.internal.daemon;

import com.ibm.team.filesystem.client.daemon.JSONHandlerRequestEvent;
import com.ibm.team.filesystem.client.daemon.JSONHandlerResponseEvent;
import com.ibm.team.filesystem.client.daemon.events.ConnectionEvent;
import com.ibm.team.filesystem.client.daemon.events.IConnectedHttpServerEvent;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEvent;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEventListener;
import com.ibm.team.filesystem.client.daemon.events.RequestEvent;
import com.ibm.team.filesystem.client.daemon.events.ResponseEvent;
import com.ibm.team.filesystem.client.internal.http.HttpRequest;
import com.ibm.team.filesystem.client.internal.http.HttpResponse;
import com.ibm.team.filesystem.client.internal.marshalling.ParameterWrapperHandlerWithFallback;
import com.ibm.team.filesystem.client.restproxy.notification.Notification;
import com.ibm.team.filesystem.client.restproxy.notification.NotificationDiscardedEvent;
import com.ibm.team.filesystem.client.restproxy.notification.NotificationDroppedEvent;
import com.ibm.team.filesystem.client.restproxy.notification.NotificationEvent;
import com.ibm.team.filesystem.client.restproxy.notification.NotificationQueuedEvent;
import com.ibm.team.filesystem.client.restproxy.notification.NotificationSentEvent;
import com.ibm.team.repository.common.json.IJSONSerializable;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.IParameterWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class DaemonTracer implements ILightweightEventListener<ILightweightEvent> {

	/**
	 * Platform line separator, converted to bytes with the default charset and written after every
	 * header and detail line.
	 */
	private static final byte[] NEWLINE = System.getProperty("line.separator").getBytes(); //$NON-NLS-1$
	private final File outputFile;
	private final SimpleDateFormat fmt;

	public DaemonTracer(File outputFile) {
		this.outputFile = outputFile;
		this.fmt = new SimpleDateFormat("yyyy/MMM/dd HH:mm:ss.SSS"); //$NON-NLS-1$
		// Because the file is opened in append mode, each new tracer adds another column header
		// rather than replacing the file.
		write(outputFile, "# Time - Type - Port - Description", null); //$NON-NLS-1$
	}

	/**
	 * Turns a parameter wrapper into one "name = value" line per query parameter. The wrapper is
	 * first serialised to a query string. Each pair is split only at its first '=', so values that
	 * contain '=' stay whole. Each value is URL-decoded as UTF-8 and then parsed as JSON, and JSON
	 * objects are pretty-printed. For example, "count=3" yields "count = 3" followed by a newline.
	 */
	private String clunkyPrettyPrint(IParameterWrapper arg) throws UnsupportedEncodingException {
		ParameterWrapperHandlerWithFallback serializer = new ParameterWrapperHandlerWithFallback(getClass().getClassLoader());
		String s = serializer.createQueryString(arg, true);
		if (s.length() == 0) {
			return "(no payload)"; //$NON-NLS-1$
		}

		// String.split takes a regular expression, so the separator is quoted to match it
		// literally.
		String[] strings = s.split(Pattern.quote("&")); //$NON-NLS-1$
		StringBuffer buf = new StringBuffer(s.length());
		for (String kvp : strings) {
			String[] pair = kvp.split("=", 2); //$NON-NLS-1$
			if (pair.length > 0) {
				buf.append(pair[0]);
				buf.append(" = ");
			}
			if (pair.length > 1) {
				String jsonified = URLDecoder.decode(pair[1], "UTF-8");
				Object any;
				try {
					any = JSONObject.parseAny(new StringReader(jsonified));
				} catch (IOException e) {
					// When JSON parsing fails, the decoded text is written unchanged instead of
					// dropping the parameter.
					any = jsonified; // just use raw text
				}

				if (any instanceof IJSONSerializable) {
					buf.append(((IJSONSerializable) any).toString(true));
				} else {
					buf.append(any);
				}
			}
			// Lines are separated with "\n" because write reads them back with
			// BufferedReader.readLine and re-emits each one with a tab and the platform separator.
			buf.append("\n");
		}
		return buf.toString();
	}

	/**
	 * Formatting failures never reach the event source. The stack trace is captured into a string
	 * and written as its own record. That record uses the bare header "Exception while logging",
	 * with no time or port, because it goes straight to the three-argument write.
	 */
	public void handleEvent(ILightweightEvent event) {
		try {
			_handleEvent(event);
		} catch (Exception e) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			e.printStackTrace(ps);
			ps.flush();
			ps.close();
			write(outputFile, "Exception while logging", new BufferedReader(new StringReader(baos.toString())));
		}
	}

	/**
	 * Only the first matching instanceof branch runs, so an event that implements several of these
	 * types is logged once, under the earliest type.
	 */
	public void _handleEvent(ILightweightEvent event) throws IOException {
		if (event instanceof ConnectionEvent) {
			write((ConnectionEvent) event);
		} else if (event instanceof RequestEvent) {
			write((RequestEvent) event);
		} else if (event instanceof ResponseEvent) {
			write((ResponseEvent) event);
		} else if (event instanceof NotificationEvent) {
			write((NotificationEvent) event);
		} else if (event instanceof JSONHandlerRequestEvent) {
			write((JSONHandlerRequestEvent) event);
		} else if (event instanceof JSONHandlerResponseEvent) {
			write((JSONHandlerResponseEvent) event);
		}
	}

	private void write(NotificationEvent event) throws UnsupportedEncodingException {
		Notification<?> notification = event.getNotification();
		String eventType = "Unknown notification"; //$NON-NLS-1$
		// Stays -1 for queued, discarded and unknown notifications, because only sent and dropped
		// events carry a peer port.
		int port = -1;
		if(event instanceof NotificationQueuedEvent){
			eventType = "NOTIFICATION QUEUED"; //$NON-NLS-1$
		} else if(event instanceof NotificationSentEvent){
			eventType = "NOTIFICATION SENT"; //$NON-NLS-1$
			port = ((NotificationSentEvent) event).getPeerPort();
		} else if(event instanceof NotificationDiscardedEvent){
			eventType = "NOTIFICATION DISCARDED"; //$NON-NLS-1$
		} else if (event instanceof NotificationDroppedEvent){
			eventType = "NOTIFICATION DROPPED"; //$NON-NLS-1$
			port = ((NotificationDroppedEvent) event).getPeerPort();
		}
		// The detail lines are the pretty-printed notification payload, built by
		// clunkyPrettyPrint.
		BufferedReader reader = new BufferedReader(new StringReader(clunkyPrettyPrint(notification.notification)));
		write(outputFile, eventType, port, "Type: " + event.getNotification().type, reader); //$NON-NLS-1$
	}

	private void write(ResponseEvent event) {
		HttpResponse resp = event.getResponse();
		// The description is the response's last HTTP status code, for example "RESPONSE - 51234 -
		// 200".
		write(outputFile, event, "RESPONSE", Integer.toString(resp.getLastCode())); //$NON-NLS-1$
	}

	private void write(RequestEvent event) {
		HttpRequest req = event.getRequest();
		write(outputFile, event, "REQUEST", req.getMethod().toString() + " " + req.getRequestURI()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void write(ConnectionEvent event) {
		// Connection types other than OPENED and CLOSED are not logged.
		if (event.getType() == ConnectionEvent.Type.OPENED) {
			write(outputFile, event, "CONNECT", "Client connected"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (event.getType() == ConnectionEvent.Type.CLOSED) {
			write(outputFile, event, "DISCONNECT", "Client disconnected"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private void write(JSONHandlerRequestEvent reqEvent) throws UnsupportedEncodingException {
		IParameterWrapper params = reqEvent.getParams();
		BufferedReader reader;
		// Without parameters the record is a header line only.
		if (params == null) {
			reader = null;
		} else {
			reader = new BufferedReader(new StringReader(clunkyPrettyPrint(params)));
		}

		write(outputFile, "JSON_REQUEST", reqEvent.getPeerPort(), "Request", reader); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void write(JSONHandlerResponseEvent respEvent) {
		String payload = respEvent.getFormattedPayload();
		write(outputFile, "JSON_RESPONSE", respEvent.getPeerPort(), "Response (" + respEvent.getResponse().getLastCode() + ")", new BufferedReader(new StringReader(payload))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private void write(File file, IConnectedHttpServerEvent event, String eventType, String eventDescription) {
		write(file, eventType, event.getPeerPort(), eventDescription, null);
	}

	/**
	 * Builds a header such as "<time> - REQUEST - 51234 - GET /path". The time comes from the
	 * shared formatter under the tracer's lock.
	 */
	private void write(File file, String eventType, int port, String eventDescription, BufferedReader multilineContent) {
		StringBuffer buf = new StringBuffer();
		writeTimeIntoBuffer(buf);
		buf.append(" - "); //$NON-NLS-1$
		buf.append(eventType);
		buf.append(" - "); //$NON-NLS-1$
		buf.append(port);
		buf.append(" - "); //$NON-NLS-1$
		buf.append(eventDescription);
		write(file, buf, multilineContent);
	}

	/**
	 * Synchronised on the tracer, so each record's header and detail lines are written together.
	 * The file is opened in append mode for every record, so nothing is held open between events.
	 * The detail reader is always closed, even if a write fails. IOExceptions are printed to
	 * standard error and not rethrown.
	 */
	private synchronized void write(File file, CharSequence seq, BufferedReader multilineContent) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file, true);
			out.write(seq.toString().getBytes());
			out.write(NEWLINE);
			if (multilineContent != null) {
				try {
					String line;
					while ((line = multilineContent.readLine()) != null) {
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
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private synchronized void writeTimeIntoBuffer(StringBuffer buf) {
		// Appends the current time in the constructor's pattern directly to the buffer. The
		// formatter is not thread-safe, so it is used under the same lock as the writes.
		fmt.format(new Date(), buf, new FieldPosition(0));
	}
}
