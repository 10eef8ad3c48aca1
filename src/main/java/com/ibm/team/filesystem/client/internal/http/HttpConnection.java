package com.ibm.team.filesystem.client.internal.http;

import com.ibm.team.filesystem.client.daemon.events.RequestEvent;
import com.ibm.team.filesystem.client.daemon.events.ResponseEvent;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.http.constants.HttpMethod;
import com.ibm.team.filesystem.client.internal.http.constants.ResponseCode;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedBufferedInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedBufferedOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

public class HttpConnection {
	
	/* this instance is never null */
	protected final HttpServer server;
	
	/* this instance is always open (non-blocking) */
	protected final SocketChannel socket;
	
	/* locking for reqs, resps and requests order */
	private final Object requestLock;
	
	/* list of requests that are not completely processed */
	private final LinkedList<HttpRequest>  reqs;	
	private final LinkedList<HttpResponse> resps;
	
	/* streams for read/write data (non-null) */
	protected final SocketInputStream  socketIn;
	protected final SocketOutputStream socketOut;
	
	/* streams for interfacing read/write data (non-null) */
	protected final InputStream  input;
	protected final OutputStream output;
	
	/* the key that references this connection in the server (can be null)
	 * all access to sKey must happen under a synchronized(keyLock)
	 * sKey can be modified elsewhere */
	protected final Object keyLock;
	protected SelectionKey sKey;

	/* true if EOF reached on read from the client */
	protected boolean reachedEOF;
	
	/* buffer to save input from the socket (non-null) */
	protected final ByteBuffer inputBuffer;
	
	/** lock for handling output exceptions */
	protected final Object writeLock;
	
	/* for writing to the socket (null if no write in process) */
	protected ByteBuffer outputBuffer;
	
	/* set on write error (and wake the writer) */
	protected IOException outputException;
	
	/* true if a read can be interrupted by the server shutting down */
	protected boolean allowIOInterrupt;
	
	/* log to use for errors while processing requests */
	private Log log;
	
	private IRequestParticipant connectParticipant;
	
	/**
	 * InputStream for reading from an HttpConnection's socket.
	 * Reads are put into a small buffer size that is reused.
	 * Access to the buffer is synchronized on the buffer itself.
	 */
	protected class SocketInputStream extends InputStream {
		@Override
		public int read() throws IOException {
			/** get data to return and return it */
			int result;
			synchronized(inputBuffer) {
				for (;;) {
					int size = inputBuffer.position();
					if (size != 0) {
						boolean hasRemaining = inputBuffer.hasRemaining();
						inputBuffer.flip();
						result = inputBuffer.get() & 0xFF;
						inputBuffer.compact();
						if (!hasRemaining && !reachedEOF) {
							/* buffer was full, so reading was stopped; re-enable it */
							break;
						}
						return result;
					} else if(reachedEOF) {
						return -1;
					} else if (allowIOInterrupt && server.shutdown)
						throw new SocketTimeoutException();
				
					try {
						/* wait for readSocket to put data in (or shutdown) */
						inputBuffer.wait();
					} catch (InterruptedException e) {
						IOException ioe = new IOException(e.getMessage());
						ioe.initCause(e);
						throw ioe;
					}
				}
			}
			addOpsToKey(SelectionKey.OP_READ);
			return result;
		}
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (b == null)
				throw new NullPointerException();
			if (off < 0 || off > b.length || len < 0 
					|| off + len > b.length || off + len < 0)
				throw new IndexOutOfBoundsException();
			if (len == 0)
				return 0;

			int result;
			synchronized(inputBuffer) {
				for (;;) {
					int size = inputBuffer.position();
					if (size != 0) {
						boolean hasRemaining = inputBuffer.hasRemaining();
						inputBuffer.flip();
						size = Math.min(size,len);
						inputBuffer.get(b,off,size);
						inputBuffer.compact();
						result = size;
						if (!hasRemaining && !reachedEOF) {
							/* buffer was full, so reading was stopped; re-enable it */
							break;
						}
						return result;
					} else if(reachedEOF) {
						return -1;
					} else if (allowIOInterrupt && server.shutdown)
						throw new SocketTimeoutException();
					
					try {
						/* wait for readSocket to put data in (or shutdown) */
						inputBuffer.wait();
					} catch (InterruptedException e) {
						IOException ioe = new IOException(e.getMessage());
						ioe.initCause(e);
						throw ioe;
					}
				}
			}
			addOpsToKey(SelectionKey.OP_READ);
			return result;
		}
		@Override
		public long skip(long n) throws IOException {
			if (n <= 0)
				return 0;
			long result;
			synchronized(inputBuffer) {
				for (;;) {
					int size = inputBuffer.position();
					if (size != 0) {
						boolean hasRemaining = inputBuffer.hasRemaining();
						if (size > n) {
							inputBuffer.flip();
							inputBuffer.position((int)n);
							inputBuffer.compact();
							result = n;
						} else {
							inputBuffer.clear();
							result = size;
						}
						if (!hasRemaining && !reachedEOF) {
							/* buffer was full, so reading was stopped; re-enable it */
							break;
						}
						return result;
					} else if(reachedEOF) {
						return 0;
					} else if (allowIOInterrupt && server.shutdown)
						throw new SocketTimeoutException();
					try {
						/* wait for readSocket to put data in (or shutdown) */
						inputBuffer.wait();
					} catch (InterruptedException e) {
						IOException ioe = new IOException(e.getMessage());
						ioe.initCause(e);
						throw ioe;
					}
				}
			}
			addOpsToKey(SelectionKey.OP_READ);
			return result;
		}
		@Override
		public int available() throws IOException {
			synchronized(inputBuffer) {
				return inputBuffer.position();
			}
		}
	}

	/**
	 * OutputStream for writing to an HttpConnection's socket.
	 * Data written to this stream is put into a temporary buffer
	 * for writing.
	 */
	protected class SocketOutputStream extends OutputStream {
		@Override
		public void write(int b) throws IOException {
			synchronized(writeLock) {
				outputBuffer = ByteBuffer.allocate(1);
				outputBuffer.put((byte)b);		
				outputBuffer.flip();
				
				addOpsToKey(SelectionKey.OP_WRITE);
				
				try {
					/* wait for the buffer to be written */
					do {
						writeLock.wait();
						if(outputException != null) {
							IOException ioe = new IOException(outputException.getMessage());
							ioe.initCause(outputException);
							throw ioe;
						}
					} while (outputBuffer != null);
				} catch (InterruptedException e) {
					IOException ioe = new IOException(e.getMessage());
					ioe.initCause(e);
					throw ioe;
				} finally {
					outputBuffer = null;
					outputException = null;
				}
			}
		}

		@Override
		public void write(byte[] b,int off,int len) throws IOException {
			if (b == null)
				throw new NullPointerException();
			if (off < 0 || off > b.length || len < 0 
					|| off + len > b.length || off + len < 0)
				throw new IndexOutOfBoundsException();
			if (len == 0)
				return;
			synchronized(writeLock) {
				outputBuffer = ByteBuffer.wrap(b,off,len);
				addOpsToKey(SelectionKey.OP_WRITE);
				
				try {
					/* wait for the buffer to be written */
					do {
						writeLock.wait();
						if(outputException != null) {
							IOException ioe = new IOException(outputException.getMessage());
							ioe.initCause(outputException);
							throw ioe;
						}
					} while (outputBuffer != null);
				} catch (InterruptedException e) {
					IOException ioe = new IOException(e.getMessage());
					ioe.initCause(e);
					throw ioe;
				} finally {
					outputBuffer = null;
					outputException = null;
				}
			}
		}
	}
	
	HttpConnection(HttpServer httpServer, SocketChannel channel) {
		server  = httpServer;
		socket  = channel;

		inputBuffer = ByteBuffer.allocate(8*1024);
		writeLock = new Object();
		
		keyLock = new Object();
		
		socketIn  = new SocketInputStream();
		socketOut = new SocketOutputStream();
		
		input  = new UnsynchronizedBufferedInputStream (socketIn, 8*1024);
		output = new UnsynchronizedBufferedOutputStream(socketOut,8*1024);
		
		reqs  = new LinkedList<HttpRequest>();
		resps = new LinkedList<HttpResponse>();
		
		requestLock = new Object();
		
		log = LoggingHelper.getLog(HttpConnection.class);
	}
	
	/** add ops to key (registering the connection) returning the key */
	protected SelectionKey addOpsToKey(int ops) throws IOException {
		synchronized(keyLock) {
			SelectionKey key = sKey;
			
			synchronized(server.selLock) {
				Selector sel = server.sel;
				sel.wakeup();
				if (key == null) {
					sKey = key = socket.register(sel,ops,this);
					if (isTraceEnabled()) {
						trace(NLS.bind("Creating key for {1} including operations {0}.", HttpServer.getOperationString(ops), this));
					}
					return key;
				}
				int current = key.interestOps();
				ops = current | ops;
				if (ops != current) {
					key.interestOps(ops);
					if (isTraceEnabled()) {
						trace(NLS.bind("Adding operations {0} to key for {1}.", HttpServer.getOperationString(ops), this));
					}
				}
				return key;
			}
		}
	}

	/** remove ops from key if it exists */
	protected void removeOpsFromKey(int ops) throws IOException {
		synchronized(keyLock) {
			SelectionKey key = sKey;
			if (key == null) {
				if (isTraceEnabled()) {
					trace(NLS.bind("Removing operations {0} for {1} skipped as key in null.", HttpServer.getOperationString(ops), this));
				}
				return;
			}
			int toSet = key.interestOps() & ~ops;
			key.interestOps(toSet);
			if (isTraceEnabled()) {
				trace(NLS.bind("Removing operations {0} from key for {1}.", HttpServer.getOperationString(ops), this)); 
			}
			return;
		}
	}

	/** reads data from the socket and notifies the socketInputStream of changes assumes (sKey != null) */
	protected void readSocket() throws IOException {
		synchronized(inputBuffer) {
			boolean stopReading; /* true if the key should stop waiting for read */
			
			synchronized (requestLock) {
				/* trying to read after close - this means we want to shutdown */
				if (sKey == null) {
					if (isTraceEnabled()) {
						trace(NLS.bind("Read from closed socket {0}", this));
					}
					return;
				}
				
				boolean wasEmpty = (inputBuffer.position() == 0);
				int result=-1;
				try {
					result = socket.read(inputBuffer);
				} catch(IOException e) {
					/* will result in a connection close if there are no more pending responses */
				}
				
				if (result == -1) {
					reachedEOF = true;
					if (isTraceEnabled()) {
						trace(NLS.bind("Socket {0} end of file reached {1} in readSocket", this, reachedEOF));
					}

					if (!reqs.isEmpty()) {
						/* we still might have data to push out */
						/* tell the outgoing streams that the client has closed */
						for (HttpResponse resp : resps) {
							IExternalManager man = resp.externalManager;
							if (man != null) {
								man.remoteClosed();
							}
						}
						stopReading = true; /* don't read any more data */
						if (isTraceEnabled()) {
							trace(NLS.bind("Socket {0} closed by client with {1} pending requests", this, reqs.size()));
						}
					} else { /* no more requests to finish sending */
						internalClose();
						stopReading = false;
						if (isTraceEnabled()) {
							trace(NLS.bind("Socket {0} closed by client with no pending requests", this));
						}
					}
				} else { /* new data has been put into the inputBuffer */
					stopReading = !inputBuffer.hasRemaining();
					if (isTraceEnabled()) {
						trace(NLS.bind("Data read from socket {0}. {1}.", this, stopReading ? "There is no more to read": "There is more to read"));
					}

					if (wasEmpty) {
						if (reqs.isEmpty() || reqs.getLast().finishedReading) {
							scheduleNextRequest();
							if (isTraceEnabled()) {
								trace(NLS.bind("Next request scheduled for socket {0}.", this));
							}
						} else {
							/* the next request is scheduled in requestFinished() */
						}
					}
				}
			} 

			/* we must do the following outside the requestLock synchronization block to avoid a deadlock */
			if (stopReading) {
				removeOpsFromKey(SelectionKey.OP_READ);
			}

			inputBuffer.notify();

			return;
		}
	}
	
	/** writes data to the the socket assumes (sKey != null) */
	protected void writeSocket() throws IOException {
		synchronized(writeLock) {
			try {
				synchronized(requestLock) {
					if (sKey == null)
						return;
					
					socket.write(outputBuffer);
				}
				if (outputBuffer.hasRemaining())
					return;
			} catch(IOException e) {
				outputException = e;
			}
			outputBuffer = null;
			removeOpsFromKey(SelectionKey.OP_WRITE);
			/* tell the output stream that we are finished */
			writeLock.notify();
			return;
		}
	}

	/** schedules the next request if the last one has finished reading and more data is waiting */
	protected void requestFinished() {
		synchronized(inputBuffer) {
			synchronized (requestLock) {
				if (!reqs.isEmpty() && reqs.getLast().finishedReading) {
					/* don't need to schedule a request if there is no data on the line */
					boolean schedule = true;
					try {
						schedule = (input.available() != 0);
					} catch (IOException e) {
						getLog().error(e.getMessage(), e);
					}
					if (schedule) {
						scheduleNextRequest();
					}
				}
			}
		}
	}

	protected void scheduleNextRequest() {
		synchronized (requestLock) {
			reqs.add(new HttpRequest(HttpConnection.this));
		}
		Job j = new Job("Request Handler") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				checkForCancel(monitor);
				readNextRequest(monitor);
				return Status.OK_STATUS;
			}
		};
		j.setSystem(true);
		j.setUser(false);
		j.schedule();					
	}

	/** accepts a new provided socket chan for processing, assumes socket is not-null */
	protected void handleSocket() throws IOException {
		boolean success = false;
		try {
 			SocketChannel chan = socket;
			chan.configureBlocking(false);

			sKey = chan.register(server.sel,SelectionKey.OP_READ,this);

			if (isTraceEnabled()) {
				trace(NLS.bind("Opening socket for {1} and registering for operations {0}.", HttpServer.getOperationString(SelectionKey.OP_READ), this));
			}
			success = true;
		} catch(IOException e) {
			getLog().error(e.getMessage(), e);
		} finally {
			if (!success) {
				internalClose();
				if (isTraceEnabled()) {
					trace(NLS.bind("Socket {0} failed to open.", this));
				}
			}
		}
	}

	/** read the next request */
	protected void readNextRequest(IProgressMonitor monitor) {
		HttpServer srv = server;
		InputStream in = input;
		OutputStream out = output;

		HttpRequest req;
		synchronized (requestLock) {
			req = reqs.getLast();
		}
		
		if (srv.shutdown) { /* server is shutting down (error out) */
			abortRequest(req);
			return;
		}

		checkForCancel(monitor);

		boolean result = false;
		try {
			checkForCancel(monitor);
			result = readRequest(in,req);
		} catch(IOException e) {
			getLog().error(e.getMessage(), e);
		} finally {
			if (!result)
				abortRequest(req);
		}

		if (!result) {
			checkForCancel(monitor);
			return;
		}
		
		HttpResponse resp;
		synchronized (requestLock) {
			/* check to see if we can allow the request */
			if (connectParticipant != null) {
				if (!connectParticipant.isAllowed(this, firstTime, req)) {
					abortRequest(req);
					checkForCancel(monitor);
					return;
				} else {
					firstTime = false;
				}
			}

			/* choose my predecessor within the lock */
			HttpResponse pred;
			if(resps.isEmpty()) {
				pred = null;
			} else {
				pred = resps.getLast();
			}
			resp = new HttpResponse(in,out,this,req,pred);
			resps.add(resp);
		}

		server.eventManager.fireEvent(new RequestEvent(server, req));

		/* handle the request */
		boolean doFinishedReading = false;

		try {
			InputStream bIn;
			
			String contentLength = req.getFirstHeader("Content-Length");
			if (contentLength != null) {
				long length;
				try {
					length = Long.parseLong(contentLength);
				} catch (NumberFormatException e) {
					getLog().error(e.getMessage(), e);
					req.body = EmptyInputStream.instance;
					resp.setMustClose(true);
					resp.setCode(ResponseCode.BAD_REQUEST.getCode(), "Failed to parse Content-Length");
					return;
				}
				if (length < 0) {
					getLog().error("Illegal length: " + contentLength);
					req.body = EmptyInputStream.instance;
					resp.setMustClose(true);
					resp.setCode(ResponseCode.BAD_REQUEST.getCode(), "Invalid Content-Length:" + length);
					return;
				}
				if (length == 0) {
					bIn = EmptyInputStream.instance;
					doFinishedReading = true;
				} else {
					bIn = new HttpRequestLengthLimitedInputStream(in, length, req);
				}
			}
			else {
				/* no Content-Length, so there is no body to read */
				bIn = EmptyInputStream.instance;
				doFinishedReading = true;
			}
			req.body = bIn;

			/* check to see if we must disconnect */
			List<String> values = req.getHeader("Connection");
			if (values != null) {
				connection: for (String value : values) {
					List<String> tokens = HttpUtil.getTokenList(value.toLowerCase(Locale.ENGLISH));
					if (tokens == null) {
						resp.setMustClose(true);
						resp.setCode(ResponseCode.BAD_REQUEST.getCode(), "Failure parsing Connection");
						return;
					}
					for (String token : tokens) {
						/* a close token ends the connection after this response */
						if (token.equals("close")) {
							resp.setMustClose(true);
							break connection;
						}
					}
				}
			}

			/* authenticate before finding context */
			if (!srv.authenticates(this, req, resp)) {
				return; 
			}
			
			/* pick the handler */
			HttpContext ctx = srv.getContextFor(req);
			if (ctx == null) {
				resp.setCode(ResponseCode.NOT_FOUND);
			} else {
				if (isTraceEnabled()) {
					trace(NLS.bind("{0} handling request: {1}", this, req.getRequestURI()));
				}
				HttpHandler handler = ctx.getHandler();
				boolean willManage = handler.willManage(req, resp);
				
				if(!willManage) {
					if(doFinishedReading) {
						/* we may finish the request here because we didn't manage it */
						req.setFinishedReading();
						doFinishedReading = false;
					}
				}
				
				ctx.getHandler().handle(req,resp);

				if(willManage != resp.isExternallyManaged()) {
					resp.setCode(ResponseCode.INTERNAL_SERVER_ERROR.getCode(),
								"Internal Server Error: HttpHandler " + handler.getClass().getSimpleName() 
								+ " returned inconsistent management bits");
				}

			}
		} catch(IOException e) {
			getLog().error(e.getMessage(), e);
			return;
		} finally {
			/* while the request is still queued, so a pipelined next request gets scheduled */
			if (doFinishedReading) {
				req.setFinishedReading();
			}

			/* closes the socket if appropriate */
			if (!resp.isExternallyManaged()) {
				server.eventManager.fireEvent(new ResponseEvent(server, req, resp));
				finishResponse(req,resp);
			}
		}
	}

	/** assumes only one thread executes this method, returns false if no more requests */
	protected boolean readRequest(InputStream in, HttpRequest request) throws IOException {
		if (!readRequestLine(request,in))
			return false;
		readHeaders(request,in);
		return true;
	}

	/** assumes only one thread executes this method */
	protected void readHeaders(HttpRequest r,InputStream in) throws IOException {
		String lastLine = null;
		for (;;) {
			String line = readLine(in,false);

			if (line == null)
				throw new IOException("Client closed connection");
			if (line.length() == 0) {
				if (lastLine != null)
					addHeader(r,lastLine);
				return;
			} else if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
				if (lastLine == null)
					throw new IOException("Illegal continuation on 1st line");
				lastLine += line;
				continue;
			}
			if (lastLine != null)
				addHeader(r,lastLine);
			lastLine = line;
		}
	}

	/** assumes only one thread executes this method */
	protected void addHeader(HttpRequest r,String headerLine) throws IOException {
		String[] header = HttpUtil.parseHttpHeader(headerLine);
		if (header == null)
			throw new IOException("Invalid header line: "+headerLine);
		String key = header[0];
		String value = header[1];
		r.addHeader(key,value);
	}

	/** assumes only one thread calls this method, returns false on EOF*/
	protected boolean readRequestLine(HttpRequest r, InputStream in) throws IOException {
		String line = readLine(in,true);
		if (line == null)
			return false;

		String[] request = HttpUtil.parseHttpRequest(line);	
		if (request == null)
			throw new IOException("Invalid request "+line);

		HttpMethod method = HttpMethod.valueOf(request[0]);

		URI uri;
		try {
			uri = new URI(request[1]);
		} catch(URISyntaxException e) {
			IOException ex = new IOException(e.getMessage());
			ex.initCause(e);
			throw ex;
		}

		r.method = method;
		r.uri = uri;
		r.protocolMajor = Integer.parseInt(request[2]);
		r.protocolMinor = Integer.parseInt(request[3]);

		if (r.getMajorVersion() != 1)
			throw new IOException("Unknown protocol version "+r.getMajorVersion()+"."+r.getMinorVersion());
		return true;
	}

	/** assumes only one thread executes this method, returns null if no more lines to read */
	protected String readLine(InputStream in, boolean allowShutdown) throws IOException {
		StringBuilder b = new StringBuilder();
		boolean lastCR = false;
		for (;;) {
			int read;
			try {
				allowIOInterrupt = allowShutdown && b.length() == 0;
				read = in.read();
			} catch (SocketTimeoutException e) {
				/* interrupted but no data read (if it had part of the line then b.length() != 0) */
				return null; /* server shutting down */
			} finally {
				allowIOInterrupt = false;
			}
			
			if (read == -1) {
				if (b.length() == 0 && !lastCR) {
					return null;
				} else {
					/* premature end of socket */
					throw new IOException("Client closed connection");
				}
			} else if (read == '\n') {
				return b.toString();
			} else if (lastCR) {
				b.append('\r');
				lastCR = false;
			}
			
			if (read == '\r') {
				lastCR = true;
			} else {
				b.append((char)read);
			}
		}
	}

	public boolean isClientConnected() {
		synchronized(inputBuffer) {
			if (reachedEOF && isTraceEnabled()) {
				trace(NLS.bind("Socket {0} end of file reached {1} in isClientConnected", this, reachedEOF));
			}
			return !reachedEOF;
		}
	}
	
	/** handle the completion of a single request
	 * drains the request body, finishes the response and removes the request from the queue */
	public void finishResponse(HttpRequest request, HttpResponse response) {

		boolean shouldDisconnect = true;
		try {
			try {
				InputStream in = request.getRequestBody();
				do {
					in.skip(Long.MAX_VALUE); 
				} while(in.read()!=-1);
			} finally {
				response.finish();
			}
			shouldDisconnect = response.shouldDisconnect();
		} catch(IOException e) {
			getLog().error(e.getMessage(), e);
		} finally {
			synchronized (requestLock) {
				for (;;) {
					if (reqs.getFirst() == request) {
						reqs.removeFirst();
						if (resps.removeFirst() != response)
							getLog().error("Badness in "+this.getClass().getName()+" outgoing response is not top in list");
						requestLock.notifyAll();
						if ((shouldDisconnect || reachedEOF || server.shutdown) && reqs.isEmpty()) {
							internalClose();	
						} 
						break;
					} else { /* wait for turn */
						try {
							requestLock.wait();
						} catch (InterruptedException e) {
							getLog().error(e.getMessage(), e);
						}
					}
				}	
			}
		}
	}
	
	protected void abortRequest(HttpRequest request) {
		try {
			/* wait for the previous request to finish */
			HttpResponse previous;
			synchronized (requestLock) {
				if (!resps.isEmpty()) {
					previous = resps.getLast();
				} else {
					previous = null;
				}
			}
			
			if (previous != null) {
				previous.waitUntilFinished();
			}
		} catch (IOException e) {
			getLog().error(e.getMessage(), e);
		} finally {
			synchronized (requestLock) {
				for (;;) {
					if (reqs.getFirst() == request) {
						reqs.removeFirst();
						requestLock.notifyAll();
						if (!reqs.isEmpty())
							getLog().error("Badness in "+this.getClass().getName()+" requests following aborted request");
						if (!resps.isEmpty())
							getLog().error("Badness in "+this.getClass().getName()+" requests following aborted request");
						internalClose();	
						break;
					} else { /* wait for turn to schedule a read */
						try {
							requestLock.wait();
						} catch (InterruptedException e) {
							getLog().error(e.getMessage(), e);
						}
					}
				}
			}
		}
	}
	
	/** cancels the key, closes the socket and deregisters the connection from the server */
	protected void internalClose() {
		try {
			SelectionKey key = sKey;
			if (key != null) {
				synchronized (server.selLock) {
					server.sel.wakeup();
					key.cancel();
				}
				sKey = null;
			}
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				getLog().error(e.getMessage(), e);
			}
		}
		server.deregister(this);
	}

	/** forces the stream to get off a blocking-read or block on a requests completion */
	protected void shutDown() {	
		Object lock = inputBuffer;
		synchronized(lock) {
			lock.notifyAll();
		}
		
		lock = writeLock;
		synchronized(lock) {
			lock.notifyAll();
		}

		synchronized (requestLock) {
			if (!reqs.isEmpty()) {
				/* wake out each output stream */
				for (HttpResponse rp : resps) {
					IExternalManager mgr = rp.externalManager;
					if (mgr != null) {
						mgr.shutdown();
					}
				}
			} else {
				internalClose();	
			}
		}
	}
	
	public int getPeerPort() {
		return socket.socket().getPort();
	}
	
	public boolean hasRequests() {
		synchronized (requestLock) {
			return reqs.size() > 0;
		}
	}

	private boolean firstTime = true;

	private boolean isTraceEnabled() {
		if(log != null && log.isTraceEnabled()) {
			return true;
		}
		return false;
	}

	private void trace(String message) {
		if(log != null) {
			LoggingHelper.logWithThread(log, message);
		}
	}

	private Log getLog() {
		return log;
	}
	
	private void checkForCancel(IProgressMonitor monitor) {
		if (monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
	}
}
