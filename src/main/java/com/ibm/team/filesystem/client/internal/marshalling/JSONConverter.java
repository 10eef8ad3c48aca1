/*
 * Converts request parameter values between JSON text and Java objects by reflection, acting as
 * the fallback converter that ParameterWrapperHandlerWithFallback returns when no standard
 * converter fits a type. Reading parses the text and walks convertFromJSON, which picks primitive
 * narrowing, array building or object filling through public instance fields, and honours a
 * "-type" key to build a subtype. Writing goes the other way through jsonify, which adds that key
 * when the runtime class differs from the declared type. Both directions walk fields through
 * accessibleFieldsIn, which asks the shared handler, via isConvertable, whether each field type
 * can be handled.
 */
package com.ibm.team.filesystem.client.internal.marshalling;

import com.ibm.team.filesystem.client.restproxy.exceptions.RestMarshallingException;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestReflectionException;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.json.DeserializationException;
import com.ibm.team.repository.common.json.IJSONSerializable;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ParameterConverter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public class JSONConverter extends ParameterConverter {

	/**
	 * Key under which a JSON object carries a fully qualified class name; jsonify writes it and
	 * convertFromJSONObject reads it.
	 */
	public static String CLASS_ANNOTATION = "-type";

	private final ClassLoader classloader;
	/**
	 * Handler consulted by isConvertable; ParameterWrapperHandlerWithFallback passes itself here,
	 * so this converter and its handler refer to each other.
	 */
	final ParameterWrapperHandlerWithFallback wrapper;
	
	public JSONConverter(ClassLoader loader, ParameterWrapperHandlerWithFallback wrapperHandlerWithFallback) {
		this.classloader = loader;
		this.wrapper = wrapperHandlerWithFallback; 
	}
	
	public Object convertToObject(Class<?> type, String param) {
		try {
			 // parseAny may yield an object, an array or a plain value, and convertFromJSON
			 // dispatches on which one it got.
			 Reader r = new StringReader(param);
			 return convertFromJSON(type, JSONObject.parseAny(r));
		} catch (DeserializationException e) {
			throw new RestMarshallingException("Could not parse parameter", e);
		} catch (IOException e) {
			throw new RestMarshallingException("Unexpected exception when reading from memory", e);
		}
	}

	public <T> Object convertFromJSON(Class<T> type, Object possiblyJSON) {
		return convertFromJSON(classloader, type, possiblyJSON);
	}
	
	public <T> Object convertFromJSON(ClassLoader loader, Class<?> type, Object possiblyJSON) throws RestMarshallingException {
		// A null value, including a key absent from the JSON, becomes null for the field or array
		// slot.
		if (possiblyJSON == null) {
			return null;
		}
		// If this isn't JSON, maybe we can just pull out a value.
		if (!(possiblyJSON instanceof IJSONSerializable)) {
			// Plain values such as strings, numbers and booleans are accepted only when the target
			// type passes isAllowedPrimitive.
			if (isAllowedPrimitive(type)) {
				return convertToTargetType(type, possiblyJSON);
			}
			throw new RestMarshallingException("Don't know how to deserialize field of type " + possiblyJSON.getClass().getSimpleName());
		}
		// Array targets are built element by element using the component type, so a String[]
		// target converts each element as a String.
		if (type.isArray()) {
			return convertFromJSONArray(type.getComponentType(), possiblyJSON);
		} else {
			return convertFromJSONObject(loader, type, possiblyJSON);
		}
	}

	private Object convertToTargetType(Class<?> type, Object possiblyJSON) {
		// A value the type can hold as it is, such as a String into a String field or any number
		// into a Number field, needs no conversion.
		if (type.isInstance(possiblyJSON)) {
			return possiblyJSON;
		}
		// Some conversions between Boolean and boolean are safe.
		if ((type.equals(Boolean.class) || type.equals(boolean.class)) &&
				((Boolean.class.equals(possiblyJSON.getClass()) || boolean.class.equals(possiblyJSON.getClass())))) {
			return possiblyJSON;
		}
		// Only numeric targets get past here, so a String value aimed at a Boolean field fails at
		// this point.
		if (!(Number.class.isAssignableFrom(type) || int.class.equals(type) || long.class.equals(type) || double.class.equals(type) || float.class.equals(type) || short.class.equals(type) || byte.class.equals(type) )) {
			throw new RestMarshallingException("Can't narrow " + possiblyJSON.getClass() + " to assign to  " + type);
		}
		// A String or Boolean value aimed at an int field passes the check above and fails here.
		if (!(possiblyJSON instanceof Number)) {
			throw new RestMarshallingException("Expecting a subclass of Number: " + possiblyJSON.getClass());
		}
		// Narrowing follows Java's primitive conversions, so a Long 300 sent to a byte field
		// becomes 44, because only the low 8 bits are kept.
		Number n = (Number) possiblyJSON;
		if (Integer.class.equals(type) || int.class.equals(type)) {
			return Integer.valueOf(n.intValue());
		}
		if (Long.class.equals(type) || long.class.equals(type)) {
			return Long.valueOf(n.longValue());
		}
		if (Double.class.equals(type) || double.class.equals(type)) {
			return Double.valueOf(n.doubleValue());
		}
		if (Float.class.equals(type) || float.class.equals(type)) {
			return Float.valueOf(n.floatValue());
		}
		if (Short.class.equals(type) || short.class.equals(type)) {
			return Short.valueOf(n.shortValue());
		}
		if (Byte.class.equals(type) || byte.class.equals(type)) {
			return Byte.valueOf(n.byteValue());
		}
		throw new RestMarshallingException("Unknown Number subclass " + possiblyJSON.getClass().getCanonicalName());
	}

	@SuppressWarnings("unchecked")
	private <T> Object convertFromJSONArray(Class<T> type, Object possiblyJSON) {
		// Elements are converted with the class loader given to the constructor, not with a loader
		// passed to the three-argument overload. A null element fails in Array.set when the
		// component type is primitive.
		JSONArray thing = (JSONArray)possiblyJSON;
		Object array = Array.newInstance(type, thing.size());
		int i = 0;
		for (Object each : thing) {
			Object newValue = convertFromJSON(type, each);
			Array.set(array, i++, newValue);
		}
		
		return array;
	}

	@SuppressWarnings("unchecked")
	private <T> Object convertFromJSONObject(ClassLoader loader, Class<T> baseType, Object possiblyJSON) {
		JSONObject json = (JSONObject)possiblyJSON;
		// The "-type" key replaces the expected type only when it names a loadable subtype. If the
		// class is not found, the error is logged and the base type is used. For example, with
		// base type Base and {"-type":"pkg.Sub","x":1}, a Sub is built if Sub extends Base.
		Class<T> targetType = baseType; // Just assume the common case.
		Object typeName;
		if (null != (typeName = json.get(CLASS_ANNOTATION)) && (typeName instanceof String)) {
			try {
				Class<?> loaded = loader.loadClass((String) typeName);
				// Only honour the type annotation for subtypes of the expected type.
				if (baseType.isAssignableFrom(loaded)) {
					targetType = (Class<T>) loaded;
				}
			} catch (ClassNotFoundException e) {
				LogFactory.getLog(JSONConverter.class.getName()).error(e.getMessage(), e);
			}
		}
		Object thing;
		try {
			// Class.newInstance needs an accessible no-argument constructor on the chosen type.
			thing = targetType.newInstance();
		} catch (IllegalAccessException e) {
			throw new RestReflectionException("Unable to instantiate " + targetType.getName(), e);
		} catch (InstantiationException e) {
			throw new RestReflectionException("Unable to instantiate " + targetType.getName(), e);
		}
		// Only fields declared on the target class itself are filled, each from the JSON key with
		// the same name. A missing key on a primitive field gives null, which Field.set rejects,
		// and that surfaces as a RestReflectionException.
		for (Field field : accessibleFieldsIn(targetType)) {
			Object newValue = convertFromJSON(field.getType(), json.get(field.getName()));
			try {
				field.set(thing, newValue);
			} catch (IllegalArgumentException e) {
				throw new RestReflectionException("Unable to set " + targetType.getName() + "." + field.getName(), e);
			} catch (IllegalAccessException e) {
				throw new RestReflectionException("Unable to set " + targetType.getName() + "." + field.getName(), e);
			}
		}
		return thing;
	}

	public String convertToString(Class<?> baseType, Object param) {
		// A null param throws NullPointerException here, and any class that does not implement
		// IParameterWrapper is rejected.
		Class<?> type = param.getClass();
		if (!IParameterWrapper.class.isAssignableFrom(type)) {
			throw new IllegalArgumentException("Passed class is not IParameterWrapper: " + type.getName());
		}
		if (type.isArray()) {
			throw new IllegalArgumentException("Don't know how to handle arrays");
		}
		IJSONSerializable toSerialize = jsonify(baseType, param);
		return toSerialize.toString(false);
	}
	
	private IJSONSerializable jsonify(Class<?> baseType, Object param) {
		if (param == null) {
			return null;
		}
		// Array fields become JSON arrays and nested wrappers become nested objects, using the
		// declared field type as their base. Any other value is stored as it is; the assert guards
		// that only when assertions are enabled.
		JSONObject obj = new JSONObject();
		for (Field field : accessibleFieldsIn(param.getClass())) {
			Object value = getValue(param, field);
			Class<?> fieldType = field.getType();
			if (fieldType.isArray()) {
				value = jsonifyArray(field, value);
			} else if (IParameterWrapper.class.isAssignableFrom(fieldType)) {
				value = jsonify(field.getType(), value);
			} else {
				assert isAllowedPrimitive(fieldType);
			}
			obj.put(field.getName(), value);
		}
		// For example, a field declared as Base that holds a Sub gets "-type":"pkg.Sub", which
		// lets convertFromJSONObject rebuild the subtype.
		if (!baseType.equals(param.getClass())) {
			obj.put(CLASS_ANNOTATION, param.getClass().getName());
		}
		return obj;
	}

	@SuppressWarnings("unchecked")
	private Object jsonifyArray(Field field, Object value) {
		// A null array is stored as null rather than as an empty JSON array.
		if (value == null) {
			return null;
		}
		int length = Array.getLength(value);
		JSONArray result = new JSONArray(length);
		Class<?> baseType = field.getType().getComponentType();
		for (int i=0; i < length; i++) {
			// Array.get boxes primitive elements, so an int[] yields Integer values.
			Object thing = Array.get(value, i);
			result.add(jsonifyArrayElement(baseType, thing));
		}
		return result;
	}
	
	private Object jsonifyArrayElement(Class<?> baseType, Object thing) {
		if (isAllowedPrimitive(baseType)) {
			return thing;
		}
		// Non-primitive elements are serialized against the component type, so subclass elements
		// carry "-type".
		return jsonify(baseType, thing);
	}

	private boolean isAllowedPrimitive(Class<?> type) {
		// The check asks whether the type can hold a boxed or primitive number or boolean, or is a
		// String. So Number, Object and Comparable all count, while Character does not.
		if (  !	(type.isAssignableFrom(Long.class) ||
					type.isAssignableFrom(long.class) ||
					type.isAssignableFrom(Integer.class) ||
					type.isAssignableFrom(int.class) ||
					type.isAssignableFrom(Double.class) ||
					type.isAssignableFrom(double.class) ||
					type.isAssignableFrom(Float.class) ||
					type.isAssignableFrom(float.class) ||
					type.isAssignableFrom(Short.class) ||
					type.isAssignableFrom(short.class) ||
					type.isAssignableFrom(Byte.class) ||
					type.isAssignableFrom(byte.class) ||
					type.isAssignableFrom(Boolean.class) ||
					type.isAssignableFrom(boolean.class) ||
					String.class.isAssignableFrom(type) )) {
			return false;
		}
		return true;
	}

	private Object getValue(Object param, Field field) {
		try {
			return field.get(param);
		} catch (IllegalArgumentException e) {
			// Reflective failures are rethrown with the field name attached.
			throw new IllegalArgumentException("Could not query field: " + field.getName(), e); //$NON-NLS-1$
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Could not query field: " + field.getName(), e); //$NON-NLS-1$
		}
	}
	
	boolean isConvertable(Field f) {
		Class<?> type = f.getType();
		// For an array field the component type is checked, so Foo[] is judged like Foo.
		if (type.isArray()) {
			type = type.getComponentType();
		}
		ParameterConverter conv = wrapper.findParameterConverterForClass(type);
		// When the handler hands this converter back, the type is accepted only if it is an
		// IParameterWrapper that jsonify can recurse into. A type with its own standard converter
		// is always accepted.
		if (conv == this) {
			return IParameterWrapper.class.isAssignableFrom(type);
		}
		return true;
	}
	
	protected Iterable<Field> accessibleFieldsIn(Class<?> type) {
		// getDeclaredFields skips inherited fields, and the JDK does not guarantee its order.
		Field[] fields = type.getDeclaredFields();
		ArrayList<Field> list = new ArrayList<Field>(fields.length);
		for (Field field : fields) {
			int modifiers = field.getModifiers();
			if(!Modifier.isStatic(modifiers)) {
				// Static fields are skipped silently. A non-public or transient instance field
				// aborts the whole conversion rather than being left out.
				if (!Modifier.isPublic(modifiers) || Modifier.isTransient(modifiers)) {
					throw new RestReflectionException("Inaccessible field " + type.getName() + "." + field.getName());
				}
				if (!isConvertable(field)) {
					throw new RestReflectionException("Unconvertible field " + type.getName() + "." + field.getName());
				}
				list.add(field);
			}
		}
		return list;
	}
}
