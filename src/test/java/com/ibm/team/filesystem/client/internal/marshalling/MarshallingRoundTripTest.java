/*
 * Round-trips parameter wrappers and exceptions through the serializers and deserializers on the
 * two sides of a REST call, and checks that what comes back equals what was sent. Parameter tests
 * serialize a wrapper to a query string, split it back into Parameters with parse, and deserialize
 * it with the test's class loader. Error tests write an exception as JSON with status 500 into a
 * StringWriter and read it back from its UTF-8 bytes.
 */
package com.ibm.team.filesystem.client.internal.marshalling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.daemon.Parameters;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.rest.ILifecycleRestClient;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestMarshallingException;
import com.ibm.team.repository.common.transport.IParameterWrapper;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

/**
 * Parameters and errors as they travel between RestInvocationHandler and JSONHandler.
 */
class MarshallingRoundTripTest {

    /**
     * Splits a query such as a=1&b=x%26y at each '&', then each pair at its first '=', and
     * URL-decodes both sides as UTF-8, so b becomes x&y; the query must be non-empty and every
     * pair must hold '=', or substring(0, -1) throws.
     */
    private static Parameters parse(String query) {
        Parameters p = new Parameters();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    @Test
    void parameterWrapperWithNestedArrayComesBack() {
        ILifecycleRestClient.ExpectedVersionParam sent = new ILifecycleRestClient.ExpectedVersionParam();
        sent.services = new ILifecycleRestClient.ServiceVersionParam[2];
        for (int i = 0; i < 2; i++) {
            sent.services[i] = new ILifecycleRestClient.ServiceVersionParam();
            // The '&' and space must be percent-encoded by the serializer, because parse splits on
            // raw '&' and an unencoded one would cut the id short.
            sent.services[i].interfaceId = "service & " + i;
            sent.services[i].expectedVersion = "1.0." + i;
        }
        String query = new ParameterWrapperSerializer().serialize(ILifecycleRestClient.ExpectedVersionParam.class, sent, false);

        ILifecycleRestClient.ExpectedVersionParam got = (ILifecycleRestClient.ExpectedVersionParam) new ParameterWrapperDeserializer()
                .deserialize(getClass().getClassLoader(), parse(query), ILifecycleRestClient.ExpectedVersionParam.class);

        assertEquals(2, got.services.length);
        for (int i = 0; i < 2; i++) {
            assertEquals("service & " + i, got.services[i].interfaceId);
            assertEquals("1.0." + i, got.services[i].expectedVersion);
        }
    }

    /**
     * Nested wrapper with short and byte fields, so the round trip must turn the numbers back into
     * those narrow types.
     */
    public static class Range implements IParameterWrapper {
        public short low;
        public byte high;
    }

    /**
     * Outer wrapper holding a Range; validate accepts every call, so only marshalling is under
     * test.
     */
    public static class RangeParam implements IValidatingParameterWrapper {
        public Range range;

        @Override
        public void validate(String methodName, Object[] args) {
        }
    }

    @Test
    void nestedShortAndByteFieldsComeBack() {
        RangeParam sent = new RangeParam();
        sent.range = new Range();
        // -300 fits a short but not a byte, so it would not survive being narrowed to the wrong
        // type.
        sent.range.low = -300;
        sent.range.high = 7;
        String query = new ParameterWrapperSerializer().serialize(RangeParam.class, sent, false);

        RangeParam got = (RangeParam) new ParameterWrapperDeserializer()
                .deserialize(getClass().getClassLoader(), parse(query), RangeParam.class);

        assertEquals(-300, got.range.low);
        assertEquals(7, got.range.high);
    }

    @Test
    void malformedWrapperParameterIsAMarshallingError() {
        Parameters p = new Parameters();
        // The value for services is not valid JSON, so decoding it must end in
        // RestMarshallingException.
        p.put("services", "{not json");
        assertThrows(RestMarshallingException.class, () -> new ParameterWrapperDeserializer()
                .deserialize(getClass().getClassLoader(), p, ILifecycleRestClient.ExpectedVersionParam.class));
    }

    @Test
    void exceptionComesBackWithClassMessageAndCause() throws Exception {
        IllegalStateException cause = new IllegalStateException("inner");
        FileSystemException sent = new FileSystemException("outer", cause);
        StringWriter w = new StringWriter();
        // Writes the exception as JSON text into w; the text is then turned into UTF-8 bytes for
        // the deserializer.
        new ExceptionHandlingJSONSerializer(false).serializeException(sent, 500, w);

        Throwable got = new EObjectJSONDeserializer().deserializeError(
                new ByteArrayInputStream(w.toString().getBytes(StandardCharsets.UTF_8)), getClass().getClassLoader(), "test");

        // assertSame on the classes demands the exact type, not a supertype, for both the
        // exception and its cause.
        assertSame(FileSystemException.class, got.getClass());
        assertEquals("outer", got.getMessage());
        assertSame(IllegalStateException.class, got.getCause().getClass());
        assertEquals("inner", got.getCause().getMessage());
        // The cause was built without a cause of its own, so the chain must end after one level.
        assertNull(got.getCause().getCause());
    }

    @Test
    void statusOfAStatusExceptionComesBackWithItsCode() throws Exception {
        // Each status field gets its own value, so each is checked separately.
        FileSystemStatusException sent = new FileSystemStatusException(new Status(IStatus.WARNING, "plugin", 7, "careful", null));
        StringWriter w = new StringWriter();
        new ExceptionHandlingJSONSerializer(false).serializeException(sent, 500, w);

        // The cast requires the deserializer to rebuild the FileSystemStatusException type itself;
        // any other type would throw ClassCastException here.
        IStatus got = ((FileSystemStatusException) new EObjectJSONDeserializer().deserializeError(
                new ByteArrayInputStream(w.toString().getBytes(StandardCharsets.UTF_8)), getClass().getClassLoader(), "test")).getStatus();

        assertEquals(IStatus.WARNING, got.getSeverity());
        assertEquals("plugin", got.getPlugin());
        assertEquals(7, got.getCode());
        assertEquals("careful", got.getMessage());
    }
}
