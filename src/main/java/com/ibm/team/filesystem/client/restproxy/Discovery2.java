/*
 * Finds or starts a filesystem daemon and hands out dynamic proxies whose calls travel over HTTP
 * to it. resolve validates DiscoveryParams and looks for a registry entry by port, then by sandbox
 * root, then any entry. Failing that, it starts a daemon either on a worker thread in this JVM or
 * as a child process whose printed port and key are parsed. connectToDaemon then reuses or creates
 * one FSDProxies group per daemon key and port, which holds the shared connection pool,
 * notification channel and optional statistics, and wraps a RestInvocationHandler in a
 * java.lang.reflect.Proxy. The proxies map is guarded by its own monitor, and lifecycle events
 * from in-process daemons mark groups as closed and shut their pools down.
 */
package com.ibm.team.filesystem.client.restproxy;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.daemon.events.IHttpServerEvent;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEvent;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEventListener;
import com.ibm.team.filesystem.client.internal.PlatformDetector;
import com.ibm.team.filesystem.client.internal.daemon.FSDaemon;
import com.ibm.team.filesystem.client.internal.daemon.trace.DaemonTracer;
import com.ibm.team.filesystem.client.internal.daemon.trace.RotatingDaemonTracer;
import com.ibm.team.filesystem.client.internal.marshalling.EObjectJSONDeserializer;
import com.ibm.team.filesystem.client.internal.marshalling.ParameterWrapperSerializer;
import com.ibm.team.filesystem.client.internal.utils.IDaemonRegistry;
import com.ibm.team.filesystem.client.internal.utils.IPermissionUtil;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestBindingFailureException;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestCanonicalizationException;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestDiscoveryException;
import com.ibm.team.filesystem.client.restproxy.notification.ClientNotificationChannel;
import com.ibm.team.filesystem.client.restproxy.notification.ProgressNotificationParm;
import com.ibm.team.repository.client.IStatistics;
import com.ibm.team.repository.common.serialize.internal.IJSONDeserializationParticipant;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;

/**
 * This is more a manager class than anything else. It handles all the creation
 * of proxies given the specified parameters. Many calls to this class will result in
 * proxies that share the same URL. 
 */
public class Discovery2 {
	private static final String DEBUG_TIMING_PROPERTY = "com.ibm.team.filesystem.client/debug/timing"; //$NON-NLS-1$
	/**
	 * Read once when the class loads. When true, every newly created proxy group gets a
	 * StatisticsRestParticipant, as if setEnableStats(true) had been passed.
	 */
	public static final boolean DEBUG_TIMING = "true".equalsIgnoreCase(Platform.getDebugOption(DEBUG_TIMING_PROPERTY)); //$NON-NLS-1$
	
	/**
	 * The only instance, since the constructor is private; all resolve calls share its proxies and
	 * threads maps.
	 */
	public static final Discovery2 RESOLVER = new Discovery2();
	/**
	 * Zero means no socket timeout is set on the invocation parameters; connectToDaemon compares
	 * against this value to leave the handler's default in place.
	 */
	private static final int DEFAULT_INVOCATION_TIMEOUT = 0;

	private Discovery2() {
		//Singleton
	}
	
	/**
	 * Common base for the failures that secure raises while preparing the registry location, so
	 * callers can catch all three causes with one type.
	 */
	public static abstract class RegistrySecurityException extends RestDiscoveryException {
		public RegistrySecurityException(Exception e) {
			super(e);
		}
	}
	
	public static class CanonicalizationRegistrySecurityException extends RegistrySecurityException {
		protected CanonicalizationRegistrySecurityException(IOException e) {
			super(e);
		}
	}
	
	public static class PermissionUtilsRegistrySecurityException extends RegistrySecurityException {
		public PermissionUtilsRegistrySecurityException(IPermissionUtil.PermissionUtilsException e) {
			super(e);
		}
	}
	
	public static class SecureInterruptedRegistrySecurityException extends RegistrySecurityException {
		public SecureInterruptedRegistrySecurityException(InterruptedException e) {
			super(e);
		}
	}
	
	/**
	 * Settings for the rotating request tracer, used instead of a single log file; the setters
	 * return this so calls can be chained.
	 */
	public static class AutoTracingParams {
		private File logDirectory = null;
		private long maxSizeForLog;
		private long maxSizeBeforeDeletion;
		private boolean shouldCompress;
		
		public AutoTracingParams(File logDir, long maxSizeForLog, long maxSizeBeforeDeletion, boolean shouldCompress) {
			this.logDirectory = logDir;
			this.maxSizeForLog = maxSizeForLog;
			this.maxSizeBeforeDeletion = maxSizeBeforeDeletion;
			this.shouldCompress = shouldCompress;
		}
		
		public AutoTracingParams setMaxSizeOfRotatedLogs(long bytes) {
			this.maxSizeBeforeDeletion = bytes;
			return this;
		}
		
		public long getMaxSizeOfRotatedLogs() {
			return maxSizeBeforeDeletion;
		}
		
		public AutoTracingParams setCompressRotatedLogs(boolean shouldCompress) {
			this.shouldCompress = shouldCompress;
			return this;
		}
		
		public boolean getCompressRotatedLogs() {
			return this.shouldCompress;
		}
		
		public AutoTracingParams setMaxSizeForLog(long bytes) {
			this.maxSizeForLog = bytes;
			return this;
		}
		
		public long getMaxSizeForLog() {
			return maxSizeForLog;
		}
		
		public AutoTracingParams setLogDirectory(File directory) {
			this.logDirectory = directory;
			return this;
		}
		
		public File getLogDirectory() {
			return this.logDirectory;
		}
		
		/**
		 * Builds a new RotatingDaemonTracer on each call. Any exception during construction yields
		 * null, which DiscoveryParams.getLogger passes on and startInProcess treats as no tracing.
		 */
		public ILightweightEventListener<ILightweightEvent> getLogger() {
			try {
				return new RotatingDaemonTracer(this, logDirectory);
			} catch (Exception e) {
				return null;
			}
		}
	}
	
	/**
	 * Builder of options for resolve, in which every setter returns this. Discovery2 reads several
	 * package-private fields directly rather than through getters, and verify must pass before any
	 * lookup or start is attempted.
	 */
	public static class DiscoveryParams {
		/**
		 * The identifier that the client will attempt to start (if it hasn't already started).
		 */
		public static final String DEFAULT_EXECUTABLE = "scm";
		/**
		 * Marks a port that was not given; findEntryFor skips its port search when it sees this
		 * value.
		 */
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
		boolean acceptAny = false;
		DaemonRegistry registry = null;
		File log = null;
		IJSONDeserializationParticipant deserializationParticipant = null;
		int invocationTimeout = DEFAULT_INVOCATION_TIMEOUT;
		private AutoTracingParams autoTraceParams;
		IPermissionUtil permUtils;
		private PlatformDetector.LauncherType launcherType;
		
		/**
		 * Listeners handed to an in-process daemon before it starts; verify rejects them for
		 * out-of-process daemons.
		 */
		LinkedList<ILightweightEventListener<IHttpServerEvent>>  initialListeners = new LinkedList<ILightweightEventListener<IHttpServerEvent>>();
		/**
		 * Milliseconds, so 40 * 1000 is 40000 ms. Used both when waiting for the in-process start
		 * event and when reading the child process output.
		 */
		long startTimeout = 40 * 1000; // how long to wait for the server to start
		/**
		 * -1 means no port is requested: startInProcess leaves the daemon's own port and
		 * startOutOfProcess omits --port.
		 */
		private int startPort = -1;
		
		public DiscoveryParams() {
			//Initialized elsewhere
		}
		
		/**
		 * Parameters for connecting to an already registered daemon. The port makes findEntryFor
		 * match this entry, and starting is turned off, so resolve never launches a new daemon.
		 */
		public DiscoveryParams(DaemonRegistry reg, IDaemonRegistry.IRegistryEntry entry) {
			setPort(entry.getPort());
			setAllowStart(false);
			setDaemonRegistry(reg);
		}

		public Class<?> getInterface() {
			return type;
		}
		
		public DiscoveryParams setInterface(Class<?> newClass) {
			this.type = newClass;
			return this;
		}
		public File getPathToRoot() {
			return pathToRoot;
		}
		public DiscoveryParams setPathToRoot(File newPathToRoot) {
			this.pathToRoot = newPathToRoot;
			return this;
		}
		public boolean isRunInProcess() {
			return runInProcess;
		}
		public DiscoveryParams setRunInProcess(boolean newRunInProcess) {
			this.runInProcess = newRunInProcess;
			return this;
		}
		public boolean isAllowStart() {
			return allowStart;
		}
		public DiscoveryParams setAllowStart(boolean newAllowStart) {
			this.allowStart = newAllowStart;
			return this;
		}
		public boolean isEnableStats() {
			return enableStats;
		}
		public DiscoveryParams setEnableStats(boolean newEnableStats) {
			this.enableStats = newEnableStats;
			return this;
		}
		public String getDaemonExecutable() {
			return daemonExecutable;
		}
		public DiscoveryParams setDaemonExecutable(String newDaemonExecutable) {
			this.daemonExecutable = newDaemonExecutable;
			return this;
		}
		public Class<?> getType() {
			return type;
		}

		public DiscoveryParams setExtraArguments(String...args) {
			this.extraArgs = args;
			return this;
		}
		
		public String[] getExtraArguments() {
			return this.extraArgs;
		}

		public DiscoveryParams setPort(int p) {
			this.port = p;
			return this;
		}
		
		public int getPort() {
			return port;
		}

		/**
		 * Sets the port that is <em>requested to start a daemon</em>
		 * @param p the port requested to start a daemon
		 * @return this parameter blob
		 */
		public DiscoveryParams setStartPort(int p) {
			startPort = p;
			return this;
		}
		
		public int getStartPort() {
			return startPort;
		}
		
		public DiscoveryParams setAcceptAny(boolean b) {
			acceptAny = b;
			return this;
		}
		
		public boolean getAcceptAny() {
			return acceptAny;
		}
		
		public DiscoveryParams setDaemonRegistry(DaemonRegistry registry) {
			this.registry = registry;
			return this;
		}
		
		/**
		 * The specified daemon registry or null, if unspecified.
		 */
		public DaemonRegistry getDaemonRegistry() {
			return registry;
		}
		
		public DiscoveryParams setLogFile(File f) {
			this.log = f;
			return this;
		}
		
		public File getLogFile() {
			return log;
		}
		
		public DiscoveryParams setAutoTraceParams(AutoTracingParams autoTraceParams) {
			this.autoTraceParams = autoTraceParams;
			return this;
		}
		
		public long getStartTimeout() {
			return startTimeout;
		}
		
		/**
		 * Set the maximum amount of time that the requester will wait in order
		 * to establish a connection with the launched daemon.  
		 * @param startTimeout the timeout in milliseconds
		 * @return this parameter blob
		 */
		public DiscoveryParams setStartTimeout(long startTimeout) {
			this.startTimeout = startTimeout;
			return this;
		}
		
		public DiscoveryParams addServerListener(ILightweightEventListener<IHttpServerEvent> l) {
			this.initialListeners.add(l);
			return this;
		}
		
		public DiscoveryParams setJSONDeserializationParticipant(IJSONDeserializationParticipant part) {
			deserializationParticipant = part;
			return this;
		}
		
		public int getInvocationTimeout() {
			return invocationTimeout;
		}
		
		public DiscoveryParams setInvocationTimeout(int timeout) {
			this.invocationTimeout = timeout;
			return this;
		}
		
		public DiscoveryParams setPermissionUtils(IPermissionUtil utils) {
			this.permUtils = utils;
			return this;
		}
		
		public DiscoveryParams setLauncherType(PlatformDetector.LauncherType launcherType) {
			this.launcherType = launcherType;
			return this;
		}
		
		public PlatformDetector.LauncherType getLauncherType() {
			return launcherType;
		}
		
		/**
		 * Checks option combinations before resolve does any work and throws
		 * IllegalArgumentException on the first rule broken. For example, a default
		 * DiscoveryParams with only an interface set fails the check that needs pathToRoot, port
		 * or allowStart.
		 */
		protected void verify() {
			if (type == null) {
				throw new IllegalArgumentException("Cannot create a new proxy without a type"); //$NON-NLS-1$
			}
			// This must be either a root, a port to find, or a new daemon
			if (!allowStart && startPort != -1) {
				throw new IllegalArgumentException("May only specify startPort when starting a new daemon.");
			}
			if (pathToRoot == null && port == UNKNOWN_PORT && !allowStart) {
				throw new IllegalArgumentException( "One of the following must be set: pathToRoot, port, allowStart" ); //$NON-NLS-1$
			}
			// In process, extra arguments must be a non-null empty array, because they only reach
			// the command line built by startOutOfProcess.
			if (runInProcess && (extraArgs == null || extraArgs.length != 0)) {
				throw new IllegalArgumentException("May only specify extra arguments when running out of process"); //$NON-NLS-1$
			}
			if (runInProcess && ! DEFAULT_EXECUTABLE.equals(daemonExecutable) ) {
				throw new IllegalArgumentException( "May not specify external executable when running in process" ); //$NON-NLS-1$
			}
			// A plain log file and rotating auto trace exclude each other, since getLogger
			// installs only one tracer.
			if (getLogFile() != null && autoTraceParams != null) {
				throw new IllegalArgumentException("Only one logger type may be specified");
			}
			if (getLogFile() != null && !runInProcess) {
				throw new IllegalArgumentException("A log can only be opened on in-process daemons");
			}
			if (!runInProcess && initialListeners.size() > 0) {
				throw new IllegalArgumentException("Cannot add initial listeners to an out-of-process daemon");
			}
			if (!runInProcess && permUtils != null) {
				throw new IllegalArgumentException("Protect command may only be specified for in-process daemons");
			}
			// Negative values are refused; 0 keeps the default, matching
			// DEFAULT_INVOCATION_TIMEOUT.
			if (invocationTimeout < 0) {
				throw new IllegalArgumentException("invocationTimeout may not be negative. Use 0 for infinitiy. Value: " + invocationTimeout);
			}
		}
		
		/**
		 * Returns a DaemonTracer writing to the log file if one is set, otherwise the auto trace
		 * logger, otherwise null; verify ensures that at most one of the two is set.
		 */
		private ILightweightEventListener<ILightweightEvent> getLogger() {
			if (getLogFile() != null) {
				return new DaemonTracer(getLogFile()); 
			}

			if (autoTraceParams != null) {
				return autoTraceParams.getLogger();
			}
			return null;
		}
	}
	
	/**
	 * An IDaemonHandle implementation bound to a daemon url and registry. Instances of this
	 * class keep track of which proxies have originated from this daemon.
	 */
	private static class FSDProxies implements IDaemonHandle {
		private final DaemonData daemonInfo;
		private final HttpClientWrapper connectionPool;
		private final ClientNotificationChannel channel;
		private final StatisticsRestParticipant srp;
		/**
		 * Volatile because the shutdown event sets it on the daemon's thread while find and the
		 * assert in connectToDaemon read it on other threads.
		 */
		private volatile boolean isAcceptingConnections = true;
		
		/**
		 * Every proxy handed out for this daemon, compared by identity in hasProxy; entries are
		 * only ever added.
		 */
		private final LinkedList<Object> proxyObjects = new LinkedList<Object>();


		public FSDProxies(DaemonData daemonInfo, StatisticsRestParticipant srp) {
			this.daemonInfo = daemonInfo;
			this.connectionPool = createConnectionPool();
			this.srp = srp;
			// The channel uses the same URL, key and pool as the proxies, and progress
			// notifications are mapped to ProgressNotificationParm.
			this.channel = new ClientNotificationChannel(getUrl(), daemonInfo.key, connectionPool);
			channel.addType(ProgressNotificationParm.TYPE, ProgressNotificationParm.class);
		}



		public HttpClientWrapper getHttpClient() {
			return connectionPool;
		}

		/**
		 * Both the total and per-route limits are Integer.MAX_VALUE, so the pool itself never
		 * makes a proxy call wait for a free connection.
		 */
		private HttpClientWrapper createConnectionPool() {
			PoolingHttpClientConnectionManager connectionManager = 
					new PoolingHttpClientConnectionManager();
			connectionManager.setMaxTotal(Integer.MAX_VALUE);
			connectionManager.setDefaultMaxPerRoute(Integer.MAX_VALUE);
			return new HttpClientWrapper(connectionManager);
		}

		private void addProxy(Object wrapped) {
			proxyObjects.add(wrapped);
		}
		
		/**
		 * Called when the daemon's worker thread ends; it shuts down the pool shared by every
		 * proxy of this group.
		 */
		private void cleanup() {
			getHttpClient().shutdown();
		}
		
		/**
		 * Identity comparison, because calling equals on a java.lang.reflect.Proxy would be
		 * forwarded to its invocation handler.
		 */
		private boolean hasProxy(Object proxy) {
			for (Object o : proxyObjects) {
				if (o == proxy) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public void join() throws InterruptedException {
			// Only groups made from an in-process start carry a thread. A group built from a
			// registry entry or a child process has none and cannot be joined.
			if (daemonInfo.inProcessThread == null) throw new IllegalStateException("Daemon must be in-memory to join"); //$NON-NLS-1$
			daemonInfo.inProcessThread.join();
		}

		@Override
		public FSDaemon getInProcessServer() {
			return daemonInfo.daemon;
		}

		public String getKey() {
			return daemonInfo.key;
		}
		
		public int getPort() {
			return daemonInfo.port;
		}

		@Override
		public IClientNotificationChannel getNotificationChannel() {
			return channel;
		}

		@Override
		public String getUrl() {
			try {
				return new URI("http", null, InetAddress.getByName(null).getHostAddress(), getPort(), "/", null, null).toASCIIString(); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (UnknownHostException e) {
				throw new RestDiscoveryException(e);
			} catch (URISyntaxException e) {
				throw new RestDiscoveryException(e);
			}
		}

		@Override
		public void shutdown() throws InterruptedException {
			// Has effect only for an in-process daemon: it stops the daemon and then waits for its
			// worker thread to end.
			FSDaemon daemon = getInProcessServer();
			if (daemon==null) return;
			daemon.stop();
			try { // wait to "join" this server
				this.join();
			} catch (IllegalArgumentException e) {
			}
		}

		@Override
		public IDaemonRegistry getRegistry() {
			return daemonInfo.registry;
		}
		
		public boolean isAcceptingConnections() {
			return isAcceptingConnections;
		}
		
		/**
		 * Set from the daemon's shutdown event; after that, find ignores this group, while
		 * findStatistics still searches it.
		 */
		private void noLongerAcceptingConnections() {
			isAcceptingConnections = false;
		}
	}
	
	/**
	 * The proxy groups, keyed by the daemon they connect to.
	 */
	private final Map<DaemonData, FSDProxies> proxies = new HashMap<DaemonData, FSDProxies>();
	
	/**
	 * Contains the mapping of in-process daemons to any thread used to run them.
	 */
	private final Map<FSDaemon, Thread> threads = new ConcurrentHashMap<FSDaemon, Thread>();


	/**
	 * Blocking call. Finds the requested daemon (or starts one, if allowed) and then
	 * creates a proxy of the requested type connected to it.
	 * @throws FileSystemException 
	 */
	public <T> T resolve(DiscoveryParams params, IProgressMonitor progress) throws FileSystemException {
		// Fails fast on bad parameters before any registry I/O.
		params.verify();
		// Five units: one for the registry lookup and one for a possible start, after which the
		// rest is reset to three, of which connecting takes two.
		SubMonitor monitor = SubMonitor.convert(progress, 4+1);
		
		
		try {
			// The lookup runs outside the proxies lock, so slow registry reads do not block find
			// or the shutdown handling.
			IDaemonRegistry.IRegistryEntry entry = findEntryFor(params, monitor.newChild(1));
			DaemonData daemonInfo = null;
			// This must be synchronized on proxies as connectToDaemon adds items into the proxies
			// map that must be updated atomically
			synchronized (proxies) {
				// No matching entry, so a daemon is started if allowed. Null means starting was
				// not allowed, and the caller gets null instead of a proxy.
				if (entry == null) {
					daemonInfo = createDaemon(params, monitor.newChild(1));
					if (daemonInfo==null) 
						return null;
				} else {
					// An existing daemon is described only by registry, port and key; it has no
					// thread, so its handle cannot join.
					daemonInfo = new DaemonData( (DaemonRegistry) entry.getRegistry(), entry.getPort(), entry.getKey());
										
				}
				monitor.setWorkRemaining(3);
				return connectToDaemon( params, daemonInfo, monitor.newChild(2));
				
			}
		} catch (IOException e) {
			// Registry and process I/O failures are reported as FileSystemException.
			throw new FileSystemException(e);
		}
	}
	
	/**
	 * Uses the registry from the params, otherwise the shared DaemonRegistry instance.
	 */
	private IDaemonRegistry findRegistryFor(DiscoveryParams params) throws IOException {
		IDaemonRegistry registry = params.getDaemonRegistry();
		if (registry==null) registry = DaemonRegistry.getInstance();
		return registry;
	}

	/**
	 * Searches the listed daemons in three passes and returns the first hit: an exact port match,
	 * then an entry whose registered sandbox root equals pathToRoot, then, with acceptAny, the
	 * first entry in the collection's iteration order. Returns null when nothing matches, for
	 * example with acceptAny and an empty list.
	 */
	private IDaemonRegistry.IRegistryEntry findEntryFor(DiscoveryParams params, SubMonitor monitor) throws IOException {
		IDaemonRegistry registry = findRegistryFor(params);
		Collection<IDaemonRegistry.IRegistryEntry> entries = registry.listDaemons(monitor);
		
		// First, try to find a daemon by port
		if (params.getPort() != DiscoveryParams.UNKNOWN_PORT) {
			for (IDaemonRegistry.IRegistryEntry entry : entries) {
				if (params.getPort() == entry.getPort()) {
					return entry;
				}
			}
		}
		
		// Next, try to find a daemon by the sandbox
		if (params.getPathToRoot()!=null) {
			File path = params.getPathToRoot();
			for (IDaemonRegistry.IRegistryEntry entry : entries) {
				IDaemonRegistry.IDaemonSandbox[] registeredSandboxes = entry.getRegisteredSandboxes();
				for (IDaemonRegistry.IDaemonSandbox dsb : registeredSandboxes) {
					// File.equals compares abstract pathnames, so a relative or differently
					// spelled root does not match a registered one.
					if (path.equals( dsb.getSandboxRoot() )) {
						return entry;
					}
				}
			}
		}
		
		// Otherwise, accept any registered daemon if allowed
		if (params.acceptAny && entries.size() > 0) {
			return entries.iterator().next();
		}
		
		// We could not find an appropriate entry 
		return null;
	}

	/**
	 * Identity of a daemon for the proxies map. Only key and port take part in equals and
	 * hashCode, so the data from an in-process start and a later registry entry for the same
	 * daemon select the same proxy group.
	 */
	private static class DaemonData {
		private final Thread inProcessThread;
		private final DaemonRegistry registry;
		private final FSDaemon daemon;
		private final int port;
		private final String key;
		
		

		/**
		 * For an in-process daemon; port and key are copied from the started daemon at this
		 * moment.
		 */
		public DaemonData(DaemonRegistry registry, Thread inProcessThread, FSDaemon daemon) {
			this.inProcessThread = inProcessThread;
			this.registry = registry;
			this.daemon = daemon;
			
			this.port = daemon.getPort();
			this.key = daemon.getKey();
		}
		
		public DaemonData(DaemonRegistry registry, int port, String key) {
			this.registry = registry;
			this.inProcessThread = null;
			this.daemon = null;

			this.port = port;
			this.key = key;
			
		}
		
		@Override
		public int hashCode() {
			// Consistent with equals, which uses the same two fields; key must be non-null or this
			// throws NullPointerException.
			return key.hashCode() ^ port;
		}
		
		/**
		 * Compares only the key and the port.
		 */
		@Override
		public boolean equals(Object o) {
			if (o==null || !(o instanceof DaemonData)) return false;
			DaemonData other = (DaemonData) o;
			if (key.equals(other.key) && port == other.port)
				return true;
			return false;
		}
	}

	/**
	 * Starts a new daemon if the params allow it.
	 * @return the data of the started daemon, or null if starting is not allowed
	 * @throws IOException 
	 * @throws IllegalStateException If an in-process daemon is started but leaves quickly
	 */
	private DaemonData createDaemon(DiscoveryParams params, SubMonitor monitor) throws IOException {
		// Returns null when allowStart is false, which resolve passes on to its caller.
		Thread inProcessThread = null;
		DaemonData daemonData = null;
		if (params.isAllowStart()) {
			if (params.isRunInProcess()) {
				FSDaemon daemon = startInProcess(params);
				inProcessThread = threads.get(daemon);
				// startInProcess registers the thread before starting it, and the daemon thread
				// removes itself in its finally block. A null here means the daemon had already
				// stopped.
				if (inProcessThread == null) {
					throw new IllegalStateException("in-process FSDaemon failed too quickly"); //$NON-NLS-1$
				}
				// The registry is taken from the daemon, which startInProcess set from the params
				// or from the shared instance.
				daemonData = new DaemonData(daemon.getDaemonRegistry(), inProcessThread, daemon);
			} else {
				FSDaemon.ILockFile lockFile;
				try {
					lockFile = startOutOfProcess(params);
				} catch (InterruptedException e) {
					// Interruption while reading the child's output is rethrown unchecked, since
					// resolve declares only FileSystemException.
					throw new IllegalStateException(e);
				}
				// The child reported its port and key; the registry is the one passed to it
				// through --config.
				daemonData = new DaemonData((DaemonRegistry) findRegistryFor(params), lockFile.getPort(), lockFile.getKey());
			}
		}
		return daemonData;
	}

	/**
	 * Configures an FSDaemon, runs start on a new thread and blocks until the daemon reports it is
	 * initialized, its start fails, or the start timeout passes. Failures on the worker are
	 * carried back through fsdException and rethrown here: a bind failure as
	 * RestBindingFailureException, anything else as RestDiscoveryException.
	 */
	private FSDaemon startInProcess(final DiscoveryParams params) throws RestDiscoveryException {
		final FSDaemon fsd = new FSDaemon();
		if (params.getStartPort()!=-1) {
			fsd.setPort(params.getStartPort());
		}
		if (params.getDaemonRegistry()==null) {
			try {
				fsd.setDaemonRegistry((DaemonRegistry) DaemonRegistry.getInstance());
			} catch (IOException e) {
				throw new RestCanonicalizationException(e);
			}
		} else {
			fsd.setDaemonRegistry(params.getDaemonRegistry());
		}
		
		if (params.getLauncherType() != null) {
			fsd.setLauncherType(params.getLauncherType());
		}
		
		// The registry location is prepared through permUtils before the daemon uses it.
		secure(params, fsd.getDaemonRegistry());
		
		
		// At most one tracer, either a plain log file or rotating traces, as verify enforces.
		ILightweightEventListener<ILightweightEvent> logger = params.getLogger();
		if (logger != null) {
			fsd.enableRequestTracing(logger);
		}
		if (params.initialListeners != null) {
			fsd.addInitialDaemonListeners(params.initialListeners);
		}

		// The worker adds the listener before calling start, so the initialized event cannot be
		// missed.
		final SnitchingLifecycleListener listener = new SnitchingLifecycleListener();
		// A one-element array, so the anonymous Runnable can hand its exception back to this
		// thread.
		final Exception[] fsdException = new Exception[1];
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				
				try {
					fsd.addListener(listener);
					fsd.start();
				} catch(Exception e) {
					// A failing start wakes the waiting thread at once instead of letting it sit
					// out the timeout; the error is checked after the wait.
					fsdException[0] = e;
					listener.cancelWait();
				} finally {
					// This runs on a normal stop and on a failed start alike. It shuts down the
					// connection pool of whatever proxy group is bound to this port. The port is
					// read from the location, as getPort() is -1 once start has cleaned up.
					deregisterClientAfterShutdown(fsd.getLockFile() == null ? -1 : fsd.getLockFile().getPort());
					threads.remove(fsd);
				}
			}
		});
		// The thread is registered before it starts, so the worker's remove on exit always comes
		// after it, even when the daemon stops at once.
		threads.put(fsd, t);
		// The lock is taken before the thread starts, so the worker's initialized or cancelWait
		// cannot notify until waitForStart is waiting or has already seen hasStarted.
		synchronized (listener) {
			try {
				t.start();
				// With the default of 40000 ms, a daemon that neither initializes nor fails in
				// that time leads to the IllegalStateException below.
				long WAIT_TIME = params.getStartTimeout();
				if (!listener.waitForStart(WAIT_TIME)) {
					throw new IllegalStateException("Waited for " + WAIT_TIME + "ms, but FSDaemon failed to come up"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch (InterruptedException e) {
				throw new RuntimeException("Unexpected interruption", e); //$NON-NLS-1$
			}
		}
		// Reached after cancelWait as well as after a normal start, so a recorded exception takes
		// precedence over returning the daemon.
		if (fsdException[0]!=null) {
			if (fsdException[0] instanceof FSDaemon.BindException) {
				throw new RestBindingFailureException(fsdException[0]);
			}
			throw new RestDiscoveryException("Exception while starting daemon", fsdException[0]); //$NON-NLS-1$
		}
		return fsd;
	}

	/**
	 * Does nothing without permUtils. Otherwise it creates the root for the canonical registry
	 * path through mkRoot and wraps each failure in its own RegistrySecurityException subclass.
	 */
	private void secure(DiscoveryParams params, DaemonRegistry daemonRegistry) throws RegistrySecurityException {
		if (params.permUtils==null) return;
		
		String targetPath;
		try {
			targetPath = daemonRegistry.getRegistryLocation().getCanonicalPath();
		} catch (IOException e) {
			throw new CanonicalizationRegistrySecurityException(e);
		}
		try {
			params.permUtils.mkRoot(targetPath);
		} catch (IPermissionUtil.PermissionUtilsException e) {
			throw new PermissionUtilsRegistrySecurityException(e);
		} catch (InterruptedException e) {
			throw new SecureInterruptedRegistrySecurityException(e);
		}
	}

	/**
	 * Launches the executable as a child process and waits for it to print its coordinates. With
	 * defaults the command is scm --config <registry path> daemon start, followed by the root and
	 * --port only when set, then any extra arguments.
	 */
	private FSDaemon.ILockFile startOutOfProcess(DiscoveryParams params) throws InterruptedException, IOException {
		List<String> argsToRun = new ArrayList<String>(4);
		argsToRun.add(params.getDaemonExecutable());
		DaemonRegistry daemonRegistry = params.getDaemonRegistry();
		if (daemonRegistry == null) {
			daemonRegistry = (DaemonRegistry) DaemonRegistry.getInstance();
		}
		argsToRun.add("--config"); //$NON-NLS-1$
		argsToRun.add(daemonRegistry.getRegistryLocation().getAbsolutePath());
		argsToRun.add("daemon"); //$NON-NLS-1$
		argsToRun.add("start"); //$NON-NLS-1$
		File pathToRoot = params.getPathToRoot();
		if (pathToRoot != null) {
			argsToRun.add(pathToRoot.getAbsolutePath());
		}
		if (params.getStartPort() != -1) {
			argsToRun.add("--port"); //$NON-NLS-1$
			argsToRun.add(Integer.toString(params.getStartPort()));
		}
		argsToRun.addAll(Arrays.asList(params.getExtraArguments()));

		final String PORT = "port"; //$NON-NLS-1$
		final String KEY = "key"; //$NON-NLS-1$
		
		// Group 1 of each pattern is the value ExpectReader stores under the map key: the decimal
		// port and the upper-case hexadecimal key.
		Map<String, Pattern> patterns = new HashMap<String, Pattern>();
		patterns.put(PORT, Pattern.compile("Port: (\\d+)", Pattern.MULTILINE)); //$NON-NLS-1$
		patterns.put(KEY, Pattern.compile("Key: ([0-9A-F]+)", Pattern.MULTILINE)); //$NON-NLS-1$
		
		ProcessBuilder pb = new ProcessBuilder(argsToRun);
		Process process = null;
		try {
			process = pb.start();
		} catch (IOException e) {
			// A launch failure becomes an unchecked exception rather than the declared
			// IOException.
			throw new RuntimeException("Unable to start client", e); //$NON-NLS-1$
		}

		final Process fprocess = process;
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ExpectReader  reader = new ExpectReader(process.getInputStream(), out, patterns);
		// Returns after the start timeout or as soon as both values are seen, whichever comes
		// first; the reader keeps a copy of every line it read for the error message.
		reader.join(params.getStartTimeout());
		
		String portString = reader.getValue(PORT);
		final String key = reader.getValue(KEY);
		// The daemon runs on by itself: its pipes are closed, so that no handle is left open and
		// what it writes later cannot fill a pipe that nobody reads.
		fprocess.getOutputStream().close();
		fprocess.getInputStream().close();
		fprocess.getErrorStream().close();
		// Missing port or key. exitValue throws while the process is still running, which leaves
		// -1, so the message reports an exit value only for a process that has ended.
		if (portString == null || key == null) {
			int exitValue = -1;
			try {
				exitValue = fprocess.exitValue();
			} catch (IllegalThreadStateException ex) {
				// process is alive, do nothing
			}
			if (exitValue != -1) {
				throw new IllegalStateException("Daemon output did not include coordinates. Process exit value: " + exitValue +" Output:\n"+reader.getRead()); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				throw new IllegalStateException("Daemon output did not include coordinates. Output:\n"+reader.getRead()); //$NON-NLS-1$
			}
		}
		
		final int port = Integer.parseInt(portString);
		
		// The parsed coordinates are wrapped in a minimal ILockFile for createDaemon.
		FSDaemon.ILockFile lockFile = new FSDaemon.ILockFile() {
			@Override
			public int getPort() {
				return port;
			}
			
			@Override
			public String getKey() {
				return key;
			}
		};
		return lockFile;
	}
	
	/**
	 * Bridges daemon lifecycle events to the thread waiting in startInProcess and to the proxy
	 * groups. Its monitor guards hasStarted. cancelWait also sets hasStarted so that a failed
	 * start ends the wait, and the caller tells the two cases apart through fsdException.
	 */
	private class SnitchingLifecycleListener implements ILightweightEventListener<ILightweightEvent> {
		
		private boolean hasStarted = false;

		public SnitchingLifecycleListener() {
			// empty
		}	
		
		public void cancelWait() {
			synchronized (this) {
				hasStarted = true;
				notifyAll();
			}
		}
		
		public void initialized(FSDaemon fsd) {
			synchronized (this) {
				hasStarted = true;
				notifyAll();
			}
		}

		/**
		 * Marks the group bound to the daemon's port as no longer accepting, under the proxies
		 * lock, then wakes any waiter. hasStarted is left unchanged, so a pending waitForStart
		 * keeps waiting.
		 */
		public void shutdown(FSDaemon fsd) {
			synchronized (proxies) {
				DaemonData data = findDaemonAt(fsd.getPort());
				FSDProxies proxyObjects = proxies.get(data);
				if (proxyObjects!=null) {
					proxyObjects.noLongerAcceptingConnections();
				}
			}
			synchronized (this) {
				notifyAll();
			}
		}

		/**
		 * 
		 * @param timeout 0 or positive milliseconds
		 * @return true if the server started before we gave up.
		 * @throws InterruptedException
		 */
		public boolean waitForStart(long timeout) throws InterruptedException {
			// stoppingTime is fixed once, so early wakeups shorten the remaining wait: with 40000
			// ms and a wakeup after 10000 ms, the next wait is about 30000 ms. A timeout of 0
			// waits with no limit until hasStarted is set.
			synchronized (this) {
				long stoppingTime = System.currentTimeMillis() + timeout;
				if (hasStarted) {
					return true;
				}
				while (true) {
					this.wait(timeout);
					if (hasStarted) {
						return true;
					}
					if (timeout == 0) {
						continue;
					}
					timeout = stoppingTime - System.currentTimeMillis();
					if (timeout <= 0) {
						return false;
					}
				}
			}
		}

		@Override
		public void handleEvent(ILightweightEvent event) {
			// Other event types are ignored.
			if (event instanceof FSDaemon.IInitializedEvent) {
				initialized(((FSDaemon.IInitializedEvent)event).getDaemon());
			} else if (event instanceof FSDaemon.IShutdownEvent) {
				shutdown(((FSDaemon.IShutdownEvent)event).getDaemon());
			}
		}
		
	}
	
	/**
	 * Creates (or reuses) the connection pool for the daemon and returns a new proxy on it.
	 * 
	 * @param params
	 * @param monitor
	 */
	@SuppressWarnings("unchecked")
	private <T> T connectToDaemon(DiscoveryParams params, final DaemonData daemonInfo, SubMonitor monitor) {
		// Runs under the proxies lock taken in resolve, so this get and put pair cannot create two
		// groups for one daemon. Statistics are decided only when the group is created; later
		// calls for the same daemon reuse whatever the first call chose.
		FSDProxies proxyGroup = proxies.get(daemonInfo);
		if (proxyGroup == null) {
			StatisticsRestParticipant srp = null;
			if (DEBUG_TIMING || params.isEnableStats()) {
				srp = new StatisticsRestParticipant();
			}
			proxyGroup = new FSDProxies(daemonInfo, srp);
			proxies.put(daemonInfo, proxyGroup);
		}
		// Only checked when assertions are enabled.
		assert proxyGroup.isAcceptingConnections();
		
		RestInvocationHandler.InvocationParameters ip = new RestInvocationHandler.InvocationParameters();
		if (params.getInvocationTimeout() != DEFAULT_INVOCATION_TIMEOUT) {
			ip.setSocketTimeout(params.getInvocationTimeout());
		}
		
		RestInvocationHandler handler = new RestInvocationHandler(
				params.getType(), 
				proxyGroup.getUrl(),
				proxyGroup.getHttpClient(),
				new ParameterWrapperSerializer(), 
				new EObjectJSONDeserializer(), ip);
		// Every request carries the daemon's key in the X-Secret-Key header.
		handler.addParticipant(new RestInvocationParticipant() {
			@Override
			public void preRequest(RestInvocationParticipant.CallKey key, HttpUriRequest request) {
				request.addHeader("X-Secret-Key", daemonInfo.key); //$NON-NLS-1$
			}
		});
		
		if (params.deserializationParticipant != null) {
			handler.setDeserializationParticipant(params.deserializationParticipant);
		}
		
		handler.addParticipant(new ProgressRestParticipant());

		// The same participant instance is added to every proxy of the group, and it is the object
		// findStatistics reads.
		StatisticsRestParticipant srp = proxyGroup.srp;
		
		if (srp != null) {
			handler.addParticipant(srp);
		}
		
		
		handler.setNotificationChannel(proxyGroup.channel);
	
		// The interface's own class loader defines the proxy class, and every call on the proxy
		// goes to handler.
		Object wrapped = Proxy.newProxyInstance(
				params.getType().getClassLoader(), 
				new Class[] {params.getType()},
				handler);
		
		// Recorded so that find, findStatistics and joinInProcess can map the proxy back to this
		// group.
		proxyGroup.addProxy(wrapped);
		return (T) wrapped;
	}

	/**
	 * Shuts down the connection pool of the daemon at this port.
	 * @param port
	 */
	private void deregisterClientAfterShutdown(int port) {
		// Called from the in-process worker thread as it ends. Port -1, used when there is no lock
		// file, finds no group unless one was stored with that port.
		synchronized (proxies) {
			// find the daemon in proxies with this port
			DaemonData data = findDaemonAt(port);
			if (data == null)
				return;

			FSDProxies proxyObjects = proxies.get(data);
			proxyObjects.cleanup();
		}
	}

	private DaemonData findDaemonAt(int port) {
		// Linear search that returns the first key with this port. The monitor is reentrant, so
		// callers that already hold it may call this.
		synchronized (proxies) {
			for (DaemonData data : proxies.keySet()) {
				if(data.port == port) {
					return data;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the handle of the accepting daemon that created the given proxy, or null.
	 */
	public IDaemonHandle find(Object proxy) {
		// Groups of daemons that have sent their shutdown event are skipped, so a proxy of a
		// stopped in-process daemon yields null.
		synchronized (proxies) {
			for (FSDProxies group : proxies.values()) {
				if (group.isAcceptingConnections()&& group.hasProxy(proxy)) 
					return group;
			}
		}
		return null;
	}
	
	/**
	 * Returns statistical information about the daemon that hosts the specified
	 * object.
	 */
	public IStatistics findStatistics(Object proxy) {
		// Unlike find, this does not check isAcceptingConnections. It returns null when the group
		// has no statistics participant or no group holds the proxy.
		synchronized(proxies) {
			for (FSDProxies group : proxies.values()) {
				if (group.hasProxy(proxy)) {
					if (group != null && group.srp != null) {
						return group.srp.getStatistics();
					}
					return null;
				}
			}
		}
		return null;
	}
	
	/**
	 * Call <code>join</code> on the in-process daemon that runs this transactional interface
	 * @throws InterruptedException 
	 * @throws IllegalArgumentException if no daemon is found for the object
	 */
	public void joinInProcess(Object o) throws InterruptedException {
		// Because find skips closed groups, this throws IllegalArgumentException once the daemon
		// has announced its shutdown.
		IDaemonHandle handle = find(o);
		if (handle == null) {
			throw new IllegalArgumentException("Could not find daemon."); //$NON-NLS-1$
		} 
		handle.join();
	}

	public Collection<FSDaemon> getInProcessDaemons() {
		// A copy, so callers can iterate while worker threads remove stopped daemons from the
		// concurrent map.
		HashSet<FSDaemon> daemons = new HashSet<FSDaemon>();
		daemons.addAll(threads.keySet());
		return daemons;
	}
	
	public boolean isRunningInEclipse() {
		// True if any in-process daemon still in threads reports the ECLIPSE launcher type.
		for (FSDaemon daemon : getInProcessDaemons())   {
			if (PlatformDetector.LauncherType.ECLIPSE == daemon.getLauncherType())  {
				return true;
			}
		}
		return false;
	}
	
	public boolean isRunningInCLI() {
		// Same search as isRunningInEclipse, for the CLI launcher type.
		for (FSDaemon daemon : getInProcessDaemons())   {
			if (PlatformDetector.LauncherType.CLI == daemon.getLauncherType())  {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Helper utility that reads a subprocess' output stream until all of the patterns are 
	 * matched.
	 */
	public static class ExpectReader implements Runnable {
		
		/**
		 * Each key of expected stays in unmatchedKeys until its pattern matches a line. values and
		 * readFromDaemon are filled under this object's monitor, which join also waits on.
		 */
		final InputStream in;
		final ByteArrayOutputStream out;
		final Map<String,Pattern> expected;
		final Map<String,String> values = new HashMap<String, String>();
		final List<String> unmatchedKeys;
		StringBuffer readFromDaemon = new StringBuffer(120);
		
		/**
		 * Set by readLine when reading fails; the read loop then ends as if the stream had closed.
		 */
		IOException error;
		
		public ExpectReader(InputStream in, ByteArrayOutputStream out,
				Map<String, Pattern> expected) {
			this.in = in;
			this.out = out;
			this.expected = expected;
			this.unmatchedKeys = new ArrayList<String>(expected.size());
			unmatchedKeys.addAll(expected.keySet());
		}
		
		@Override
		public void run() {
			String line;
			BufferedReader reader;
			try {
				// Decodes the output with the platform default charset.
				reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset().name()));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			while((line = readLine(reader))!=null) {
				synchronized (this) {
					readFromDaemon.append(line).append("\n");
					// Each unmatched pattern is tried against the line, and a key matched once is
					// removed and keeps its first value. For example, the line Port: 5000 stores
					// 5000 under port.
					Iterator<String> i = this.unmatchedKeys.iterator();
					while (i.hasNext()) {
						String key = i.next();
						Matcher m = expected.get(key).matcher(line);
						if (m.find()) {
							this.values.put(key, m.group(1));
							i.remove();
							continue;
						}
					}
					// Once every key is found, the reader stops consuming the stream and wakes
					// join.
					if (unmatchedKeys.size()==0) {
						this.notifyAll();
						break;
					}
				}
			}
			
		}
		
		private String readLine(BufferedReader reader) {
			String val = null;
			try {
				val = reader.readLine();
			} catch (IOException e) {
				error = e;
			}
			return val;
		}

		public IOException getError() {
			return error;
		}
		
		public String getValue(String key) {
			return values.get(key);
		}
		
		public String getRead() {
			synchronized (this) {
				return readFromDaemon.toString();
			}
		}
		
		/**
		 * Starts its own worker thread
		 * @param timeout
		 * @throws InterruptedException
		 */
		public void join(long timeout) throws InterruptedException {
			// The worker is started while this thread holds the monitor, so it cannot notify
			// before wait releases the monitor, and the wakeup is not lost. A single wait is made,
			// which returns on notify, on timeout or on a spurious wakeup; a timeout of 0 waits
			// without limit. If the stream ends before every pattern matches, no notify happens
			// and the caller waits out the full timeout.
			Thread t = new Thread(this);
			synchronized (this) {
				t.start();
				// True here only when no patterns were given, because the worker cannot enter its
				// synchronized block yet.
				if (unmatchedKeys.size()==0) {
					return;
				}
				this.wait(timeout);
			}
		}
	}
	
}
