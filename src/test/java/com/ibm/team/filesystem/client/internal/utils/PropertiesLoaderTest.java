/*
 * Feeds PropertiesLoader.load a UTF-8 daemon description and checks the map it fills: only "key:
 * value" lines land in it, split at the first colon, so the description keeps its own ": " and its
 * non-ASCII letter, while the blank, '#' and colonless lines are left out.
 */
package com.ibm.team.filesystem.client.internal.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PropertiesLoaderTest {

	@Test
	void readsTheKeyValueLinesOfADaemonDescription() throws Exception {
		// the lines DaemonRegistry.setDescription writes, with a blank line, and lines it skips
		byte[] text = ("version: 1\n" + "daemon.description: Démon: build 7\n" + "daemon.port: 4711\n"
				+ "daemon.key: 00FF\n" + "\n" + "process.uuid: u-1\n" + "# comment: no\n" + "no colon\n")
				.getBytes(StandardCharsets.UTF_8);
		Map<String, String> props = new HashMap<String, String>();
		PropertiesLoader.load(props, new ByteArrayInputStream(text), "UTF-8", text.length, null);
		assertEquals(Map.of("version", "1", "daemon.description", "Démon: build 7", "daemon.port", "4711",
				"daemon.key", "00FF", "process.uuid", "u-1"), props);
	}
}
