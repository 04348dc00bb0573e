package com.jaldabex.pqdag.optimizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The per-segment statistics of a database, db.stat.stat (sg;triples;stars;neighbourSg pred,...),
 * split between its SPO and OPS segments as the lattice files beside it (spo_index.txt, ops_index.txt) list them.
 */
public class Fragments {

	/** The statistics of one segment. */
	public static class Stats {
		public double triples;
		public double stars;
		public TreeSet<Integer> predicates = new TreeSet<Integer>();
	}

	/** [segment , statistics] of the outgoing (SPO) segments */
	public TreeMap<Integer, Stats> FGsSPO = new TreeMap<Integer, Stats>();
	/** [segment , statistics] of the incoming (OPS) segments */
	public TreeMap<Integer, Stats> FGsOPS = new TreeMap<Integer, Stats>();

	public Fragments(String statFilePath) {
		HashSet<Integer> opsSegments = new HashSet<Integer>();
		String line;
		// ops_index.txt sits beside the statistics file, so statFilePath needs a directory part.
		// The second ";" field of each line is an OPS segment id. This file is read first so that
		// each segment can be placed as soon as its stat line is read.
		try (BufferedReader br = Files.newBufferedReader(Paths.get(new File(statFilePath).getParent(), "ops_index.txt"))) {
			while ((line = br.readLine()) != null)
				opsSegments.add(Integer.parseInt(line.split(";")[1]));
		} catch (IOException x) {
			// I/O failures leave the constructor as unchecked exceptions.
			throw new UncheckedIOException(x);
		}
		try (BufferedReader br = Files.newBufferedReader(Paths.get(statFilePath))) {
			while ((line = br.readLine()) != null) {
				String[] sgStat = line.split(";");
				Stats stats = new Stats();
				// For example, "12;300;100;7 4,9 5" gives 300 triples, 100 stars and predicates
				// {4, 5}. Without a fourth field the segment has no predicates.
				stats.triples = Double.parseDouble(sgStat[1]);
				stats.stars = Double.parseDouble(sgStat[2]);
				if (sgStat.length > 3)
					for (String neighbor : sgStat[3].split(","))
						stats.predicates.add(Integer.parseInt(neighbor.split(" ")[1]));
				// A segment not listed in ops_index.txt goes to the SPO map.
				Integer sg = Integer.parseInt(sgStat[0]);
				(opsSegments.contains(sg) ? FGsOPS : FGsSPO).put(sg, stats);
			}
		} catch (IOException x) {
			throw new UncheckedIOException(x);
		}
	}
}
