/*
 * Writes a throwable as a JSON error object holding its class name, message, optional HTTP code,
 * two forms of its stack trace, and its whole cause chain. It adds the Eclipse status of
 * CoreException and FileSystemStatusException errors, and EObject data carried by
 * TeamRepositoryException. serializeException is the entry point. formatErrorObj and
 * formatStatusObj call each other to walk causes, status exceptions and child statuses. EObjects
 * are converted by calling the parent JSONSerializer's private toJSONObject and private
 * SerializationContext through reflection. Reflection failures are logged and produce an empty
 * object or a null context instead of an exception. The ERROR_STATUS_ constants are the keys
 * ExceptionHandlingJSONDeserializer reads back.
 */
package com.ibm.team.filesystem.client.internal.marshalling;

import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.serialize.internal.JSONSerializer;
import com.ibm.team.repository.common.serialize.internal.UriSerializer;
import com.ibm.team.repository.common.transport.HttpUtil;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;

/**
 * A JSON serializer which can also serialize stacktraces.
 */
public class ExceptionHandlingJSONSerializer extends JSONSerializer {
    // Names of the fields in an error object where the serialized status data will be stored.
    public static final String ERROR_STATUS_CHILDREN = "-children"; //$NON-NLS-1$
    public static final String ERROR_STATUS_EXCEPTION = "-exception"; //$NON-NLS-1$
    public static final String ERROR_STATUS_IS_MULTI = "-isMultiStatus"; //$NON-NLS-1$
    public static final String ERROR_STATUS_SEVERITY = "-severity"; //$NON-NLS-1$
    public static final String ERROR_STATUS_PLUGIN = "-plugin"; //$NON-NLS-1$
    public static final String ERROR_STATUS_MESSAGE = "-message"; //$NON-NLS-1$
    public static final String ERROR_STATUS_CODE = "-code"; //$NON-NLS-1$
    /**
     * This key is looked up on the error object itself; the other keys live inside the object
     * stored under it.
     */
    public static final String ERROR_STATUS_DATA = "-errorStatusData"; //$NON-NLS-1$
    
    /**
     * Constructor
     * 
     * @param format
     *            Determines whether whitespace and formatting should be added.
     */
    public ExceptionHandlingJSONSerializer(boolean format) {
        // The media type is always JSON with a new UriSerializer; format is kept by the parent and
        // read back through format() when writing.
        super(HttpUtil.MediaType.JSON, "", format, new UriSerializer()); //$NON-NLS-1$
    }
    
    /**
     * Serializes the given stack trace to the given writer.
     * 
     * @param error
     *            the stack trace to be serialized
     * @param errorCode
     *            If there was an HTTP error associated with this exception, that error code should be passed in. In most cases this will be null.
     * @param writer
     *            The writer into which the serialized stack trace should be written. This will not be closed by this method.
     * @throws TeamRepositoryException
     *             Thrown if serialization of the exception fails.
     * @throws IOException
     *             Thrown if the write fails.
     */
    public void serializeException(Throwable error, Integer errorCode, Writer writer)
            throws TeamRepositoryException, IOException {
        if (error == null) {
            throw new IllegalArgumentException("exception must not be null"); //$NON-NLS-1$
        }
        
        if (writer == null) {
            throw new IllegalArgumentException("writer must not be null"); //$NON-NLS-1$
        }
        
        JSONObject obj = new JSONObject();
        
        // The error object and its nested causes are filled first; the top-level errorData key is
        // added afterwards.
        formatErrorObj(obj, error, errorCode);
        
        // errorData is written only for the outermost exception, using a context built without
        // etype. errorAllData entries anywhere in the chain use a context with etype.
        if (error instanceof TeamRepositoryException
            && ((TeamRepositoryException) error).getData() instanceof EObject) {
            EObject eobj = (EObject) ((TeamRepositoryException) error).getData();
            obj.put("errorData", reflectiveToJSONObject(eobj, eobj.getClass(), createSerializationContext(false))); //$NON-NLS-1$
        }
        
        // The writer is neither closed nor flushed here; the caller owns it.
        obj.serialize(writer, format());
    }
    
    /**
     * Recurses through the cause chain. errorCode is recorded only at the top level, because
     * nested calls pass null, so nested error objects carry a null errorCode.
     */
    private void formatErrorObj(JSONObject obj, Throwable ex, Integer errorCode) {
        if (obj == null) {
            throw new IllegalArgumentException("obj must not be null"); //$NON-NLS-1$
        }
        
        if (ex == null) {
            throw new IllegalArgumentException("ex must not be null"); //$NON-NLS-1$
        }
        
        StackTraceElement[] elements = ex.getStackTrace();
        
        JSONArray stackTrace = new JSONArray();
        JSONArray stackTraceMarshall = new JSONArray();
        
        // Each frame is stored twice at the same index: as its toString text in errorTrace, and as
        // an object with class, method, file and line in errorTraceMarshall.
        for (StackTraceElement element : elements) {
            stackTrace.add(element.toString());
            
            JSONObject errorTraceMarshall = new JSONObject();
            
            errorTraceMarshall.put("errorTraceClassName", element.getClassName()); //$NON-NLS-1$
            errorTraceMarshall.put("errorTraceMethodName", element.getMethodName()); //$NON-NLS-1$
            errorTraceMarshall.put("errorTraceFileName", element.getFileName()); //$NON-NLS-1$
            errorTraceMarshall.put("errorTraceLineNumber", element.getLineNumber()); //$NON-NLS-1$
            
            stackTraceMarshall.add(errorTraceMarshall);
        }
        
        // getCanonicalName gives the dotted form for nested classes, such as Outer.Inner rather
        // than Outer$Inner, and null for anonymous or local classes.
        obj.put("errorClass", ex.getClass().getCanonicalName()); //$NON-NLS-1$
        obj.put("errorCode", errorCode); //$NON-NLS-1$
        
        obj.put("errorMessage", ex.getMessage()); //$NON-NLS-1$
        obj.put("errorTrace", stackTrace); //$NON-NLS-1$
        
        obj.put("errorTraceMarshall", stackTraceMarshall); //$NON-NLS-1$
        
        Throwable nestedEx = ex.getCause();
        if (nestedEx != null) {
            JSONObject nestedErrorObj = new JSONObject();
            
            obj.put("nestedError", nestedErrorObj); //$NON-NLS-1$
            
            formatErrorObj(nestedErrorObj, nestedEx, null);
        }
        
        // Both status blocks write under the same key, so an exception matching both checks keeps
        // the FileSystemStatusException status.
        if (ex instanceof CoreException) {
            JSONObject errorStatusData = new JSONObject();
            IStatus status = ((CoreException) ex).getStatus();
            formatStatusObj(errorStatusData, status);
            
            if (errorStatusData.size() > 0) {
                obj.put(ERROR_STATUS_DATA, errorStatusData);
            }
        }
        
        if (ex instanceof FileSystemStatusException) {
            JSONObject errorStatusData = new JSONObject();
            IStatus status = ((FileSystemStatusException) ex).getStatus();
            formatStatusObj(errorStatusData, status);
            
            if (errorStatusData.size() > 0) {
                obj.put(ERROR_STATUS_DATA, errorStatusData);
            }
        }
        
        if (ex instanceof TeamRepositoryException) {
            TeamRepositoryException tre = (TeamRepositoryException) ex;
            JSONObject errorAllData = new JSONObject();
            // If the context cannot be built reflectively, ctx is null, no entries are added, and
            // the errorAllData key is left out.
            Object ctx = createSerializationContext(true);
            if (ctx != null) {
                Map<String, ?> data = tre.getSerializableData();
                for (Map.Entry<String, ?> entry : data.entrySet()) {
                    // Only EObject values in the serializable data are written; entries of any
                    // other type are dropped.
                    if (entry.getValue() instanceof EObject) {
                        EObject eobj = (EObject) entry.getValue();
                        Class<?> clazz = null;
                        if (eobj != null) {
                            clazz = eobj.getClass();
                        }
                        errorAllData.put(entry.getKey(), reflectiveToJSONObject(eobj, clazz, ctx));
                    }
                }
            }
            
            if (errorAllData.size() > 0) {
                obj.put("errorAllData", errorAllData); //$NON-NLS-1$
            }
        }
    }
    
    /**
     * The method's parameter type is taken from ctx's runtime class, so ctx must be an instance
     * built by createSerializationContext. Any reflection failure is logged and yields an empty
     * JSONObject.
     */
    private JSONObject reflectiveToJSONObject(EObject eObject, Class<?> expectedClass, Object ctx) {
        try {
            // Calls the private JSONSerializer.toJSONObject(EObject, Class, SerializationContext) reflectively.
            Method toJSONObject = JSONSerializer.class.getDeclaredMethod("toJSONObject", new Class[] { //$NON-NLS-1$
                    EObject.class, Class.class, ctx.getClass() });
            
            // toJSONObject is private in JSONSerializer, so access has to be forced before invoke.
            toJSONObject.setAccessible(true);
            
            return (JSONObject) toJSONObject.invoke(this, eObject, expectedClass, ctx);
        } catch (SecurityException e) {
            LoggingHelper.error("com.ibm.team.filesystem.client.daemon", "Reflection failure", e); //$NON-NLS-1$
        } catch (IllegalArgumentException e) {
            LoggingHelper.error("com.ibm.team.filesystem.client.daemon", "Reflection failure", e); //$NON-NLS-1$
        } catch (NoSuchMethodException e) {
            LoggingHelper.error("com.ibm.team.filesystem.client.daemon", "Reflection failure", e); //$NON-NLS-1$
        } catch (IllegalAccessException e) {
            LoggingHelper.error("com.ibm.team.filesystem.client.daemon", "Reflection failure", e); //$NON-NLS-1$
        } catch (InvocationTargetException e) {
            LoggingHelper.error("com.ibm.team.filesystem.client.daemon", "Reflection failure", e); //$NON-NLS-1$
        }
        
        return new JSONObject();
    }
    
    /**
     * Loads the nested SerializationContext class by its binary name from JSONSerializer's own
     * class loader. It builds an instance through the private no-arg constructor and sets its
     * include_etype field. On any failure it logs the error and returns null, or an instance whose
     * flag may be unset if only the field step failed.
     */
    private Object createSerializationContext(boolean include_etype) {
        Object ctxObj = null;
        
        try {
            Class<?> ctxClass = JSONSerializer.class.getClassLoader().loadClass(
                "com.ibm.team.repository.common.serialize.internal.JSONSerializer$SerializationContext"); //$NON-NLS-1$
            
            Constructor<?> ctxConstructor = ctxClass.getDeclaredConstructor();
            ctxConstructor.setAccessible(true);
            
            ctxObj = ctxConstructor.newInstance();
            
            Field field = ctxClass.getDeclaredField("include_etype"); //$NON-NLS-1$
            field.setAccessible(true);
            
            field.setBoolean(ctxObj, include_etype);
        } catch (SecurityException e) {
            LoggingHelper.error("com.ibm.team.filesystem.client.daemon", "Reflection failure", e); //$NON-NLS-1$
        } catch (IllegalArgumentException e) {
            LoggingHelper.error("com.ibm.team.filesystem.client.daemon", "Reflection failure", e); //$NON-NLS-1$
        } catch (ClassNotFoundException e) {
            LoggingHelper.error("com.ibm.team.filesystem.client.daemon", "Reflection failure", e); //$NON-NLS-1$
        } catch (IllegalAccessException e) {
            LoggingHelper.error("com.ibm.team.filesystem.client.daemon", "Reflection failure", e); //$NON-NLS-1$
        } catch (InstantiationException e) {
            LoggingHelper.error("com.ibm.team.filesystem.client.daemon", "Reflection failure", e); //$NON-NLS-1$
        } catch (NoSuchFieldException e) {
            LoggingHelper.error("com.ibm.team.filesystem.client.daemon", "Reflection failure", e); //$NON-NLS-1$
        } catch (NoSuchMethodException e) {
            LoggingHelper.error("com.ibm.team.filesystem.client.daemon", "Reflection failure", e); //$NON-NLS-1$
        } catch (InvocationTargetException e) {
            LoggingHelper.error("com.ibm.team.filesystem.client.daemon", "Reflection failure", e); //$NON-NLS-1$
        }
        
        return ctxObj;
    }
    
    /**
     * The five scalar keys are written for every status. The exception and children keys are added
     * only when present. For example, a multi-status with two children gets a "-children" array of
     * two objects, each built by this same method.
     */
    private void formatStatusObj(JSONObject statusData, IStatus status) {
        statusData.put(ERROR_STATUS_CODE, status.getCode());
        statusData.put(ERROR_STATUS_MESSAGE, status.getMessage());
        statusData.put(ERROR_STATUS_PLUGIN, status.getPlugin());
        statusData.put(ERROR_STATUS_SEVERITY, status.getSeverity());
        statusData.put(ERROR_STATUS_IS_MULTI, status.isMultiStatus());
        
        Throwable ex = status.getException();
        
        if (ex != null) {
            JSONObject exceptionData = new JSONObject();
            // The status's exception is written as a full error object, including its own causes
            // and statuses, with a null error code.
            formatErrorObj(exceptionData, ex, null);
            
            statusData.put(ERROR_STATUS_EXCEPTION, exceptionData);
        }
        
        if (status.getChildren().length > 0) {
            JSONArray children = new JSONArray();
            for (IStatus child : status.getChildren()) {
                JSONObject cd = new JSONObject();
                formatStatusObj(cd, child);
                children.add(cd);
            }
            
            statusData.put(ERROR_STATUS_CHILDREN, children);
        }
    }
}
