/*
 * Converts a raw neighbour file into a grouped one. Each input line's neighbour list is folded
 * into the static pruningStats map, from segment id to predicate to sorted neighbour ids. After
 * the whole file is read, every entry is written as one line. The output is the format
 * loadSelectivityGraphImprovedVersion reads.
 */
package com.jaldabex.pqdag.structs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeMap;
import java.util.TreeSet;

public class PruningFileParser {

    /**
     * This map is shared across calls and never cleared, so a second parse also rewrites the
     * entries gathered from earlier sources.
     */
    public static TreeMap<Integer, TreeMap<Integer, TreeSet<Integer>>> pruningStats = new TreeMap<>();

    public static void parsePruningFile(String source, String target) {
        String line;
        try (BufferedReader br = Files.newBufferedReader(Paths.get(source))) {
            try (BufferedWriter bw = Files.newBufferedWriter(Paths.get(target))) {
                while ((line = br.readLine()) != null) {
                    String[] sgStats = line.split(";");
                    int sgId = Integer.parseInt(sgStats[0]);
                    // Only fields 0 and 3 are used. Field 3 holds comma-separated "neighbour
                    // predicate" pairs, and neighbour 0 is skipped before its predicate is parsed.
                    for (String neighbor : sgStats[3].split(",")) {
                        String[] neighborStats = neighbor.split(" ");
                        int neighborId = Integer.parseInt(neighborStats[0]);
                        if (neighborId == 0) { continue; }
                        int predicate = Integer.parseInt(neighborStats[1]);

                        if (!pruningStats.containsKey(sgId)) pruningStats.put(sgId, new TreeMap<Integer, TreeSet<Integer>>());
                        if (!pruningStats.get(sgId).containsKey(predicate)) pruningStats.get(sgId).put(predicate, new TreeSet<Integer>());
                        pruningStats.get(sgId).get(predicate).add(neighborId);
                    }
                }
                // Example: input "5;a;b;7 2,9 2,3 1" yields "5;1 3,2 7 9", with predicates and
                // neighbours in ascending order. A ',' goes between predicate groups depending on
                // whether the builder still ends in ';'.
                pruningStats.forEach((sgId, sgStats) -> {
                    try {
                        StringBuilder sgStatsStr = new StringBuilder(sgId + ";");
                        sgStats.forEach((predicateId, neighbors) -> {
                            if (sgStatsStr.charAt(sgStatsStr.length() - 1) == ';')
                                sgStatsStr.append(mapSegStats(predicateId, neighbors));
                            else
                                sgStatsStr.append(new StringBuilder(",").append(mapSegStats(predicateId, neighbors)).toString());
                        });
                        bw.write(new StringBuilder(sgStatsStr.toString()).append("\n").toString());
                    } catch (IOException ex) {
                        // Write errors leave the lambda unchecked and so pass the outer catch,
                        // which only reports IOException to stderr.
                        throw new UncheckedIOException(ex);
                    }
                });
            }
        } catch (IOException x) {
            System.err.format("IOException: %s%n", x);
        }
    }

    public static String mapSegStats(int predicateId, TreeSet<Integer> neighbors) {
        String predStatStr = new StringBuilder().append(predicateId).toString();
        for (int neighborId : neighbors)
            predStatStr = new StringBuilder(predStatStr).append(" ").append(neighborId).toString();
        return predStatStr;
    }

    public static void main(String args[]) {
        parsePruningFile(args[0], args[1]);
    }
}
