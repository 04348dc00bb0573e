/*
 * Holds a directed graph between segment ids as nested maps, from source id to predicate to the
 * set of target ids. It is filled from the raw neighbour file or from the grouped file that
 * PruningFileParser writes. It is then queried to test one edge, or to cut two candidate sets down
 * to the ids linked across a predicate.
 */
package com.jaldabex.pqdag.structs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.stream.Stream;

public class SelectivityGraph extends HashMap<Integer, HashMap<Integer,HashSet<Integer>>>{
    public void loadSelectivityGraph(String Path) {
        String line;

        try (BufferedReader br = Files.newBufferedReader(Paths.get(Path))) {
            // Raw format: field 0 is the source id, and field 3 lists comma-separated "target
            // predicate" pairs. Target 0 is skipped, and repeated lines for one source merge into
            // its maps.
            while ((line = br.readLine()) != null) {
                String[] sgStat = line.split(";");
                Integer id1 = Integer.parseInt(sgStat[0]);
                String[] neighbors = sgStat[3].split(",");
                for (String neighbor : neighbors) {
                    String[] Statneighbor = neighbor.split(" ");
                    Integer id2 = Integer.parseInt(Statneighbor[0]);
                    if (id2 == 0)
                        continue;
                    Integer predicat = Integer.parseInt(Statneighbor[1]);

                    if (!this.containsKey(id1)) {
                        HashMap<Integer,HashSet<Integer>> PredNeighbors = new HashMap<>();
                        put(id1, PredNeighbors);}
                    if (!this.get(id1).containsKey(predicat)){
                    HashSet<Integer> neighborsSet = new HashSet<>();
                    this.get(id1).put(predicat, neighborsSet);}
                    this.get(id1).get(predicat).add(id2);
                }
            }
        } catch (IOException x) {
            throw new UncheckedIOException(x);
        }
    }
    public void loadSelectivityGraphImprovedVersion(String path)
    {
        // Files.lines reads lazily, so a read error during streaming comes out of forEach as
        // UncheckedIOException and does not reach the catch.
        try (Stream<String> stream = Files.lines(Paths.get(path))) {
            // Grouped format, e.g. "5;1 3,2 7 9", gives the predicate first and then its targets.
            // Each line replaces any earlier map for its id, and a predicate with no targets gets
            // an empty set.
            stream.forEach(sgStats -> {
                String[] sgANDstats = sgStats.split(";");
                int sgId = Integer.parseInt(sgANDstats[0]);
                put(sgId, new HashMap<>());
                for (String predSegments : sgANDstats[1].split(",")) {
                    String[] params = predSegments.split(" ");
                    int predicateId = Integer.parseInt(params[0]);
                    HashSet<Integer> neighborsId = new HashSet<>();
                    for (int j = 1; j < params.length; j++) {
                        neighborsId.add(Integer.parseInt(params[j]));
                    }
                    get(sgId).put(predicateId, neighborsId);
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    /**
     * Keeps the firstSet ids that have a predicate edge to some secondSet id, plus the secondSet
     * ids reached that way. Example: with edges 1->10 and 2->11 on p, firstSet {1,2,3} and
     * secondSet {10,12} give ({1},{10}). Ids with no entry, or without that predicate, drop out,
     * and each pair costs one lookup.
     */
    public Pair<HashSet<Integer>,HashSet<Integer>> PrunFragments(HashSet<Integer> firstSet, Integer predicate,HashSet<Integer> secondSet)
    {
        HashSet<Integer> newFirstSet=new HashSet<>();
        HashSet<Integer> newSecondSet=new HashSet<>();
        for (Integer id1: firstSet)
        {
            if (this.containsKey(id1)) {
                if (this.get(id1).containsKey(predicate))
                {
                    for (Integer id2: secondSet)
                    {
                        if (this.get(id1).get(predicate).contains(id2))
                        {
                            newFirstSet.add(id1);
                            newSecondSet.add(id2);
                        }
                    }
                }
            }
        }
        return new Pair<HashSet<Integer>,HashSet<Integer>>(newFirstSet,newSecondSet);
    }
    /**
     * Does the same pruning with sorted sets, so both results come back in ascending id order.
     */
    public Pair<TreeSet<Integer>, TreeSet<Integer>> PrunFragments(TreeSet<Integer> firstSet, Integer predicate, TreeSet<Integer> secondSet ){
        TreeSet<Integer> newFirstSet= new TreeSet<>();
        TreeSet<Integer> newSecondSet = new TreeSet<>();
        for (Integer id1: firstSet){
            if(containsKey(id1) && get(id1).containsKey(predicate)){
                for(Integer id2: secondSet){
                    if(get(id1).get(predicate).contains(id2)){
                        newFirstSet.add(id1);
                        newSecondSet.add(id2);
                    }
                }
            }
        }
        return new Pair<TreeSet<Integer>, TreeSet<Integer>>(newFirstSet, newSecondSet);
    }
    /**
     * Checks only the edge from fg1 to fg2 and never the reverse edge, so the order of the
     * arguments matters.
     */
    public Boolean isConnected(Integer fg1,Integer fg2, Integer pred)
    {
        if (this.containsKey(fg1))
        {
            if (this.get(fg1).containsKey(pred))
            {
                if (this.get(fg1).get(pred).contains(fg2))
                { return true;}
            }

        }
        return false;
    }



}
