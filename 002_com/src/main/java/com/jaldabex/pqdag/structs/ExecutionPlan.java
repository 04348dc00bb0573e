package com.jaldabex.pqdag.structs;

import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.QueryNodeEdge;
import com.jaldabex.pqdag.query.StarQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A class for the logical representation of the query (set of (set) of StarQueries)
 */
public class ExecutionPlan implements Cloneable, Serializable {
	int id ;
	private TreeMap<Integer,StarQuery> starQueriesLevels ;
	private TreeMap<String,Pair<Boolean,Pair<Integer,Integer>>> variablesToIDS ; // (boolean)isBinded -> (Ids Of IDS)
	private TreeMap<Integer,TreeMap<Integer,String>> IdsofIDS ;
	private TreeMap<String,Pair<Integer,Integer>> variable_In_out_levels ;
	private TreeMap<Integer,TreeMap<Integer,TreeSet<Integer>>> neighbors;
	
	private Integer nbStarQueries;

	private Query query;

	public Query getQuery() {
		return query;
	}
	public void setQuery(Query query) {
		this.query = query;
	}
	public TreeMap<Integer, StarQuery> getStarQueriesLevels() {
		return starQueriesLevels;
	}
	/*
	 * get the level and the position (in the IDS) of a given variable
	 */
	public Pair<Integer,Integer> findLevelHyperEdge(String var){
		return this.getVariables().get(var).getU();
	}

	public String getVarFromIds(Integer level,Integer position){
		return this.IdsofIDS.get(level).get(position);
	}
	
	
	public void setStarQueriesLevels(TreeMap<Integer, StarQuery> starQueriesLevels) {
		this.starQueriesLevels = starQueriesLevels;
	}
	
	public ExecutionPlan() {
		
		this.starQueriesLevels = new TreeMap<Integer,StarQuery>();
		this.variablesToIDS = new TreeMap<String,Pair<Boolean,Pair<Integer,Integer>>>();
		this.IdsofIDS = new TreeMap<Integer,TreeMap<Integer,String>>();
		this.variable_In_out_levels = new TreeMap<String,Pair<Integer,Integer>>();
		this.neighbors = new TreeMap<Integer,TreeMap<Integer,TreeSet<Integer>>>();
		this.nbStarQueries = 0;
	}
	
	public TreeMap<String, Pair<Boolean,Pair<Integer, Integer>>> getVariables() {
		return variablesToIDS;
	}
	public void setVariables(TreeMap<String, Pair<Boolean,Pair<Integer, Integer>>> variables) {
		this.variablesToIDS = variables;
	}
	public int getNbStarQueries() {
		return nbStarQueries;
	}
	public void setNbStarQueries(int nbStarQueries) {
		this.nbStarQueries = nbStarQueries;
	}
	@SuppressWarnings("unchecked")
	@Override
	public ExecutionPlan clone() {
	    try {
	    	ExecutionPlan p =(ExecutionPlan)super.clone();
	    	TreeMap<Integer,StarQuery> SQL = (TreeMap<Integer,StarQuery>)this.starQueriesLevels.clone() ;
	    	TreeMap<String,Pair<Boolean,Pair<Integer,Integer>>> vars = (TreeMap<String,Pair<Boolean,Pair<Integer,Integer>>>)this.variablesToIDS.clone();
			TreeMap<String,Pair<Integer,Integer>> var_In_out_levels = (TreeMap<String,Pair<Integer,Integer>>)this.variable_In_out_levels.clone();
	    	Integer nbStarQueriesTmp = this.nbStarQueries;
			p.nbStarQueries=nbStarQueriesTmp ;

	    	p.starQueriesLevels=SQL;
	    	p.variablesToIDS=vars;
	    	p.variable_In_out_levels=var_In_out_levels;
	    	return p;
	    	
	    } catch (CloneNotSupportedException e) {
	        throw new IllegalStateException(e);
	    }
	}

	public void updateStructs() {
		for (Map.Entry<String, Pair<Boolean,Pair<Integer, Integer>>> e : this.variablesToIDS.entrySet()) {
			this.addvarToIds(e.getKey(), e.getValue().getU().getT(), e.getValue().getU().getU());
		}
	}

	public void addHeadLevel(StarQuery sq) {
		Pair<Integer,Integer> levels;
		if (sq.getVariables().contains(sq.getHead())) {
			if (this.variable_In_out_levels.containsKey(sq.getHead())) {
				if (sq.isOut()) {
					levels = new Pair<Integer, Integer>(this.variable_In_out_levels.get(sq.getHead()).getT(), this.nbStarQueries-1);
				}
				else {
					levels = new Pair<Integer, Integer>(this.nbStarQueries-1,this.variable_In_out_levels.get(sq.getHead()).getU());
				}
			}
			else{
				if (sq.isOut()) {
					levels = new Pair<Integer, Integer>(-1,this.nbStarQueries-1);
				}
				else {
					levels = new Pair<Integer, Integer>(this.nbStarQueries-1,-1);
				}
			}
			this.variable_In_out_levels.put(sq.getHead(), levels);
		}
	}

	/**
	 * add a starQuery to the logical plan and add its variables and mark them as being yet instanciated during the query processing 
	 */
	public void addStarQuery(StarQuery sq) {
		sq.ExtractpredicateSet();
		int level = 0 ;
		if (sq.getHead().startsWith("?") && !variablesToIDS.containsKey(sq.getHead())) {
				Pair<Boolean,Pair<Integer,Integer>> p = new Pair<Boolean, Pair<Integer, Integer>>(false, new Pair<Integer,Integer>(this.nbStarQueries,level));
				this.variablesToIDS.put(sq.getHead(), p);
				level++;
		}
		for (QueryNodeEdge var : sq.getEdges()) {
			if (var.getNodeLabel().startsWith("?") && !variablesToIDS.containsKey(var.getNodeLabel())) {
				Pair<Boolean,Pair<Integer,Integer>> p = new Pair<Boolean, Pair<Integer, Integer>>(false, new Pair<Integer,Integer>(this.nbStarQueries,level));
				this.variablesToIDS.put(var.getNodeLabel(), p);
				level++;
			}
		}

		this.starQueriesLevels.put(this.nbStarQueries++,sq);
		
		this.addHeadLevel(sq);
	}
	
	private void addvarToIds(String var,Integer level,int position ) {
		if(this.IdsofIDS.containsKey(level)) {
			this.IdsofIDS.get(level).put(position,var);
		}
		else {
			TreeMap<Integer,String> mappings = new TreeMap<Integer,String>();
			mappings.put(position,var);
			this.IdsofIDS.put(level, mappings);
		}
	}
	public TreeMap<String, Pair<Integer, Integer>> get_variable_In_out_levels() {
		return this.variable_In_out_levels;
	}
	
	@Override
	public String toString() {
		return "PhysicalPlan [toString()=" + super.toString() + "]";
	}

	public TreeSet<Integer> levelIsStringRestrained(int level) {
		TreeSet<Integer> ls = new TreeSet<Integer>();
		if (this.IdsofIDS.containsKey(level)) {
			for(Map.Entry<Integer,String> e : this.IdsofIDS.get(level).entrySet()) {
				// TODO : add checks to all types
				if(this.query.containsProjectVars(e.getValue()) && !(this.query.varRegexBounded(level, e.getKey()))) ls.add(e.getKey());
			}
		}
		if(ls.size()>0) return ls;
		else return null;
		
		
		
		
		
	}
	public TreeSet<Integer> levelIsRegexRestrined(int level) {
		TreeSet<Integer> ls = new TreeSet<Integer>();
		if (this.IdsofIDS.containsKey(level)) {
			for(Map.Entry<Integer,String> e : this.IdsofIDS.get(level).entrySet()) {
				// TODO : add checks to all types
				if(this.query.varRegexBounded(level, e.getKey())) ls.add(e.getKey());
			}
		}
		if(ls.size()>0) return ls;
		else return null;
		
		
	
		
	}

	public void extractStarsHeadTypes() {
		for (Map.Entry<Integer, StarQuery> entry : this.starQueriesLevels.entrySet()) {
			String head = entry.getValue().getHead();
			if(this.query.getVarsTypes().containsKey(head)) {
				entry.getValue().setheadType(this.query.getVarsTypes().get(head));
			}
		}
	}

	public void setId(int planId) {
		this.id = planId ;
		
	}

	public void extractNeighbors() {
		for(Map.Entry<Integer, StarQuery> sqEntry : this.starQueriesLevels.entrySet()) {
			for(Map.Entry<Integer,TreeSet<StarQuery>> neighborEntry : sqEntry.getValue().getNeighbors().entrySet()) {
				for(StarQuery x : neighborEntry.getValue()) {
					for(int i = sqEntry.getKey()+1; i<this.starQueriesLevels.size();i++) {
						if(this.starQueriesLevels.get(i).equals(x)) {
							if(!this.neighbors.containsKey(sqEntry.getKey())) {
								TreeMap<Integer,TreeSet<Integer>> predneighbors = new TreeMap<Integer,TreeSet<Integer>>();
								this.neighbors.put(sqEntry.getKey(), predneighbors);
							}
							if(!(this.neighbors.get(sqEntry.getKey())).containsKey(neighborEntry.getKey())) {
								TreeSet<Integer> neighborSet = new TreeSet<Integer>();
								(this.neighbors.get(sqEntry.getKey())).put(neighborEntry.getKey(),neighborSet);
							}
							(this.neighbors.get(sqEntry.getKey())).get(neighborEntry.getKey()).add(i);
						}
					}
				}
			}
		}
		
	}
	/*
	 * Returns the list the edges in the edge list of a Star Query hanging on nodes more advanced than in the level in argument
	 */
	public ArrayList<Integer> Get_Not_yet_Instanciated_Edges(StarQuery sq, int level) {
		ArrayList<Integer> res = new ArrayList<>();
		for (QueryNodeEdge qnedge :  sq.getEdges()) {
			if(qnedge.getNodeLabel().startsWith("?")) {
				if(this.getVariables().get(qnedge.getNodeLabel()).getU().getT()>level) {
					res.add(qnedge.getEdgeLabel());
				}
			}
		}
		
		return res;
	}
	
	public void setBooleanVariables(boolean b, StarQuery sq) {
		for(String var : sq.getVariables()) {
			this.getVariables().get(var).setT(b);
		}
	}
	
	
	public TreeMap<Integer, TreeMap<Integer, TreeSet<Integer>>> getNeighbors() {
		return this.neighbors;
	}
	
	public int getId() {
		return this.id ;
	}
}
