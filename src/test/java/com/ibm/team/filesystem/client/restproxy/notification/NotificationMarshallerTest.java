/*
 * Tests NotificationMarshaller's message framing, which the test strings spell out as key, type,
 * body length in bytes and a JSON body. These fields are separated by single spaces, and each
 * message ends with a newline. read takes an ITypeFinder that maps type names to classes; here it
 * knows only the progress type. The tests separate errors in a body, after which reading can
 * continue at the next message, from broken framing, which is not recoverable. They also check how
 * NotificationJob.readNotification acts on each case.
 */
package com.ibm.team.filesystem.client.restproxy.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.filesystem.client.restproxy.exceptions.RestMessageException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class NotificationMarshallerTest {

    private final NotificationMarshaller marshaller = new NotificationMarshaller();

    /**
     * Knows only the progress type; any other type name gives null.
     */
    private final NotificationMarshaller.ITypeFinder progressOnly =
            type -> ProgressNotificationParm.TYPE.equals(type) ? ProgressNotificationParm.class : null;

    private static InputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /** a well-formed progress message, as the daemon writes it */
    private String good() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        marshaller.write(out, "k1", ProgressNotificationParm.TYPE, new ProgressNotificationParm("t", null, 40.5, false));
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void writtenNotificationsReadBackInOrderThenEndOfStream() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Non-ASCII text, and a key with an underscore and a dot, must survive the round trip.
        marshaller.write(out, "key_1.a", ProgressNotificationParm.TYPE,
                new ProgressNotificationParm("täsk", "sub", 42.5, true));
        marshaller.write(out, "key2", "unknown.type", new ProgressNotificationParm());
        InputStream in = new ByteArrayInputStream(out.toByteArray());

        Notification<?> first = marshaller.read(in, progressOnly);
        assertEquals("key_1.a", first.getKey());
        assertEquals(ProgressNotificationParm.TYPE, first.getType());
        ProgressNotificationParm p = (ProgressNotificationParm) first.getNotification();
        assertEquals("täsk", p.taskName);
        assertEquals("sub", p.subTask);
        assertEquals(42.5, p.progress);
        assertTrue(p.cancelled);

        // a type the reader does not know keeps its key and type but carries no body
        Notification<?> second = marshaller.read(in, progressOnly);
        assertEquals("key2", second.getKey());
        assertEquals("unknown.type", second.getType());
        assertNull(second.getNotification());

        // At the end of the stream, read returns null instead of throwing.
        assertNull(marshaller.read(in, progressOnly));
    }

    @ParameterizedTest
    @ValueSource(strings = { "{\"taskName\":\"t\",\"subTask\":null,\"progress\":\"half\",\"cancelled\":false}", "\"some text\"" })
    void bodyOfWrongShapeIsRecoverableAndReadingGoesOnAtNextMessage(String body) throws Exception {
        // The length is counted in UTF-8 bytes, so the framing is right and only the body fails.
        // The body has either a string where a number belongs, or a JSON string instead of an
        // object.
        InputStream in = stream("k0 progress " + body.getBytes(StandardCharsets.UTF_8).length + " " + body + "\n" + good());
        RestMessageException e = assertThrows(RestMessageException.class, () -> marshaller.read(in, progressOnly));
        assertTrue(e.isRecoverable());
        // The bad message was consumed whole, so the next read returns the good one.
        assertEquals(40.5, ((ProgressNotificationParm) marshaller.read(in, progressOnly).getNotification()).progress);
    }

    @ParameterizedTest
    @ValueSource(strings = {
            "k0 progress x {}\n",         // length is no number
            "k0 progress 2 {}X",          // no message terminator
            "k0  progress 2 {}\n",        // two separators
            "k-0 progress 2 {}\n",        // character not allowed in a key
    })
    void brokenFramingIsNotRecoverable(String message) throws Exception {
        // A good message follows each broken one, yet the error is still marked as not
        // recoverable.
        String next = good();
        RestMessageException e = assertThrows(RestMessageException.class,
                () -> marshaller.read(stream(message + next), progressOnly));
        assertFalse(e.isRecoverable());
    }

    @Test
    void clientJobSkipsRecoverableMessagesAndStopsReadingAtBrokenOnes() throws Exception {
        // Points at port 1 on loopback. The job is never scheduled here; only readNotification is
        // called.
        ClientNotificationChannel channel = new ClientNotificationChannel("http://127.0.0.1:1/", "key", null);
        channel.addType(ProgressNotificationParm.TYPE, ProgressNotificationParm.class);
        NotificationJob job = new NotificationJob("test", "key", channel, "http://127.0.0.1:1/notification/");

        // readNotification returns true, meaning reading goes on, after a good message or a
        // recoverable one. It returns false for broken framing, a truncated body or an empty
        // stream.
        assertTrue(job.readNotification(stream("k0 progress 6 \"text\"\n")));
        assertTrue(job.readNotification(stream(good())));
        assertFalse(job.readNotification(stream("k0 progress x {}\n")));
        assertFalse(job.readNotification(stream("k0 progress 2 {")));
        assertFalse(job.readNotification(stream("")));
    }
}
