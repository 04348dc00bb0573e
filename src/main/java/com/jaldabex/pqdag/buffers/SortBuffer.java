/*
 * Sorts query results by composite key, spilling sorted runs to disk when memory fills. Incoming
 * hyper-edges first wait in a TreeSet, counted by sizeEdges, which governs can_Add. addVerified or
 * addKey then turn each result into a key of ordering values and a value of the other projected
 * values. add(key, value) files these under the key in the TreeMap. When the stored pair count
 * reaches limit, the whole map is written in key order to the next numbered file under tmp and
 * cleared, so each file is one sorted run.
 */
package com.jaldabex.pqdag.buffers;

import com.jaldabex.pqdag.operators.DataStarExtractor;
import com.jaldabex.pqdag.query.ProjectParam;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.VarParam;
import com.jaldabex.pqdag.structs.CompositeKey;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class SortBuffer extends TreeMap<CompositeKey, ArrayList<CompositeKey>> implements ProcessingBuffer {

	private static final long serialVersionUID = 7322244425592427662L;
	/**
	 * Pending edges awaiting conversion, ordered by HyperEdge's own ordering.
	 */
	private TreeSet<HyperEdge> edges = new TreeSet<>();

	Integer limit = 10;
	float partProcess = 0.7F;
	float MaxAllocation = 1.0F;
	/**
	 * Pairs stored since the last spill, not distinct keys.
	 */
	int size = 0;
	/**
	 * Pending edges added since the last setResetEdges.
	 */
	int sizeEdges = 0;

	private int current_tmpFile_Id = 1;

	private ExecutionPlan plan;

	private Query query;
	
	boolean isDesc ;
	


	public SortBuffer(int limit, Query query, ExecutionPlan plan, boolean isDesc) {
		super();
		this.limit = limit;
		this.isDesc = isDesc;
		this.plan = plan;
		this.query = query;
	}
	
	

	public SortBuffer(ArrayList<Integer> opts, int limit, boolean isDesc) {
	}

	Boolean is_Full() {
		if (size >= limit) {
			return true;
		}
		return false;
	}

	@Override
	public void addAll(HyperEdge hEdge, ArrayList<HyperEdge> hEdges) {
		// With a parent edge, each child is linked both ways before it is stored; without one the
		// children are stored unlinked.
		if (hEdge != null)
			for (HyperEdge h : hEdges) {
				hEdge.addSuccessor(h);
				h.setPredecessor(hEdge);
				try {
					this.add(h);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		else
			for (HyperEdge h : hEdges) {
				try {
					this.add(h);
				} catch (IOException e) {

					e.printStackTrace();
				}

			}
	}

	public void addVerified(HyperEdge hyperEdge) throws IOException {
		ArrayList<GradeasID> keys = new ArrayList<GradeasID>();

		// Each ordering variable's value is read at the level the plan locates for it, with
		// nbLevels equal to the number of star-query levels minus one.
		for (ProjectParam varP : this.query.getOrderingVars().getT()) {
			VarParam var = (VarParam) varP;
			Pair<Integer, Integer> neededlevel = plan.findLevelHyperEdge(var.getValue());
			int nbLevels = plan.getStarQueriesLevels().size() - 1;
			GradeasID id = hyperEdge.getValue(var.getValue(), neededlevel, nbLevels);
			keys.add(id);
		}
		// The order of the variables in the query sets the field order of the key.
		CompositeKey key = new CompositeKey(keys, this.query.getOrderingVars().getU());

		keys = new ArrayList<GradeasID>();
		for (ProjectParam var : this.query.getProjectNotOrderingParams()) {
			Pair<Integer, Integer> neededlevel = plan.findLevelHyperEdge(var.getValue());
			int nbLevels = plan.getStarQueriesLevels().size() - 1;
			GradeasID id = hyperEdge.getValue(var.getValue(), neededlevel, nbLevels);
			keys.add(id);
		}
		CompositeKey value = new CompositeKey(keys);
		this.add(key, value);
	}


	public void add(HyperEdge hyperEdge) throws IOException {
		this.getEdges().add(hyperEdge);
		sizeEdges++;
	}

	@Override
	public void addKey(Pair<CompositeKey, ArrayList> aggOutput) {
		ArrayList<GradeasID> keys = new ArrayList<>();
		ArrayList<GradeasID> values = new ArrayList<>();

		// Only mappings flagged true are key parts, each taken from the grouped values at the
		// mapped index.
		if (!query.getMappingsGroupOrderKeys().isEmpty()) {
			for (Pair<Boolean, Integer> x : query.getMappingsGroupOrderKeys()) {
				if (x.getT()) {
					keys.add(aggOutput.getT().get(x.getU()));
				}
			}
		}
		if (!query.getMappingsGroupOrderValues().isEmpty()) {
			for (Pair<Boolean, Integer> x : query.getMappingsGroupOrderValues()) {
				if (x.getT()) {
					values.add(aggOutput.getT().get(x.getU()));
				} else { // an aggregate, kept as a number
					// The aggregate is read from U at the mapped index and stored as its string
					// form.
					values.add(new GradeasID(aggOutput.getU().get(x.getU()).toString(), ' '));
				}
			}
		}

		CompositeKey key = new CompositeKey(keys, query.getOrderingVars().getU());
		CompositeKey value = new CompositeKey(values);
		try {
			this.add(key, value);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void add(CompositeKey key, CompositeKey value) throws IOException {
		// The check comes before the insert: with limit 3 the fourth pair spills the first three,
		// then starts the new run.
		if (is_Full()) {
			this.flush();
			size = 0;
		}

		// Duplicate keys keep all their values in insertion order.
		if (this.containsKey(key)) {
			this.get(key).add(value);
			size++;
		} else {
			ArrayList<CompositeKey> values = new ArrayList<CompositeKey>();
			values.add(value);
			this.put(key, values);
			size++;
		}
	}

	// spills the buffered pairs into the next numbered file under tmp/
	private void flush() throws IOException {
		if (! Files.exists(Paths.get("tmp")))
			Files.createDirectories(Paths.get("tmp"));

		// FileWriter overwrites any existing file with the same number in tmp, relative to the
		// working directory.
		BufferedWriter bfr = new BufferedWriter(new FileWriter("tmp/" + Integer.toString(current_tmpFile_Id)));
		try {

			for (Map.Entry<CompositeKey, ArrayList<CompositeKey>> e : this.entrySet()) {
				for (CompositeKey x : e.getValue()) {
					bfr.write(e.getKey().toString() + "," + x.toString() + "\n");

				}
			}
			// Clearing the map here does not reset size; add does that after flush returns.
			this.clear();
			bfr.flush();
		} finally {
			bfr.close();
		}
		// Each spill gets a fresh number, so runs written by one buffer do not overwrite each
		// other.
		current_tmpFile_Id++;

	}

	public Boolean can_Add() {
		// With limit 10 and MaxAllocation 1.0, up to 10 pending edges are accepted before
		// setResetEdges is needed.
		if (sizeEdges < (limit * MaxAllocation)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void addAll(ArrayList<HyperEdge> hEdges) {

	}

	@Override
	public boolean is_Processable() {
		return false;
	}

	@Override
	public Pair<Integer, Pair<GradeasID, HyperEdge>> getNextElement(Integer sg, GradeasID head) {
		return null;
	}

	@Override
	public boolean isProcessable() {
		return true;
	}

	@Override
	public int getSize() {
		// Counts pairs since the last spill, not pending edges.
		return size;
	}

	@Override
	public boolean contains(Integer sg, GradeasID head) {
		return false;
	}

	@Override
	public void addFromAnotherBfr(TreeMap<Integer, TreeMap<GradeasID, ArrayList<HyperEdge>>> bfrToSave) {

	}

	public int getCurrent_tmpFile_Id() {
		return current_tmpFile_Id;
	}

	public void setCurrent_tmpFile_Id(int current_tmpFile_Id) {
		this.current_tmpFile_Id = current_tmpFile_Id;
	}

	@Override
	public void addSortKey(Pair<CompositeKey, CompositeKey> sortKey) {

	}

	@Override
	public void deleteHyperEdge(Integer id) {
		// Builds a probe edge carrying only the id, so removal matches only if HyperEdge's
		// ordering treats equal ids as equal.
		HyperEdge he = new HyperEdge();
		he.setId(id);
		getEdges().remove(he);
	}

	@Override
	public TreeMap<Integer, Pair<Integer, GradeasID>> getHyperEdges() {
		return null;
	}

	@Override
	public DataStarExtractor getStore() {
		return null;
	}

	@Override
	public Pair<Integer, Pair<GradeasID, HyperEdge>> poll() {
		return null;
	}

	@Override
	public void setAcceptedSegments(HashSet<Integer> treeSet) {

	}

	@Override
	public void setAcceptedSegments(TreeSet<Integer> acceptedSegments) {

	}

	@Override
	public TreeSet<HyperEdge> getEntrySet() {
		return null;
	}

	@Override
	public TreeSet<HyperEdge> getPendingEdges() {
		// Returns the live set that add fills.
		return this.edges;
	}

	@Override
	public char getType() {

		return '\0';
	}


	/** the edges not yet sorted count too */
	@Override
	public boolean isEmpty() {
		return super.isEmpty() && edges.isEmpty();
	}

	public TreeSet<HyperEdge> getEdges() {
		return edges;
	}

	public void setEdges(TreeSet<HyperEdge> edges) {
		this.edges = edges;
	}

	/**
	 * Resetting the counter lets can_Add accept edges again.
	 */
	public void setResetEdges() {
		this.edges.clear();
		sizeEdges = 0;
	}
	
	public Query getQuery() {

		return this.query;
	}



	@Override
	public void setDataBase(DataBase dataBase) {
		
	}

}
