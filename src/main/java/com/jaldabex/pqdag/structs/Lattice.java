/*
 * Indexes segment ids by property signature. Each signature is turned into a BitSet key in a
 * sorted map, and that key's node collects every segment with the signature. The loaders read
 * lines from a file and pass each one through add_node, and one of them keeps only hosted
 * segments. satisfying scans all keys for those that cover a query's bits.
 */
package com.jaldabex.pqdag.structs;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class Lattice {
    TreeMap<BitSet, LatticeNode> data = new TreeMap<BitSet, LatticeNode>(new CustomBitSetComparator());
    int Nbpropr;

    public Lattice(int Nbpropr) {
        this.Nbpropr = Nbpropr;
    }

    // Returns the nodes whose signature contains every bit set in key
    public ArrayList<LatticeNode> satisfying(BitSet key)
    {
        ArrayList<LatticeNode> results = new ArrayList<LatticeNode>();
        Iterator<Map.Entry<BitSet, LatticeNode>> it = data.entrySet().iterator();
        while (it.hasNext())
        {
            // and() changes its receiver, so each entry needs a fresh copy of key. Example: key
            // {1,3} with entry {1,2,3} gives {1,3}, a match, while entry {1,2} gives {1}, no
            // match. An empty key matches every node.
            BitSet tmpKey = (BitSet) key.clone();
            Map.Entry<BitSet, LatticeNode> entry = it.next();
            tmpKey.and(entry.getKey());
            if (tmpKey.equals(key))
                results.add(entry.getValue());
        }
        return results;
    }

    public void add_node(int[] signature, Integer segment) {
        // The size passed is only an initial capacity: numbers at or above Nbpropr are still set,
        // and a negative number throws.
        BitSet key = new BitSet(Nbpropr);
        for (int value : signature)
            key.set(value);
        // The lookup goes through CustomBitSetComparator, so that comparator decides which
        // signatures share a node.
        if (this.data.containsKey(key))
            this.data.get(key).getSegments().add(segment);
        else
        {
            LatticeNode ln = new LatticeNode();
            ln.getSegments().add(segment);
            this.data.put(key, ln);
        }
    }

    public void loadLattice(String dataPath) {
        try (BufferedReader br = new BufferedReader(new FileReader(dataPath))) {
            String line;
            int[] signature;
            Integer sg;
            while ((line = br.readLine()) != null) {
                // Each line holds tab-separated property numbers, a ';', then the segment id, so
                // "4<tab>7;12" adds segment 12 under {4,7}. A blank or malformed line throws.
                signature = Arrays.stream(line.split(";")[0].split("\t")).mapToInt(Integer::parseInt).toArray();
                sg = Integer.parseInt(line.split(";")[1]);
                this.add_node(signature, sg);
            }
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void loadLattice(String dataPath, TreeSet<Integer> hostedSegments) {
        try (BufferedReader br = new BufferedReader(new FileReader(dataPath))) {
            String line;
            int[] signature;
            Integer sg;
            while ((line = br.readLine()) != null) {
                signature = Arrays.stream(line.split(";")[0].split("\t")).mapToInt(Integer::parseInt).toArray();
                sg = Integer.parseInt(line.split(";")[1]);
                // Lines for unhosted segments are still parsed, so a bad one throws anyway.
                if (hostedSegments.contains(sg))
                    this.add_node(signature, sg);
            }
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
