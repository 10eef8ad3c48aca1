// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;

/**
 * A JSON object. Keys keep the order they were put in. Values are null, String, Number, Boolean,
 * JSONObject or JSONArray.
 */
public class JSONObject extends LinkedHashMap<String, Object> implements IJSONSerializable {

	private static final long serialVersionUID = 1L;

	public JSONObject() {
		super();
	}

	/**
	 * Reads one JSON value of any kind from the reader, up to its end. Objects come back as
	 * JSONObject, arrays as JSONArray, strings as String, numbers as Long (integers that fit),
	 * BigInteger (larger integers) or Double (anything with a fraction or exponent), true and false
	 * as Boolean, and null as null.
	 *
	 * @throws DeserializationException if the text is not one well-formed JSON value, alone but
	 *             for whitespace
	 * @throws IOException if reading fails
	 */
	public static Object parseAny(Reader reader) throws DeserializationException, IOException {
		return new JSONParser(reader).parseDocument();
	}

	/**
	 * Writes this object as JSON text; with format true it is spread over indented lines. The
	 * writer is neither flushed nor closed.
	 */
	public void serialize(Writer writer, boolean format) throws IOException {
		JSONWriter.write(writer, this, format);
	}

	public String toString(boolean format) {
		return JSONWriter.toString(this, format);
	}

	/**
	 * The compact JSON text of this object.
	 */
	@Override
	public String toString() {
		return toString(false);
	}
}
