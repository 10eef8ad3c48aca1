/*
 * Runs a local HTTP daemon on the loopback interface and can tie it to a CFA root directory, where
 * it holds an exclusive file lock and publishes its port and a random access key. start() takes
 * the lock, binds the server, makes the key, installs handlers declared through the Eclipse
 * extension registry, writes the location file, registers with a DaemonRegistry, fires an
 * initialized event and then runs the server; its finally block releases the server, the location
 * file and the lock. Other processes call readActiveLock to find a running daemon: a free lock
 * means there is none, otherwise they read the 20-byte location file. Setters such as setPort,
 * enableRequestTracing and addInitialDaemonListeners must be called before start assigns the
 * server. Notifications pass through a wrapper that discards them until a real channel is set.
 */
package com.ibm.team.filesystem.client.internal.daemon;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.daemon.DaemonPlugin;
import com.ibm.team.filesystem.client.daemon.events.IHttpServerEvent;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEvent;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEventListener;
import com.ibm.team.filesystem.client.daemon.events.LightweightEventSource;
import com.ibm.team.filesystem.client.daemon.events.ShutdownStartedEvent;
import com.ibm.team.filesystem.client.internal.PlatformDetector;
import com.ibm.team.filesystem.client.internal.http.HttpContext;
import com.ibm.team.filesystem.client.internal.http.HttpHandler;
import com.ibm.team.filesystem.client.internal.http.HttpRequest;
import com.ibm.team.filesystem.client.internal.http.HttpResponse;
import com.ibm.team.filesystem.client.internal.http.HttpServer;
import com.ibm.team.filesystem.client.internal.http.constants.HttpMethod;
import com.ibm.team.filesystem.client.internal.http.constants.ResponseCode;
import com.ibm.team.filesystem.client.internal.utils.IDaemonRegistry;
import com.ibm.team.filesystem.client.internal.utils.IFSDaemon;
import com.ibm.team.filesystem.client.restproxy.DaemonRegistry;
import com.ibm.team.filesystem.client.restproxy.notification.IServerNotificationChannel;
import com.ibm.team.filesystem.client.restproxy.notification.Notification;
import com.ibm.team.filesystem.client.restproxy.notification.NotificationDiscardedEvent;
import com.ibm.team.filesystem.client.restproxy.notification.NotificationEvent;
import com.ibm.team.filesystem.client.restproxy.notification.ServerNotificationChannel;
import com.ibm.team.repository.common.transport.IParameterWrapper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.FileLock;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.RegistryFactory;

public class FSDaemon implements IFSDaemon {
    /**
     * Special port number accepted by {@link #setPort(int)} that indicates an
     * ephemeral port assignment. The OS will pick a free port when the daemon
     * is started; the actual port is available from {@link #getPort()}.
     */
    public static final int UNSPECIFIED_PORT = 0;

    /**
     * Port used for the bind address in start; the default 0 lets the OS choose, so callers read
     * the real port from getPort or the location file, not from this field.
     */
    private int listenPort = UNSPECIFIED_PORT;

    /**
     * Thrown by start when binding fails, with the address text as its message.
     */
    public static class BindException extends IOException {
        /** Construct with no message */
        public BindException() {
            super();
        }

        /**
         * Construct with a message
         *
         * @param message
         *            message string
         */
        public BindException(String message) {
            super(message);
        }
    }

    /**
     * Lifecycle events fired through eventSource; each carries the daemon that fired it.
     */
    public interface ILifecycleEvent extends ILightweightEvent {
        FSDaemon getDaemon();
    }

    public interface IInitializedEvent extends ILifecycleEvent {}

    public interface IShutdownEvent extends ILifecycleEvent {}

    public interface ILifecycleListener extends ILightweightEventListener<ILifecycleEvent> {};

    /**
     * Shared by lifecycle events, queueEvent and addListener; start also adds the tracing logger
     * here.
     */
    private final LightweightEventSource<ILightweightEvent> eventSource = new LightweightEventSource<ILightweightEvent>();

    public interface ILockFile {
        public int getPort();

        public String getKey();
    }

    /**
     * Immutable pair of hex key string and port, built by start for this daemon and by readLock
     * from a location file.
     */
    private static class LockFile implements ILockFile {
        final String key;
        final int port;

        private LockFile(String key, int port) {
            this.key = key;
            this.port = port;
        }

        @Override
        public String getKey() {
            return this.key;
        }

        @Override
        public int getPort() {
            return this.port;
        }
    }

    /**
     * Both paths resolve under the CFA root; the lock file is only locked, never written, and
     * stays on disk, while the location file holds the port and key record and is deleted in
     * cleanUpLocation.
     */
    private static final String LOCK_PATH = ".metadata" + File.separator + ".jazzlock";
    private static final String LOCATION_PATH = ".metadata" + File.separator + ".jazzwhere";

    private DaemonRegistry registry;
    private File daemonEntryDir;
    private PlatformDetector.LauncherType launcherType;
    private File cfaRoot;

    public FSDaemon() {
    }

    /**
     * A daemon for a CFA root holds its lock and writes its location there while it runs.
     */
    public FSDaemon(File cfaRoot) {
        this.cfaRoot = cfaRoot;
    }

    public void setDaemonRegistry(DaemonRegistry registry) {
        this.registry = registry;
    }

    public void setLauncherType(PlatformDetector.LauncherType launcherType) {
        this.launcherType = launcherType;
    }

    /**
     * Returns 1 when another process holds the root lock or handler loading fails, and 0 once the
     * server's run call returns; bind failures and other IOExceptions propagate. The early return
     * comes before the try, so nothing is cleaned up there, while every later path runs
     * cleanUpLocation.
     */
    public int start() throws IOException {
        if (cfaRoot != null && !lockRoot()) {
            // another daemon owns this root
            return 1;
        }
        try {
            HttpServer srv = new HttpServer();

            // add them all of the listeners so we can manage the state of the
            // daemon
            for (ILightweightEventListener<IHttpServerEvent> l : this.initialServerListeners) {
                srv.addListener(l);
            }

            // getByName(null) yields the loopback address, so only local connections reach the
            // daemon.
            InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(null), listenPort);

            // Assigned before bind so cleanUpLocation can release the server if binding fails;
            // from here on the pre-start setters throw IllegalStateException.
            this.server = srv;
            try {
                srv.bind(addr);
            } catch (IOException e) {
                throw new BindException(addr.toString());
            }
            // Real port after binding; with listenPort 0 this is the port the OS chose.
            int port = srv.getLocalPort();

            // 16 bytes from SecureRandom form the access key; the same bytes go into the location
            // file and their 32-character hex form is passed to run.
            keyBytes = new byte[KEY_SIZE];
            SecureRandom rnd = new SecureRandom();
            rnd.nextBytes(keyBytes);

            location = new LockFile(generateKeyString(keyBytes), port);

            // init the handlers
            if (!loadHandlers()) {
                // Returning here still runs the finally block, which releases the server and the
                // root lock.
                return 1;
            }
            if (cfaRoot != null) {
                // Written only after the handlers are installed on the server.
                writeLocation(generateLocationFile(cfaRoot), port, keyBytes);
            }

            register();

            // With tracing on, the logger sees daemon lifecycle events, HTTP server events and the
            // wrapper's notification events.
            if (logger != null) {
                // request the request / response events for this server
                eventSource.addListener(logger);

                server.addListener(logger);
                notifierWrapper.addListener(logger);
            }

            // tell the initialize listener
            eventSource.fireEvent(new IInitializedEvent() {
                @Override
                public FSDaemon getDaemon() {
                    return FSDaemon.this;
                }
            });

            // route the shutdown event
            srv.addListener(new ILightweightEventListener<IHttpServerEvent>() {
                @Override
                public void handleEvent(IHttpServerEvent event) {
                    if (event instanceof ShutdownStartedEvent) {
                        deregister();
                        eventSource.fireEvent(new IShutdownEvent() {
                            @Override
                            public FSDaemon getDaemon() {
                                return FSDaemon.this;
                            }
                        });
                    }
                }
            });
            // start the http server
            srv.run(location.getKey());
        } finally {
            cleanUpLocation();
        }
        return 0;
    }

    /**
     * Takes an exclusive lock on the first byte of the lock file, the region readActiveLock
     * probes. On success the RandomAccessFile stays open in lockRAF, since closing its channel
     * would drop the lock; on failure it is closed and false is returned.
     */
    private boolean lockRoot() throws IOException {
        File lockPath = new File(cfaRoot, LOCK_PATH);
        lockPath.getParentFile().mkdirs();
        lockRAF = new RandomAccessFile(lockPath, "rw"); //$NON-NLS-1$
        // the same byte readActiveLock probes
        lock = lockRAF.getChannel().tryLock(0, 1, false);
        if (lock == null) {
            lockRAF.close();
            lockRAF = null;
        }
        return lock != null;
    }

    private void register() throws IOException {
        // fall back to the shared registry when none has been set
        if (registry == null) {
            registry = (DaemonRegistry)DaemonRegistry.getInstance();
        }
        try {
            // Registration failures are swallowed, leaving daemonEntryDir null while the daemon
            // keeps running.
            daemonEntryDir = registry.registerDaemon(this, null);
        } catch (IllegalArgumentException e) {
            // TODO log me
        } catch (FileSystemException e) {
            // TODO log me
        } catch (IOException e) {
            // TODO log me
        }
    }

    private void deregister() {
        try {
            // Uses the registry that register chose.
            registry.deregisterDaemon(this, null);
        } catch (FileSystemException e) {
            // TODO log me
        }
    }

    /**
     * Write the location information of an FSDaemon to a
     * new file, which will subsequently be read by host processes wanting to
     * use the FSDaemon.
     */
    private static void writeLocation(File locationPath, int port, byte[] keyBytes) throws IOException {
        // Record layout is a 4-byte big-endian port followed by the 16 key bytes, 20 bytes in all,
        // matching COMPLETE_LOCKFILE_SIZE; port 8080 starts the file with 00 00 1F 90.
        ByteArrayOutputStream out = new ByteArrayOutputStream(12);
        DataOutputStream dout = new DataOutputStream(out);

        dout.writeInt(port);
        dout.write(keyBytes);
        dout.flush();

        // The record is built in memory first and written with a single write call;
        // FileOutputStream creates or truncates the file.
        FileOutputStream locationFile = new FileOutputStream(locationPath);
        try {
            locationFile.write(out.toByteArray(), 0, out.size());
        } finally {
            try {
                locationFile.close();
            } catch (IOException ioe) {
                // ignore
            }
        }
    }

    public void writeLocation(File locationFile) throws IOException, IllegalArgumentException {
        // Reuses the port and key from start; before start has made them this throws
        // IllegalArgumentException.
        if (location == null) {
            throw new IllegalArgumentException();
        }

        writeLocation(locationFile, location.getPort(), keyBytes);
    }

    protected boolean loadHandlers() {
        // get them from the extension points
        IConfigurationElement[] configs = RegistryFactory.getRegistry().getConfigurationElementsFor("com.ibm.team.filesystem.client.daemon", //$NON-NLS-1$
                "httphandler"); //$NON-NLS-1$

        final HttpServer srv = server;
        try {
            for (IConfigurationElement config : configs) {
                HttpHandler handler = (HttpHandler)config.createExecutableExtension("class"); //$NON-NLS-1$
                IConfigurationElement[] methods = config.getChildren("method"); //$NON-NLS-1$
                ArrayList<HttpContext> contexts = new ArrayList<HttpContext>(methods.length);
                for (IConfigurationElement methodConfig : config.getChildren("method")) { //$NON-NLS-1$
                    String path = methodConfig.getAttribute("path"); //$NON-NLS-1$
                    // valueOf needs the type attribute to match an HttpMethod constant name
                    // exactly, else it throws IllegalArgumentException, which is not caught here.
                    HttpMethod method = HttpMethod.valueOf(methodConfig.getAttribute("type")); //$NON-NLS-1$
                    HttpContext ctx = new HttpContext(method, path, handler);
                    srv.addContext(ctx);
                    contexts.add(ctx);
                }
                // The handler gets all contexts mapped to it, after they are already on the
                // server.
                handler.registered(this, srv, contexts);
            }
        } catch (CoreException e) {
            // TODO log me
            return false;
        }
        return true;
    }

    protected void cleanUpLocation() {
        final HttpServer srv = server;
        if (srv != null) {
            try {
                srv.cleanUp();
                // Cleared only when cleanUp succeeds, so getPort keeps answering through the old
                // server otherwise.
                server = null;
            } catch (IOException e) {
                // TODO log me
            }
        }
        // The location file is deleted only when this instance holds the root lock, so a daemon
        // that lost the lock race never removes another daemon's file; deletion comes before the
        // lock release, so a reader that finds the lock free never needs the file.
        if (lock != null) {
            generateLocationFile(cfaRoot).delete();
            try {
                lock.release();
                lockRAF.close();
            } catch (IOException e) {
                // the lock goes with the process anyway
            }
            lock = null;
            lockRAF = null;
        }
    }

    /**
     * Only asks the server to shut down; deregistration and the shutdown event come from the
     * listener added in start, and resources are released by start's finally block. Does nothing
     * when no server is assigned.
     */
    public void stop() {
        final HttpServer srv = server;
        if (srv != null) {
            try {
                srv.shutdown();
            } catch (IOException e) {
                // TODO log me
            }
        }
    }

    /**
     * Stands in for the notification channel from construction on, so listeners and notifications
     * are accepted before a real channel exists; without one, manage answers 404, queued
     * notifications are reported as discarded and isLastPendingNotification is false.
     */
    private class ServerNotificationChannelWrapper implements IServerNotificationChannel {
        /**
         * Handed to the real channel in setChannel, so listeners added before or after the channel
         * arrives share one event source.
         */
        LightweightEventSource eventManager = new LightweightEventSource<>();
        /**
         * Each method reads this once into a local, so a channel set concurrently cannot change
         * between the null check and the call.
         */
        protected volatile ServerNotificationChannel wrappedChannel;

        @Override
        public void manage(HttpRequest rq, HttpResponse resp) throws IOException {
            IServerNotificationChannel notifier = wrappedChannel;
            if (notifier == null) {
                resp.setCode(ResponseCode.NOT_FOUND);
                return;
            }
            notifier.manage(rq, resp);
        }

        protected void setChannel(IServerNotificationChannel notifier) {
            // Meant to be set once; the assertion checks this only with assertions enabled, and a
            // notifier that is not a ServerNotificationChannel makes the cast throw
            // ClassCastException.
            assert (wrappedChannel == null);
            ((ServerNotificationChannel) notifier).setEventManager(this.eventManager);
            wrappedChannel = (ServerNotificationChannel)notifier;
        }

        @Override
        public void queueNotification(String key, String type, IParameterWrapper notification) {
            ServerNotificationChannel notifier = wrappedChannel;
            // Built before the null check so the discarded event can carry the notification.
            final Notification<?> n = new Notification<IParameterWrapper>(key, type,
                    notification);
            if (notifier == null) {
                this.eventManager.fireEvent(new NotificationDiscardedEvent(this, n));
                return;
            }
            notifier.queueNotification(n);
        }

        @Override
        public boolean isLastPendingNotification(String key) {
            ServerNotificationChannel notifier = wrappedChannel;
            return notifier != null && notifier.isLastPendingNotification(key);
        }


        @Override
        public void addListener(ILightweightEventListener<? super NotificationEvent> l) {
            eventManager.addListener(l);
        }

        @Override
        public void removeListener(ILightweightEventListener<? super NotificationEvent> l) {
            eventManager.removeListener(l);
        }

        @Override
        public FSDaemon getFSDaemon() {
            return FSDaemon.this;
        }
    }

    public void setNotificationChannel(IServerNotificationChannel notifier) {
        notifierWrapper.setChannel(notifier);
    }

    public void setDescription(String description, IProgressMonitor progress)
            throws IDaemonRegistry.DaemonRegistryException {
        this.registry.setDescription(this, description, progress);
    }

    public IServerNotificationChannel getNotificationChannel() {
        return notifierWrapper;
    }

    /**
     * Created with the daemon, so getNotificationChannel returns it even before
     * setNotificationChannel.
     */
    private final ServerNotificationChannelWrapper notifierWrapper = new ServerNotificationChannelWrapper();

    private final static int KEY_SIZE = 16;

    protected RandomAccessFile lockRAF;
    protected FileLock lock;
    protected volatile HttpServer server;
    protected ILockFile location = null;
    protected byte[] keyBytes = null;
    /**
     * Copied onto the server in start before binding; addInitialDaemonListeners appends to it.
     */
    protected Collection<ILightweightEventListener<IHttpServerEvent>> initialServerListeners = new LinkedList<ILightweightEventListener<IHttpServerEvent>>();

    private ILightweightEventListener logger;


    @Override
    public int getPort() {
        // Returns -1 before start assigns the server and after cleanUpLocation clears it.
        HttpServer srv = server;
        if (srv == null) {
            return -1;
        }
        return srv.getLocalPort();
    }

    @Override
    public String getKey() {
        // Null until start creates location; location is never cleared, so the last key stays
        // readable after shutdown.
        if (location != null) {
            return location.getKey();
        }
        return null;
    }

    /**
     * 4 port bytes plus 16 key bytes, the full record writeLocation writes.
     */
    private static int COMPLETE_LOCKFILE_SIZE = 5 * 4;

    /**
     * Returns null when the metadata directory is missing or the lock byte can be taken, meaning
     * no daemon holds the root. Otherwise it waits for the location file to reach 20 bytes,
     * checking every 100 ms; as the counter is tested after each sleep, it throws after 51 sleeps,
     * about 5.1 seconds.
     */
    public static ILockFile readActiveLock(File cfaRoot) throws IOException, InterruptedException {
        // TODO throw a meaningful exception here, such as HostLockedException

        // check if the lock is locked
        File lockPath = new File(cfaRoot, LOCK_PATH);
        File parent = lockPath.getParentFile();

        if (!parent.exists()) {
            return null;
        }

        // Mode rw creates an empty lock file when none exists yet.
        RandomAccessFile lockFile = new RandomAccessFile(lockPath, "rw"); //$NON-NLS-1$
        FileLock lock = null;
        try {
            try {
                lock = lockFile.getChannel().tryLock(0, 1, false);
            } finally {
                if (lock != null) {
                    // The probe lock is released at once so probing never keeps a starting daemon
                    // from taking the root.
                    lock.release();
                }
            }
        } finally {
            try {
                lockFile.close();
            } catch (IOException e) {
                // ignore
            }
        }
        // the lock is obtainable => there's no active daemon
        if (lock != null) {
            return null;
        }

        File locationPath = generateLocationFile(cfaRoot);
        // ensure its not being written to
        int i = 0;
        // length is 0 for a missing file, so a daemon that holds the lock but has not written its
        // location yet is also waited for.
        while (locationPath.length() < COMPLETE_LOCKFILE_SIZE) {
            Thread.sleep(100);
            if (i++ >= 50)
                throw new IOException(
                        "Location file is too small after waiting: " + locationPath.getAbsolutePath()); //$NON-NLS-1$  
        }
        return readLock(locationPath);
    }

    /**
     * readInt and readFully throw EOFException on a file shorter than 20 bytes; bytes after the
     * key are ignored.
     */
    public static ILockFile readLock(File locationPath) throws IOException {
        int port = 0;
        byte[] keyBytes;

        DataInputStream dis = new DataInputStream(new FileInputStream(locationPath));
        try {
            port = dis.readInt();
            keyBytes = new byte[KEY_SIZE];
            dis.readFully(keyBytes);
        } finally {
            dis.close();
        }

        return new LockFile(generateKeyString(keyBytes), port);
    }

    private static final File generateLocationFile(File cfaPath) {
        return new File(cfaPath, LOCATION_PATH);
    }

    protected final static char digits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F' };

    /**
     * Two uppercase hex digits per byte, high nibble first. The byte is sign-extended to int, but
     * masking after the shift keeps only the high nibble: 0xA5 becomes 0xFFFFFFA5, shifts to
     * 0x0FFFFFFA, masks to A, then the low nibble gives 5, so "A5"; 16 bytes make 32 characters.
     */
    private final static String generateKeyString(byte[] key) {
        StringBuilder keyStr = new StringBuilder(key.length * 2);
        for (byte b : key) {
            keyStr.append(digits[b >>> 4 & 0xF]);
            keyStr.append(digits[b & 0xF]);
        }
        return keyStr.toString();
    }

    // getters/setters

    public ILockFile getLockFile() {
        return location;
    }

    public HttpServer getHttpServer() {
        return server;
    }

    public void addListener(ILightweightEventListener<ILightweightEvent> l) {
        eventSource.addListener(l);
    }

    public void removeListener(ILightweightEventListener<ILightweightEvent> l) {
        eventSource.removeListener(l);
    }

    public void queueEvent(ILightweightEvent event) {
        eventSource.fireEvent(event);
    }

    @Override
    public DaemonRegistry getDaemonRegistry() {
        return registry;
    }

    public void enableRequestTracing(ILightweightEventListener<?> listener) {
        // tracing can only be enabled before the http server is started
        if (server != null) {
            throw new IllegalStateException();
        }
        this.logger = listener;
    }

    @Override
    public String getProcessUuid() {
        return DaemonPlugin.getProcessUuid();
    }

    public void addInitialDaemonListeners(
            LinkedList<ILightweightEventListener<IHttpServerEvent>> initialListeners) {
        // Listeners are copied onto the server only in start, so later additions would never reach
        // it.
        if (this.server != null) {
            throw new IllegalStateException("HttpServer already running. Can't set listeners."); //$NON-NLS-1$
        }
        this.initialServerListeners.addAll(initialListeners);
    }

    public void setPort(int startPort) {
        if (this.server != null) {
            throw new IllegalStateException("HttpServer already running. Can't set port."); //$NON-NLS-1$
        }

        this.listenPort = startPort;
    }

    /**
     * Delivered straight to the tracing logger, bypassing eventSource; nothing happens when
     * tracing is off.
     */
    public void logAutojoinedSandbox(String path) {
        if (logger != null) {
            logger.handleEvent(new RegisteredSandboxPseudoEvent(path));
        }
    }

    public File getDaemonEntryDir() {
        // Null before register runs or when registration failed.
        return this.daemonEntryDir;
    }

    public PlatformDetector.LauncherType getLauncherType() {
        return launcherType;
    }
}
