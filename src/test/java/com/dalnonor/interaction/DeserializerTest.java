package com.dalnonor.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaldabex.pqdag.structs.GradeasID;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class DeserializerTest {

	private static HyperEdge edge(GradeasID grade) {
		HyperEdge he = new HyperEdge();
		he.addMapping(grade);
		return he;
	}

	/** restruct of two 39-byte hyperedges (one long grade each) whose bytes are cut at the given place */
	private static String restruct(byte[] bytes, int cut) {
		BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
		chunks.add(Arrays.copyOfRange(bytes, 0, cut));
		chunks.add(Arrays.copyOfRange(bytes, cut, bytes.length));
		Deserializer deserializer = new Deserializer();
		deserializer.restruct(chunks, bytes.length - cut);
		return deserializer.getDeserializedHE().stream().map(HyperEdge::getMappings).toList().toString();
	}

	@Test
	void readsHyperEdgesAcrossChunkBoundaries() {
		// A hyperedge with one long grade serializes to 39 bytes here, so two of them fill the
		// 78-byte buffer.
		byte[] bytes = ByteBuffer.allocate(78).put(edge(new GradeasID(7L, 1, 2)).serialize(1))
				.put(edge(new GradeasID(8L, 1, 2)).serialize(1)).array();
		String both = "[[7], [8]]";
		// the first hyperedge ends where the first chunk does
		assertEquals(both, restruct(bytes, 39));
		// the second one's length header begins in the first chunk and ends in the second
		assertEquals(both, restruct(bytes, 41));
	}

	@Test
	void aFullChunkIsFollowedByANewOne() {
		// This is 100 MiB, or 104,857,600 bytes.
		int chunk = 100 * 1024 * 1024;
		NetBuffer buffer = new NetBuffer(1);
		// 43 bytes of hyperedge and grade around the text: the first chunk is full
		buffer.add(1, null, edge(new GradeasID("x".repeat(chunk - 43), 0, 0, 's')));
		buffer.add(1, null, edge(new GradeasID(7L, 1, 2)));
		byte[] first = buffer.getChunks(1).poll();
		// The first chunk's leading int equals the chunk size, so the first hyperedge alone fills
		// it.
		assertEquals(chunk, ByteBuffer.wrap(first).getInt());
		// The second hyperedge starts a new chunk, and the write offset of 39 shows that chunk
		// holds only this hyperedge.
		assertEquals(39, ByteBuffer.wrap(buffer.getChunks(1).poll()).getInt());
		assertEquals(39, buffer.getWriteOffsetOf(1));
	}
}
