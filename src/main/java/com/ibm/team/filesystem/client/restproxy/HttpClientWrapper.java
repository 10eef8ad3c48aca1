package com.ibm.team.filesystem.client.restproxy;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * Wraps an HTTP client that uses a given connection manager. <br/>
 * Releasing connections is the application's responsibility, the connection manager will not do this automatically. <br/>
 */
public class HttpClientWrapper
{

	private final HttpClientConnectionManager	     manager;
	private final CloseableHttpClient              client;
	/**
	 * One context is shared by every request made through this wrapper.
	 */
	private HttpContext                            httpContext;
	// beginRequest and endRequest are balanced already so direct use of the lock is not needed
	final ReentrantReadWriteLock	               lock;
	private volatile boolean		                 shutdown;

	/**
	 * Creates an HttpClientWrapper which will use the given HttpClientConnectionManager
	 * 
	 * @param manager the possibly shared connection manager to use
	 */
	public HttpClientWrapper(HttpClientConnectionManager manager)
	{
		this.manager = manager;
		client = createHttpClient();

		httpContext = HttpClientContext.create();
		lock = new ReentrantReadWriteLock();
	}

	private CloseableHttpClient createHttpClient()
	{
		HttpClientBuilder builder = HttpClients.custom();
		builder.setConnectionManager(manager);
		// Never retry failed requests
		builder.setRetryHandler((exception, executionCount, context) -> false);
		return builder.build();
	}

	/**
	 * Executes the given request using HTTP Client, context, and the pool of connections WARNING: This function will block until either an internal failure
	 * has occurred or a response is received.
	 * @param request
	 *            The HTTP request to make
	 * @return a CloseableHttpResponse for handling
	 * @throws ClientProtocolException
	 *             A terminal exception relating to the message layer
	 * @throws IOException
	 *             A potentially non-terminal exception that isn't relating to the message layer (usually)
	 */
	public CloseableHttpResponse executeRequest(HttpUriRequest request) throws ClientProtocolException, IOException
	{
		return client.execute(request, httpContext);
	}

	/**
	 * @return true if this client has been shutdown
	 */
	public boolean isShutdown()
	{
		return shutdown;
	}
	
	/**
	 * Shutdown the client
	 */
	public void shutdown()
	{
		// Unlocked fast path. The flag is checked again under the write lock, so the manager is
		// shut down only once.
		if (shutdown)
			return;
		// Establish a write
		lock.writeLock().lock();
		try
		{
			if (shutdown)
				return;
			
			shutdown = true;
			
			// Kill the clients
			manager.shutdown();
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Attempts to establish a read request is in progress, preventing the HTTP client from being shutdown while it is in progress.
	 */
	public void beginRequest()
	{
		// This does not consult the shutdown flag, so a request can begin after shutdown has
		// completed.
		lock.readLock().lock();
	}
	
	/**
	 * Ends the current request (must end this request before starting a new request).
	 */
	public void endRequest()
	{
		// Must be called once per beginRequest, on the same thread. Releasing a read lock the
		// thread does not hold throws IllegalMonitorStateException.
		lock.readLock().unlock();
	}
}
