/*
 * Runs an FSDaemon as an Equinox application, taking the CFA path from its single argument and
 * returning the daemon's result once it stops; stop forwards to the daemon while one is running.
 */
package com.ibm.team.filesystem.client.internal.daemon;

import com.ibm.team.repository.common.LogFactory;

import java.io.File;

import org.apache.commons.logging.Log;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class DaemonApplication implements IApplication {

    public static final String PLUGIN_ID = "com.ibm.team.filesystem.client.daemon";

    /**
     * Volatile so that stop, which may run on another thread, sees the daemon that start assigned
     * or cleared.
     */
    protected volatile FSDaemon fsd;

    public Object start(IApplicationContext context) throws Exception {
        String[] args = (String[])context.getArguments().get("application.args"); //$NON-NLS-1$
        // Zero or several arguments log an error and return 1.
        if (args.length != 1) {
            Log l = LogFactory.getLog(DaemonApplication.class.getName());
            l.error("Expecting 1 argument for the CFA path");
            return 1;
        }
        File cfaPath = new File(args[0]).getCanonicalFile();

        fsd = new FSDaemon(cfaPath);
        int res = fsd.start();

        // Once the daemon has stopped, we can forget about it
        fsd = null;

        return res;
    }

    public void stop() {
        FSDaemon f = fsd;
        if (f != null) {
            f.stop();
        }
    }
}
