/*
 * Pins RegistryEntry equality. Entries with the same key and port are equal and share a hash code
 * even when the remaining constructor arguments differ. A different port or a different key makes
 * them unequal.
 */
package com.ibm.team.filesystem.client.restproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RegistryEntryTest {

	@Test
	void entriesAreEqualOnKeyAndPortOnly() {
		RegistryEntry entry = new RegistryEntry(null, "KEY", 4711, "one", List.of("/a"), Map.of("version", "1"));
		RegistryEntry same = new RegistryEntry(null, "KEY", 4711, "two", List.of(), Map.of());
		assertEquals(entry, same);
		assertEquals(entry.hashCode(), same.hashCode());
		assertNotEquals(entry, new RegistryEntry(null, "KEY", 4712, "one", List.of("/a"), Map.of()));
		assertNotEquals(entry, new RegistryEntry(null, "OTHER", 4711, "one", List.of("/a"), Map.of()));
	}
}
