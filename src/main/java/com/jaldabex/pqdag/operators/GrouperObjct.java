/*
 * Merges sorted, partly aggregated groups from an in-memory AggBuffer (source 0) and spilled files
 * tmp/1, tmp/2, ... (source i) into final groups, one key at a time. bfr_Top_Kies holds each
 * source's current head, and top_kies maps each head key to the sources holding it, so its first
 * entry gives the smallest key and its contributors. get_next_group folds those contributors into
 * one pair and advances them; run turns each pair into aggregates for the output buffer. All state
 * is static: call the constructor, then prepareRun, then run until it returns 1.
 */
package com.jaldabex.pqdag.operators;

import com.jaldabex.pqdag.buffers.AggBuffer;
import com.jaldabex.pqdag.buffers.ProcessingBuffer;
import com.jaldabex.pqdag.structs.CompositeKey;
import com.jaldabex.pqdag.structs.CompositeValue;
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

public class GrouperObjct {
	/**
	 * Readers for the spilled files; the reader at index i - 1 belongs to source i.
	 */
	static ArrayList<BufferedReader> file_buffers;
	/**
	 * Current head pair of each source, indexed by source number. Entry 0 is only set; the values
	 * of source 0 are read straight from inbfr.
	 */
	static ArrayList<Pair<CompositeKey, CompositeValue>> bfr_Top_Kies;
	/**
	 * Sorted by key, so firstEntry gives the next key to emit and the sources whose head holds it.
	 */
	static TreeMap<CompositeKey, TreeSet<Integer>> top_kies;

	static CompositeKey currentKey;
	static ArrayList<Boolean> flags;
	/**
	 * Aggregate code for each value column; apply_agg reads it and it is passed to every parsed
	 * CompositeValue.
	 */
	static ArrayList<Integer> AggOperators;
	/**
	 * Number of leading comma-separated fields of a file line that form the key.
	 */
	static int compositekeySize;
	static AggBuffer inbfr;
	private ProcessingBuffer outBuffer ;
	private static ArrayList<Integer> types;
	Integer nbbfrFiles;
	static {
		file_buffers = new ArrayList<BufferedReader>();
		bfr_Top_Kies = new ArrayList<Pair<CompositeKey, CompositeValue>>();
		top_kies = new TreeMap<CompositeKey, TreeSet<Integer>>();
		flags = new ArrayList<Boolean>();
		AggOperators = new ArrayList<Integer>();
	}

	/**
	 * Maps each value column through its operator code: 0 takes aggAvg, 5 takes aggSum, 6 takes
	 * the size of the value, and 1 to 4 take the stored value as it is. A code outside 0 to 6 adds
	 * nothing, which shifts later results left. Example: codes [5, 6] give [aggSum(0), size()].
	 */
	public Pair<CompositeKey, ArrayList> apply_agg(Pair<CompositeKey, CompositeValue> p) {
		ArrayList<Object> values = new ArrayList<Object>();
		for (int i = 0; i < AggOperators.size(); i++) {
			switch (AggOperators.get(i)) {
			case 0:
				values.add(p.getU().aggAvg(i));
				break;
			case 1:
				values.add(p.getU().get(i));
				break;
			case 2:
				values.add(p.getU().get(i));
				break;
			case 3:
				values.add(p.getU().get(i));
				break;
			case 4:
				values.add(p.getU().get(i));
				break;
			case 5:
				values.add(p.getU().aggSum(i));
				break;
			case 6:
				values.add(p.getU().size());
				break;
			}
		}
		return new Pair<CompositeKey, ArrayList>(p.getT(), values);
	}

	/**
	 * Installs this grouping's settings into the static fields, so a second instance replaces the
	 * settings of the first.
	 */
	public GrouperObjct(Integer nbbfrFiles, AggBuffer inBfr, ProcessingBuffer outBuffer,
			ArrayList<Integer> AggOperators, ArrayList<Integer> types, int compositekeySize) throws IOException {
		GrouperObjct.types = types;
		GrouperObjct.AggOperators = AggOperators;
		inbfr = inBfr;
		this.nbbfrFiles = nbbfrFiles;
		this.outBuffer = outBuffer;
		GrouperObjct.compositekeySize = compositekeySize;
		// a grouping starts with none of the readers and keys of an earlier one
		for (BufferedReader reader : file_buffers)
			reader.close();
		file_buffers.clear();
		bfr_Top_Kies.clear();
		top_kies.clear();

	}

	public GrouperObjct(int nbbfrFiles, AggBuffer aggBfr, ArrayList<Integer> aggOperators,
			ArrayList<Integer> types) {
	}

	/**
	 * Opens the files already spilled by inbfr, numbered from 1 up to but not including
	 * getCurrent_tmpFile_Id, and seeds the merge with each source's first key. It must run before
	 * run is called.
	 */
	public void prepareRun() throws IOException {
		BufferedReader bfr;
		for (int i = 1; i < inbfr.getCurrent_tmpFile_Id(); i++) {
			bfr = new BufferedReader(new FileReader("tmp/" + Integer.toString(i)));
			file_buffers.add(bfr);
		}

		get_first_kies();

		System.out.println("Prepare Grouper ...");
	}

	/**
	 * Fills the output buffer with aggregated groups while it accepts them.
	 *
	 * @return 1 when no group is left, 0 when the output buffer is full
	 */
	public int run() throws IOException{
		System.out.println("Run Grouper ...");
		// Each pass emits one group. Returning 0 leaves the merge state in place, so a later call
		// continues with the next key.
		while(outBuffer.can_Add()) {
			Pair<CompositeKey,CompositeValue> p = (Pair<CompositeKey, CompositeValue>) get_next_group();
			if(p == null) return 1 ;
			outBuffer.addKey(this.apply_agg(p));
		}

		return 0;
	}

	/**
	 *
	 * Method to get the next key.
	 * The smallest key must be found first,
	 * and this search is made over different indexes of buffers
	 *
	 */
	public static Object get_next_group() throws IOException{
		// Example: if sources 0 and 2 both have key K at their head, the first entry of top_kies
		// is K -> {0, 2}. Source 0's pair becomes p, source 2's values are folded in with
		// inbfr.Aggregate, both sources advance, and K is dropped.
		Pair<CompositeKey,CompositeValue> p = null ;
		if(top_kies.isEmpty())
			return null;
		boolean first = true;
		for(Integer s : top_kies.firstEntry().getValue()){
			if(s == 0){
				if(first) {
					p = new Pair<>(inbfr.firstEntry().getKey(),inbfr.firstEntry().getValue());
					first = false;
				}else {
					p.setU(inbfr.Aggregate(p.getU(),inbfr.firstEntry().getValue()));
				}
				// Source 0 advances by removing its first entry from inbfr; its next entry, if
				// any, becomes its new head.
				inbfr.remove(inbfr.firstEntry().getKey());

				if(!inbfr.isEmpty()){
					Pair<CompositeKey,CompositeValue> pair = new Pair<>(inbfr.firstEntry().getKey(),inbfr.firstEntry().getValue());
					bfr_Top_Kies.set(0,pair);
					if(top_kies.containsKey(pair.getT())){
						top_kies.get(pair.getT()).add(s);
					}else{
						TreeSet<Integer> bfrs = new TreeSet<>();
						bfrs.add(s);
						top_kies.put(pair.getT(),bfrs);
					}
				}
			}else{
				if(first) {
					p = bfr_Top_Kies.get(s);
					first = false;
				}else {
					p.setU(inbfr.Aggregate(p.getU(),bfr_Top_Kies.get(s).getU()));
				}
				Pair<CompositeKey,CompositeValue> pp = next_line(file_buffers.get(s-1));
				if(pp != null){
					bfr_Top_Kies.set(s,pp);
					if(top_kies.containsKey(pp.getT())){
						top_kies.get(pp.getT()).add(s);
					}else{
						TreeSet<Integer> bfrs = new TreeSet<>();
						bfrs.add(s);
						top_kies.put(pp.getT(),bfrs);
					}
				} else {
					// An exhausted file is closed and not entered in top_kies again, so it drops
					// out of the merge.
					file_buffers.get(s-1).close();
				}
			}
		}
		// Removed only after every contributing source has moved on and registered its new head
		// under its own key.
		top_kies.remove(top_kies.firstKey());
		return p ;
	}

	/**
	 *
	 * Method to preparing the first keys per each pointers of each source files
	 *
	 */
	static void get_first_kies() throws IOException {

		// With an empty in-memory buffer nothing is seeded, not even the files, so get_next_group
		// returns null at once.
		if (inbfr.getSize() == 0)
			return;
		// index 0 is the in-memory buffer, file i is index i + 1
		Pair<CompositeKey, CompositeValue> pair = new Pair<CompositeKey, CompositeValue>(
				inbfr.firstKey(), inbfr.firstEntry().getValue());
		bfr_Top_Kies.add(pair);
		TreeSet<Integer> bfrs = new TreeSet<Integer>();
		bfrs.add(0);
		top_kies.put(pair.getT(), bfrs);
		// Files that share a first key join the same set in top_kies, so they merge into one group
		// later.
		for (int i = 0; i < file_buffers.size(); i++) {
			pair = next_line(file_buffers.get(i));
			bfr_Top_Kies.add(pair);
			if (top_kies.containsKey(pair.getT())) {
				top_kies.get(pair.getT()).add(i + 1);
			} else {
				bfrs = new TreeSet<Integer>();
				bfrs.add(i + 1);
				top_kies.put(pair.getT(), bfrs);
			}
		}
	}

	/**
	 * Method to get the next line of the source file,
	 * by reading the current line of the file buffer.
	 *
	 * @param file_bfr (BufferedReader)
	 * @return If there are remaining lines for reading, a key
	 * else, a null return will indicates the EOF
	 */
	static Pair<CompositeKey, CompositeValue> next_line(BufferedReader file_bfr) throws IOException {
		String line;
		line = file_bfr.readLine();
		if (line != null)
			return parse_line(line);
		return null;
	}

	private static Pair<CompositeKey, CompositeValue> parse_line(String line) {

		ArrayList<String> keysEValues = new ArrayList<String>(Arrays.asList(line.split(",")));
		ArrayList<GradeasID> intArray = new ArrayList<GradeasID>();
		for (int i = 0; i < compositekeySize; i++) {

			switch (inbfr.getCompositeKeyTypes().get(i)) {
			case 'S':
				intArray.add(new GradeasID(Short.parseShort(keysEValues.get(i)), 0, 0));
				break;
			case 'i':
				intArray.add(new GradeasID(Integer.parseInt(keysEValues.get(i)), 0, 0));
				break;
			case 'l':
				intArray.add(new GradeasID(Long.parseLong(keysEValues.get(i)), 0, 0));
				break;
			case 'f':
				intArray.add(new GradeasID(Float.parseFloat(keysEValues.get(i)), Integer.valueOf(0),
						Integer.valueOf(0)));
				break;
			case 'd':
				intArray.add(new GradeasID(Double.parseDouble(keysEValues.get(i)), Integer.valueOf(0),
						Integer.valueOf(0)));
				break;
			}

		}
		CompositeKey key = new CompositeKey(intArray);
		CompositeValue value = new CompositeValue(keysEValues.subList(compositekeySize, keysEValues.size()),
				AggOperators, types);
		return new Pair<CompositeKey, CompositeValue>(key, value);
	}

	public static ArrayList<Integer> getAggOperators() {
		return AggOperators;
	}

	public static void setAggOperators(ArrayList<Integer> aggOperators) {
		AggOperators = aggOperators;
	}

	/**
	 * Passes every edge held by inbfr to addVerified, then calls setResetEdges once the loop is
	 * done.
	 */
	public void fillBuffer() throws IOException {
		for (HyperEdge he : inbfr.getEdges()) {

			inbfr.addVerified(he);

		}
		inbfr.setResetEdges();
	}
}
