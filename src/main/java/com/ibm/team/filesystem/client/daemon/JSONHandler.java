/*
 * Serves JSON REST calls by routing HTTP requests to public methods of service objects contributed
 * through the extension registry. When the daemon registers the handler, each "restservice"
 * element is either installed at once or kept for lazy installation on its first request.
 * Installing reflects over the receiver's public methods and records each one whose name and
 * parameters match under a key of service id plus method name. A request is resolved to such a
 * method, its query and form parameters are turned into a parameter wrapper and validated, and the
 * method is invoked. Its result is marshalled to JSON and written back, and events for the request
 * and response are queued on the daemon.
 */
package com.ibm.team.filesystem.client.daemon;

import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.internal.daemon.FSDaemon;
import com.ibm.team.filesystem.client.internal.http.HttpContext;
import com.ibm.team.filesystem.client.internal.http.HttpHandler;
import com.ibm.team.filesystem.client.internal.http.HttpRequest;
import com.ibm.team.filesystem.client.internal.http.HttpResponse;
import com.ibm.team.filesystem.client.internal.http.HttpServer;
import com.ibm.team.filesystem.client.internal.http.constants.HttpMethod;
import com.ibm.team.filesystem.client.internal.http.constants.ResponseCode;
import com.ibm.team.filesystem.client.internal.marshalling.ExceptionHandlingJSONSerializer;
import com.ibm.team.filesystem.client.internal.marshalling.ParameterWrapperDeserializer;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestMarshallingException;
import com.ibm.team.filesystem.client.restproxy.notification.HttpProgressReporter;
import com.ibm.team.filesystem.client.restproxy.notification.IServerNotificationChannel;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeaderValueParser;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IProgressMonitorWithBlocking;
import org.eclipse.core.runtime.RegistryFactory;

public class JSONHandler extends HttpHandler {
    
    /**
     * Shared by every handler instance; used for registry conflicts, install failures and
     * per-request errors.
     */
    private static final Log log = LogFactory.getLog(JSONHandler.class.getName());

    /**
     * First path segment that marks a request as a service call, as in /service/<id
     * segments>/<Name>.
     */
    public static final String SERVICE_PREFIX = "service";

    /**
     * Maps "serviceId.methodName" to the method to invoke. Guarded by synchronizing on the map
     * itself, because lookups from request threads can run while a lazy service is being
     * installed.
     */
    protected final Map<String, JSONMethod> methods = new HashMap<String, JSONMethod>();
    
    /**
     * Receivers that asked to be told about installation and shutdown. They are added by
     * installService and iterated under the lazyExtensionPoints lock.
     */
    protected final Set<JSONReceiver> receivers = new HashSet<JSONReceiver>();
    
    /**
     * Holds an entry for every accepted service id, including lazy services that have not been
     * installed yet.
     */
    protected final Map<String, IServiceDescription> services = new HashMap<String, IServiceDescription>();
    
    /**
     * Set by registered; request handling, progress reporting and event queuing all rely on it
     * being non-null.
     */
    protected FSDaemon fsd;
    
    protected HttpServer server;
    
    /**
     * Controller given to service installations. Currently only allows
     * for initiating shutdown.
     */
    IServerController controller = new IServerController() {

        @Override
        public void shutdown() throws IOException {
            // Uses the server stored by registered, so this only works after the handler has been
            // registered.
            server.shutdown();
        }};
    
    private final ParameterWrapperDeserializer deserializer;

    /**
     * Service id to its configuration element, for lazy services not yet installed. Locking on
     * this map also serializes lazy installation and the shutdown walk over receivers.
     */
    private final HashMap<String, IConfigurationElement> lazyExtensionPoints = new HashMap<String, IConfigurationElement>();
    
    public JSONHandler() {
        deserializer = new ParameterWrapperDeserializer();
    }

    @Override
    public void registered(FSDaemon fsd, HttpServer server, Collection<HttpContext> httpContext) {

        this.fsd = fsd;
        this.server = server;
        // Loading has to come after fsd and server are stored, because receivers installed eagerly
        // may use the controller or the daemon during their installation notification.
        loadHandlers();
    }

    protected void loadHandlers() {
        IConfigurationElement[] configs = RegistryFactory.getRegistry()
                .getConfigurationElementsFor("com.ibm.team.filesystem.client.daemon", "restservice");
        
        HashMap<String, IConfigurationElement> ids = new HashMap<String, IConfigurationElement>();
        
        for(IConfigurationElement config: configs) {
            String id = config.getAttribute("id");
            
            // With duplicate ids the first contribution the registry returns wins, and later ones
            // are only logged.
            if(ids.containsKey(id)) {
                log.error("Multiple definitions for extension com.ibm.team.filesystem.client.daemon.restservice id=\"" + id + "\" (using entry contributed by \"" + ids.get(id).getContributor().getName() + "\", discarding entry contributed by \"" + config.getContributor().getName()+"\")");
            } else {
                ids.put(id, config);
                // Eager services are installed here; lazy ones wait until getMethod first sees a
                // request for their id.
                if(isLazyConfig(config)) {
                    lazyExtensionPoints.put(id, config);
                } else {
                    installService(id, config); 
                }
                String version = config.getAttribute("version");
                // The version comes straight from the attribute and is null when the element does
                // not declare one.
                services.put(id, new ServiceDescription(id, version));
            }
        }
        
    }

    private void installService(String id, IConfigurationElement config) {
        // An initializer, if declared, runs before the receiver class is created. If it cannot be
        // created, the whole service is skipped.
        if(config.getAttribute("initializer")!=null) {
            // There is an initializer for this service
            Object initializerObj;
            try {
                initializerObj = config.createExecutableExtension("initializer");
            } catch (CoreException e) {
                log.error("Could not create extension for initializer " +config.getAttribute("initializer")+" from plugin "+config.getContributor().getName()+ " for extension point "+"com.ibm.team.filesystem.client.daemon"+".restservice");
                return;
            }
            IRestServiceInitializer init = (IRestServiceInitializer)initializerObj;
            init.initialize(config);
        } 
        
        // Create receiver
        Object receiver;
        try {
            receiver = config.createExecutableExtension("class");
        } catch(CoreException e) {
            log.error("Could not instantiate class "+id+" from plugin "+config.getContributor().getName()+ " for extension point "+"com.ibm.team.filesystem.client.daemon"+".restservice");
            return;
        }
        // Install methods
        if(!addReceiverMethods(receiver, id)) {
            log.error("Failed to install methods for "+id+" from plugin "+config.getContributor().getName());
            return;
        }
        
        // Send out notifications if required
        if(receiver instanceof JSONReceiver) {
            receivers.add((JSONReceiver)receiver);
            ((JSONReceiver)receiver).installationNotification(controller, this);
        }
    }

    /**
     * Services are lazy by default. Only a lazy_start value of "false", ignoring case and
     * surrounding spaces, makes them eager; a value like "no" still counts as lazy.
     */
    private static boolean isLazyConfig(IConfigurationElement config) {
        String val = config.getAttribute("lazy_start");
        if(val == null) {
            return true;
        }
        if("false".equals(val.trim().toLowerCase(Locale.ENGLISH)))
            return false;
        return true;
    }

    /**
     * Scans all public methods, inherited ones included, and keeps those that take nothing, a
     * single wrapper or progress monitor, or a wrapper followed by a progress monitor, and whose
     * names start with the lower-cased GET or POST constant. Returns false as soon as a key
     * already exists.
     */
    protected boolean addReceiverMethods(Object receiver, String path) {
        synchronized(methods) {
            for(Method m: receiver.getClass().getMethods()) {
                // Check method signature
                Class<?>[] params = m.getParameterTypes();
                // Methods with more parameters are skipped silently rather than failing the
                // service.
                if(params.length > 2) {
                    continue;
                }
                if(params.length == 1) {
                    // A single parameter may be the wrapper, which takes subtypes, or a progress
                    // monitor, which must be exactly one of the two monitor interfaces.
                    if(!IValidatingParameterWrapper.class.isAssignableFrom(params[0])
                       && params[0] != IProgressMonitor.class 
                       && params[0] != IProgressMonitorWithBlocking.class) {
                        continue;
                    }
                }
                if(params.length == 2) {
                    // With two parameters the order is fixed: the wrapper first, then the monitor.
                    // This matches the array order built by demarshallParameters.
                    if(!IValidatingParameterWrapper.class.isAssignableFrom(params[0])) {
                        continue;
                    }
                    if(!(params[1] == IProgressMonitor.class
                         || params[1] == IProgressMonitorWithBlocking.class)) {
                        continue;
                    }
                }
                
                // check method name
                if(m.getName().startsWith(HttpMethod.GET.toString().toLowerCase(Locale.ENGLISH)) 
                        || m.getName().startsWith(HttpMethod.POST.toString().toLowerCase(Locale.ENGLISH))) {
                    // Install the method
                    String key = path+"."+m.getName();
                    if(methods.containsKey(key)) {
                        log.error("Multiple definitions of "+key);
                        return false;
                    }
                    JSONMethod jm = new JSONMethod(receiver, m);
                    methods.put(key, jm);
                }
            }
        }
        return true;
    }
    
    /**
     * notifies all of the registered {@link JSONReceiver} instances that their service is being shut down
     */
    @Override
    public void shutdownNotification() {
        super.shutdownNotification();
        // Go through everything based on notification
        synchronized (lazyExtensionPoints) {
            for(JSONReceiver r: receivers) {
                // Each receiver is notified on its own, so an exception from one does not stop the
                // rest from hearing about shutdown.
                try {
                    r.shutdownNotification();
                } catch(Exception e) {
                    // ignore
                    log.error("Exception during shutdown", e);
                }
            }
        }
    }

    
    // TODO: refactor this method into multiple methods
    @Override
    public void handle(HttpRequest rq, HttpResponse rp) throws IOException {
        // Find handler
        final JSONMethod m = getMethod(rq.getMethod(), rq.getPathSegments());
        // Covers paths outside the service prefix as well as unknown service ids and method names.
        if(m == null) {
            sendErrorResponse(rq, rp, ResponseCode.NOT_FOUND.getCode(), "Unknown service: "+rq.getRequestURI().getRawPath());
            return;
        }
        
        // Build a collation of all of the parameters
        Parameters parm = buildParameters(rq, rp);
        
        // Key for progress reporting, if the client asked for it
        String progressKey = findProgressKey(rq);
        
        // Demarshall parameters
        Object[] params;
        try {
            // Wrapper deserialization failures count as client errors and produce a 400 response
            // with the serialized exception.
            params = demarshallParameters(parm, m, rq, rp, progressKey);
        } catch (RestMarshallingException e) {
            log.error(e.getMessage(), e);
            sendErrorResponse(rq, rp, ResponseCode.BAD_REQUEST.getCode(), "Exception during parameter demarshalling", e);
            return;
        }
        // The request event is queued before validation and invocation, so it is recorded even for
        // calls that later fail.
        fsd.queueEvent(new JSONHandlerRequestEvent(rq, rp, params, progressKey));
                
        // Verify the parameters
        try {
            // Validation failures are answered with 500 rather than 400.
            validate(m.getMethod().getName(), params);
        } catch(Exception e) {
            sendErrorResponse(rq, rp, ResponseCode.INTERNAL_SERVER_ERROR.getCode(), "Failure during parameter validation", e);
            return;
        }
        
        // Invoke operation
        Object result;
        try {
            // The inner finally finishes the progress reporter, which demarshallParameters always
            // puts last, whether the call returns or throws. It is skipped when the slot is null
            // because no progress key was sent.
            try {
                result = m.getMethod().invoke(m.getReceiver(), params);
            } finally {
                if(params.length != 0) {
                    if(params[params.length-1] instanceof HttpProgressReporter) {
                        HttpProgressReporter r = (HttpProgressReporter)params[params.length-1];
                        r.finish();
                    }
                }
            }
        } catch(InvocationTargetException e) { 
            // If the we're here because of FileSystemStatusException then log with translated exception messages.
            if ((e.getCause() instanceof TeamRepositoryException) || (e.getCause() instanceof IllegalArgumentException)) {
                log.error(e.getMessage(), e);
                if (e.getCause() instanceof TeamRepositoryException) {
                    Throwable causeOfTRE = e.getCause().getCause();
                    if (causeOfTRE instanceof FileSystemStatusException) {
                        String statusInfo = CommonUtil.getStatusErrors((FileSystemStatusException)causeOfTRE);
                        log.error(statusInfo);
                    }
                }
            } else {
                // Otherwise, just log the underlying cause exception.
                log.error(e.getCause().getMessage(), e.getCause());
            }
            
            // The client receives the cause thrown by the service method, not the reflection
            // wrapper.
            sendErrorResponse(rq, rp, ResponseCode.INTERNAL_SERVER_ERROR.getCode(), "Unexpected exception", e.getCause());
            // TODO: more specific exceptions
            return;
        } catch(IllegalAccessException e) {
            log.error(e.getMessage(), e);
            sendErrorResponse(rq, rp, ResponseCode.INTERNAL_SERVER_ERROR.getCode(), "Java reflection exception.", e);
            // Shouldn't happen
            return;
        } 
        
        // Start to write response
        UnsynchronizedByteArrayOutputStream bOut = new UnsynchronizedByteArrayOutputStream();
        WebServicesMarshaller webServicesMarshaller = (WebServicesMarshaller)MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);
        Charset charset = Charset.forName("UTF-8");
        try {
            webServicesMarshaller.marshalServiceResponse(
                    m.getMethod().getName(), 
                    m.getMethod().getDeclaringClass().getName(), 
                    m.getReturnType(), 
                    result, 
                    1, 
                    bOut, 
                    charset);
        } catch (MarshallingException e) {
            log.error(e.getMessage(), e);
            sendErrorResponse(rq, rp, ResponseCode.INTERNAL_SERVER_ERROR.getCode(), "Exception while marshalling", e);
            return;
        } catch(Exception e) {
            log.error(e.getMessage(), e);
            sendErrorResponse(rq, rp, ResponseCode.INTERNAL_SERVER_ERROR.getCode(), "Failed to marshal response", new RestMarshallingException("Failed to marshal response", e));
            return;
        }
                
        rp.setCode(ResponseCode.OK);
        rp.writeHeader("Content-Type", "text/json; charset=utf-8");
        // Only the first size bytes of the backing buffer are valid; the buffer array may be
        // longer.
        int size = bOut.size();
        rp.writeHeader("Content-Length", Integer.toString(size));
        OutputStream out = rp.getResponseStream();
        out.write(bOut.getBuffer(), 0, size);
        out.close();

        // Notify after the writes to make sure we have written the response line and header already before we log event
        fsd.queueEvent(new JSONHandlerResponseEvent(rq, rp, charset, bOut.getBuffer(), 0, size));

    }

    /**
     * Runs each wrapper's own validation with the invoked method's name and an empty argument
     * array. Any other parameters, such as progress reporters, are ignored.
     */
    private void validate(String methodName, Object[] params)
            throws IllegalArgumentException {
        for (Object obj : params) {
            if (obj instanceof IValidatingParameterWrapper) {
                ((IValidatingParameterWrapper) obj).validate(methodName, new Object[0]);
            }
        }
    }

    private String findProgressKey(HttpRequest rq) {
        return rq.getFirstHeader("X-Request-Progress");
    }

    private Object[] demarshallParameters(Parameters parm, JSONMethod m, HttpRequest rq, HttpResponse resp, String progressKey) {
        HttpProgressReporter progress = null;
        // A reporter is created only when the method accepts a monitor and the client sent the
        // X-Request-Progress header. Otherwise the monitor slot is filled with null.
        if(m.takesProgress() && progressKey != null) {
            progress = new HttpProgressReporter(findProgressKey(rq), fsd.getNotificationChannel(), resp);
        }
        // A null parameter type means the method takes no wrapper, so the result is either a lone
        // progress slot or an empty array. This matches the signatures addReceiverMethods accepts.
        if(m.getParameterType()==null) {
            if(m.takesProgress()) {
                return new Object[]{progress};
            }
            return new Object[0];
        }
        // Deserializes with the receiver's class loader, so the wrapper type can be resolved from
        // the contributing plug-in.
        IValidatingParameterWrapper wrapper = deserializer.deserialize(m.getReceiver().getClass().getClassLoader(), parm, m.getParameterType());
        if(m.takesProgress()) {
            return new Object[]{wrapper, progress};
        }
        return new Object[]{wrapper};
    }

    /**
     * Converts the path in the HTTP request to a service identifier.
     * @param method The HTTP method of the request
     * @param path An array of path segments
     * @return The service identifier or <code>null</code> if the path does not point to a service
     */
    protected String normalizeServicePath(HttpMethod method, String[] path) {
        // At least the prefix and a method segment are needed. For example, "/service" alone
        // yields null and becomes a 404.
        if(path.length < 2)
            return null;
        if(!SERVICE_PREFIX.equals(path[0]))
            return null;
        
        // Trace for GET with path [service, a, b, Thing]: myPath has 3 slots, "a" and "b" are
        // copied into the first two, and the last becomes "getThing", giving "a.b.getThing". With
        // [service, Thing], nothing is copied and the key is just "getThing".
        String[] myPath = new String[path.length - 1];
        System.arraycopy(path, 1, myPath, 0, path.length - 2);
        myPath[myPath.length - 1] = method.name().toLowerCase(Locale.ENGLISH) + path[path.length - 1]; 
        // Build the service path
        StringBuffer buf = new StringBuffer();
        for(String s: myPath) {
            if(buf.length() > 0) {
                buf.append('.');
            }
            buf.append(s);
        }

        return buf.toString();
    }
    
    /**
     * Looks up the methods in {@link #methods}
     * @param method The HTTP method of the request
     * @param segments The list of segments in the path that where used to make the request 
     * @return Returns the JSONMethod object that corresponds to the method or <code>null</code> if no such method could be found
     */
    public JSONMethod getMethod(HttpMethod method, String[] segments) {
        // A null key means the path is not a service call at all.
        String key = normalizeServicePath(method, segments);
        if(key == null) {
            return null;
        }
        // Try to get statically know services
        JSONMethod result;
        synchronized(methods) {
            result = methods.get(key);
        }
        if(result != null) {
            return result;
        }
        
        // Try to get lazy initialized service
        synchronized(lazyExtensionPoints) {
            // The id is everything before the last dot of the key. A key with no dot, like
            // "getThing", can never match a lazy service.
            if(lazyExtensionPoints.size() > 0) {
                int lastDot = key.lastIndexOf(".");
                if(lastDot == -1)
                    return null;
                String id = key.substring(0, lastDot);
                // Removing the entry before installing means each lazy service is attempted only
                // once, even if its installation fails. Later requests then just miss in the
                // methods map.
                IConfigurationElement config = lazyExtensionPoints.remove(id);
                if(config != null) {
                    installService(id, config);
                }
            }
        }
        
        // Try again after lazy initialization is done
        synchronized(methods) {
            // The second lookup also covers a method installed by a concurrent request between the
            // two locked sections.
            return methods.get(key);
        }
    }
    
    protected Parameters buildParameters(HttpRequest rq, HttpResponse rp) throws IOException {
        Parameters p = new Parameters();
        addParametersFromQuery(rq.getRequestURI().getRawQuery(), p);
        // Only POST bodies sent as application/x-www-form-urlencoded are parsed; any other body is
        // left for nobody here to read.
        if(rq.getMethod() == HttpMethod.POST) {
            HeaderElement encoding = getHeader(rq, "Content-Type");
            if(encoding != null && "application/x-www-form-urlencoded".equals(encoding.getName())) {
                // Add the parameters from the POST body
                Charset charSet = getCharset(encoding);
                StringBuilder b = new StringBuilder(); 
                // The body is decoded with the charset from the Content-Type header, ISO-8859-1
                // when none is given, and read one character at a time until end of stream.
                InputStreamReader in = new InputStreamReader(rq.getRequestBody(), charSet);
                for(;;) {
                    int c = in.read();
                    if(c == -1)
                        break;
                    b.append((char)c);
                }
                // Make query out of parameters
                addParametersFromQuery(b.toString(), p);
            }
        }
        return p;
    }
    
    /**
     * Returns the first element of the first header with that name. For
     * "application/x-www-form-urlencoded; charset=UTF-8" the element name is the media type and
     * charset becomes a parameter.
     */
    private HeaderElement getHeader(HttpRequest request, String headerName) {
        String encoding = request.getFirstHeader(headerName);
        
        if(encoding != null) {
            HeaderElement[] elements = BasicHeaderValueParser.parseElements(encoding, null);
            if (elements.length > 0) {
                return elements[0];
            }
        }
        return null;
    }


    private Charset getCharset(HeaderElement contentHeader) throws IOException {
        NameValuePair parameter = contentHeader.getParameterByName("charset");
        if(parameter == null) {
            return StandardCharsets.ISO_8859_1;
        }
        try {
            // An unknown or malformed charset name becomes an IOException, which handle passes on
            // to its caller instead of answering with an error response.
            return Charset.forName(parameter.getValue());
        } catch(Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Splits on '&' and then on the first '=', URL-decoding each side as UTF-8. For example,
     * "a=1&b&c=x%20y" puts a=1, b=null and c="x y". An empty string or a trailing '&' adds an
     * empty key with a null value.
     */
    protected void addParametersFromQuery(String q, Parameters p) throws IOException {
        if(q != null) {
            int len = q.length();
            int end;
            int start = 0;
            do {
                end = q.indexOf('&', start);
                if(end == -1) {
                    end = len;
                }
                String pair = q.substring(start, end);
                int keyEnd = pair.indexOf('=');
                if(keyEnd == -1) {
                    p.put(URLDecoder.decode(pair, "UTF-8"), null);
                } else {
                    String key = pair.substring(0, keyEnd);
                    String value = pair.substring(keyEnd + 1);
                    key = URLDecoder.decode(key, "UTF-8");
                    value = URLDecoder.decode(value, "UTF-8");
                    p.put(key, value);
                }
                
                
                start = end + 1;
            } while(end != len);
        }
    }

    /**
     * Sets only the status line and text, with no body. The queued event carries no content.
     */
    protected void sendErrorResponse(HttpRequest rq, HttpResponse rp, int code, String text)
            throws IOException {
        rp.setCode(code, text);

        // We don't collate the error response for auditing
        fsd.queueEvent(new JSONHandlerResponseEvent(rq, rp, null, null));
    }

    protected void sendErrorResponse(HttpRequest rq, HttpResponse rp, int code, String text,
            Throwable e) throws IOException {
        // The exception is serialized into memory so its length can be sent as Content-Length. If
        // serialization fails, this falls back to the bodiless overload and keeps the same code.
        ExceptionHandlingJSONSerializer serializer = new ExceptionHandlingJSONSerializer(true);
        UnsynchronizedByteArrayOutputStream bOut = new UnsynchronizedByteArrayOutputStream();
        
        // Try to get the encoding. UTF-8 should be good enough for now
        Charset charset = Charset.forName("UTF-8");
        OutputStreamWriter w = new OutputStreamWriter(bOut, charset);
        try {
            serializer.serializeException(e, code, w);
        } catch(Exception ex) {
            // Log
            log.error("Failed to serialize exception", ex);
            sendErrorResponse(rq, rp, code, "Failure during exception serialization: "+text);
            return;
        }
        // Closing the writer flushes its encoded characters into bOut. Without it, size could
        // leave out buffered output.
        w.close();
        
        // Send response
        rp.setCode(code, text);
        rp.writeHeader("Content-Type", "application/vnd.ibm.jazz-json-stacktrace-1.0; charset=utf-8");
        int size = bOut.size();
        rp.writeHeader("Content-Length", Integer.toString(size));
        // Unlike the success path in handle, the response stream is written here but not closed.
        rp.getResponseStream().write(bOut.getBuffer(), 0, size);
        
        fsd.queueEvent(new JSONHandlerResponseEvent(rq, rp, charset, bOut.getBuffer(), 0, size));
    }

    public IServerNotificationChannel getNotificationChannel() {
        return fsd.getNotificationChannel();
    }
    
    public IHttpServer getHttpServer() {
        return fsd.getHttpServer();
    }
    
    public FSDaemon getFSDaemon() {
        return fsd;
    }

    /**
     * Returns a map from service ids to service descriptions of all of the installed
     * services.
     */
    public Map<String, IServiceDescription> getServiceDescriptions() {
        // Returns the live map, so callers see lazy services too, installed or not.
        return services;
    }
    
    /**
     * Immutable id and version pair recorded for every accepted restservice element.
     */
    private static class ServiceDescription implements IServiceDescription {
        final String id; final String version;
        public ServiceDescription(String id, String version) {
            this.id = id;
            this.version = version;
        }
        @Override
        public String getServiceId() {
            return id;
        }
        @Override
        public String getVersion() {
            return version;
        }
        
    }
}
