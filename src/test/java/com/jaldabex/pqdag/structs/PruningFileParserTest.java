/*
 * Feeds parsePruningFile a two-line stats file and checks the pruning file it writes.
 */
package com.jaldabex.pqdag.structs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PruningFileParserTest {

	@Test
	void groupsNeighboursByPredicate(@TempDir Path dir) throws Exception {
		Path source = dir.resolve("db.stat.stat");
		Path target = dir.resolve("pruning.txt");
		Files.write(source, List.of("1;10;3;2 5,3 5,0 6,2 7", "2;4;1;0 5"));
		PruningFileParser.parsePruningFile(source.toString(), target.toString());
		// Predicate 5 groups segments 2 and 3, and predicate 7 groups segment 2; links to segment
		// 0 are dropped, so the second line yields nothing.
		assertEquals(List.of("1;5 2 3,7 2"), Files.readAllLines(target));
	}
}
