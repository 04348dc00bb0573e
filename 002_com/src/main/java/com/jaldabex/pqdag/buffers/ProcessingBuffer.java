package com.jaldabex.pqdag.buffers;

import com.jaldabex.pqdag.operators.DataStarExtractor;
import com.jaldabex.pqdag.structs.CompositeKey;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

public interface ProcessingBuffer {

	Boolean can_Add();

	void addAll(ArrayList<HyperEdge> hEdges);

	void addAll(HyperEdge hEdge, ArrayList<HyperEdge> hEdges);

	boolean isEmpty();

	Pair<Integer, Pair<GradeasID, HyperEdge>> getNextElement(Integer sg, GradeasID head);

	boolean is_Processable();

	void clear();

	int getSize();

	boolean contains(Integer sg, GradeasID head);

	void addFromAnotherBfr(TreeMap<Integer, TreeMap<GradeasID, ArrayList<HyperEdge>>> bfrToSave);

	void addKey(Pair<CompositeKey, ArrayList> aggOutput);

	void addSortKey(Pair<CompositeKey, CompositeKey> sortKey);

	void deleteHyperEdge(Integer id);

	TreeMap<Integer, Pair<Integer, GradeasID>> getHyperEdges();

	DataStarExtractor getStore();

	Pair<Integer, Pair<GradeasID, HyperEdge>> poll();

	void setAcceptedSegments(TreeSet<Integer> acceptedSegments);

	TreeSet<HyperEdge> getEntrySet();

	TreeSet<HyperEdge> getEntrySet2();

	char getType();

}
