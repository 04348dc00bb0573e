/*
 * Declares the common contract for query buffers: a capacity check, ways to add hyper-edges or
 * composite-key pairs, and accessors for stored edges. In these files it is implemented by
 * OrderingWriterBuffer and SortBuffer, which override getStore with a DataStarExtractor return
 * type.
 */
package com.jaldabex.pqdag.buffers;

import com.jaldabex.pqdag.operators.DataExtractor;
import com.jaldabex.pqdag.structs.CompositeKey;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.TreeSet;

public interface ProcessingBuffer {

	/**
	 * Implementations here compare a stored count with limit * MaxAllocation.
	 */
	public Boolean can_Add();

	public void addAll(ArrayList<HyperEdge> hEdges);

	public void addAll(HyperEdge hEdge, ArrayList<HyperEdge> hEdges);


	public boolean isEmpty();

	public Pair<Integer, Pair<GradeasID, HyperEdge>> getNextElement(Integer sg, GradeasID head);

	public boolean isProcessable();

	public boolean is_Processable();

	public void clear();

	public int getSize();

	public boolean contains(Integer sg, GradeasID head);

	public void addFromAnotherBfr(TreeMap<Integer, TreeMap<GradeasID, ArrayList<HyperEdge>>> bfrToSave);

	/**
	 * Receives the grouping keys in T and the aggregate values in U, as SortBuffer.addKey reads
	 * them.
	 */
	public void addKey(Pair<CompositeKey, ArrayList> apply_agg);

	public void addSortKey(Pair<CompositeKey, CompositeKey> p);

	public void deleteHyperEdge(Integer id);

	public TreeMap<Integer, Pair<Integer, GradeasID>> getHyperEdges();

	public DataExtractor getStore();

	public Pair<Integer, Pair<GradeasID, HyperEdge>> poll();

	public void setAcceptedSegments(HashSet<Integer> treeSet);

	void setAcceptedSegments(TreeSet<Integer> acceptedSegments);

	public TreeSet<HyperEdge> getEntrySet();

	public TreeSet<HyperEdge> getPendingEdges();


	/**
	 * A one-character tag identifying the implementation.
	 */
	char getType();


	public void setDataBase(DataBase dataBase);

}
