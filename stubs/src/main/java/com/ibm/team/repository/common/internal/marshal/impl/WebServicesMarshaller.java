// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.internal.marshal.impl;

import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Writes a service method's return value as JSON and reads it back.
 * <p>
 * The response is the object <code>{"interface": ..., "method": ..., "version": ...,
 * "returnValue": ...}</code> (no returnValue for void methods). Values: null, strings, booleans and
 * numbers as themselves (characters, enums as strings, dates as milliseconds, NaN and infinities
 * as strings); arrays and collections as arrays; maps as objects keyed by the keys' text; any other
 * object as an object carrying its concrete class name under {@value #CLASS_KEY} and one key per
 * property (getter, with a setter or a live collection/map to fill when read back, or public
 * field). Reading converts each value to the declared type where it is known, and loads the named
 * classes through the thread's context class loader, then the loader of the declared return type.
 */
public class WebServicesMarshaller {
    /** Key of the class name of a marshalled object. */
    public static final String CLASS_KEY = "_class"; //$NON-NLS-1$

    private static final String INTERFACE_KEY = "interface"; //$NON-NLS-1$
    private static final String METHOD_KEY = "method"; //$NON-NLS-1$
    private static final String VERSION_KEY = "version"; //$NON-NLS-1$
    private static final String RETURN_VALUE_KEY = "returnValue"; //$NON-NLS-1$

    private final Map<Class<?>, Map<String, Property>> properties = new ConcurrentHashMap<Class<?>, Map<String, Property>>();

    /**
     * Writes the return value of a service method to the stream (flushed, not closed).
     */
    public void marshalServiceResponse(String methodName, String className, Class<?> returnType, Object result,
            int version, OutputStream out, Charset charset) throws MarshallingException {
        JSONObject envelope = new JSONObject();
        envelope.put(INTERFACE_KEY, className);
        envelope.put(METHOD_KEY, methodName);
        envelope.put(VERSION_KEY, Integer.valueOf(version));
        if (returnType != void.class && returnType != Void.class) {
            envelope.put(RETURN_VALUE_KEY, toJSON(result));
        }
        try {
            Writer writer = new OutputStreamWriter(out, charset);
            envelope.serialize(writer, false);
            writer.flush();
        } catch (IOException e) {
            throw new MarshallingException("Cannot write the response of " + className + "." + methodName, e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Reads a response written by {@link #marshalServiceResponse} and rebuilds the return value as
     * the given type.
     */
    public Object demarshalInputStreamToReturnValue(InputStream in, Charset charset, Class<?> returnType, int version)
            throws MarshallingException {
        Object parsed;
        try {
            parsed = JSONObject.parseAny(new InputStreamReader(in, charset));
        } catch (IOException e) {
            throw new MarshallingException("Cannot read the service response", e); //$NON-NLS-1$
        }
        if (!(parsed instanceof JSONObject)) {
            throw new MarshallingException("The service response is not a JSON object"); //$NON-NLS-1$
        }
        if (returnType == void.class || returnType == Void.class) {
            return null;
        }
        ClassLoader loader = returnType.getClassLoader();
        return fromJSON(((JSONObject) parsed).get(RETURN_VALUE_KEY), returnType, loader);
    }

    // ---- writing

    private Object toJSON(Object value) throws MarshallingException {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? value.toString() : value;
        }
        if (value instanceof Number) {
            return value;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Date) {
            return Long.valueOf(((Date) value).getTime());
        }
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            JSONArray array = new JSONArray(length);
            for (int i = 0; i < length; i++) {
                array.add(toJSON(Array.get(value, i)));
            }
            return array;
        }
        if (value instanceof Collection) {
            Collection<?> collection = (Collection<?>) value;
            JSONArray array = new JSONArray(collection.size());
            for (Object item : collection) {
                array.add(toJSON(item));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object key = entry.getKey();
                object.put(key instanceof Enum ? ((Enum<?>) key).name() : String.valueOf(key), toJSON(entry.getValue()));
            }
            return object;
        }
        JSONObject object = new JSONObject();
        object.put(CLASS_KEY, value.getClass().getName());
        for (Property property : propertiesOf(value.getClass()).values()) {
            object.put(property.name, toJSON(property.get(value)));
        }
        return object;
    }

    // ---- reading

    private Object fromJSON(Object json, Type type, ClassLoader loader) throws MarshallingException {
        Class<?> raw = rawClass(type);
        if (json == null) {
            return raw.isPrimitive() ? defaultValue(raw) : null;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.get(CLASS_KEY) instanceof String && !Map.class.isAssignableFrom(raw)) {
                return readObject(object, loader);
            }
            return readMap(object, raw, typeArgument(type, 0), typeArgument(type, 1), loader);
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            if (raw.isArray()) {
                Type componentType = type instanceof GenericArrayType
                    ? ((GenericArrayType) type).getGenericComponentType() : raw.getComponentType();
                Object result = Array.newInstance(raw.getComponentType(), array.size());
                for (int i = 0; i < array.size(); i++) {
                    Array.set(result, i, fromJSON(array.get(i), componentType, loader));
                }
                return result;
            }
            Collection<Object> result = newCollection(raw);
            Type elementType = typeArgument(type, 0);
            for (Object item : array) {
                result.add(fromJSON(item, elementType, loader));
            }
            return result;
        }
        if (json instanceof String) {
            return fromString((String) json, raw);
        }
        if (json instanceof Number) {
            return fromNumber((Number) json, raw);
        }
        if (json instanceof Boolean) {
            return json;
        }
        throw new MarshallingException("Unexpected JSON value: " + json); //$NON-NLS-1$
    }

    private Object readObject(JSONObject object, ClassLoader loader) throws MarshallingException {
        String className = (String) object.get(CLASS_KEY);
        Class<?> cls = loadClass(className, loader);
        Object result;
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            result = constructor.newInstance();
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException | RuntimeException e) {
            throw new MarshallingException("Cannot create an instance of " + className, e); //$NON-NLS-1$
        }
        Map<String, Property> props = propertiesOf(cls);
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            if (CLASS_KEY.equals(entry.getKey())) {
                continue;
            }
            Property property = props.get(entry.getKey());
            if (property != null) {
                property.set(result, entry.getValue(), loader);
            }
        }
        return result;
    }

    private Map<Object, Object> readMap(JSONObject object, Class<?> raw, Type keyType, Type valueType,
            ClassLoader loader) throws MarshallingException {
        Map<Object, Object> result = newMap(raw);
        Class<?> keyClass = rawClass(keyType);
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            Object key = keyClass == String.class || keyClass == Object.class ? entry.getKey() : fromString(entry.getKey(), keyClass);
            result.put(key, fromJSON(entry.getValue(), valueType, loader));
        }
        return result;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object fromString(String text, Class<?> raw) throws MarshallingException {
        try {
            if (raw == char.class || raw == Character.class) {
                return text.isEmpty() ? null : Character.valueOf(text.charAt(0));
            }
            if (raw.isEnum()) {
                return Enum.valueOf((Class<? extends Enum>) raw, text);
            }
            if (raw == double.class || raw == Double.class) {
                return Double.valueOf(text);
            }
            if (raw == float.class || raw == Float.class) {
                return Float.valueOf(text);
            }
            if (raw == int.class || raw == Integer.class) {
                return Integer.valueOf(text);
            }
            if (raw == long.class || raw == Long.class) {
                return Long.valueOf(text);
            }
            if (raw == short.class || raw == Short.class) {
                return Short.valueOf(text);
            }
            if (raw == byte.class || raw == Byte.class) {
                return Byte.valueOf(text);
            }
            if (raw == boolean.class || raw == Boolean.class) {
                return Boolean.valueOf(text);
            }
            if (raw == BigInteger.class) {
                return new BigInteger(text);
            }
            if (raw == BigDecimal.class) {
                return new BigDecimal(text);
            }
        } catch (IllegalArgumentException e) {
            throw new MarshallingException("Cannot read \"" + text + "\" as " + raw.getName(), e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return text;
    }

    private Object fromNumber(Number n, Class<?> raw) {
        if (raw == int.class || raw == Integer.class) {
            return Integer.valueOf(n.intValue());
        }
        if (raw == long.class || raw == Long.class) {
            return Long.valueOf(n.longValue());
        }
        if (raw == double.class || raw == Double.class) {
            return Double.valueOf(n.doubleValue());
        }
        if (raw == float.class || raw == Float.class) {
            return Float.valueOf(n.floatValue());
        }
        if (raw == short.class || raw == Short.class) {
            return Short.valueOf(n.shortValue());
        }
        if (raw == byte.class || raw == Byte.class) {
            return Byte.valueOf(n.byteValue());
        }
        if (raw == char.class || raw == Character.class) {
            return Character.valueOf((char) n.intValue());
        }
        if (raw == BigInteger.class) {
            return n instanceof BigInteger ? n : new BigDecimal(n.toString()).toBigInteger();
        }
        if (raw == BigDecimal.class) {
            return n instanceof BigDecimal ? n : new BigDecimal(n.toString());
        }
        if (raw == Date.class) {
            return new Date(n.longValue());
        }
        if (raw == String.class) {
            return n.toString();
        }
        return n;
    }

    private static Object defaultValue(Class<?> primitive) {
        if (primitive == boolean.class) {
            return Boolean.FALSE;
        }
        if (primitive == char.class) {
            return Character.valueOf((char) 0);
        }
        if (primitive == void.class) {
            return null;
        }
        return Array.get(Array.newInstance(primitive, 1), 0);
    }

    @SuppressWarnings("unchecked")
    private static Collection<Object> newCollection(Class<?> raw) throws MarshallingException {
        if (!raw.isInterface() && !Modifier.isAbstract(raw.getModifiers()) && Collection.class.isAssignableFrom(raw)) {
            try {
                return (Collection<Object>) raw.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new MarshallingException("Cannot create a collection of type " + raw.getName(), e); //$NON-NLS-1$
            }
        }
        if (SortedSet.class.isAssignableFrom(raw)) {
            return new TreeSet<Object>();
        }
        if (Set.class.isAssignableFrom(raw)) {
            return new LinkedHashSet<Object>();
        }
        if (Queue.class.isAssignableFrom(raw) && !List.class.isAssignableFrom(raw)) {
            return new ArrayDeque<Object>();
        }
        return new ArrayList<Object>();
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> newMap(Class<?> raw) throws MarshallingException {
        if (!raw.isInterface() && !Modifier.isAbstract(raw.getModifiers()) && Map.class.isAssignableFrom(raw)) {
            try {
                return (Map<Object, Object>) raw.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new MarshallingException("Cannot create a map of type " + raw.getName(), e); //$NON-NLS-1$
            }
        }
        if (SortedMap.class.isAssignableFrom(raw)) {
            return new TreeMap<Object, Object>();
        }
        if (ConcurrentMap.class.isAssignableFrom(raw)) {
            return new ConcurrentHashMap<Object, Object>();
        }
        return new LinkedHashMap<Object, Object>();
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            Type[] bounds = ((TypeVariable<?>) type).getBounds();
            return bounds.length == 0 ? Object.class : rawClass(bounds[0]);
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (index < args.length) {
                return args[index];
            }
        }
        return Object.class;
    }

    private static Class<?> loadClass(String className, ClassLoader loader) throws MarshallingException {
        ClassLoader[] loaders = { Thread.currentThread().getContextClassLoader(), loader,
            WebServicesMarshaller.class.getClassLoader() };
        for (ClassLoader l : loaders) {
            if (l == null) {
                continue;
            }
            try {
                return Class.forName(className, false, l);
            } catch (ClassNotFoundException | LinkageError e) {
                // try the next loader
            }
        }
        throw new MarshallingException("Cannot load class " + className); //$NON-NLS-1$
    }

    // ---- properties

    private Map<String, Property> propertiesOf(Class<?> cls) {
        Map<String, Property> result = properties.get(cls);
        if (result == null) {
            result = findProperties(cls);
            properties.put(cls, result);
        }
        return result;
    }

    /**
     * The getters (getX, or isX for booleans) of the class's public methods, each with its setter
     * if there is one, then the public instance fields; sorted by name. Methods declared by the
     * JDK or by EMF's base classes are no properties.
     */
    private Map<String, Property> findProperties(Class<?> cls) {
        Map<String, Property> found = new TreeMap<String, Property>();
        for (Method m : cls.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getReturnType() == void.class
                    || isLibraryClass(m.getDeclaringClass())) {
                continue;
            }
            String name = m.getName();
            String suffix;
            if (name.startsWith("get") && name.length() > 3) { //$NON-NLS-1$
                suffix = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2 //$NON-NLS-1$
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                suffix = name.substring(2);
            } else {
                continue;
            }
            String propertyName = Character.toLowerCase(suffix.charAt(0)) + suffix.substring(1);
            if (found.containsKey(propertyName)) {
                continue;
            }
            m.trySetAccessible();
            Method setter = findSetter(cls, "set" + suffix, m.getReturnType()); //$NON-NLS-1$
            found.put(propertyName, new Property(propertyName, m, setter, null));
        }
        for (Field f : cls.getFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || found.containsKey(f.getName())) {
                continue;
            }
            f.trySetAccessible();
            found.put(f.getName(), new Property(f.getName(), null, null, f));
        }
        return new LinkedHashMap<String, Property>(found);
    }

    private static Method findSetter(Class<?> cls, String name, Class<?> type) {
        Method candidate = null;
        for (Method m : cls.getMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) && m.getName().equals(name) && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isAssignableFrom(type)) {
                if (candidate == null || m.getParameterTypes()[0] == type) {
                    candidate = m;
                }
            }
        }
        if (candidate != null) {
            candidate.trySetAccessible();
        }
        return candidate;
    }

    private static boolean isLibraryClass(Class<?> cls) {
        String name = cls.getName();
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("org.eclipse.emf."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /** One property of a class: a getter with an optional setter, or a public field. */
    private final class Property {
        final String name;
        final Method getter;
        final Method setter;
        final Field field;

        Property(String name, Method getter, Method setter, Field field) {
            this.name = name;
            this.getter = getter;
            this.setter = setter;
            this.field = field;
        }

        Object get(Object target) throws MarshallingException {
            try {
                return getter != null ? getter.invoke(target) : field.get(target);
            } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
                throw new MarshallingException("Cannot read property " + name + " of " + target.getClass().getName(), e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        /**
         * Through the setter or the field; without them, a collection or map getter's live value
         * is refilled. Otherwise the value is dropped.
         */
        @SuppressWarnings("unchecked")
        void set(Object target, Object json, ClassLoader loader) throws MarshallingException {
            try {
                if (setter != null) {
                    setter.invoke(target, fromJSON(json, setter.getGenericParameterTypes()[0], loader));
                } else if (field != null) {
                    if (!Modifier.isFinal(field.getModifiers())) {
                        field.set(target, fromJSON(json, field.getGenericType(), loader));
                    }
                } else if (Collection.class.isAssignableFrom(getter.getReturnType())) {
                    Collection<Object> live = (Collection<Object>) getter.invoke(target);
                    if (live != null && json != null) {
                        Object value = fromJSON(json, getter.getGenericReturnType(), loader);
                        live.clear();
                        live.addAll((Collection<Object>) value);
                    }
                } else if (Map.class.isAssignableFrom(getter.getReturnType())) {
                    Map<Object, Object> live = (Map<Object, Object>) getter.invoke(target);
                    if (live != null && json != null) {
                        Object value = fromJSON(json, getter.getGenericReturnType(), loader);
                        live.clear();
                        live.putAll((Map<Object, Object>) value);
                    }
                }
            } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
                throw new MarshallingException("Cannot set property " + name + " of " + target.getClass().getName(), e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }
}
