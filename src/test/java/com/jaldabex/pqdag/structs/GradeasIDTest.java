/*
 * Checks that GradeasID compares and hashes by numeric value whatever its numeric type, ignoring
 * the two segment ints, so a constant parsed from a string finds a stored node in a TreeSet. It
 * also checks that getGradeasSize equals both the bytes serialize writes and the int it puts
 * first.
 */
package com.jaldabex.pqdag.structs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class GradeasIDTest {

	@Test
	void ordersByValueAcrossTypesIgnoringSegments() {
		GradeasID asLong = new GradeasID(10L, 1, 2);
		GradeasID asDouble = new GradeasID(10.0d, 3, 4);
		assertEquals(0, asLong.compareTo(asDouble));
		assertEquals(asLong, asDouble);
		assertEquals(asLong.hashCode(), asDouble.hashCode());
		assertTrue(new GradeasID(2.5f, 0, 0).compareTo(new GradeasID(3, 0, 0)) < 0);
		assertTrue(new GradeasID((short) 4, 0, 0).compareTo(new GradeasID("3", 'l')) > 0);
		// a constant without segments finds the data node that has them
		TreeSet<GradeasID> nodes = new TreeSet<>();
		nodes.add(new GradeasID(42L, 5, 6));
		assertTrue(nodes.contains(new GradeasID("42", 0, 0, 's')));
		// decoding a string id keeps its place
		GradeasID id = nodes.first();
		// Converting to a string id must leave the value it sorts by at 42.
		id.toStringGID();
		assertEquals(0, id.compareTo(new GradeasID(42L, 0, 0)));
	}

	@Test
	void sizeIsWhatSerializeWrites() {
		GradeasID text = new GradeasID("7", 1, 2, 's');
		text.set_String_ID_Value("Lyon é");
		GradeasID[] ids = { new GradeasID(1L, 1, 2), new GradeasID(1.5d, 1, 2), new GradeasID(3, 1, 2),
				new GradeasID(1.5f, 1, 2), new GradeasID((short) 3, 1, 2), new GradeasID("7", 1, 2, 's'), text };
		for (GradeasID id : ids) {
			ByteBuffer buffer = ByteBuffer.allocate(100);
			id.serialize(buffer);
			assertEquals(id.getGradeasSize(), buffer.position());
			// The first int written is the record's total size in bytes.
			assertEquals(id.getGradeasSize(), buffer.getInt(0));
		}
	}
}
