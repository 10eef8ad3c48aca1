// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.transport;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns an {@link IParameterWrapper} into url-encoded request parameters and back. Each public
 * instance field is one parameter named after the field; an array field is the parameter
 * repeated once per element. Values are converted by the converter that
 * {@link #findParameterConverterForClass(Class)} gives for the field's declared type (for arrays,
 * the element type); subclasses override it to handle more types.
 */
public class ParameterWrapperHandler {

	private static final Map<Class<?>, ParameterConverter> STANDARD = new HashMap<Class<?>, ParameterConverter>();

	static {
		ParameterConverter conv = new StandardConverter();
		Class<?>[] types = { String.class, boolean.class, Boolean.class, byte.class, Byte.class,
				short.class, Short.class, int.class, Integer.class, long.class, Long.class,
				float.class, Float.class, double.class, Double.class, char.class, Character.class };
		for (Class<?> type : types) {
			STANDARD.put(type, conv);
		}
	}

	/**
	 * The standard converter for String, the primitive types and their boxes; null for any other
	 * type.
	 */
	public ParameterConverter findParameterConverterForClass(Class<?> type) {
		return STANDARD.get(type);
	}

	/**
	 * Builds {@code name=value&name=value...} from the wrapper's public instance fields, names and
	 * values url-encoded as UTF-8. Null fields and null array elements are left out. The text is the
	 * same whether it goes into a URL query (isPost false) or a form-encoded POST body (isPost
	 * true), since both use this encoding.
	 *
	 * @throws IllegalArgumentException if no converter handles a field's type
	 */
	public String createQueryString(IParameterWrapper wrapper, boolean isPost) {
		StringBuilder sb = new StringBuilder();
		for (Field field : parameterFields(wrapper.getClass())) {
			Object value;
			try {
				value = field.get(wrapper);
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException("Cannot read field " + field.getName(), e); //$NON-NLS-1$
			}
			if (value == null) {
				continue;
			}
			Class<?> type = field.getType();
			if (type.isArray()) {
				Class<?> elementType = type.getComponentType();
				ParameterConverter conv = converterFor(elementType, field);
				int length = Array.getLength(value);
				for (int i = 0; i < length; i++) {
					Object element = Array.get(value, i);
					if (element != null) {
						append(sb, field.getName(), conv.convertToString(elementType, element));
					}
				}
			} else {
				append(sb, field.getName(), converterFor(type, field).convertToString(type, value));
			}
		}
		return sb.toString();
	}

	/**
	 * Makes a wrapper with the no-argument constructor of the given class and sets each public
	 * instance field that has a parameter of its name. A plain field takes the first value; an
	 * array field gets one element per value, in order. Fields without a parameter keep the value
	 * the constructor gave them, and so do primitive fields (or primitive array elements) whose
	 * value is null (a parameter given with no '=').
	 *
	 * @throws IllegalArgumentException if the wrapper cannot be made or a field cannot be set, if
	 *             no converter handles a field's type, or if a standard converter cannot read a
	 *             value (a NumberFormatException for a bad number)
	 */
	public <T extends IParameterWrapper> T createFromRequest(Class<T> wrapperClass, Map<String, String[]> parameters) {
		T wrapper;
		try {
			Constructor<T> constructor = wrapperClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			wrapper = constructor.newInstance();
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("No no-argument constructor in " + wrapperClass.getName(), e); //$NON-NLS-1$
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
			throw new IllegalArgumentException("Cannot create " + wrapperClass.getName(), e); //$NON-NLS-1$
		}
		for (Field field : parameterFields(wrapperClass)) {
			String[] values = parameters.get(field.getName());
			if (values == null) {
				continue;
			}
			Class<?> type = field.getType();
			Object value;
			if (type.isArray()) {
				Class<?> elementType = type.getComponentType();
				ParameterConverter conv = converterFor(elementType, field);
				value = Array.newInstance(elementType, values.length);
				for (int i = 0; i < values.length; i++) {
					Object element = values[i] == null ? null : conv.convertToObject(elementType, values[i]);
					if (element != null || !elementType.isPrimitive()) {
						Array.set(value, i, element);
					}
				}
			} else {
				if (values.length == 0) {
					continue;
				}
				value = values[0] == null ? null : converterFor(type, field).convertToObject(type, values[0]);
				if (value == null && type.isPrimitive()) {
					continue;
				}
			}
			try {
				field.set(wrapper, value);
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException("Cannot set field " + field.getName(), e); //$NON-NLS-1$
			}
		}
		return wrapper;
	}

	private ParameterConverter converterFor(Class<?> type, Field field) {
		ParameterConverter conv = findParameterConverterForClass(type);
		if (conv == null) {
			throw new IllegalArgumentException("No converter for " + type.getName() + " field " //$NON-NLS-1$ //$NON-NLS-2$
					+ field.getDeclaringClass().getName() + "." + field.getName()); //$NON-NLS-1$
		}
		return conv;
	}

	/**
	 * The public fields, inherited ones included, that are neither static nor final.
	 */
	private static List<Field> parameterFields(Class<?> type) {
		List<Field> result = new ArrayList<Field>();
		for (Field field : type.getFields()) {
			int mod = field.getModifiers();
			if (!Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
				result.add(field);
			}
		}
		return result;
	}

	private static void append(StringBuilder sb, String name, String value) {
		if (sb.length() > 0) {
			sb.append('&');
		}
		sb.append(URLEncoder.encode(name, StandardCharsets.UTF_8));
		sb.append('=');
		sb.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
	}

	/**
	 * Converts String, the primitive types and their boxes through their usual text forms.
	 */
	private static final class StandardConverter extends ParameterConverter {

		@Override
		public Object convertToObject(Class<?> type, String param) {
			if (param == null || type == String.class) {
				return param;
			}
			if (type == boolean.class || type == Boolean.class) {
				return Boolean.valueOf(param);
			}
			if (type == byte.class || type == Byte.class) {
				return Byte.valueOf(param);
			}
			if (type == short.class || type == Short.class) {
				return Short.valueOf(param);
			}
			if (type == int.class || type == Integer.class) {
				return Integer.valueOf(param);
			}
			if (type == long.class || type == Long.class) {
				return Long.valueOf(param);
			}
			if (type == float.class || type == Float.class) {
				return Float.valueOf(param);
			}
			if (type == double.class || type == Double.class) {
				return Double.valueOf(param);
			}
			if (type == char.class || type == Character.class) {
				if (param.length() != 1) {
					throw new IllegalArgumentException("Not a single character: " + param); //$NON-NLS-1$
				}
				return Character.valueOf(param.charAt(0));
			}
			throw new IllegalArgumentException("Not a standard type: " + type.getName()); //$NON-NLS-1$
		}

		@Override
		public String convertToString(Class<?> type, Object param) {
			return String.valueOf(param);
		}
	}
}
