// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes values as JSON text, compact or indented.
 */
final class JSONWriter {

	private static final String INDENT = "    "; //$NON-NLS-1$

	private static final char[] HEX = "0123456789abcdef".toCharArray(); //$NON-NLS-1$

	private JSONWriter() {
	}

	/**
	 * The JSON text of a value, compact or spread over indented lines.
	 */
	static String toString(Object value, boolean format) {
		StringWriter w = new StringWriter();
		try {
			write(w, value, format);
		} catch (IOException e) {
			// a StringWriter does not fail
			throw new IllegalStateException(e);
		}
		return w.toString();
	}

	static void write(Writer w, Object value, boolean format) throws IOException {
		writeValue(w, value, format, 0);
	}

	/**
	 * Maps and collections are written as objects and arrays, so plain Java containers placed in a
	 * JSON structure come out as expected. Other kinds of value are refused.
	 */
	private static void writeValue(Writer w, Object value, boolean format, int depth) throws IOException {
		if (value == null) {
			w.write("null"); //$NON-NLS-1$
		} else if (value instanceof String || value instanceof Character || value instanceof Enum) {
			writeString(w, value.toString());
		} else if (value instanceof Boolean) {
			w.write(value.toString());
		} else if (value instanceof Number) {
			writeNumber(w, (Number) value);
		} else if (value instanceof Map) {
			writeMap(w, (Map<?, ?>) value, format, depth);
		} else if (value instanceof Collection) {
			writeCollection(w, (Collection<?>) value, format, depth);
		} else {
			throw new IllegalArgumentException("Cannot write a " + value.getClass().getName() + " as JSON"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * NaN and the infinities have no JSON form and are written as null.
	 */
	private static void writeNumber(Writer w, Number n) throws IOException {
		if ((n instanceof Double && (((Double) n).isNaN() || ((Double) n).isInfinite()))
				|| (n instanceof Float && (((Float) n).isNaN() || ((Float) n).isInfinite()))) {
			w.write("null"); //$NON-NLS-1$
		} else {
			w.write(n.toString());
		}
	}

	private static void writeMap(Writer w, Map<?, ?> map, boolean format, int depth) throws IOException {
		if (map.isEmpty()) {
			w.write("{}"); //$NON-NLS-1$
			return;
		}
		w.write('{');
		Iterator<? extends Map.Entry<?, ?>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<?, ?> e = it.next();
			newLine(w, format, depth + 1);
			writeString(w, String.valueOf(e.getKey()));
			w.write(format ? ": " : ":"); //$NON-NLS-1$ //$NON-NLS-2$
			writeValue(w, e.getValue(), format, depth + 1);
			if (it.hasNext()) {
				w.write(',');
			}
		}
		newLine(w, format, depth);
		w.write('}');
	}

	private static void writeCollection(Writer w, Collection<?> list, boolean format, int depth) throws IOException {
		if (list.isEmpty()) {
			w.write("[]"); //$NON-NLS-1$
			return;
		}
		w.write('[');
		Iterator<?> it = list.iterator();
		while (it.hasNext()) {
			Object each = it.next();
			newLine(w, format, depth + 1);
			writeValue(w, each, format, depth + 1);
			if (it.hasNext()) {
				w.write(',');
			}
		}
		newLine(w, format, depth);
		w.write(']');
	}

	private static void newLine(Writer w, boolean format, int depth) throws IOException {
		if (format) {
			w.write('\n');
			for (int i = 0; i < depth; i++) {
				w.write(INDENT);
			}
		}
	}

	private static void writeString(Writer w, String s) throws IOException {
		w.write('"');
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				w.write("\\\""); //$NON-NLS-1$
				break;
			case '\\':
				w.write("\\\\"); //$NON-NLS-1$
				break;
			case '\n':
				w.write("\\n"); //$NON-NLS-1$
				break;
			case '\r':
				w.write("\\r"); //$NON-NLS-1$
				break;
			case '\t':
				w.write("\\t"); //$NON-NLS-1$
				break;
			case '\b':
				w.write("\\b"); //$NON-NLS-1$
				break;
			case '\f':
				w.write("\\f"); //$NON-NLS-1$
				break;
			default:
				// Other control characters, and the line separators that some readers take for
				// line ends, are written as a backslash-u escape of four hex digits.
				if (c < 0x20 || c == 0x2028 || c == 0x2029) {
					w.write("\\u"); //$NON-NLS-1$
					w.write(HEX[(c >> 12) & 0xF]);
					w.write(HEX[(c >> 8) & 0xF]);
					w.write(HEX[(c >> 4) & 0xF]);
					w.write(HEX[c & 0xF]);
				} else {
					w.write(c);
				}
			}
		}
		w.write('"');
	}
}
