// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * A JSON array. Elements are null, String, Number, Boolean, JSONObject or JSONArray.
 */
public class JSONArray extends ArrayList<Object> implements IJSONSerializable {

	private static final long serialVersionUID = 1L;

	public JSONArray() {
		super();
	}

	public JSONArray(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Writes this array as JSON text. The writer is neither flushed nor closed.
	 */
	public void serialize(Writer writer, boolean format) throws IOException {
		JSONWriter.write(writer, this, format);
	}

	public String toString(boolean format) {
		return JSONWriter.toString(this, format);
	}

	/**
	 * The compact JSON text of this array.
	 */
	@Override
	public String toString() {
		return toString(false);
	}
}
