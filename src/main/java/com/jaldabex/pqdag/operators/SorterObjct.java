/*
 * Merges sorted runs into one ordered stream of key/value pairs: run 0 is the in-memory SortBuffer
 * and runs 1..n are the temporary files tmp/1..tmp/n, with one comma-separated line per pair.
 * top_kies maps each run's current head key to the ids of the runs showing it, so its first entry
 * gives the smallest key and the lowest run id breaks ties. bfr_Top_Kies caches each file run's
 * head pair. All this state is static and shared by every instance; the first constructor resets
 * it, prepareRun opens the files and seeds the heads, and run is then called until it returns 1.
 */
package com.jaldabex.pqdag.operators;

import com.jaldabex.pqdag.buffers.ProcessingBuffer;
import com.jaldabex.pqdag.buffers.SortBuffer;
import com.jaldabex.pqdag.structs.CompositeKey;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.TreeSet;

public class SorterObjct {

    static ArrayList<BufferedReader> file_buffers = new ArrayList<>();
    static ArrayList<Pair<CompositeKey, CompositeKey>> bfr_Top_Kies = new ArrayList<>();
    static TreeMap<CompositeKey, TreeSet<Integer>> top_kies = new TreeMap<>();

    static CompositeKey currentKey;
    static ArrayList<Boolean> flags = new ArrayList<>();
    static ArrayList<Integer> AggOperators = new ArrayList<>();
    static int compositekeySize = 1;
    static SortBuffer bfr;
    static boolean isAscending = true;
    private ProcessingBuffer outBuffer;
    private static TreeSet<String> keys = new TreeSet<>();

    /**
     * Closing and clearing the static readers and heads keeps a new sort from merging runs left
     * over from an earlier one.
     */
    public SorterObjct(Integer nbbfrFiles, SortBuffer inBfr, ProcessingBuffer outBuffer, boolean isAscending)throws IOException {
        SorterObjct.isAscending = isAscending;
        SorterObjct.bfr = inBfr;
        this.outBuffer = outBuffer;
        // a sort starts with none of the readers and keys of an earlier one
        for (BufferedReader reader : file_buffers)
            reader.close();
        file_buffers.clear();
        bfr_Top_Kies.clear();
        top_kies.clear();
    }

    public SorterObjct(int nbbfrFiles, SortBuffer aggBfr, boolean isAscending) {
    }

    public void prepareRun() throws IOException {
        System.out.println("Prepare Sorter ...");
        // With an empty in-memory buffer no file is opened and no head is seeded, so top_kies
        // stays empty and run returns 1 at once.
        if (SorterObjct.bfr.getSize() == 0) {
            return;
        }
        CompositeKey x = bfr.firstEntry().getKey();
        CompositeKey y = bfr.firstEntry().getValue().get(0);

        // temporary files are named 1, 2, ... by the sort buffer
        for (int i = 0; i < bfr.getCurrent_tmpFile_Id() - 1; i++) {
            BufferedReader bfr = new BufferedReader(new FileReader("tmp/" + Integer.toString(i + 1)));
            file_buffers.add(bfr);
        }

        get_first_kies();

    }

    /**
     * Returns 0 when outBuffer refuses more pairs, so the caller drains it and calls again, and
     * returns 1 once every run is exhausted.
     */
    public int run() throws IOException {
        System.out.println("Run Sorter ...");
        while (outBuffer.can_Add()) {
            Pair<CompositeKey, CompositeKey> p = (Pair<CompositeKey, CompositeKey>) get_next_tuple();
            if (p == null) {
                return 1;
            }

            outBuffer.addSortKey(p);
        }
        return 0;
    }

    /**
     * Slot i of bfr_Top_Kies belongs to run i, which is why file i is filed under id i+1; equal
     * head keys share one top_kies entry that holds several ids.
     */
    static void get_first_kies() throws IOException
    {
        if (bfr.getSize() == 0)
        {
            return;
        }
        int i;
        // buffer id 0 is the in-memory buffer, ids 1..n are the temporary files
        Pair <CompositeKey,CompositeKey> pair = new Pair <CompositeKey,CompositeKey> (bfr.firstKey(),bfr.firstEntry().getValue().get(0));
        bfr_Top_Kies.add(pair);
        TreeSet<Integer> bfrs = new TreeSet<>();
        bfrs.add(0);
        top_kies.put(pair.getT(),bfrs);
        for (i = 0; i < file_buffers.size(); i++)
        {
            pair = next_line(file_buffers.get(i));
            bfr_Top_Kies.add(pair);
            if(top_kies.containsKey(pair.getT()))
            {
                top_kies.get(pair.getT()).add(i+1);
            }
            else
            {
                bfrs = new TreeSet<>();
                bfrs.add(i+1);
                top_kies.put(pair.getT(),bfrs);
            }
        }
    }

    /**
     * Each call takes the pair with the smallest head key; e.g. heads run0=5, run1=3, run2=3 give
     * top_kies {3:{1,2}, 5:{0}}, so run 1's pair is returned and run 1's next line becomes its
     * head.
     */
    static Object get_next_tuple() throws IOException {
        Pair<CompositeKey, CompositeKey> p = null;
        if (top_kies.isEmpty()) {
            return null;
        }
        int idBfr = top_kies.firstEntry().getValue().first();

        // Run 0's head is read straight from the SortBuffer, whose first entry maps a key to a
        // list of values; slot 0 of bfr_Top_Kies is not updated.
        if (idBfr == 0) {
            p = new Pair<>(bfr.firstEntry().getKey(), bfr.firstEntry().getValue().get(0));

            top_kies.get(p.getT()).remove(idBfr);
            if (top_kies.get(p.getT()).size() == 0) {
                top_kies.remove(p.getT());
            }

            // Dropping the consumed value, and then the key once its list is empty, exposes the
            // next head, which is then filed under run 0.
            bfr.firstEntry().getValue().remove(0);
            if (bfr.firstEntry().getValue().size() == 0) {
                bfr.remove(bfr.firstEntry().getKey());
            }

            if (!bfr.isEmpty()) {
                Pair<CompositeKey, CompositeKey> pair = new Pair<>(bfr.firstEntry().getKey(), bfr.firstEntry().getValue().get(0));

                if (top_kies.containsKey(pair.getT())) {

                    top_kies.get(pair.getT()).add(idBfr);
                } else {
                    TreeSet<Integer> bfrs = new TreeSet<>();
                    bfrs.add(idBfr);
                    top_kies.put(pair.getT(), bfrs);
                }
            }
        } else {

            p = bfr_Top_Kies.get(idBfr);
            top_kies.get(p.getT()).remove(idBfr);
            if (top_kies.get(p.getT()).size() == 0) {
                top_kies.remove(p.getT());
            }
            Pair<CompositeKey, CompositeKey> pp = next_line(file_buffers.get(idBfr - 1));
            if (pp != null) {
                bfr_Top_Kies.set(idBfr, pp);
                if (top_kies.containsKey(pp.getT())) {
                    top_kies.get(pp.getT()).add(idBfr);
                } else {
                    TreeSet<Integer> bfrs = new TreeSet<>();
                    bfrs.add(idBfr);
                    top_kies.put(pp.getT(), bfrs);
                }
            } else {
                // An exhausted file is no longer listed in top_kies, so it is never chosen again.
                file_buffers.get(idBfr - 1).close();
            }
        }
        return p;
    }

    static Pair<CompositeKey, CompositeKey> next_line(BufferedReader file_bfr) throws IOException {

        String line = file_bfr.readLine();
        if (line != null) {
            return parse_line(line);
        } else {
            return null;
        }
    }

    /**
     * The first compositekeySize fields form the key, typed by the query's ordering variables; the
     * remaining fields are values typed by the projected non-ordering parameters, offset so that
     * field compositekeySize uses parameter 0.
     */
    private static Pair<CompositeKey, CompositeKey> parse_line(String line)
    {
        ArrayList<String> keysEValues = new ArrayList<>(Arrays.asList(line.split(",")));
        ArrayList<GradeasID> keyArray = new ArrayList<>();
        ArrayList<GradeasID> valueArray = new ArrayList<>();
        char type;
        for (int i = 0; i < compositekeySize;++i) {
            type = bfr.getQuery().getOrderingVars().getT().get(i).getDataType();
            keyArray.add(new GradeasID(keysEValues.get(i),type));
        }
        for(int i = compositekeySize; i < keysEValues.size();++i)
        {
            type = bfr.getQuery().getProjectNotOrderingParams().get(i - compositekeySize).getDataType();
            valueArray.add(new GradeasID(keysEValues.get(i),type));
        }
        // Only the key receives isAscending; the values are built without it.
        CompositeKey key = new CompositeKey(keyArray,isAscending);
        CompositeKey value = new CompositeKey(valueArray);
        return new Pair <CompositeKey,CompositeKey> (key,value);
    }

    /**
     * Moves every hyperedge from the buffer's edge list into its sorted content through
     * addVerified, then calls setResetEdges once all have been added.
     */
    public void fillBuffer() throws IOException
    {
        for (HyperEdge he: bfr.getEdges()) {
            bfr.addVerified(he);
        }
        bfr.setResetEdges();
    }

}
