package com.jaldabex.pqdag.operators;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ProductorTest {

	/** A spilled chunks file read to its end is closed, and gives no more chunks. */
	@Test
	void aSpillFileReadToItsEndIsClosed() throws Exception {
		// the chunks of target -8 are spilled to -8.txt in the working directory
		Path spill = Path.of("-8.txt").toAbsolutePath();
		// A four-byte length of 1, then the one byte 9.
		Files.write(spill, new byte[] { 0, 0, 0, 1, 9 });
		try {
			Productor productor = new Productor(null);
			assertArrayEquals(new byte[] { 9 }, productor.productChunkFromDisk(-8));
			// After the end, every further call gives null.
			assertNull(productor.productChunkFromDisk(-8));
			assertNull(productor.productChunkFromDisk(-8));
			// Linux only: each entry links to an open file, and none may be the spill file, which
			// is why its path is absolute.
			try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
				assertFalse(fds.anyMatch(fd -> {
					try {
						return spill.equals(Files.readSymbolicLink(fd));
					} catch (IOException e) {
						return false; // the listing's own descriptor
					}
				}));
			}
		} finally {
			Files.delete(spill);
		}
	}
}
