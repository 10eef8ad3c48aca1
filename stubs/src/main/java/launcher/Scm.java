// Stand-in for the `scm` command line that Discovery2 runs to start a daemon out of process,
// written for this project: scm [--config DIR] daemon start [ROOT] [--port N] [args...]
// It loads ROOT as a sandbox, so the daemon claims it, starts an FSDaemon in this process,
// prints its coordinates, and runs until it stops.
package launcher;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEvent;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEventListener;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.daemon.FSDaemon;
import com.ibm.team.filesystem.client.internal.daemon.PlatformInformation;
import com.ibm.team.filesystem.client.internal.daemon.trace.DaemonTraceConfigurator;
import com.ibm.team.filesystem.client.restproxy.DaemonRegistry;
import com.ibm.team.filesystem.client.restproxy.Discovery2;

import java.io.File;
import java.util.Collections;

import org.eclipse.core.runtime.Path;

/**
 * Reads an optional --config directory, then daemon start, an optional root and --port N, ignoring
 * other arguments; it registers the root as a sandbox, starts an FSDaemon, prints its port and key
 * once it reports initialized, and exits with start's result.
 */
public class Scm {

    public static void main(String[] args) throws Exception {
        File config = null;
        File root = null;
        int port = FSDaemon.UNSPECIFIED_PORT;
        int i = 0;
        if (i + 1 < args.length && "--config".equals(args[i])) {
            config = new File(args[i + 1]).getAbsoluteFile();
            i += 2;
        }
        if (i + 1 >= args.length || !"daemon".equals(args[i]) || !"start".equals(args[i + 1])) {
            System.err.println("Usage: scm [--config DIR] daemon start [ROOT] [--port N] [args...]");
            System.exit(2);
        }
        for (i += 2; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (root == null && !args[i].startsWith("-")) {
                root = new File(args[i]).getCanonicalFile();
            }
        }
        if (config != null) {
            PlatformInformation.setUserConfigurationPath(config.getPath());
        }
        Host.startRegistry();
        if (root != null) {
            Path sandboxRoot = new Path(root.getPath());
            SharingManager.getInstance().addSandbox(() -> sandboxRoot);
        }

        final FSDaemon fsd = root == null ? new FSDaemon() : new FSDaemon(root);
        fsd.setPort(port);
        if (config != null) {
            fsd.setDaemonRegistry(new DaemonRegistry(config));
        }
        Discovery2.AutoTracingParams trace = DaemonTraceConfigurator.configure(new Discovery2.DiscoveryParams(),
                FileSystemCore.getUserConfigDir().getConfigDirAsFile(), System.getenv(),
                Collections.<String, String>emptyMap());
        if (trace != null) {
            fsd.enableRequestTracing(trace.getLogger());
        }
        fsd.addListener(new ILightweightEventListener<ILightweightEvent>() {
            @Override
            public void handleEvent(ILightweightEvent event) {
                if (event instanceof FSDaemon.IInitializedEvent) {
                    System.out.println("Port: " + fsd.getPort());
                    System.out.println("Key: " + fsd.getKey());
                    System.out.flush();
                }
            }
        });
        System.exit(fsd.start());
    }
}
