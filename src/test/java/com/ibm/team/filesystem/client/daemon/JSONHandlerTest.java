package com.ibm.team.filesystem.client.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.filesystem.client.internal.daemon.InProcessDaemon;
import com.ibm.team.filesystem.client.internal.rest.LifecycleRestClient;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Services contributed to the restservice extension point, and JSONHandler's answers.
 */
class JSONHandlerTest {

    @TempDir
    Path config;

    @Test
    void eagerServicesInstallAtStartLazyOnesAtFirstCall() throws Exception {
        TestServices.contribute();
        int eager = TestServices.EagerService.installs.get();
        int lazy = TestServices.LazyService.installs.get();
        try (InProcessDaemon d = new InProcessDaemon(config.toFile())) {
            assertEquals(eager + 1, TestServices.EagerService.installs.get());
            assertEquals(lazy, TestServices.LazyService.installs.get());

            assertTrue(d.get("service/tests.lazy/Echo?text=hi").startsWith("HTTP/1.1 200 "));
            assertTrue(d.get("service/tests.lazy/Echo?text=hi").contains("\"returnValue\":\"hi\""));
            assertEquals(lazy + 1, TestServices.LazyService.installs.get());
        }
    }

    @Test
    void errorsAnswerWithTheirCodes() throws Exception {
        TestServices.contribute();
        try (InProcessDaemon d = new InProcessDaemon(config.toFile())) {
            String thrown = d.exchange("POST /service/tests.eager/Fail?text=broken HTTP/1.1\r\nX-Secret-Key: " + d.key()
                    + "\r\nConnection: close\r\n\r\n");
            assertTrue(thrown.startsWith("HTTP/1.1 500 "), thrown);
            assertTrue(thrown.contains("application/vnd.ibm.jazz-json-stacktrace-1.0"));
            assertTrue(thrown.contains("com.ibm.team.filesystem.client.FileSystemException"));
            assertTrue(thrown.contains("broken"));

            assertTrue(d.get("service/tests.eager/Echo?text=refuse").startsWith("HTTP/1.1 500 "));
            assertTrue(d.get("service/tests.eager/Fail?text=x").startsWith("HTTP/1.1 404 "));
            assertTrue(d.get("service/tests.eager/Nothing").startsWith("HTTP/1.1 404 "));
        }
    }

    @Test
    void versionsAreCompatibleOnTheLastSegmentOnly() {
        assertTrue(LifecycleRestClient.isCompatible("1.2.5", "1.2.3"));
        assertTrue(LifecycleRestClient.isCompatible("1.2.3", "1.2.3"));
        assertTrue(LifecycleRestClient.isCompatible("beta", "beta"));
        assertTrue(!LifecycleRestClient.isCompatible("1.2.2", "1.2.3"));
        assertTrue(!LifecycleRestClient.isCompatible("1.3.5", "1.2.3"));
        assertTrue(!LifecycleRestClient.isCompatible("1.2", "1.2.3"));
        assertTrue(!LifecycleRestClient.isCompatible("2", "1"));
        assertTrue(!LifecycleRestClient.isCompatible("1.2.x", "1.2.3"));
    }
}
