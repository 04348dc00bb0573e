package com.jaldabex.pqdag.buffers;

import com.jaldabex.pqdag.operators.DataStarExtractor;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.StarQuery;
import com.jaldabex.pqdag.structs.DataStar;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.Pair;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class DataStarBuffer extends TreeMap<Integer, TreeSet<DataStar>> {
	
	private TreeMap<Integer,Integer> logSegmts; // Segment_number ,Number of elemnents per stream 
	
	public TreeMap<Integer, Integer> getLogSegmts() {
		return logSegmts;
	}

	public void setLogSegmts(TreeMap<Integer, Integer> logSegmts) {
		this.logSegmts = logSegmts;
	}
	GradeasID lastHead = null;
	private Integer currentSegment = 0;
	Integer limit = 0;
	float partProcess = 0.7f;
	float MaxAllocation = 1.0f;
	int size = 0;
	StarQuery starQuery;
	int gcControler = 0;
	int nbStars = 0;
	private TreeMap<Integer, TreeSet<String>> cnst_Arcs;
	private Query query;
	private DataStarExtractor tStore;
	private boolean cnstsMode;
	private int id;
		
	public DataStarBuffer(int id,int limit,Query query,StarQuery starQuery) {
		this.limit = limit;
		this.query = query;
		this.starQuery = starQuery;
		this.id = id;
		this.logSegmts = new TreeMap<Integer,Integer>();

	}
	
	public DataStarBuffer(int limit,Query query,StarQuery starQuery,DataStarExtractor ts) {
		super();
		this.limit = limit;
		this.query = query;
		this.starQuery = starQuery;
		this.tStore = ts;
		this.cnstsMode = true;
		this.logSegmts = new TreeMap<Integer,Integer>();

	}
	
	
	public boolean satisfy_Constant_arcs(DataStar d) {
	    if (this.getCnst_Arcs() != null) {
	    	for (Map.Entry<Integer,TreeSet<String>> entr:this.getCnst_Arcs().entrySet()) {
	    		for (String cnsNode:entr.getValue()) {
	    			if (starQuery.isOut()) {
	    				if (!d.arcs.get(entr.getKey()).contains(new GradeasID(cnsNode, 0, 0, query.getArcRange(entr.getKey())))){
	    					return false;
	    				}
	    			}
	    			else {
	    				if (!d.arcs.get(entr.getKey()).contains(new GradeasID(cnsNode, 0, 0, query.getArcDomain(entr.getKey())))){
	    					return false;
	    				}
	    			}
	    		}
    		}
    		return true;
	    }
	    else {
	    	return true; // we dont have any constant arcs and the datastar is correct
	    }
	}	


	Boolean is_Full() {
		if (size >= limit) {
			return true;
		}
		return false;
	}

	public int add(DataStar star) {
		if (!this.starQuery.isOut()) {
			star.inverseSgs();

		}
		if (satisfy_Constant_arcs(star)) {
				if (size < (limit* MaxAllocation)) {
					if (this.containsKey(currentSegment)) {
						this.get(currentSegment).add(star);
					}
					else {
						TreeSet<DataStar> stars= new TreeSet<DataStar>();
						stars.add(star);
						this.put(currentSegment, stars);
					}

					size++;
					if (this.cnstsMode) {
						tStore.removeId(currentSegment, star.getHead());
					}
					return 1;
				}
				else {
					return -1;
				}
		}
		else {
			return 1;
		}
	}
	
	
	private void addLog(DataStar star) {// add the star to the log map
		
		if (logSegmts.containsKey(currentSegment)) {
			int newValue = logSegmts.get(currentSegment)+star.arcs.firstEntry().getValue().size();
			logSegmts.put(currentSegment,newValue);	
		}
		else {
			logSegmts.put(currentSegment,star.arcs.firstEntry().getValue().size());
		}
		
	}


	
	public void setStarQuery(StarQuery starQuery) {
		this.starQuery = starQuery;
	}



	public Boolean can_Add() {
		if (size < (limit * MaxAllocation)) {
			return true;
		}
		return false;
	}

	public Boolean is_Processable() {
		float part = (float) size / (float) limit;
		if (part >= partProcess) {
			return true;
		}
		return false;
	}

	public Pair<Integer,DataStar> getFirstElement() {

		if (this.size() > 0) {
			Pair<Integer,DataStar> p = new Pair<Integer,DataStar>(this.firstEntry().getKey(),this.firstEntry().getValue().first());
			return p;
		}
		return null;

	}


	public void removeFirstElement() {
		if (this.size() > 0) {
			this.firstEntry().getValue().pollFirst();
			if (this.firstEntry().getValue().size()==0) {
				this.remove(this.firstEntry().getKey());
			}
			size--;
		}

	}

	public int getSize() {
		return size;
	}

	@Override
	public void clear() {
		super.clear();
		size = 0;
	}
	
	public String toString() {
		String chaine = "";
		for (Map.Entry<Integer, TreeSet<DataStar>> x : this.entrySet()) {
			chaine = chaine.concat("\n ==>"+x.getKey());
			for (DataStar y : x.getValue()) {
				chaine = chaine.concat("\n"+y.toString());

			}

		}
		return chaine;
	}

	public TreeMap<Integer, TreeSet<String>> getCnst_Arcs() {
		return cnst_Arcs;
	}

	public void setCnst_Arcs(TreeMap<Integer, TreeSet<String>> cnst_Arcs) {
		this.cnst_Arcs = cnst_Arcs;
	}

	public StarQuery getStarQuery() {
		return starQuery;
	}

	public void setCurrentSegment(Integer currentSegment) {
		lastHead=null;
		this.currentSegment = currentSegment;
	}
	
	
	public Integer getCurrentSegment(Integer currentSegment) {
		return this.currentSegment;
	}

	public void settripleStore(DataStarExtractor ts) {
		this.tStore = ts;
		cnstsMode = true;

	}
}
