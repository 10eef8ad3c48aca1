/*
 * Runs a daemon inside the test JVM that serves IProgressTestService, and holds the proxy
 * Discovery2 returns for it. The constructor first contributes the test plug-in XML to the Host
 * registry. It then resolves the interface, letting Discovery2 start the daemon in process with a
 * registry under configDir, and finds that daemon's handle, which close uses to shut it down.
 */
package com.ibm.team.filesystem.client.restproxy.notification;

import com.ibm.team.filesystem.client.restproxy.DaemonRegistry;
import com.ibm.team.filesystem.client.restproxy.Discovery2;
import com.ibm.team.filesystem.client.restproxy.IDaemonHandle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import launcher.Host;

/**
 * An in-process daemon that serves {@link IProgressTestService}, contributed by its own
 * plugin.xml as an extension plug-in would, and the proxy Discovery2 gives for it.
 */
public final class ProgressDaemon implements AutoCloseable {
    /**
     * Set after the plug-in XML is contributed, so later instances in the same JVM skip that step;
     * only contribute reads or writes it, under the class lock.
     */
    private static boolean contributed;

    public final IProgressTestService service;
    public final IDaemonHandle handle;

    public ProgressDaemon(File configDir) throws Exception {
        contribute();
        service = Discovery2.RESOLVER.resolve(new Discovery2.DiscoveryParams()
                .setInterface(IProgressTestService.class)
                .setAllowStart(true)
                .setRunInProcess(true)
                .setDaemonRegistry(new DaemonRegistry(configDir)), null);
        // Looks up the handle of the daemon behind the resolved proxy; close depends on it.
        handle = Discovery2.RESOLVER.find(service);
    }

    private static synchronized void contribute() throws IOException {
        Host.startRegistry();
        if (!contributed) {
            InputStream in = ProgressDaemon.class.getResourceAsStream("progress-test-plugin.xml");
            Host.contribute(in, "com.ibm.team.filesystem.client.progresstest");
            contributed = true;
        }
    }

    @Override
    public void close() throws InterruptedException {
        handle.shutdown();
    }
}
