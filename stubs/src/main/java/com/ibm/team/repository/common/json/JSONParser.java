// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;

/**
 * Reads one JSON value (RFC 8259 grammar) from a reader.
 */
final class JSONParser {

	private static final int EOF = -1;

	private final Reader reader;
	private final char[] buf = new char[1024];
	private int pos;
	private int limit;
	/** characters consumed before buf, for error positions */
	private long consumed;
	private boolean eof;

	JSONParser(Reader reader) {
		this.reader = reader;
	}

	/**
	 * Reads one value and checks that only whitespace follows it.
	 */
	Object parseDocument() throws IOException {
		Object value = parseValue();
		skipWhitespace();
		if (peek() != EOF) {
			throw error("Unexpected text after the JSON value"); //$NON-NLS-1$
		}
		return value;
	}

	private Object parseValue() throws IOException {
		skipWhitespace();
		int c = peek();
		switch (c) {
		case '{':
			return parseObject();
		case '[':
			return parseArray();
		case '"':
			return parseString();
		case 't':
			expectWord("true"); //$NON-NLS-1$
			return Boolean.TRUE;
		case 'f':
			expectWord("false"); //$NON-NLS-1$
			return Boolean.FALSE;
		case 'n':
			expectWord("null"); //$NON-NLS-1$
			return null;
		case EOF:
			throw error("Unexpected end of input"); //$NON-NLS-1$
		default:
			if (c == '-' || (c >= '0' && c <= '9')) {
				return parseNumber();
			}
			throw error("Unexpected character '" + (char) c + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private JSONObject parseObject() throws IOException {
		next(); // '{'
		JSONObject obj = new JSONObject();
		skipWhitespace();
		if (peek() == '}') {
			next();
			return obj;
		}
		for (;;) {
			skipWhitespace();
			if (peek() != '"') {
				throw error("Expected a string key"); //$NON-NLS-1$
			}
			String key = parseString();
			skipWhitespace();
			if (next() != ':') {
				throw error("Expected ':' after a key"); //$NON-NLS-1$
			}
			obj.put(key, parseValue());
			skipWhitespace();
			int c = next();
			if (c == '}') {
				return obj;
			}
			if (c != ',') {
				throw error("Expected ',' or '}' in an object"); //$NON-NLS-1$
			}
		}
	}

	private JSONArray parseArray() throws IOException {
		next(); // '['
		JSONArray array = new JSONArray();
		skipWhitespace();
		if (peek() == ']') {
			next();
			return array;
		}
		for (;;) {
			array.add(parseValue());
			skipWhitespace();
			int c = next();
			if (c == ']') {
				return array;
			}
			if (c != ',') {
				throw error("Expected ',' or ']' in an array"); //$NON-NLS-1$
			}
		}
	}

	private String parseString() throws IOException {
		next(); // opening quote
		StringBuilder sb = new StringBuilder();
		for (;;) {
			int c = next();
			if (c == '"') {
				return sb.toString();
			}
			if (c == EOF) {
				throw error("Unterminated string"); //$NON-NLS-1$
			}
			if (c < 0x20) {
				throw error("Unescaped control character in a string"); //$NON-NLS-1$
			}
			if (c != '\\') {
				sb.append((char) c);
				continue;
			}
			int e = next();
			switch (e) {
			case '"':
			case '\\':
			case '/':
				sb.append((char) e);
				break;
			case 'b':
				sb.append('\b');
				break;
			case 'f':
				sb.append('\f');
				break;
			case 'n':
				sb.append('\n');
				break;
			case 'r':
				sb.append('\r');
				break;
			case 't':
				sb.append('\t');
				break;
			case 'u':
				int code = 0;
				for (int i = 0; i < 4; i++) {
					int d = hexValue(next());
					if (d < 0) {
						throw error("Bad unicode escape in a string"); //$NON-NLS-1$
					}
					code = (code << 4) | d;
				}
				// Surrogate pairs arrive as two escapes and come out as the two chars they name.
				sb.append((char) code);
				break;
			case EOF:
				throw error("Unterminated string"); //$NON-NLS-1$
			default:
				throw error("Bad escape '\\" + (char) e + "' in a string"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Integers give Long, or BigInteger past the range of long; a fraction or exponent gives
	 * Double.
	 */
	private Number parseNumber() throws IOException {
		StringBuilder sb = new StringBuilder();
		boolean integral = true;
		if (peek() == '-') {
			sb.append((char) next());
		}
		if (peek() == '0') {
			sb.append((char) next());
		} else if (!readDigits(sb)) {
			throw error("Expected a digit"); //$NON-NLS-1$
		}
		if (peek() == '.') {
			integral = false;
			sb.append((char) next());
			if (!readDigits(sb)) {
				throw error("Expected a digit after '.'"); //$NON-NLS-1$
			}
		}
		if (peek() == 'e' || peek() == 'E') {
			integral = false;
			sb.append((char) next());
			if (peek() == '+' || peek() == '-') {
				sb.append((char) next());
			}
			if (!readDigits(sb)) {
				throw error("Expected a digit in the exponent"); //$NON-NLS-1$
			}
		}
		String text = sb.toString();
		if (!integral) {
			return Double.valueOf(text);
		}
		try {
			return Long.valueOf(text);
		} catch (NumberFormatException e) {
			return new BigInteger(text);
		}
	}

	private boolean readDigits(StringBuilder sb) throws IOException {
		boolean any = false;
		while (peek() >= '0' && peek() <= '9') {
			sb.append((char) next());
			any = true;
		}
		return any;
	}

	private static int hexValue(int c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		}
		if (c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		}
		return -1;
	}

	private void expectWord(String word) throws IOException {
		for (int i = 0; i < word.length(); i++) {
			if (next() != word.charAt(i)) {
				throw error("Expected '" + word + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	private void skipWhitespace() throws IOException {
		for (;;) {
			int c = peek();
			if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
				next();
			} else {
				return;
			}
		}
	}

	private int peek() throws IOException {
		if (pos == limit && !fill()) {
			return EOF;
		}
		return buf[pos];
	}

	private int next() throws IOException {
		if (pos == limit && !fill()) {
			return EOF;
		}
		return buf[pos++];
	}

	private boolean fill() throws IOException {
		if (eof) {
			return false;
		}
		consumed += limit;
		pos = 0;
		limit = 0;
		int n;
		do {
			n = reader.read(buf, 0, buf.length);
		} while (n == 0);
		if (n < 0) {
			eof = true;
			return false;
		}
		limit = n;
		return true;
	}

	private DeserializationException error(String message) {
		return new DeserializationException(message + " at character " + (consumed + pos)); //$NON-NLS-1$
	}
}
