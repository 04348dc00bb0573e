/*
 * Collects pairs of a CompositeKey and an ArrayList in a list bounded by a size limit, appending
 * them in arrival order through addKey. Of the ProcessingBuffer operations, only addKey, the size
 * queries, can_Add and clear act on the list; the hyper-edge operations leave it unchanged and
 * return false or null. Both processability checks return false, so fullness is known only through
 * can_Add. Its type tag is 'a', where the edge buffer reports 'e'.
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

public class GroupesWriterBuffer extends ArrayList<Pair<CompositeKey, ArrayList>> implements ProcessingBuffer {

	private static final long serialVersionUID = -9102528137412602825L;

	Integer limit=0 ;
	float partProcess=(float)0.7;
	float MaxAllocation=(float)1;
	private int level;
	int current_tmpFile_Id=1;

	/**
	 * The single argument is the size limit; level stays 0 until setLevel is called.
	 */
	public GroupesWriterBuffer(int i) {
		limit=i;
	}

	@Override
	public Boolean can_Add() {
		// With MaxAllocation at 1 and a limit of 5, adding is allowed for sizes 0 to 4; addKey
		// does not check this, so callers must ask can_Add first to keep the cap.
		if(this.size()< limit*MaxAllocation)
			return true;
		else return false;
	}

	@Override
	public void addAll(ArrayList<HyperEdge> hEdges) {

	}

	@Override
	public void addAll(HyperEdge hEdge, ArrayList<HyperEdge> res) {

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
		return false;
	}

	@Override
	public boolean isProcessable() {
		return false;
	}

	@Override
	public void addFromAnotherBfr(
			TreeMap<Integer, TreeMap<GradeasID, ArrayList<HyperEdge>>> bfrToSave) {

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

		// Appended at the end; equal pairs are kept as separate entries.
		this.add(apply_agg);
	}

	@Override
	public void addSortKey(Pair<CompositeKey, CompositeKey> p) {

	}

	@Override
	public void deleteHyperEdge(Integer id) {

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
		// Returns null here, so code that handles buffers through ProcessingBuffer must check for
		// null before using the result.
		return null;
	}

	@Override
	public TreeSet<HyperEdge> getPendingEdges() {
		return null;
	}

	@Override
	public char getType() {
		// The tag lets callers holding a ProcessingBuffer tell this key buffer from the edge
		// buffer.
		return 'a';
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
