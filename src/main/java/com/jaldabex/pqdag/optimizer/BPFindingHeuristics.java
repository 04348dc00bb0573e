/*
 * Builds execution plans greedily. From a start star, generate_next asks getStarQuery for one
 * successor among the allowed stars within MaxDistance hops, so each run follows a single path
 * instead of a tree. getStarQuery breaks ties in a fixed order: constant head, highest
 * constant-to-predicate ratio, most predicates, outgoing direction, lowest id. Each complete plan
 * is appended to the static finalResults and counted in nbSolutions; both persist across calls
 * until setFinalResults replaces the list. addStar prices nothing and only zeroes costnative.
 */
package com.jaldabex.pqdag.optimizer;

import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.StarQuery;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.QDAG_BitSet;

import java.util.ArrayList;
import java.util.Map;

public class BPFindingHeuristics {
	
	static int MaxDistance =1;
	static int nbSolutions = 0;
	static Query query ;
	static Distances dists = new Distances();
	static int nbStars;
	/**
	 * Shared by all runs; each completed plan is appended, and nothing here clears the list.
	 */
	public static ArrayList<ExecutionPlan> finalResults = new ArrayList<ExecutionPlan>();

	
	public static int getNbSolutions() {
		return nbSolutions;
	}
	
	public static ArrayList<ExecutionPlan> getFinalResults() {
		return finalResults;
	}


	public static void setFinalResults(ArrayList<ExecutionPlan> finalResults) {
		BPFindingHeuristics.finalResults = finalResults;
	}

	public BPFindingHeuristics()
	{
	}

	public void Heuristics(Query q)
	{
		int g;
		query=q;
		dists.generate_Distances(q);
		q.distances=dists;

		nbStars=q.IdStars.size();

		QDAG_BitSet alwed=new QDAG_BitSet(nbStars);
		add_constants(alwed);
		SearchSpaceNode nd=new SearchSpaceNode();
		ExecutionPlan plan=new ExecutionPlan();
		// With node -1, getStarQuery scans all stars and ignores nd.allowed, so calling it before
		// allowed is set works.
		g=getStarQuery(-1,nd);
		nd.plan=plan;
		nd.allowed=alwed;
		nbStars=q.IdStars.size();
		nd.allowed.clear(g);
		addStar(q.IdStars.get(g),nd);
		generate_next(q.IdStars.get(g).getHeadId(),nd);
	}

	/**
	 * A g_mod of -1 lets the heuristic pick the start; any other value is used directly as the
	 * start star id.
	 */
	public void Heuristics(Query q,int g_mod) {
		int g;
		query = q;
		dists.generate_Distances(q);
		q.distances = dists;
		nbStars = q.IdStars.size();
		QDAG_BitSet alwed = new QDAG_BitSet(nbStars);
		
		add_constants(alwed);
		
		SearchSpaceNode nd = new SearchSpaceNode();
		ExecutionPlan plan = new ExecutionPlan();
		if (g_mod==-1) {
			g = getStarQuery(-1,nd);
		}else {
			g=g_mod;
		}
		nd.plan= plan;
		nd.allowed = alwed;
		nbStars = q.IdStars.size();
		nd.allowed.clear(g);
		
		
		addStar(q.IdStars.get(g), nd);
		
		generate_next(q.IdStars.get(g).getHeadId(), nd);
	}
	
	private static void add_constants(QDAG_BitSet alwed) {
		for(Map.Entry<Integer, StarQuery> s: query.IdStars.entrySet()) {
			if (!s.getValue().getHead().startsWith("?")) {
				alwed.set(s.getKey());
			}
		}
		
	}


	public static void generate_next(int node, SearchSpaceNode nd) {
		
	    if (nd.allowed.isEmpty()) {
			// Each run that reaches a full plan adds exactly one entry.
			finalResults.add(nd.plan);
			nbSolutions++;
		}else	{
			
			int i = getStarQuery(node,nd);
			// getStarQuery returns -1 when no allowed star is within reach; the path then stops
			// and no plan is recorded.
			if (i!=-1) {
				
	    		SearchSpaceNode ndTmp = nd.clone();
				ndTmp.allowed.clear(i);
				addStar(query.IdStars.get(i), ndTmp);
				generate_next(query.IdStars.get(i).getHeadId(), ndTmp);	
			}
		}
	}
	// Picks the next star query: candidates within reach, then constant heads,
	// then the highest constant/predicate ratio, then the most predicates,
	// and finally prefers an outgoing star.
	private static int getStarQuery(int node, SearchSpaceNode nd)
	{
		int m = 0;
		QDAG_BitSet SQListC=new QDAG_BitSet();
		QDAG_BitSet SQListC1=new QDAG_BitSet();

		// The first choice considers every star; later choices consider only allowed stars within
		// MaxDistance hops of node.
		if(node == -1)
		{
			for (Map.Entry<Integer,StarQuery> e: query.IdStars.entrySet()) {
				SQListC.set(e.getKey());
			}
		}
		else {
			for (int i = nd.allowed.nextSetBit(0); i >= 0; i = nd.allowed.nextSetBit(i + 1)) {
				if (query.distances.isInHOP(node, query.IdStars.get(i).getHeadId(), MaxDistance)) {
					SQListC.set(i);
				}
			}}
		if(SQListC.cardinality()==1)
		{

			return SQListC.nextSetBit(0);

		}
		else
		{
			for(int i=SQListC.nextSetBit(0);i>=0;i=SQListC.nextSetBit(i+1))
			{
				if(!query.IdStars.get(i).getHead().startsWith("?"))
				{
					SQListC1.set(i);
				}
			}
			if(SQListC1.cardinality()==1)
			{
				return SQListC1.nextSetBit(0);
			}
			else
			{
				// Each stage falls back to the previous set when its filter kept nothing, so the
				// cascade only narrows a set that is not empty.
				if(SQListC1.isEmpty())
					SQListC1=SQListC;
				QDAG_BitSet SQListC2=new QDAG_BitSet();
				double max = -1;
				for (int i=SQListC1.nextSetBit(0);i>=0;i=SQListC1.nextSetBit(i+1))
				{
					// Example: 2 constants among 3 predicates gives r = 0.667, which beats a star
					// with 1 of 2 at 0.5.
					int countP=query.IdStars.get(i).countP();
					int countCP=query.IdStars.get(i).countConstE();
					double r=(double) countCP/countP;
					if(r>max)
					{

						max = r;
						SQListC2=new QDAG_BitSet();
						SQListC2.set(i);

					}
					else if(r==max) {

						SQListC2.set(i);

					}
				}
				if(SQListC2.cardinality()==1)

					return SQListC2.nextSetBit(0);
				else
				{
					if(SQListC2.isEmpty())
						SQListC2=SQListC1;
					max = -1;
					QDAG_BitSet SQListC3=new QDAG_BitSet();
					for(int i=SQListC2.nextSetBit(0);i>=0;i=SQListC2.nextSetBit(i+1)) {
						if (query.IdStars.get(i).countP() > max) {
							max = query.IdStars.get(i).countP();
							SQListC3=new QDAG_BitSet();
							SQListC3.set(i);

						}
						else if (query.IdStars.get(i).countP() == max) {
							SQListC3.set(i);

						}
					}
					if (SQListC3.cardinality() == 1)
						return SQListC3.nextSetBit(0);

					else {
						if (SQListC3.isEmpty())
							SQListC3 = SQListC2;
						// Returns the lowest-id outgoing candidate if there is one.
						for (int i=SQListC3.nextSetBit(0);i>=0;i=SQListC3.nextSetBit(i+1))
						{
							if(query.IdStars.get(i).isOut())
								return SQListC3.nextSetBit(i);

						}
						// Otherwise returns the lowest-id candidate; if no star was in reach,
						// every stage stays empty and this yields -1.
						return SQListC3.nextSetBit(0);

					}

				}

			}

		}
	}

	/**
	 * Drops allowed stars whose signatures nd.edges already includes, then allows each star headed
	 * at a node of the added star whose edges are not yet covered.
	 */
	static void update_AllowedList(StarQuery sq, SearchSpaceNode nd) {

		for (int i=0,j=nd.allowed.length(); i<j; i++) {
			 i=nd.allowed.nextSetBit(i);
			StarQuery tmpStar = query.IdStars.get(i);
			if (nd.edges.include(tmpStar.getSignature())) {
				nd.allowed.clear(i);
			}

		}
		//Update according to the headID position in edgeList

		for (int ii=0,k=sq.getNodeSignature().length(); ii<k; ii++) {
			ii = sq.getNodeSignature().nextSetBit(ii);
			ArrayList<Integer> tmpArray = query.getHeads().get(ii);
			for (int kk:tmpArray) {
				StarQuery tmpStar = query.IdStars.get(kk);
				if (!nd.edges.include(tmpStar.getSignature())) {
					nd.allowed.set(kk);
				}
			}			    	
		}

	}

	public static  void addStar(StarQuery starQuery, SearchSpaceNode nd) {
		nd.edges.or(starQuery.getSignature());	
		update_AllowedList(starQuery, nd);
		// No cost is computed on this path; costnative is just set to zero.
		nd.costnative = 0;
        nd.plan.addStarQuery(starQuery);	
	}
	
	/**
	 * Runs the greedy search once from each start g from 0 to size minus 1, used as star ids, so
	 * one call can append up to one plan per start.
	 */
	public void GenerateRandomPlan(Query q) {

		query = q;
		dists.generate_Distances(q);
		q.distances = dists;
		
		for (int g=0; g<q.IdStars.size(); g++) {
			nbStars = q.IdStars.size();
			QDAG_BitSet alwed = new QDAG_BitSet(nbStars);
			
			add_constants(alwed);
			
			SearchSpaceNode nd = new SearchSpaceNode();
			ExecutionPlan plan = new ExecutionPlan();
			
			nd.plan= plan;
			nd.allowed = alwed;
			nd.allowed.clear(g);
			
			addStar(q.IdStars.get(g), nd);
			
			generate_next(q.IdStars.get(g).getHeadId(), nd);
		}
	}
	
	  /**
	   * Expands every allowed star within reach, but only once finalResults already holds a plan;
	   * each branch then continues with the greedy generate_next.
	   */
	  public static void generate_nextRandomPlan(int node, SearchSpaceNode nd) {
		 
		    if (nd.allowed.isEmpty()) {
				finalResults.add(nd.plan);
				nbSolutions++;
			}else	{				
				if (!finalResults.isEmpty())	{
					for (int i=nd.allowed.nextSetBit(0); i>=0; i=nd.allowed.nextSetBit(i+1)) {		
				    	if (query.distances.isInHOP(node, query.IdStars.get(i).getHeadId(), MaxDistance)) {
				    		
				    		SearchSpaceNode ndTmp = nd.clone();
							ndTmp.allowed.clear(i);
	
								addStar(query.IdStars.get(i), ndTmp);
							
	
							generate_next(query.IdStars.get(i).getHeadId(), ndTmp);
				    	}
					}
				}
		    }
	  }
}
