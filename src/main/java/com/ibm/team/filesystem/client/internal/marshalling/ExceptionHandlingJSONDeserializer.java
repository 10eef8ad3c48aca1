/*
 * Rebuilds the Eclipse status objects that ExceptionHandlingJSONSerializer attaches to serialized
 * exceptions. deserializeErrorObj first lets the parent JSONDeserializer rebuild the throwable.
 * Only when the result is a FileSystemStatusException and the JSON carries the error status data
 * key does it decode that object with deserializeStatusObject and set it on the exception.
 * deserializeStatusObject calls back into deserializeErrorObj for a status's own exception, and
 * into itself for child statuses. The key names it reads are the serializer's ERROR_STATUS_
 * constants, so the two classes must change together.
 */
package com.ibm.team.filesystem.client.internal.marshalling;

import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.serialize.IStackAdjuster;
import com.ibm.team.repository.common.serialize.IURISerializer;
import com.ibm.team.repository.common.serialize.SerializeException;
import com.ibm.team.repository.common.serialize.internal.JSONDeserializer;
import com.ibm.team.repository.common.transport.HttpUtil;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * A JSON deserializer which can also deserialize stacktraces.
 */
public class ExceptionHandlingJSONDeserializer extends JSONDeserializer {
    
    /**
     * Constructor
     * 
     * @param type
     *            The media type to deserialize.
     * @param uriSerializer
     *            The URI serializer to use.
     */
    public ExceptionHandlingJSONDeserializer(HttpUtil.MediaType type, IURISerializer uriSerializer) {
        super(type, uriSerializer);
    }
    
    /**
     * Each field is read with a type check, so a missing or wrongly typed field keeps its default:
     * code -1, severity -1, null message and plugin, not multi, no exception.
     */
    protected IStatus deserializeStatusObject(JSONObject obj, ClassLoader classLoader, IStackAdjuster adjuster) throws SerializeException {
        int code = -1;
        int severity = -1;
        String message = null;
        String plugin = null;
        boolean isMultiStatus = false;
        Throwable exception = null;
        Object o = obj.get(ExceptionHandlingJSONSerializer.ERROR_STATUS_CODE);
        
        if (o instanceof Number) {
            // Any JSON numeric type is accepted and truncated to int by intValue.
            code = ((Number) o).intValue();
        }
        
        o = obj.get(ExceptionHandlingJSONSerializer.ERROR_STATUS_MESSAGE);
        
        if (o instanceof String) {
            message = (String) o;
        }
        
        o = obj.get(ExceptionHandlingJSONSerializer.ERROR_STATUS_PLUGIN);
        
        if (o instanceof String) {
            plugin = (String) o;
        }
        
        o = obj.get(ExceptionHandlingJSONSerializer.ERROR_STATUS_SEVERITY);
        
        if (o instanceof Number) {
            severity = ((Number) o).intValue();
        }
        
        o = obj.get(ExceptionHandlingJSONSerializer.ERROR_STATUS_IS_MULTI);
        if (o instanceof Boolean) {
            isMultiStatus = (Boolean) o;
        }
        
        // The status's exception is decoded before the severity check, so it is parsed even when
        // the status is then dropped.
        o = obj.get(ExceptionHandlingJSONSerializer.ERROR_STATUS_EXCEPTION);
        if (o instanceof JSONObject) {
            exception = deserializeErrorObj((JSONObject) o, classLoader, adjuster);
        }
        
        // Only the five IStatus levels pass this check. A status with no severity keeps -1 and
        // yields null, as does an unknown value; for example IStatus.ERROR passes, while 3 does
        // not.
        if (severity != IStatus.CANCEL && severity != IStatus.ERROR && severity != IStatus.WARNING
            && severity != IStatus.INFO && severity != IStatus.OK) {
            return null;
        }
        
        // Children are read only for multi-statuses. Entries that are not JSON objects, or that
        // decode to null because of a bad severity, are skipped rather than failing the whole
        // status.
        if (isMultiStatus) {
            MultiStatus ms = new MultiStatus(plugin, code, message, exception);
            Object children = obj.get(ExceptionHandlingJSONSerializer.ERROR_STATUS_CHILDREN);
            if (children != null && children instanceof JSONArray) {
                for (Object child : (JSONArray) children) {
                    if (child instanceof JSONObject) {
                        IStatus status = deserializeStatusObject((JSONObject) child, classLoader, adjuster);
                        if (status != null) {
                            ms.add(status);
                        }
                    }
                }
            }
            
            return ms;
        }
        // For a plain status, any children field in the JSON is ignored.
        return new Status(severity, plugin, code, message, exception);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.repository.common.serialize.internal.JSONDeserializer#deserializeErrorObj(com.ibm.team.repository.common.json.JSONObject, java.lang.ClassLoader,
     * com.ibm.team.repository.common.serialize.IStackAdjuster)
     */
    @Override
    protected Throwable deserializeErrorObj(JSONObject jsonObject, ClassLoader classLoader,
            IStackAdjuster adjuster) throws SerializeException {
        Throwable error = super.deserializeErrorObj(jsonObject, classLoader, adjuster);
        
        // Any other throwable type is returned exactly as the parent built it.
        if (!(error instanceof FileSystemStatusException))
        {
            return error;
        }
        
        FileSystemStatusException teamError = (FileSystemStatusException) error;
        
        Object statusDataObj = jsonObject.get(ExceptionHandlingJSONSerializer.ERROR_STATUS_DATA);
        
        // With no status data, the exception keeps whatever status the parent's construction gave
        // it.
        if (statusDataObj == null) {
            return error;
        }
        
        // The field is cast to JSONObject, so it must be an object here. A null result from an
        // invalid severity is still passed to setStatus.
        IStatus status = deserializeStatusObject((JSONObject) statusDataObj, classLoader, adjuster);
        
        teamError.setStatus(status);
        
        return teamError;
    }
}
