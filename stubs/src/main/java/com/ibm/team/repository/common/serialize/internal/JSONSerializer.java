// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.serialize.internal;

import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.serialize.IURISerializer;
import com.ibm.team.repository.common.transport.HttpUtil;

import java.util.Collection;
import java.util.Date;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Writes EMF objects as JSON objects: one key per set feature, contained objects nested, other
 * referenced objects as their URI.
 */
public class JSONSerializer {
    /** Key of the name of an object's EClass, written when the reader needs it. */
    public static final String ECLASS_KEY = "_eClass"; //$NON-NLS-1$
    /** Key of the namespace URI of an object's EPackage, written with {@link #ECLASS_KEY}. */
    public static final String ENS_URI_KEY = "_eNsURI"; //$NON-NLS-1$

    protected final HttpUtil.MediaType mediaType;
    private final String uriBase;
    private final boolean format;
    private final IURISerializer uriSerializer;

    /**
     * @param mediaType the media type written
     * @param uriBase text put before the URI of each non-contained referenced object
     * @param format whether whitespace and line breaks are added
     * @param uriSerializer writes the URIs
     */
    public JSONSerializer(HttpUtil.MediaType mediaType, String uriBase, boolean format, IURISerializer uriSerializer) {
        this.mediaType = mediaType;
        this.uriBase = uriBase == null ? "" : uriBase; //$NON-NLS-1$
        this.format = format;
        this.uriSerializer = uriSerializer;
    }

    /** Whether whitespace and formatting should be added. */
    public boolean format() {
        return format;
    }

    /**
     * Options of one serialization run.
     */
    static final class SerializationContext {
        /** Write the EClass of every object, not only where the declared type does not tell it. */
        boolean include_etype;

        private SerializationContext() {
        }
    }

    /**
     * Writes the set, non-transient features of an object. The type keys are written when the
     * context asks for them, or when the object's class is not the expected one.
     */
    private JSONObject toJSONObject(EObject eObject, Class<?> expectedClass, SerializationContext ctx) {
        JSONObject result = new JSONObject();
        if (eObject == null) {
            return result;
        }
        EClass eClass = eObject.eClass();
        boolean writeType = ctx.include_etype
            || (expectedClass != null && expectedClass != eClass.getInstanceClass() && expectedClass != eObject.getClass());
        if (writeType) {
            result.put(ECLASS_KEY, eClass.getName());
            if (eClass.getEPackage() != null) {
                result.put(ENS_URI_KEY, eClass.getEPackage().getNsURI());
            }
        }
        for (EStructuralFeature feature : eClass.getEAllStructuralFeatures()) {
            if (feature.isTransient() || feature.isDerived() || !eObject.eIsSet(feature)) {
                continue;
            }
            if (feature instanceof EReference && ((EReference) feature).isContainer()) {
                continue;
            }
            Object value = eObject.eGet(feature);
            if (feature.isMany()) {
                JSONArray array = new JSONArray();
                for (Object item : (Collection<?>) value) {
                    array.add(toJSONValue(feature, item, ctx));
                }
                result.put(feature.getName(), array);
            } else {
                result.put(feature.getName(), toJSONValue(feature, value, ctx));
            }
        }
        return result;
    }

    private Object toJSONValue(EStructuralFeature feature, Object value, SerializationContext ctx) {
        if (value == null) {
            return null;
        }
        if (feature instanceof EReference) {
            EReference ref = (EReference) feature;
            EObject target = (EObject) value;
            if (ref.isContainment()) {
                return toJSONObject(target, ref.getEReferenceType().getInstanceClass(), ctx);
            }
            return uriBase + uriSerializer.serialize(EcoreUtil.getURI(target));
        }
        if (value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Enumerator) {
            return ((Enumerator) value).getLiteral();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Date) {
            return Long.valueOf(((Date) value).getTime());
        }
        if (value instanceof URI) {
            return uriSerializer.serialize((URI) value);
        }
        if (value instanceof EObject) {
            return toJSONObject((EObject) value, null, ctx);
        }
        EDataType dataType = ((EAttribute) feature).getEAttributeType();
        try {
            return EcoreUtil.convertToString(dataType, value);
        } catch (RuntimeException e) {
            return value.toString();
        }
    }
}
