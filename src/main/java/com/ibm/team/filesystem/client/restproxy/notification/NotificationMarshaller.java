package com.ibm.team.filesystem.client.restproxy.notification;

import com.ibm.team.filesystem.client.internal.http.LengthLimitedInputStream;
import com.ibm.team.filesystem.client.internal.marshalling.JSONConverter;
import com.ibm.team.filesystem.client.internal.marshalling.ParameterWrapperHandlerWithFallback;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestMarshallingException;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestMessageException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.IParameterWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Tools to marshall notifications sent between the Jazz client and server. This marshaller uses 
 * minimal JSON structure where-ever possible and makes no assumptions about the exact 
 * content of the actual transmitted messages.
 */
public class NotificationMarshaller {

    JSONConverter converter = new JSONConverter(null, new ParameterWrapperHandlerWithFallback(getClass().getClassLoader()));
    
    /**
     * Allow lookup of a java type by key.
     *  
     */
    public interface ITypeFinder {

        /**
         * Find the type by looking up the type type
         * @param type type string lookup key
         * @return the type found by the key, may be <code>null</code> if the type cannot be found or we don't know about it
         */
        public Class<?> findTypeFor(String type);
        
    }
    
    /**
     * This terminates fields. A notification consists of whitespace separated fields
     * and ends with MESSAGE_TERMINATOR
     */
    public static char FIELD_SEPARATOR = ' ';
    
    /**
     * This terminates a message. A notification consists of whitespace separated fields
     * and ends with MESSAGE_TERMINATOR
     */
    public static char MESSAGE_TERMINATOR = '\n';
    
    /**
     * Write a notification out to the output stream.
     * @param out the output stream to write to
     * @param key the notification key
     * @param type the notification type
     * @param notification the notification body object
     * @throws IOException if there is a problem writing to the stream
     */
    public void write(OutputStream out, String key, String type, IParameterWrapper notification) throws IOException {
        // Write out the key
        out.write(key.getBytes("UTF-8"));
        // Writes only the low byte of the char, so the separators must stay single-byte ASCII.
        out.write(FIELD_SEPARATOR);
        // Write out the type
        out.write(type.getBytes("UTF-8"));
        out.write(FIELD_SEPARATOR);
        // Figure out the length of the notification
        String serialized = converter.convertToString(IParameterWrapper.class, notification);
        byte[] serializedBytes = serialized.getBytes("UTF-8");
        // The length counts UTF-8 bytes, not characters, so a reader can bound the body exactly.
        // For key "k", type "t" and a 17-byte body, the output is "k t 17 " followed by the 17
        // bytes and '\n'.
        out.write(Integer.toString(serializedBytes.length).getBytes("UTF-8"));
        out.write(FIELD_SEPARATOR);
        out.write(serializedBytes);
        out.write(MESSAGE_TERMINATOR);
    }

    /**
     * Read a string. Return null to indicate EOS only when we encounter EOS at the beginning of a read.
     * @param in the input stream
     * @param allowTermination allow clean exit when we encounter EOS at the beginning of a read
     * @return the string that was found or <code>null</code> if we hit EOS
     * @throws IOException 
     */
    private String readString(PushbackInputStream in, boolean allowTermination) throws IOException, RestMessageException {
        StringBuffer buf = new StringBuffer();
        while (true) {
            // End of stream gives a clean null only before the key. Anywhere later it means a
            // truncated message.
            int ch = in.read();
            if (ch == -1) {
                if (allowTermination && buf.length() == 0) {
                    return null;
                }
                throw new IOException ("Unexpected stream end");
            }
            if (Character.isWhitespace(ch)) {
                // The whitespace is pushed back so readFieldSeparator or the caller sees it. An
                // immediate whitespace yields an empty token.
                in.unread(ch);
                return buf.toString();
            }
            // Token characters are limited to ASCII letters, digits, '.' and '_'. Anything else is
            // a non-recoverable error.
            if (ch < 'a' || ch > 'z') {
                if (ch < 'A' || ch > 'Z') {
                    if (ch < '0' || ch > '9') {
                        if (ch != '.' && ch != '_') {
                            throw new RestMessageException(false, "Unexpected character: " + (char)ch + " at end of:" + buf.toString());
                        }
                    }
                }
            }
            buf.append((char)ch);
        }
    }
    
    /**
     * Read a notification from the stream
     * @param toRead the input stream to read from
     * @param finder the type finder
     * @return the notification read, or <code>null</code> if the stream ended before a new notification
     * @throws IOException if there was a problem reading from the stream
     * @throws RestMessageException if there was a problem reading from the stream
     */
    public Notification read(InputStream toRead, ITypeFinder finder) throws IOException, RestMessageException {
        // One byte of pushback is enough because readString unreads at most one character. That
        // character is always consumed within this call, so a fresh wrapper per message loses
        // nothing.
        PushbackInputStream in = new PushbackInputStream(toRead, 1);
        RestMarshallingException recoverableException = null;
        // Do the key
        String key = readString(in, true);
        if (key == null) {
            return null;
        }
        readFieldSeparator(in);
        String type = readString(in, false);
        readFieldSeparator(in);
        Object result = null;
        String lenStr = readString(in, false);
        readFieldSeparator(in);
        int len;
        try {
            // An empty or non-numeric length is non-recoverable, because the body boundary can no
            // longer be found.
            len = Integer.parseInt(lenStr);
        } catch (NumberFormatException e) {
            throw new RestMessageException(false, "Could not parse number: " + lenStr);
        }
        // Parsing is confined to len bytes, so it cannot run into the terminator or the next
        // message.
        Reader reader = new InputStreamReader(new LengthLimitedInputStream(in, len), "UTF-8");
        Object parsed = JSONObject.parseAny(reader);
        Class<?> c = finder.findTypeFor(type);
        // For an unknown type the body is parsed but dropped, and the Notification carries a null
        // body.
        if (c != null) {
            try {
                result = converter.convertFromJSON(c.getClassLoader(), c, parsed);
            } catch (RestMarshallingException e) {
                // The conversion failure is held back until the terminator has been read. That
                // leaves the stream at the next message, which is what makes it recoverable.
                recoverableException = e;
            }
        }
        readMessageTerminator(in);
        if (recoverableException !=  null) {
            throw new RestMessageException(true, recoverableException);
        }
        return new Notification(key, type, (IParameterWrapper)result);
    }
    
    private void readFieldSeparator(InputStream in) throws RestMessageException, IOException {
         // End of stream also fails this check and is reported as non-recoverable.
         if (NotificationMarshaller.FIELD_SEPARATOR != in.read()) {
             throw new RestMessageException(false, "Missing field separator");
         }
    }
    
    private void readMessageTerminator(InputStream in) throws RestMessageException, IOException {
        if (NotificationMarshaller.MESSAGE_TERMINATOR != in.read()) {
            throw new RestMessageException(false, "Missing message terminator");
        }
    }
}
