/*
 * Turns calls on a Java interface proxy into HTTP GET or POST requests against a REST service, and
 * turns the JSON replies back into return values or thrown exceptions. invoke wraps each call with
 * participant hooks sharing one new CallKey. invokeInternal builds the request: the HTTP method
 * comes from the Java method's name prefix, the URI from the base URI plus the interface name, and
 * the first argument is serialized into the query or a form body. The request then runs either on
 * the calling thread or in a background Job while the calling thread services runnables queued by
 * participants. executeRequest maps status codes and transport failures to exceptions, and the
 * participant list is shared by every call on the handler.
 */
package com.ibm.team.filesystem.client.restproxy;

import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.daemon.Messages;
import com.ibm.team.filesystem.client.internal.http.constants.ResponseCode;
import com.ibm.team.filesystem.client.internal.marshalling.EObjectJSONDeserializer;
import com.ibm.team.filesystem.client.internal.marshalling.ParameterWrapperSerializer;
import com.ibm.team.filesystem.client.restproxy.RestInvocationParticipant.CallKey;
import com.ibm.team.filesystem.client.restproxy.RestInvocationParticipant.ISynchronousCallback;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestAuthenticationException;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestHttpException;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestInvocationTimeoutException;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestMarshallingException;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestTransportException;
import com.ibm.team.filesystem.client.restproxy.notification.ClientNotificationChannel;
import com.ibm.team.repository.common.serialize.internal.IJSONDeserializationParticipant;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ServiceMethodInvocationError;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

public class RestInvocationHandler implements InvocationHandler {
    /**
     * True whenever the system property is defined at all, whatever its value.
     */
    public final static boolean DEBUG_HIDE_MARSHALLING = System.getProperty("debug.rest.hide_marshalling") != null;
    private static final String PREFIX_GET = "get";
    private static final String PREFIX_POST = "post";
    
    /**
     * Mutable per-handler settings; the socket timeout is in milliseconds, and the default 0 means
     * no socket timeout in Apache HttpClient's RequestConfig.
     */
    public static class InvocationParameters {
        public int timeout = 0;

        public int getSocketTimeout() {
            return timeout;
        }

        public void setSocketTimeout(int t) {
            timeout = t;
        }
    }

    /**
     * Read again by generateRequest for every call, so changing the timeout on this object affects
     * later calls.
     */
    private final InvocationParameters params;
    private final Class<?> wrapped;
    private final String uri;
    private final HttpClientWrapper client;
    private final ParameterWrapperSerializer serializer;
    private final EObjectJSONDeserializer deserializer;
    /**
     * Every hook is called on these participants in the order they were added.
     */
    private final LinkedList<RestInvocationParticipant> participants = new LinkedList<RestInvocationParticipant>();
    private ClientNotificationChannel channel;
    private Log log;
    
    public RestInvocationHandler(Class<?> proxying, String baseUri,
            HttpClientWrapper client, ParameterWrapperSerializer serializer,
            EObjectJSONDeserializer deserializer,
            InvocationParameters params) {
        wrapped = proxying;
        uri = baseUri.endsWith("/") ? baseUri : baseUri + '/';
        this.serializer = serializer;
        this.deserializer = deserializer;
        this.client = client;
        this.params = params;
        this.log = LoggingHelper.getLog(RestInvocationHandler.class);
    }

    /**
     * Uses a fresh serializer and deserializer and a zero socket timeout.
     */
    public RestInvocationHandler(Class<?> proxying, String baseUri,
            HttpClientWrapper client) {
        this(proxying, baseUri, client, new ParameterWrapperSerializer(),
                new EObjectJSONDeserializer(),new InvocationParameters());
    }

    /**
     * The "get" prefix is tested first, so "getX" yields a GET and "postX" a POST; any other name
     * is rejected. The config is copied from the defaults so that only the socket timeout differs.
     */
    private HttpRequestBase generateRequest(CallKey key, Method method) {
        String methodName = method.getName();
        HttpRequestBase httpRequest;
        if (methodName.startsWith(PREFIX_GET)) {
            httpRequest = new HttpGet();
        } else if (methodName.startsWith(PREFIX_POST)) {
            httpRequest = new HttpPost();
        } else {
            throw new IllegalArgumentException(
                    "only know how to handle get* and post*");
        }
        RequestConfig.Builder builder = RequestConfig.copy(RequestConfig.DEFAULT);
        builder.setSocketTimeout(params.getSocketTimeout());
        httpRequest.setConfig(builder.build());
        return httpRequest;
    }

    public String getBaseUri() {
        return this.uri;
    }

    public static String generateURI(Class<?> type, String baseUri, Method method) {
        String lastRemoteSegment = null;
        String methodName = method.getName();
        if (methodName.startsWith(PREFIX_GET)) {
            lastRemoteSegment = methodName.substring(PREFIX_GET.length());
        } else if (methodName.startsWith(PREFIX_POST)) {
            lastRemoteSegment = methodName.substring(PREFIX_POST.length());
        } else {
            throw new IllegalArgumentException("Only know how to handle "
                    + PREFIX_GET + "*/" + PREFIX_POST + "*. " + "Method \""
                    + methodName + "\" is invalid.");
        }
        return baseUri + "service" + '/'
                + type.getCanonicalName() + "/" + lastRemoteSegment;
    }

    /**
     * Only the first argument is marshalled, and only when it is an IParameterWrapper; with no
     * arguments (args null), a null first argument or just a progress monitor, the request is sent
     * without parameters.
     */
    private void generateParameters(Object proxy, Method method,
            String encoding, Object[] args, HttpRequestBase request) {
        if (args != null && args[0] instanceof IParameterWrapper) {
            Class<?> parameterType = method.getParameterTypes()[0];
            String queryString = serializer.serialize(parameterType, args[0],
                    false);
            if (request instanceof HttpGet) {
                try {
                    // setQuery replaces any query already on the URI with the serialized string.
                    URIBuilder builder = new URIBuilder(request.getURI());
                    builder.setQuery(queryString);

                    request.setURI(builder.build());
                } catch (URISyntaxException e) {
                    throw new ServiceMethodInvocationError(e);
                }
            } else if (request instanceof HttpPost) {
                generatePostParameters(proxy, method, encoding, queryString,
                        (HttpPost) request);
            } else {
                throw new IllegalArgumentException(
                        "Don't know how to handle request type " + request);
            }
        }
    }

    /**
     * The same serialized string used for GET queries is sent as the POST body, encoded with the
     * charset invokeInternal passes ("UTF-8").
     */
    private void generatePostParameters(Object proxy, Method method,
            String encoding, String queryString, HttpPost request) {
        ByteArrayEntity requestEntity;
        try {
            requestEntity = new ByteArrayEntity(
                    queryString.getBytes(encoding),
                    ContentType.APPLICATION_FORM_URLENCODED);
        } catch (UnsupportedEncodingException e) {
            throw new RestMarshallingException(e);
        }
        request.setEntity(requestEntity);
    }
    
    /**
     * Deserializes the 200 response using the proxied interface's class loader so its return types
     * resolve. The first failure wins: a failure while closing the response is attached as
     * suppressed to a deserialization failure, and the e != t check avoids self-suppression, which
     * addSuppressed rejects.
     */
    protected Object executeAndReturnResult(final CallKey key, final HttpRequestBase request, final Method method, final Object[] args) throws Throwable {
        Throwable e = null;
        Object value = null;
        try {
            CloseableHttpResponse response = executeRequest(key, request, method, args);
            try {
                InputStream content = response.getEntity().getContent();
                value = deserializer.deserialize(this.wrapped.getClassLoader(),
                        content, method.getReturnType());
            }catch(Throwable t) {
                e = t;
            }finally {
                if(response != null) {
                    response.close();
                }
                
            }
        }catch(Throwable t) {
            if(e == null) {
                e = t;
            }else if(e != t) {
                e.addSuppressed(t);
            }
        }
        if(e != null) {
            throw e;
        }
        return value;
    }
    

    /**
     * Execute the request and return the result from the server.
     */
    protected CloseableHttpResponse executeRequest(CallKey key, HttpRequestBase request, Method method,
            Object[] args) throws Throwable {
        // Participants see the fully built request before it is sent.
        for (RestInvocationParticipant pt : participants)
            pt.preRequest(key, request);

        CloseableHttpResponse response = null;
        // Stays -1 when the request fails, since every failure path then throws.
        int code = -1;
        Throwable t = null;

        // SocketTimeoutException and HttpResponseException are both IOExceptions, so they must be
        // caught before the general IOException to get their own exception types.
        try {
            response = client.executeRequest(request);
            code = response.getStatusLine().getStatusCode();
        } catch (IllegalStateException e) {
            t = e;
            throw new RestHttpException(request, e);
        } catch (SocketTimeoutException e) {
            t = e;
            // The timeout exception reports the socket timeout that was set on this request.
            throw new RestInvocationTimeoutException(request.getConfig().getSocketTimeout(), e);
        } catch (HttpResponseException e) {
            t = e;
            throw new RestHttpException(request, e);
        } catch (IOException e){
            t = e;
            throw new RestTransportException("Failure when connecting to: " + request.getURI(),e);
        }finally {
            // Runs on success and failure alike, passing a null response and the cause when the
            // request failed.
            for (RestInvocationParticipant pt : participants)
                pt.postRequest(key, request, response, t);
        }

        // Only a 200 leaves the response open, and the caller must close it; every other status
        // closes it in the finally below.
        if (code == ResponseCode.OK.getCode())
            return response;
       
        try {
            // A 403 always becomes an authentication failure, whatever the body says.
            if (code == ResponseCode.FORBIDDEN.getCode())
                throw new RestAuthenticationException(null);

            // a server-side stack trace is turned back into an exception
            if (responseContainsStackTrace(response)) {
                String requestType = request instanceof HttpGet ? "GET"
                        : "POST";
                InputStream in = response.getEntity().getContent();
                throw deserializer.deserializeError(in,
                        this.wrapped.getClassLoader(), requestType + " "
                                + request.getURI().toString());
            } else if (code == ResponseCode.INTERNAL_SERVER_ERROR.getCode()) {
                String reason = response.getStatusLine().getReasonPhrase();
                throw new RestMarshallingException("Internal server error without stack trace: " + reason);
            }else if (code == ResponseCode.BAD_REQUEST.getCode()) {
                // Request was invalid;
                String reason = response.getStatusLine().getReasonPhrase();
                throw new RestMarshallingException("Bad request without stack trace: " + reason);
            }else {
                // unknown response
                throw new RestHttpException("Unexpected status: " + code,request, response, null);
            }
        }finally {
            response.close();
        }
    }

    /**
     * Only the first Content-Type header that has elements is examined, and only its first
     * element's name, which excludes parameters, so "application/vnd.ibm.jazz-json-stacktrace-1.0;
     * charset=UTF-8" still matches.
     */
    private boolean responseContainsStackTrace(HttpResponse response) {
        Header[] typeHdr = response.getHeaders("Content-Type");
        if (typeHdr == null) {
            return false;
        }

        for (Header hdr : typeHdr) {
            HeaderElement[] values = hdr.getElements();
            if (values.length > 0) {
                return "application/vnd.ibm.jazz-json-stacktrace-1.0"
                        .equals(values[0].getName());
            }
        }
        return false;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {

        // A new key per call lets participants tie together the state from all their callbacks for
        // this one invocation.
        CallKey key = new CallKey();
        for (RestInvocationParticipant pt : participants) {
            pt.preInvoke(key, proxy, method, args);
        }
        Object result = null;
        Throwable thrown = null;
        try {
            result = invokeInternal(key, proxy, method, args);
        } catch (Throwable tex) {
            thrown = tex;
            throw tex;
        } finally {
            // postInvoke always runs, with either the result or the thrown exception; the other
            // one is null.
            for (RestInvocationParticipant pt : participants)
                pt.postInvoke(key, proxy, method, args, result, thrown);
        }
        return result;
    }

    private Object invokeInternal(CallKey key, Object proxy, Method method,
                                  Object[] args) throws Throwable {
        // The arguments must be null, a single wrapper or monitor, or a wrapper followed by a
        // monitor; this is checked only when assertions are enabled.
        assert args == null
                || args.length == 1
                && (args[0] == null || args[0] instanceof IParameterWrapper || args[0] instanceof IProgressMonitor)
                ||
                args.length == 2
                && (args[0] == null || args[0] instanceof IParameterWrapper) &&
                                (args[1] == null || args[1] instanceof IProgressMonitor);
                
        HttpRequestBase request = generateRequest(key, method);
        request.setURI(new URI(generateURI(this.wrapped, this.uri, method)));

        generateParameters(proxy, method, "UTF-8", args, request);

        // Queue shared between participants, which may post from other threads through cb, and the
        // invoking thread in RequestExecutor.execute; it is guarded by its own monitor, and
        // notifyAll wakes the waiting loop.
        final LinkedList<Runnable> toRun = new LinkedList<Runnable>();
        final ISynchronousCallback cb = new ISynchronousCallback() {
            @Override
            public void call(Runnable runnable) {
                synchronized (toRun) {
                    toRun.add(runnable);
                    toRun.notifyAll();
                }
            }
        };

        boolean needsSynchronousParticipation = false;
        // Uses |= rather than short-circuiting, so every participant receives the callback even
        // after one has returned true.
        for (RestInvocationParticipant part : participants)
            needsSynchronousParticipation |= part.setSynchronousCallback(key,
                    request, proxy, method, args, cb);

        // beginRequest and endRequest bracket every call; the nested finally makes endRequest run
        // even if releaseConnection throws.
        client.beginRequest();
        try {
            Object result;
            if (needsSynchronousParticipation) {
                final RequestExecutor re = new RequestExecutor(key, request, method, args, toRun);
                result = re.execute();
            } else {
                result = executeAndReturnResult(key, request, method, args);
            }
            return result;
        } finally {
            try {
                request.releaseConnection();
            }finally {
                client.endRequest();
            }
            
        }
    }

    /**
     * The new trace puts the exception's own frames first and then the current thread's frames.
     * For example, 3 server frames and 2 client frames give combined[0..2] from the server and
     * combined[3..4] from the client in their original order.
     */
    protected void rethrow(Throwable ex) throws Throwable {
        // merge the exception's stack trace with the current thread's stack trace.
        StackTraceElement[] serverSt = ex.getStackTrace();
        StackTraceElement[] clientSt = Thread.currentThread().getStackTrace();
        StackTraceElement[] combined = new StackTraceElement[serverSt.length
                + clientSt.length];
        for (int i = serverSt.length - 1; i >= 0; --i) {
            combined[i] = serverSt[i];
        }
        int j = combined.length - 1;
        for (int i = clientSt.length - 1; i >= 0; --i) {
            combined[j] = clientSt[i];
            --j;
        }
        ex.setStackTrace(combined);
        throw ex;
    }

    /**
     * Add a participant to this invocation handler.
     */

    public void addParticipant(RestInvocationParticipant pt) {
        // Applies to every later call through this handler.
        this.participants.add(pt);
    }
    
    public void setNotificationChannel(ClientNotificationChannel channel) {
        this.channel = channel;
    }
    
    public void setDeserializationParticipant(IJSONDeserializationParticipant part) {
        // The deserializer is shared, so this affects every later call.
        deserializer.setDeserializationParticipant(part);
    }
    
    public ClientNotificationChannel getNotificationChannel() {
        return channel;
    }
    
    /**
     * Runs the HTTP call as an Eclipse Job on a worker thread while the invoking thread runs the
     * queued runnables. result, ex and finished are written by the job and read by the invoking
     * thread; finished is set under the toRun monitor.
     */
    protected class RequestExecutor extends Job{

        
        public final CallKey key;
        public Throwable      ex       = null;
        public Object         result   = null;
        public HttpRequestBase request;
        public Method         method;
        public Object[]       args;
        public LinkedList<Runnable> toRun;
        public boolean        finished = false;

        public RequestExecutor(final CallKey key, final HttpRequestBase request, final Method method,
                final Object[] args, final LinkedList<Runnable> toRun) {
            super(Messages.getString("RestInvocationHandler.0")); //$NON-NLS-1$
            this.key = key;
            this.request = request;
            this.method = method;
            this.args = args;
            this.toRun = toRun;
        }
        
        /**
         * Uses a bounded wait rather than a plain wait.
         */
        public Object execute() throws Throwable {
            // After scheduling, this thread loops: it waits, drains the queued runnables, then
            // calls each participant's duringInvoke. It repeats until the job finishes and nothing
            // it queued is left to run.
            schedule();

            do {
                synchronized (toRun) {
                    // The 100 ms bound means duringInvoke runs at least about every 100 ms, and a
                    // notify sent before the wait began cannot block the loop.
                    toRun.wait(100);
                }

                Runnable nextRunnable;
                // Each runnable runs outside the lock so it can queue more work. If one throws,
                // the HTTP request is aborted and the exception leaves execute.
                while ((nextRunnable = nextRunnable()) != null) {
                    boolean completed = false;
                    try {
                        nextRunnable.run();
                        completed = true;
                    }finally {
                        if(!completed) {
                            if(isTraceEnabled()) {
                                trace(NLS.bind("{0} is aborting request {1}.", RestInvocationHandler.this,request));
                            }
                            request.abort();
                        }
                    }
                }
                for (RestInvocationParticipant pt : participants) {
                    pt.duringInvoke(key, request);
                }
            } while (isAlive() || !toRun.isEmpty());

            if (ex != null) {
                // ex was caught on the job thread, so the invoking thread's frames are appended
                // before it is thrown here.
                rethrow(ex);
            }
            // at this point result should have a valid value.
            return result;
        }
        
        /**
         * Removes in FIFO order under the queue's lock, and returns null when the queue is empty.
         */
        private Runnable nextRunnable() {
            synchronized (toRun) {
                if (toRun.isEmpty()) {
                    return null;
                }
                return toRun.remove();
            }
        }
        
        
        /**
         * Always reports OK; any failure is carried in ex so that execute can rethrow it on the
         * invoking thread. finished is set and waiters are woken in the finally, so execute leaves
         * its loop promptly.
         */
        @Override
        protected IStatus run(IProgressMonitor monitor) {
            try {
                result = executeAndReturnResult(key, request, method, args);
            } catch (Throwable t) {
                ex = t;
            } finally {
                synchronized (toRun) {
                    finished = true;
                    toRun.notifyAll();
                }
            }
            return Status.OK_STATUS;
        }

        /**
         * NONE means the job is not scheduled or has fully ended. Otherwise the finished flag
         * decides, because finished is set before the Job framework changes the state.
         */
        public boolean isAlive() {
            if (getState() != NONE)
                return !finished;
            return false;
        }
        
    }

    /**
     * Both logging helpers tolerate a null log.
     */
    private boolean isTraceEnabled() {
        if (this.log != null && this.log.isTraceEnabled())
            return true;
        return false;
    }

    private void trace(String msg) {
        if (this.log != null) {
            LoggingHelper.logWithThread(this.log, msg);
        }
    }
}
