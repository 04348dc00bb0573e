/*
 * Holds a fragment's id, the id of its star query and its related hyperedges; fragments are
 * ordered and printed by id alone.
 */
package com.jaldabex.pqdag.optimizer;

import com.jaldabex.pqdag.structs.HyperEdge;

import java.util.TreeSet;

public class Fragment implements Comparable {

	Integer sq_id;
	Integer id;
	/**
	 * A TreeSet, so hyperedges that HyperEdge's own ordering treats as equal are kept once.
	 */
	TreeSet<HyperEdge> relatedHyperEdges;
	
	Fragment(Integer id, Integer sq_id){
		this.sq_id = sq_id;
		this.id = id;
		relatedHyperEdges = new TreeSet<HyperEdge>();
	}
	
	void add_hyperEdge(HyperEdge he) {
		relatedHyperEdges.add(he);
	}

	void delete_hyperEdge(HyperEdge he) {
		relatedHyperEdges.remove(he);
	}
	
	@Override
	public int compareTo(Object o) {
		return id.compareTo(((Fragment)o).id);
	}

	@Override
	    public String toString() {
	        return id.toString();
	    }
}
