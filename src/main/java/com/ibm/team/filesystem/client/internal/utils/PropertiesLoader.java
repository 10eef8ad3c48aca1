package com.ibm.team.filesystem.client.internal.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Reads files of {@code key: value} lines, as the daemon registry writes them.
 */
public class PropertiesLoader {

	private PropertiesLoader() {
		// static only
	}

	/**
	 * Puts each {@code key: value} line of the stream into the map. The key is everything before
	 * the first colon, trimmed; the value is the rest with leading blanks removed. Blank lines,
	 * lines starting with '#' and lines without a colon are skipped; a later line wins over an
	 * earlier one with the same key. The stream is read to its end and left open.
	 * 
	 * @param length expected size of the stream in bytes, only used for progress
	 */
	public static void load(Map<String, String> props, InputStream in, String encoding, long length,
			IProgressMonitor progress) throws IOException {
		int total = (int) Math.max(1, Math.min(length, Integer.MAX_VALUE));
		SubMonitor monitor = SubMonitor.convert(progress, total);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
		String line;
		while ((line = reader.readLine()) != null) {
			monitor.worked(line.length() + 1);
			String trimmed = line.trim();
			if (trimmed.length() == 0 || trimmed.charAt(0) == '#') {
				continue;
			}
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String key = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).stripLeading();
			props.put(key, value);
		}
		monitor.done();
	}
}
