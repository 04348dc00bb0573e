package com.jaldabex.pqdag.net.shuffle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.jaldabex.pqdag.buffers.NetBuffer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ChunkProductorTest {

	/** A sender that asks for a target's chunk before the producer reaches that target waits for the chunk. */
	@Test
	void aChunkAskedBeforeItIsProducedIsWaitedFor() throws Exception {
		// the producer reads a target's spilled chunks from <target>.txt in the working directory
		Path spill = Path.of("-7.txt"), log = Path.of("logNetBuffer.txt");
		// logNetBuffer.txt is removed afterwards only if this test created it.
		boolean logExisted = Files.exists(log);
		// A four-byte length of 2, then the chunk's two bytes.
		Files.write(spill, new byte[] { 0, 0, 0, 2, 5, 6 });
		try {
			ChunkProductor productor = new ChunkProductor(1, List.of(-7));
			CompletableFuture<byte[]> chunk = CompletableFuture.supplyAsync(() -> productor.getChunk(-7));
			// Gives getChunk time to start waiting before the producer runs.
			Thread.sleep(200);
			productor.start(new NetBuffer());
			// The timeout makes a lost wakeup fail the test rather than hang it.
			assertArrayEquals(new byte[] { 5, 6 }, chunk.get(10, TimeUnit.SECONDS));
		} finally {
			Files.delete(spill);
			if (!logExisted)
				Files.deleteIfExists(log);
		}
	}
}
