/*
 * Checks DaemonTracer.LineTypes, the kinds of line in a trace file: that parse reads back exactly
 * the text each type writes, and how starting, stopping and notification types relate.
 */
package com.ibm.team.filesystem.client.internal.daemon.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.filesystem.client.internal.daemon.trace.DaemonTracer.LineTypes;

import org.junit.jupiter.api.Test;

class LineTypesTest {

    @Test
    void parseReadsBackTheTextWrittenToTheFile() {
        for (LineTypes t : LineTypes.values()) {
            // toString and parse round-trip for every constant.
            assertEquals(t, LineTypes.parse(t.toString()));
        }
        // For NOTIFICATION_QUEUED the written text has a space where the constant name has an
        // underscore, and parse accepts only that written form; lower case and null are refused
        // with IllegalArgumentException.
        assertEquals(LineTypes.NOTIFICATION_QUEUED, LineTypes.parse("NOTIFICATION QUEUED"));
        assertThrows(IllegalArgumentException.class, () -> LineTypes.parse("NOTIFICATION_QUEUED"));
        assertThrows(IllegalArgumentException.class, () -> LineTypes.parse("request"));
        assertThrows(IllegalArgumentException.class, () -> LineTypes.parse(null));
    }

    @Test
    void stopsNameTheirStartersAndStartersExpectAStop() {
        assertEquals(LineTypes.CONNECT, LineTypes.DISCONNECT.getStartType());
        assertEquals(LineTypes.REQUEST, LineTypes.RESPONSE.getStartType());
        assertEquals(LineTypes.JSON_REQUEST, LineTypes.JSON_RESPONSE.getStartType());
        assertNull(LineTypes.START_LISTENING.getStartType());
        for (LineTypes t : LineTypes.values()) {
            // Only CONNECT, REQUEST and JSON_REQUEST expect a stop, and every other type that is
            // not a notification is a stop, so no type is both a starter and a stop.
            boolean starter = t == LineTypes.CONNECT || t == LineTypes.REQUEST || t == LineTypes.JSON_REQUEST;
            assertEquals(starter, t.expectStop(), t.name());
            assertEquals(!starter && !t.isNotification(), t.isStop(), t.name());
        }
        assertTrue(LineTypes.NOTIFICATION_DROPPED.isNotification());
        // The JSON types count as HTTP, while connection events do not.
        assertTrue(LineTypes.JSON_RESPONSE.isHttp());
        assertFalse(LineTypes.CONNECT.isHttp());
    }
}
