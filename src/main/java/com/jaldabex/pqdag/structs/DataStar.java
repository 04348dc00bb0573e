package com.jaldabex.pqdag.structs;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A star of the data graph: a head node and, per predicate id, its neighbour nodes.
 */
public class DataStar implements Comparable<DataStar> {
	public GradeasID head;
	public TreeMap<Integer, TreeSet<GradeasID>> arcs = new TreeMap<Integer, TreeSet<GradeasID>>();
	private Integer source_SG;

	public DataStar(GradeasID head) {
		this.head = head;
	}

	public GradeasID getHead() {
		return head;
	}

	public Integer getSource_SG() {
		return source_SG;
	}

	public void setSource_SG(Integer source_SG) {
		this.source_SG = source_SG;
	}

	/** an in-star routes the next level through the out segments: swap them */
	public void inverseSgs() {
		// Swaps in place on the shared nodes, so calling it twice restores the original segments.
		head.inverseSgs();
		for (TreeSet<GradeasID> nodes : arcs.values())
			for (GradeasID node : nodes)
				node.inverseSgs();
	}

	@Override
	public int compareTo(DataStar o) {
		// Ordered by head only: two stars with equal heads compare equal whatever their arcs.
		return head.compareTo(o.head);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(head.toString()).append(" {");
		for (Map.Entry<Integer, TreeSet<GradeasID>> arc : arcs.entrySet())
			sb.append(' ').append(arc.getKey()).append(':').append(arc.getValue());
		return sb.append(" }").toString();
	}
}
