package com.ibm.team.filesystem.client.restproxy;

import com.ibm.team.filesystem.client.daemon.events.ILightweightEvent;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEventListener;
import com.ibm.team.filesystem.client.internal.daemon.FSDaemon;
import com.ibm.team.filesystem.client.rest.ILifecycleRestClient;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestDiscoveryException;
import com.ibm.team.filesystem.client.restproxy.notification.ClientNotificationChannel;
import com.ibm.team.filesystem.client.restproxy.notification.KeyInUseException;
import com.ibm.team.filesystem.client.restproxy.notification.ProgressNotificationParm;
import com.ibm.team.repository.client.IStatistics;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.eclipse.osgi.util.NLS;

/**
 * Resolves a filesystem daemon (FSD) at a location on disk to a client proxy.
 * <p>
 * Clients can call {@link #resolve(DiscoveryParams)} to get an object of the
 * desired type for a FSD at the given location. If no FSD is running, and
 * starting is allowed, a new FSD will be started, either in this process or
 * by running an external executable.
 * <p>
 * Objects returned by {@link #resolve(DiscoveryParams)} are cached so that
 * future calls do not require a new connection to the FSD.
 * <p>
 * This class is designed to be used as a singleton object by multiple clients.
 * You can call {@link #joinInProcess(Object)} to wait until an in-process FSD
 * has stopped.
 */
public class FilesystemRestClientDiscovery {

    public static class DiscoveryParams {
        public static final String DEFAULT_EXECUTABLE = "scm"; //$NON-NLS-1$
        public static final int UNKNOWN_PORT = -1;
        Class<?> type = null;
        File pathToRoot = null;
        boolean runInProcess = true;
        boolean allowStart = false;
        boolean enableStats = false;
        String daemonExecutable = DEFAULT_EXECUTABLE;
        Method[] terminationMethods = new Method[0];
        private String[] extraArgs = new String[0];
        int port = UNKNOWN_PORT;

        public Class<?> getInterface() {
            return type;
        }

        public void setInterface(Class<?> newClass) {
            this.type = newClass;
        }

        public File getPathToRoot() {
            return pathToRoot;
        }

        public void setPathToRoot(File newPathToRoot) {
            this.pathToRoot = newPathToRoot;
        }

        public boolean isRunInProcess() {
            return runInProcess;
        }

        public void setRunInProcess(boolean newRunInProcess) {
            this.runInProcess = newRunInProcess;
        }

        public boolean isAllowStart() {
            return allowStart;
        }

        public void setAllowStart(boolean newAllowStart) {
            this.allowStart = newAllowStart;
        }

        public boolean isEnableStats() {
            return enableStats;
        }

        public void setEnableStats(boolean newEnableStats) {
            this.enableStats = newEnableStats;
        }

        public String getDaemonExecutable() {
            return daemonExecutable;
        }

        public void setDaemonExecutable(String newDaemonExecutable) {
            this.daemonExecutable = newDaemonExecutable;
        }

        public void setTerminationMethods(Method... methods) {
            this.terminationMethods = methods;
        }

        public Method[] getTerminationMethods() {
            return terminationMethods;
        }

        public Class<?> getType() {
            return type;
        }

        public void setExtraArguments(String... args) {
            extraArgs = args;
        }

        public String[] getExtraArguments() {
            return extraArgs;
        }

        public void setPort(int port) {
            this.port = port;
        }

        /**
         * Requires either a root path or a port. In-process use also requires a non-null, empty
         * extraArgs and the default executable.
         */
        protected void verify() {
            if (pathToRoot == null && port == UNKNOWN_PORT) {
                throw new IllegalArgumentException("Must set either path to root or port"); //$NON-NLS-1$
            } else if (runInProcess && (extraArgs == null || extraArgs.length != 0)) {
                throw new IllegalArgumentException("May only specify extra arguments when running out of process"); //$NON-NLS-1$
            } else if (runInProcess && !DEFAULT_EXECUTABLE.equals(daemonExecutable)) {
                throw new IllegalArgumentException("May not specify external executable when running in process"); //$NON-NLS-1$
            }
        }
    }

    /**
     * A client connection to the FSD
     *
     */
    private static class Client implements IClientLocation {
        final String url;
        final String key;
        final File path;
        final int port;
        final Map<Class<?>, ClientProxy> proxies = new HashMap<Class<?>, ClientProxy>();
        HttpClientWrapper connectionPool;
        final StatisticsRestParticipant stats;
        final FSDaemon daemon;
        final ClientNotificationChannel channel;
        private final Thread inProcessThread;

        public Client(String url,
                String key,
                File path,
                int port,
                StatisticsRestParticipant stats, FSDaemon daemon, Thread inProcessThread) {
            this.url = url;
            this.key = key;
            this.path = path;
            this.port = port;
            this.stats = stats;
            this.daemon = daemon;
            this.inProcessThread = inProcessThread;
            this.connectionPool = new HttpClientWrapper(createHttpClient());
            this.channel = new ClientNotificationChannel(url, key, connectionPool);
            channel.addType(ProgressNotificationParm.TYPE, ProgressNotificationParm.class);
        }

        private HttpClient createHttpClient() {
            MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
            HttpConnectionManagerParams parms = new HttpConnectionManagerParams();
            // Removes the connection manager's per-host and total limits, so concurrent calls on
            // the shared pool never wait for a free connection.
            parms.setMaxConnectionsPerHost(HostConfiguration.ANY_HOST_CONFIGURATION, Integer.MAX_VALUE);
            parms.setMaxTotalConnections(Integer.MAX_VALUE);
            manager.setParams(parms);
            return new HttpClient(manager);
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public File getPath() {
            return path;
        }

        @Override
        public int getPort() {
            return this.port;
        }

        HttpClientWrapper getClient() {
            return this.connectionPool;
        }

        /**
         * A client with no proxies, or whose proxies have all been collected, counts as stale.
         */
        public boolean isStale() {
            purgeLostReferences();
            if (proxies.isEmpty())
                return true;
            for (ClientProxy proxy : proxies.values()) {
                if (proxy.isStale())
                    continue;
                return false;
            }
            return true;
        }

        /**
         * Removes proxies whose weak reference has been cleared.
         */
        private void purgeLostReferences() {
            Iterator<Map.Entry<Class<?>, ClientProxy>> i = proxies.entrySet().iterator();
            while (i.hasNext()) {
                ClientProxy proxy = i.next().getValue();
                if (proxy.isStale()) {
                    i.remove();
                }
            }
        }

        public ClientProxy addProxy(Class<?> type, Object proxy) {
            // Only in-process clients keep a strong reference to the proxy. Out-of-process proxies
            // are held only weakly, and their client goes stale once callers drop them.
            ClientProxy p = new ClientProxy(this, proxy, type, inProcessThread == null ? null : proxy);
            proxies.put(type, p);
            // The proxy must have been created by Proxy with a RestInvocationHandler, or this cast
            // fails.
            RestInvocationHandler handler = (RestInvocationHandler)Proxy.getInvocationHandler(proxy);
            handler.setNotificationChannel(this.channel);
            return p;
        }

        public void removeProxy(Class<?> type) {
            ClientProxy proxy = proxies.remove(type);
            if (proxy == null) {
                return;
            }
            Object wrapped = proxy.proxy.get();
            if (wrapped == null) {
                return;
            }
            RestInvocationHandler handler;
            try {
                handler = (RestInvocationHandler)Proxy.getInvocationHandler(wrapped);
            } catch (IllegalArgumentException e) {
                return;
            }
            handler.setNotificationChannel(null);
        }

        public ClientProxy getProxy(Class<?> type) {
            return proxies.get(type);
        }

        public String addListener(String key, INotificationListener l, boolean keyMustBeUnique) throws KeyInUseException {
            return channel.addListener(key, l, keyMustBeUnique);
        }

        public void removeListener(String key, INotificationListener l) {
            channel.removeListener(key, l);
        }

        public void addType(String typeName, Class<? extends IParameterWrapper> toInstantiate) {
            channel.addType(typeName, toInstantiate);
        }

        public void removeType(String typeName, Class<? extends IParameterWrapper> toRemove) {
            channel.removeType(typeName, toRemove);
        }

        public void shutdown() {
            // A daemon out of process, or one found through its lock file, is told to stop
            // through its lifecycle service.
            if (daemon == null) {
                DiscoveryParams params = new DiscoveryParams();
                params.setInterface(ILifecycleRestClient.class);
                params.setPathToRoot(path);
                try {
                    ((ILifecycleRestClient) RESOLVER.resolve(params)).postShutdown();
                } catch (TeamRepositoryException e) {
                    throw new RestDiscoveryException(e);
                }
                RESOLVER.deregisterClient(path);
                return;
            }
            // For an in-process daemon, this also waits for its thread to end, which deregisters
            // this client.
            daemon.stop();
            try {
                RESOLVER.joinInProcessFromClient(this);
            } catch (IllegalArgumentException ignored) {}
        }

        public void cleanup() {
            // The flag is set before taking the write lock. The write lock cannot be held while
            // any read lock is held, so the manager is shut down only once no other lock holder is
            // active.
            connectionPool.shutdown = true;
            connectionPool.lock.writeLock().lock();
            try {
                MultiThreadedHttpConnectionManager manager = (MultiThreadedHttpConnectionManager)connectionPool.client.getHttpConnectionManager();
                manager.shutdown();
            } finally {
                connectionPool.lock.writeLock().unlock();
            }
        }

        @Override
        public String getURI() {
            return url;
        }

        @Override
        public FSDaemon getInProcessServer() {
            // The daemon is exposed only when it runs on a thread in this process.
            if (this.inProcessThread != null) {
                return daemon;
            } else {
                return null;
            }
        }
    }

    private static class ClientProxy {
        final Client client;
        final WeakReference<Object> proxy;
        final Object inProcessProxy;
        final Class<?> type;

        ClientProxy(Client client, Object proxy, Class<?> type, Object inProcessProxy) {
            this.client = client;
            this.proxy = new WeakReference<Object>(proxy);
            this.type = type;
            this.inProcessProxy = inProcessProxy;
        }

        boolean isStale() {
            if (proxy.get() == null)
                return true;
            return false;
        }
    }

    /**
     * Location of a client connection to a filesystem daemon.
     * <p>
     * The daemon can be shut down through this API.
     */
    public interface IClientLocation extends IClientNotificationChannel {
        File getPath();

        int getPort();

        String getKey();

        String getURI();

        void shutdown();

        FSDaemon getInProcessServer();
    }

    /**
     * The single shared instance of this class, which caches client objects.
     */
    public static final FilesystemRestClientDiscovery RESOLVER = new FilesystemRestClientDiscovery();
    private static final String DEBUG_TIMING_PROPERTY = "com.ibm.team.filesystem.client/debug/timing"; //$NON-NLS-1$
    /**
     * Create a {@link StatisticsRestParticipant} for any opened proxies if true.
     */
    public static final boolean DEBUG_TIMING = "true".equalsIgnoreCase(System.getProperty(DEBUG_TIMING_PROPERTY)); //$NON-NLS-1$

    /**
     * Keyed by root path and guarded by its own monitor. A null value means a client is being
     * created.
     */
    private final Map<File, Client> clients = new HashMap<File, Client>();
    /**
     * Synchronized itself, because daemon threads update it without holding the clients monitor.
     */
    private final Map<File, Thread> threads = Collections.synchronizedMap(new HashMap<File, Thread>());

    private FilesystemRestClientDiscovery() {
    };

    /**
     * A listener that records when the daemon has started and deregisters the
     * client when the daemon shuts down.
     *
     */
    private class SnitchingLifecycleListener implements ILightweightEventListener {

        /**
         * The port that the daemon is using.
         */
        public int port;

        /**
         * The secret key that the FSD is using.
         */
        public String secret;

        /**
         * The filesystem root the daemon serves.
         */
        public final File pathToRoot;
        private boolean hasStarted = false;

        public SnitchingLifecycleListener(File pathToRoot) {
            this.pathToRoot = pathToRoot;
        }

        public void initialized(FSDaemon fsd) {
            // Set before hasStarted under the monitor, so a thread that sees hasStarted inside the
            // monitor also sees these values.
            port = fsd.getPort();
            secret = fsd.getKey();
            synchronized (this) {
                hasStarted = true;
                notifyAll();
            }
        }

        /**
         * Waiters are woken but keep waiting, because hasStarted stays false.
         */
        public void shutdown(FSDaemon fsd) {
            synchronized (this) {
                notifyAll();
            }
            deregisterClient(pathToRoot);
        }

        /**
         * The deadline is fixed once, and each wake-up waits only for the time that remains.
         * Spurious wake-ups and shutdown notifications loop back until started. Example: with a
         * timeout of 40000, a wake-up at 15000 ms without a start waits a further 25000. A timeout
         * of 0 waits with no limit.
         */
        public boolean waitForStart(long timeout) throws InterruptedException {
            synchronized (this) {
                long stoppingTime = System.currentTimeMillis() + timeout;
                if (hasStarted)
                    return true;
                while (true) {
                    this.wait(timeout);
                    if (hasStarted)
                        return true;
                    if (timeout != 0L) {
                        timeout = stoppingTime - System.currentTimeMillis();
                        if (timeout <= 0)
                            return false;
                    }
                }
            }
        }

        public void handleEvent(ILightweightEvent event) {
            if (event instanceof FSDaemon.IInitializedEvent) {
                initialized(((FSDaemon.IInitializedEvent)event).getDaemon());
            } else if (event instanceof FSDaemon.IShutdownEvent) {
                shutdown(((FSDaemon.IShutdownEvent)event).getDaemon());
            }
        }

    }

    /**
     * Stale clients are collected first and deregistered afterwards, because deregisterClient
     * removes entries from clients and would break the iteration. Null placeholders are skipped.
     */
    private void purgeLostReferences() {
        List<Client> toPurge = new LinkedList<Client>();
        synchronized (clients) {
            for (Client client : clients.values()) {
                if (client != null && client.isStale())
                    toPurge.add(client);
            }
            for (Client client : toPurge) {
                deregisterClient(client.path);
            }
        }
    }

    /**
     * Finds a reference to a client in an internal reference map. This method
     * does nothing to ensure that the caller has an actual reference to the
     * object.
     * <p>
     * This method will wait for a limited amount of time if the given client is
     * in the process of being created.
     *
     * @param type
     * @param pathToRoot
     * @return the cached proxy, or null if there is none.
     */
    private ClientProxy findProxy(Class<?> type, File pathToRoot) throws InterruptedException {
        synchronized (clients) {
            purgeLostReferences();

            Client client = clients.get(pathToRoot);
            if (client == null)
                return null;
            ClientProxy proxy = client.proxies.get(type);
            // A key that is present with a null value means the proxy for this type is still being
            // set up. wait releases the clients monitor for up to 10 s, then the map is read
            // again; the result may still be null.
            if (proxy == null && client.proxies.containsKey(type)) {
                clients.wait(10000L);
                client = clients.get(pathToRoot);
                if (client != null) {
                    proxy = client.proxies.get(type);
                }
            }
            return proxy;
        }
    }

    /**
     * Returns whether a daemon for the given path is running in memory in this
     * process.
     */
    public boolean hasInMemoryClientAt(File path) {
        return threads.containsKey(path);
    }

    /**
     * Looks up the location object for the given pair of (interface, path).
     * <p>
     * Does not attempt to create a proxy, or start a client daemon.
     *
     * @param type
     * @param pathToRoot
     * @return the location for that pair if it is already loaded, or null
     *         if it is not already running.
     */
    public IClientLocation findLocation(Class<?> type, File pathToRoot) {
        ClientProxy proxy;
        try {
            proxy = findProxy(type, pathToRoot);
        } catch (InterruptedException e) {
            return null;
        }
        if (proxy == null)
            return null;
        return proxy.client;
    }

    /**
     * Gets location information for the given object.
     *
     * @param o
     *            The return value of resolve().
     * @return location information for the given object, or null if the object
     *         was not loaded by the {@link FilesystemRestClientDiscovery}.
     */
    public IClientLocation find(Object o) {
        synchronized (clients) {
            purgeLostReferences();

            for (Client client : clients.values()) {
                if (client == null)
                    continue;

                for (ClientProxy proxy : client.proxies.values()) {
                    // This compares by identity, because calling equals on a proxy would be
                    // dispatched to its invocation handler.
                    if (proxy.proxy.get() == o) {
                        return client;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Gets the statistics (for the client side) for the given repository object
     * (which is a proxy loaded by {@link #resolve(DiscoveryParams)}, or null if the
     * object is not a repository object or if statistics were not enabled.
     *
     * @param o
     *            A repository proxy loaded by {@link #resolve(DiscoveryParams)}.
     * @return the statistics object, or null.
     */
    public IStatistics findStatistics(Object o) {
        Client client = (Client)find(o);
        if (client != null) {
            if (client.stats != null) {
                return client.stats.getStatistics();
            }
        }
        return null;
    }

    /**
     * Gets the statistics (for the client side) for the given repository object
     * (which is a proxy loaded by {@link #resolve(DiscoveryParams)}, or null if the
     * object is not a repository object or if statistics were not enabled, and
     * then prints out the statistics to the given stream, if there are any.
     * <p>
     *
     * @param o
     *            A repository proxy loaded by {@link #resolve(DiscoveryParams)}.
     * @return the statistics object, or null.
     * @see #findStatistics(Object)
     * @see StatisticsRestParticipant#printStatistics(IStatistics,
     *      PrintStream)
     */
    public IStatistics printStatistics(Object o, PrintStream stream) {
        IStatistics stats = findStatistics(o);
        if (stats == null)
            return null;
        StatisticsRestParticipant.printStatistics(stats, stream);
        return stats;
    }

    /**
     * Only useful if the server was started in this process. Blocks on the FSD
     * running at the path where the given proxy object was created, and then
     * notifies the {@link FilesystemRestClientDiscovery} that the FSD has been
     * stopped.
     * <p>
     * If the given object was not created by this instance, this method throws
     * an {@link IllegalArgumentException}.
     *
     *
     * @param o
     *            The object returned by {@link #resolve(DiscoveryParams)}.
     */
    public void joinInProcess(Object o) {
        Client client = (Client)find(o);
        if (client == null) {
            throw new IllegalArgumentException("Passed object is not a proxy to a filesystem daemon"); //$NON-NLS-1$
        }
        joinInProcessFromClient(client);
    }

    /**
     * Blocks until the in-process daemon thread ends, then deregisters the client. Throws
     * IllegalStateException when the client has no in-process thread. On interruption it returns
     * without deregistering.
     */
    protected void joinInProcessFromClient(Client client) {
        Thread t = client.inProcessThread;
        if (t == null) {
            throw new IllegalStateException(NLS.bind("Unknown daemon at path {0}", client.getPath())); //$NON-NLS-1$            
        }
        try {
            t.join();
        } catch (InterruptedException e) {
            // Interrupted; give up waiting
            return;
        }
        deregisterClient(client.getPath());
    }

    /**
     * A null client here is a setup placeholder and is removed outright. Otherwise the client is
     * dropped only when no live proxy is left after removing this type.
     */
    private void deregisterClient(Class<?> type, File pathToRoot) {
        synchronized (clients) {
            Client client = clients.get(pathToRoot);
            if (client == null) {
                clients.remove(pathToRoot);
                return;
            }
            client.removeProxy(type);
            if (client.isStale()) {
                deregisterClient(pathToRoot);
            }
        }
    }

    /**
     * A second call for the same root finds nothing and does no cleanup.
     */
    private void deregisterClient(File pathToRoot) {
        Client c;
        synchronized (clients) {
            c = clients.remove(pathToRoot);
        }
        if (c != null) {
            c.cleanup();
        }
    }

    /**
     * Resolves an object for the given interface type at a given location on
     * disk.
     * <p>
     * If there is an existing object, this method will return the existing
     * object. Use {@link #find(Object)} to find location information about the
     * object, if any.
     *
     * @deprecated Use {@link #resolve(DiscoveryParams)} instead.
     * @param clazz
     *            the interface to resolve
     * @param pathToRoot
     * @param runInProcess
     * @param allowStart
     * @throws RestDiscoveryException
     */
    @Deprecated
    public <T> T resolve(Class<T> clazz, File pathToRoot, boolean runInProcess, boolean allowStart) throws RestDiscoveryException {
        DiscoveryParams params = new DiscoveryParams();
        params.setInterface(clazz);
        params.setPathToRoot(pathToRoot);
        params.setRunInProcess(runInProcess);
        params.setAllowStart(allowStart);
        return resolve(params);
    }

    /**
     * Resolves an object based on the parameters in params
     *
     * @param params
     * @return a proxy to the rest daemon
     * @throws RestDiscoveryException
     */
    @SuppressWarnings("unchecked")
    public <T> T resolve(DiscoveryParams params) throws RestDiscoveryException {
        params.verify();

        ClientProxy proxy;
        synchronized (clients) {
            try {
                proxy = findProxy(params.getType(), params.getPathToRoot());
            } catch (InterruptedException e) {
                // Interruption gives null rather than an exception.
                return null;
            }
            if (proxy != null) {
                // The weak reference may have been cleared since findProxy. In that case a new
                // proxy is created on the existing client.
                T thing = (T)proxy.proxy.get();
                if (thing != null) {
                    return thing;
                }
            }

            // OK, look for client
            Client client = clients.get(params.getPathToRoot());
            if (client == null) {
                assert !clients.containsKey(params.getPathToRoot());
                // A null value marks this root as being set up, so other resolve calls find the
                // key and do not start a second daemon. purgeLostReferences and find skip null
                // entries. createClient replaces it with the real client; the finally block below
                // removes it on failure.
                clients.put(params.getPathToRoot(), null); // register under path
                // to root to lock
                // down other
                // attempts to
                // get
                // client/daemon.
                boolean completed = false;
                try {
                    client = createClient(params);
                    completed = true;
                } catch (InterruptedException e) {
                    return null;
                } finally {
                    // The placeholder is dropped when createClient threw or was interrupted, or
                    // when starting was not allowed and no daemon was found.
                    // deregisterClient(type, path) removes a null entry outright.
                    if (!completed || (!params.isAllowStart() && client == null)) {
                        deregisterClient(params.getType(), params.getPathToRoot());
                    }
                }
            }
            // Still null, that means not allowed to start
            if (client == null)
                return null;

            // A new proxy for this type is always added here, replacing any entry the client held
            // for the type.
            connectToDaemon(params, client);
            proxy = client.getProxy(params.type);
        }

        if (proxy == null)
            return null;
        return (T)proxy.proxy.get();
    }

    private Client createClient(final DiscoveryParams params) throws RestDiscoveryException, InterruptedException {
        FSDaemon.ILockFile lockFile;
        try {
            lockFile = FSDaemon.readActiveLock(params.pathToRoot);
        } catch (IOException e) {
            throw new RestDiscoveryException("Unable to read lockfile in " //$NON-NLS-1$
                    + params.getPathToRoot().getPath(), e);
        } catch (InterruptedException e) {
            throw new RestDiscoveryException("Interrupted while reading location file in " //$NON-NLS-1$
                    + params.getPathToRoot().getPath(), e);
        }
        Thread inProcessThread = null;
        FSDaemon daemon = null;
        // A daemon is started only when no active lock file exists and starting is allowed.
        // Otherwise the client connects to the daemon the lock file names, or none is created.
        if (lockFile == null && params.isAllowStart()) {
            if (params.isRunInProcess()) {
                daemon = startInProcess(params.getPathToRoot());
                if (daemon != null) {
                    lockFile = daemon.getLockFile();
                }
                inProcessThread = threads.get(params.getPathToRoot());
                // startInProcess puts this entry, and the daemon thread removes it when
                // fsd.start() returns. A missing entry therefore means the daemon has already
                // stopped.
                if (inProcessThread == null) {
                    throw new IllegalStateException("in-process FSDaemon failed too quickly"); //$NON-NLS-1$
                }
            } else {
                lockFile = startOutOfProcess(params.getPathToRoot(), params.getDaemonExecutable(), Arrays.asList(params.getExtraArguments()));
            }
        }
        if (lockFile == null)
            return null;
        String url;
        try {
            url = new URI("http", null, InetAddress.getByName(null).getHostAddress(), lockFile.getPort(), "/", null, null).toASCIIString(); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (UnknownHostException e) {
            throw new RestDiscoveryException(e);
        } catch (URISyntaxException e) {
            throw new RestDiscoveryException(e);
        }

        StatisticsRestParticipant srp = null;
        if (DEBUG_TIMING || params.isEnableStats()) {
            srp = new StatisticsRestParticipant();
        }
        // The thread entry is null for out-of-process daemons, so getInProcessServer returns null
        // for them.
        Client client = new Client(url, lockFile.getKey(), params.getPathToRoot(), lockFile.getPort(), srp, daemon, threads.get(params.getPathToRoot()));
        clients.put(params.pathToRoot, client);
        return client;
    }

    private ClientProxy connectToDaemon(DiscoveryParams params, final Client client) {
        RestInvocationHandler handler = new RestInvocationHandler(params.getType(), client.url, client.getClient());
        handler.addParticipant(new RestInvocationParticipant() {

            @Override
            public void preRequest(CallKey key, HttpMethod request) {
                // Every request carries the key from the lock file, the daemon's output or the
                // in-process daemon.
                request.addRequestHeader("X-Secret-Key", client.key); //$NON-NLS-1$
            }
        });
        handler.addParticipant(new ProgressRestParticipant());

        final File pathToRoot = params.getPathToRoot();
        // The array is copied, so later changes to the array held by params do not change which
        // calls end this client.
        final Method[] terminationMethods = new Method[params.getTerminationMethods().length];
        System.arraycopy(params.getTerminationMethods(), 0, terminationMethods, 0, terminationMethods.length);
        handler.addParticipant(new RestInvocationParticipant() {

            @Override
            public void postInvoke(CallKey key, Object proxy, Method method, Object[] args, Object returnValue, Throwable exception) {
                // Only a call that completed without an exception deregisters the client. A failed
                // termination call leaves it registered.
                if (exception == null) {
                    for (Method m : terminationMethods) {
                        if (m.equals(method)) {
                            // A termination method succeeded, so the daemon is gone
                            deregisterClient(pathToRoot);
                            return;
                        }
                    }
                }
            }
        });

        StatisticsRestParticipant srp = client.stats;
        if (srp != null)
            handler.addParticipant(srp);
        Object wrapped = java.lang.reflect.Proxy.newProxyInstance(params.getType().getClassLoader(), new Class[]{params.getType()}, handler);
        return client.addProxy(params.getType(), wrapped);
    }

    private FSDaemon startInProcess(final File pathToRoot) throws RestDiscoveryException {
        final FSDaemon fsd = new FSDaemon();
        final SnitchingLifecycleListener listener = new SnitchingLifecycleListener(pathToRoot);
        Thread t = new Thread(new Runnable() {

            public void run() {
                try {
                    fsd.addListener(listener);
                    // Once start returns or throws, the daemon has finished. Its client is
                    // deregistered and its thread entry removed.
                    fsd.start();
                } finally {
                    deregisterClient(pathToRoot);
                    threads.remove(pathToRoot);
                }
            }
        });
        // The thread is recorded before it starts, so the worker's remove on exit always comes
        // after it, even when the daemon stops at once.
        threads.put(pathToRoot, t);
        // Holding the listener monitor before starting the thread means initialized() cannot set
        // hasStarted until waitForStart has checked the flag or released the monitor in wait, so
        // the start signal is never lost.
        synchronized (listener) {
            try {
                t.start();
                if (!listener.waitForStart(40000L)) {
                    throw new IllegalStateException("Waited for 40000ms, but FSDaemon failed to come up");
                }
            } catch (InterruptedException e1) {
                throw new RuntimeException("Unexpected interruption", e1);
            }
        }
        return fsd;
    }

    private FSDaemon.ILockFile startOutOfProcess(File pathToRoot, String executable, List<String> extraArgs) throws InterruptedException {
        List<String> argsToRun = new ArrayList<String>(4);
        argsToRun.add(executable);
        argsToRun.add("daemon"); //$NON-NLS-1$
        argsToRun.add("start"); //$NON-NLS-1$
        argsToRun.add(pathToRoot.getAbsolutePath());
        argsToRun.addAll(extraArgs);

        Map<String, Pattern> patterns = new HashMap<String, Pattern>();
        // These are matched against single lines of the daemon's output, such as "Port: 4321". The
        // key may contain only digits and uppercase A to F.
        patterns.put("port", Pattern.compile("Port: (\\d+)", Pattern.MULTILINE)); //$NON-NLS-1$ //$NON-NLS-2$
        patterns.put("key", Pattern.compile("Key: ([0-9A-F]+)", Pattern.MULTILINE)); //$NON-NLS-1$ //$NON-NLS-2$   
        ProcessBuilder pb = new ProcessBuilder(argsToRun);
        Process process = null;
        try {
            process = pb.start();
        } catch (IOException e) {
            throw new RuntimeException("Unable to start client", e); //$NON-NLS-1$
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ExpectReader reader = new ExpectReader(process.getInputStream(), out, patterns);
        // This waits at most 20 s for both values. The process keeps running, and the reader
        // thread is not stopped.
        reader.join(20000L);
        // The daemon runs on by itself: its pipes are closed, so that no handle is left open and
        // what it writes later cannot fill a pipe that nobody reads.
        try {
            process.getOutputStream().close();
            process.getInputStream().close();
            process.getErrorStream().close();
        } catch (IOException e) {
            throw new RestDiscoveryException(e);
        }
        if (reader.getValue("port") == null || reader.getValue("key") == null) { //$NON-NLS-1$ //$NON-NLS-2$
            throw new RestDiscoveryException("Daemon output did not include coordinates", reader.getError()); //$NON-NLS-1$
        }
        // Values are read from the reader on every call.
        return new FSDaemon.ILockFile() {
            public int getPort() {
                return Integer.parseInt(reader.getValue("port"));
            }

            public String getKey() {
                return reader.getValue("key");
            }
        };
    }

    private static class ExpectReader implements Runnable {
        final InputStream in;
        final ByteArrayOutputStream out;
        final Map<String, Pattern> expected;
        final Map<String, String> values = new HashMap<String, String>();
        final List<String> unmatchedKeys;
        IOException error;

        protected ExpectReader(InputStream in, ByteArrayOutputStream out, Map<String, Pattern> expected) {
            this.in = in;
            this.out = out;
            this.expected = expected;
            // This is a separate list, so removing matched keys leaves expected unchanged.
            this.unmatchedKeys = new ArrayList<String>(expected.size());
            this.unmatchedKeys.addAll(expected.keySet());
        }

        public void run() {
            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            // Each line is tested only against keys that are still unmatched, so the first match
            // for a key wins. Reading stops at end of stream, at an IOException (recorded in
            // error), or once every key has matched, leaving the rest of the output unread.
            while ((line = readLine(reader)) != null) {
                for (Iterator<String> i = unmatchedKeys.iterator(); i.hasNext();) {
                    String key = i.next();
                    Pattern p = expected.get(key);
                    Matcher m = p.matcher(line);
                    if (m.find()) {
                        values.put(key, m.group(1));
                        i.remove();
                    }
                }
                if (unmatchedKeys.size() == 0) {
                    // Done
                    synchronized (this) {
                        this.notifyAll();
                    }
                    return;
                }
            }
            // At the end of the output the waiter need not wait out its timeout.
            synchronized (this) {
                this.notifyAll();
            }
        }

        private String readLine(BufferedReader reader) {
            try {
                return reader.readLine();
            } catch (IOException e) {
                error = e;
                return null;
            }
        }

        public IOException getError() {
            return error;
        }

        public String getValue(String key) {
            return values.get(key);
        }

        /**
         * Returns as soon as all keys have matched or the timeout elapses, whichever comes first.
         * A timeout of 0 waits with no limit.
         */
        public void join(long timeout) throws InterruptedException {
            Thread t = new Thread(this);
            synchronized (this) {
                t.start();
                if (unmatchedKeys.size() == 0)
                    return;
                wait(timeout);
            }
        }
    }
}
