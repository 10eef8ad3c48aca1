/*
 * Writes one HTTP/1.1 response and enforces the order status line, then headers, then body through
 * the code, headers, body, done and switched states. All output goes through WaitingOutputStream,
 * which blocks each write until the previous pipelined response on the connection has finished, so
 * responses leave in request order. A Content-Length header bounds the body through
 * LengthLimitedOutputStream; without one, the response asks for the connection to close. finish
 * completes the response and wakes a waiter in waitUntilFinished, which reports whether the
 * connection must be closed.
 */
package com.ibm.team.filesystem.client.internal.http;

import com.ibm.team.filesystem.client.internal.http.constants.HttpMethod;
import com.ibm.team.filesystem.client.internal.http.constants.ResponseCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class HttpResponse
{
	protected static final String HTTP_VERSION = "HTTP/1.1";
	
	/**
	 * Every write and flush first waits for the predecessor response, so nothing from this
	 * response is sent before the earlier response completes.
	 */
	protected class WaitingOutputStream extends OutputStream
	{
		public OutputStream out;
		
		
		public WaitingOutputStream(OutputStream out)
        {
	        this.out = out;
        }
		
		public void awaitOurTurn() throws IOException
		{
			// A predecessor that finished cleanly is cleared so later writes skip the wait; if it
			// required a disconnect, this response must disconnect too and the write fails.
			if (predecessor != null)
			{
				if (predecessor.waitUntilFinished())
				{
					mustDisconnect = true;
					throw new IOException("Error sending response to pipelined request, previous response closed connection");
				}
				else
				{
					predecessor = null;
				}
			}			
		}
		
		@Override
		public void write(int b) throws IOException
		{
			awaitOurTurn();
			out.write(b);
		}
		
		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			awaitOurTurn();
			out.write(b, off, len);
		}
		
		@Override
		public void flush() throws IOException
		{
			awaitOurTurn();
			out.flush();
		}
	}
	
	protected final InputStream inputStream;
	protected final OutputStream responseStream;
	protected final HttpConnection connection;
	protected final HttpRequest request;
	protected HttpResponse predecessor;
	
	/**
	 * -1 means no Content-Length has been recorded, so the body length is unbounded.
	 */
	protected long responseLength = -1;
	
	protected enum State {
		code,
		headers,
		body,
		done,
		switched
	}
	
	protected State state = State.code;
	/**
	 * Set by setCode to false for 1xx codes, for HEAD requests, and for 204 and 304.
	 */
	protected boolean allowedBody;
	protected boolean isInfoResponse;
	/**
	 * Read through shouldDisconnect and waitUntilFinished to decide whether the connection closes
	 * after this response.
	 */
	protected boolean mustDisconnect;
	protected LengthLimitedOutputStream responseBody;
	protected boolean finished;
	protected boolean ignoreWriteErrors;
	protected int lastCode;
	protected volatile IExternalManager externalManager;
	
	public HttpResponse(InputStream in, OutputStream out, HttpConnection connection, HttpRequest request, HttpResponse predecessor)
	{
		this.inputStream = in;
		this.responseStream = new WaitingOutputStream(out);
		this.request = request;
		allowedBody = false;
		isInfoResponse = false;
		mustDisconnect = false;
		this.connection = connection;
		this.predecessor = predecessor;
	}
	
	protected void setMustClose(boolean mustClose)
	{
		// Allowed only before the status line, because getResponseStream and flushResponse use the
		// flag when writing a Connection: close header.
		if (state != State.code)
			throw new IllegalStateException();
		mustDisconnect = mustClose;
	}
	
	public void setCode(ResponseCode code)  throws IOException
	{
		setCode(code.getCode(), code.getDefaultText());
	}
	
	public void setCode(int code, String reason) throws IOException
	{
		lastCode = code;
		if (code < 0 || code > 999)
			throw new IllegalArgumentException();
		// A second status line is allowed only after a 1xx informational response; the blank line
		// ends that response's headers first.
		if (state != State.code)
		{
			if (isInfoResponse)
			{
				writeLine("");
			}
			else
			{
				throw new IllegalStateException();
			}
		}
		
		String codeStr;
		// Pads the code to three digits; for example, code 7 becomes 007 and 42 becomes 042.
		if (code < 10)
			codeStr = "00" + Integer.toString(code);
		else if (code < 100)
			codeStr = "0" + Integer.toString(code);
		else
			codeStr = Integer.toString(code);
		
		writeLine(HTTP_VERSION + " " + codeStr + " " + reason);
		
		isInfoResponse = code >= 100 && code <= 199;
		allowedBody = !isInfoResponse && 
				request.getMethod() != HttpMethod.HEAD &&
				code != ResponseCode.NO_CONTENT.getCode() &&
				code != ResponseCode.NOT_MODIFIED.getCode();
		state = State.headers;
	}
	
	public int getLastCode()
	{
		return lastCode;
	}
	
	public void writeHeader(String key, String value) throws IOException
	{
		if (state != State.headers)
			throw new IllegalStateException();
		
		// Content-Length is recorded only when a body is allowed; on a HEAD response, for example,
		// the header is written but limits nothing.
		if (allowedBody && key.toLowerCase(Locale.ENGLISH).equals("Content-Length".toLowerCase(Locale.ENGLISH)))
		{
			responseLength = Long.parseLong(value);
		}
		writeLine(key + ": " + value);
	}
	
	public HttpConnection getHttpConnection()
    {
    	return connection;
    }

	
	public OutputStream getResponseStream() throws IOException
	{
		if (state == State.switched)
			return responseStream;
		
		if (state != State.headers && state != State.body)
			throw new IllegalStateException();

		if (!allowedBody && lastCode != ResponseCode.SWITCHING_PROTOCOLS.getCode())
			throw new IllegalStateException();
		
		// The first call ends the header block. With no Content-Length, the body runs until the
		// connection closes, so Connection: close is added and a disconnect is required.
		if (state == State.headers)
		{
			if (lastCode == ResponseCode.SWITCHING_PROTOCOLS.getCode())
				mustDisconnect = true;
			if (responseLength == -1)
			{
				writeHeader("Connection", "close");
				mustDisconnect = true;
			}
			else
			{
				/* We've already got a Content-Length header, and it's up to the caller to ensure that it
				 * is the correct value.  However, we still might as well tell the client to close
				 * the connection...
				 */
				if (mustDisconnect)
					writeHeader("Connection", "close");
			}
			writeLine("");
			
			// A 101 response returns the raw stream in the switched state, and a disconnect was
			// already required above.
			if (lastCode == ResponseCode.SWITCHING_PROTOCOLS.getCode())
			{
				state = State.switched;
				return responseStream;
			}
		}
		
		state = State.body;
		if (responseLength == -1)
		{
			return responseStream;
		}
		else
		{
			// The body is wrapped once and the same wrapper is returned on later calls, so its
			// remaining count carries over between calls.
			if (responseBody == null)
				responseBody = new LengthLimitedOutputStream(responseStream, responseLength);
			return responseBody;
		}	
	}
	
	protected void writeLine(String line) throws IOException
	{
		// Header lines are encoded as ISO-8859-1 and end with CRLF.
		responseStream.write(line.getBytes("ISO-8859-1"));
		responseStream.write("\r\n".getBytes("ISO-8859-1"));	
	}
	
	private void flushResponse() throws IOException
	{
		switch(state)
		{
		case code:
			return;
		case done:
			return;
		case headers:
			// Headers were written but the body stream was never requested. A nonzero promised
			// length is an error, and a response that allows a body but gave no length gets
			// Content-Length: 0.
			if (responseLength != -1)
			{
				if (responseLength != 0)
					throw new IOException("Didn't write all the content that was promised");
			}
			else
			{
				if (allowedBody)
					writeHeader("Content-Length", "0");
			}
			
			if (lastCode == ResponseCode.SWITCHING_PROTOCOLS.getCode())
			{
				mustDisconnect = true;
				writeHeader("Connection", "close");
				state = State.done;
			}
			else if (isInfoResponse)
			{
				// After a 1xx response the state goes back to code so that the final status line
				// can follow.
				state = State.code;
			}
			else
			{
				if (mustDisconnect)
					writeHeader("Connection", "close");
				
				state = State.done;
			}
			writeLine("");
			
			responseStream.flush();
			break;
		case body:
		case switched:
			if (responseBody != null)
			{
				// Checks that a length-limited body was fully written; for example, Content-Length
				// 100 with 60 bytes written leaves 40 and fails.
				long remaining = responseBody.getLengthRemaining();
				if (remaining != 0)
				{
					throw new IOException("Didn't write all the content that was promised");
				}
			}
			
			responseStream.flush();
			state = State.done;
			break;
		}
	}
	
	protected void finish() throws IOException
	{
		// The finished flag set in the finally makes later calls do nothing, even when this call
		// failed.
		if (!finished)
		{
			boolean success = false;
			try
			{
				try
				{
					flushResponse();
				}
				catch (IOException e)
				{
					// With ignoreWriteErrors the failure is swallowed, but the finally still marks
					// the response finished and, because success stays false, forces a disconnect.
					if (ignoreWriteErrors)
						return;
					throw e;
				}
				// If the handler never set a code, a 500 is sent so that the client still gets a
				// response, and then the omission is reported. success is set first so this alone
				// does not force a disconnect.
				if (state == State.code)
				{
					setCode(ResponseCode.INTERNAL_SERVER_ERROR.getCode(), "Handler failed to set return code.");
					flushResponse();
					success = true;
					throw new IOException("Didn't specify the return code");
				}
				success = true;
			}
			finally
			{
				// Sets finished under the monitor, and notify wakes one thread blocked in
				// waitUntilFinished, such as the next pipelined response's WaitingOutputStream.
				synchronized(this)
				{
					finished = true;
					if (!success)
						mustDisconnect = true;
					notify();
				}
			}
		}
	}
	
	public boolean isClientConnected()
	{
		return connection.isClientConnected();
	}

	protected boolean shouldDisconnect()
    {
		return mustDisconnect;
    }
	
	public boolean isFinished()
	{
		synchronized (this)
		{
			return finished;
		}
	}

	public boolean isExternallyManaged()
    {
		if (externalManager != null)
			return true;
		else
			return false;
    }
	
	public void setExternallyManaged(IExternalManager mgr)
	{
		if (externalManager != null)
			throw new IllegalStateException();
		externalManager = mgr;
		// If the server is already shutting down, the new manager is shut down at once.
		if (connection.server.shutdown)
			mgr.shutdown();
	}
	
	public InputStream getServerInputStream()
	{
		return inputStream;
	}
	
	public void setIgnoreWriteErrors(boolean value)
	{
		ignoreWriteErrors = value;
	}

	public boolean shouldShutdown()
    {
	    return connection.server.shutdown;
    }

	public void close()
	{
		connection.finishResponse(request, this);
	}

	/**
	 * Waits until this response has finished and returns true if the connection must be closed.
	 */
	public boolean waitUntilFinished() throws IOException
	{
		synchronized(this)
		{
			while (!finished)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					// An interrupt is rethrown as an IOException with the InterruptedException
					// kept as its cause.
					IOException ex = new IOException(e.getMessage());
					ex.initCause(e);
					throw ex;
				}
			}
		}
		return mustDisconnect;
	}
}
