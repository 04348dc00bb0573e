/*
 * Keeps a sorted set of HyperEdge objects bounded by a size limit and reports when it is full
 * enough to hand on for writing. Edges arrive either as a plain batch or as the results of one
 * parent edge; in the second case each result is linked to the parent in both directions before it
 * is inserted. Order and duplicate detection follow the comparison of HyperEdge, which
 * deleteHyperEdge also relies on to find an edge by id. getEntrySet and getPendingEdges both
 * return this set itself.
 */
package com.jaldabex.pqdag.buffers;

import com.jaldabex.pqdag.operators.DataStarExtractor;
import com.jaldabex.pqdag.structs.CompositeKey;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class EdgesWriterBuffer extends TreeSet<HyperEdge> implements ProcessingBuffer {

	private static final long serialVersionUID = 4443661517534048744L;
	Integer limit = 0;
	float partProcess = 0.7f;
	float MaxAllocation = 1.0f;
	private int level;
	int current_tmpFile_Id = 1;

	/**
	 * limit caps the number of edges accepted through can_Add; level is only stored here and read
	 * back through getLevel.
	 */
	public EdgesWriterBuffer(int limit, Integer level) {
		this.limit = limit;
		this.level = level;
	}

	public Boolean can_Add() {
		// With MaxAllocation at 1.0 and a limit of 100, adding is allowed for sizes 0 to 99 and
		// refused once the size reaches 100.
		if (this.size() < limit * MaxAllocation) {
			return true;
		} else
			return false;
	}

	@Override
	public void addAll(ArrayList<HyperEdge> hEdges) {
		super.addAll(hEdges);
	}

	@Override
	public void addAll(HyperEdge hEdge,ArrayList<HyperEdge> res) {
		// With no parent edge the results are inserted as an unlinked batch.
		if(hEdge!=null) {
			for (HyperEdge h:res) {
				hEdge.addSuccessor(h);
				// Both links are set before add, so each stored edge already knows its parent.
				h.setPredecessor(hEdge);
				add(h);
			}
		}
		else {
			this.addAll(res);
		}
		
	}

	@Override
	public boolean isEmpty() {
		return super.isEmpty();
	}

	@Override
	public Pair<Integer, Pair<GradeasID, HyperEdge>> getNextElement(Integer sg, GradeasID head) {
		return null;
	}

	@Override
	public boolean is_Processable() {
		// Float division: with a limit of 100, 70 edges reach 0.7 and make the buffer processable
		// while 69 do not; with a limit of 0 an empty buffer gives NaN and returns false.
		float part = (float) this.size() / (float) this.limit;
		if (part >= partProcess) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isProcessable() {
		return false;
	}

	@Override
	public void addFromAnotherBfr(TreeMap<Integer, TreeMap<GradeasID, ArrayList<HyperEdge>>> bfrToSave) {
	}

	@Override
	public void clear() {
		super.clear();
	}

	@Override
	public int getSize() {
		return this.size();

	}

	@Override
	public boolean contains(Integer sg, GradeasID head) {
		return false;
	}

	@Override
	public void addKey(Pair<CompositeKey, ArrayList> apply_agg) {

	}

	@Override
	public void addSortKey(Pair<CompositeKey, CompositeKey> p) {

	}

	@Override
	public void deleteHyperEdge(Integer id) {
		// A probe edge carrying only the id removes whichever stored edge compares equal to it.
		HyperEdge HE = new HyperEdge();
		HE.setId(id);
		this.remove(HE);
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
	public void setAcceptedSegments(TreeSet<Integer> treeSet) {
	}

	@Override
	public TreeSet<HyperEdge> getEntrySet() {
		// The caller gets this buffer, not a copy, so changes through the returned set change the
		// buffer.
		return this;
	}

	@Override
	public TreeSet<HyperEdge> getPendingEdges() {
		return this.getEntrySet();
	}

	@Override
	public char getType() {
		return 'e';
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public void setDataBase(DataBase dataBase) {

	}

}
