/*
 * Finds the cheapest execution plan for a query by trying every order of its star queries. The
 * Query constructor starts a depth-first search from each star. generate_next extends a partial
 * plan only with allowed stars whose head is within MaxDistance hops of the last head, cloning the
 * search node for each branch. addStar0 and addStar merge the star's edges, refresh the allowed
 * set and price the step against the SPO or OPS fragments. All state is static and shared, so the
 * Fragments constructor must run before the Query one, and the result is then read through
 * getBplan.
 */
package com.jaldabex.pqdag.optimizer;

import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.StarQuery;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.QDAG_BitSet;

import java.util.ArrayList;
import java.util.Map;

public class BPFindingGoFast  {
	
	/**
	 * Hop limit passed to isInHOP; with 1, only stars whose head is one hop from the previous head
	 * are tried next.
	 */
	static int MaxDistance =1;
	static int nbSolutions = 0;
	static Query q ;
	static Distances dists = new Distances();
	static int nbStars;
	/**
	 * -1 means no complete plan has been priced yet.
	 */
	static double cost_bplan;
	static SearchSpaceNode  bplan = new  SearchSpaceNode();
	static int pnbr;
	static int sqi;
	/**
	 * Fragment statistics for pricing; the other constructor sets them and every cost update reads
	 * them.
	 */
	static Fragments FGs;

	public SearchSpaceNode getBplan() {
		return bplan;
	}
	public int getPnbr() {
		return  pnbr;
	}

	public int getnbSolutions() {
		return nbSolutions;
	}

	public static void setBplan(SearchSpaceNode plan) {
		bplan = plan;
	}
	
	public BPFindingGoFast(Fragments FGsin) {
		FGs = FGsin;
	}
	
	public BPFindingGoFast(Query q) {
		
		BPFindingGoFast.q = q;
		dists.generate_Distances(q);
		q.distances = dists;

		// Resetting the sentinel lets the first complete plan always win; bplan itself keeps its
		// old value until then.
		cost_bplan = -1;
		
		QDAG_BitSet SQList = getordredSQ();
		
		// The set holds every star id, so each star is tried once as the first step, in ascending
		// id.
		for (int i=SQList.nextSetBit(0); i>=0; i=SQList.nextSetBit(i+1)) {
			
			StarQuery sq = q.IdStars.get(i);

			BPFindingGoFast.nbStars = q.IdStars.size();
			QDAG_BitSet alwed = new QDAG_BitSet(BPFindingGoFast.nbStars);
			
			BPFindingGoFast.add_constants(alwed);
			
			SearchSpaceNode nd = new SearchSpaceNode();
			ExecutionPlan plan = new ExecutionPlan();
			nd.plan= plan;
			nd.allowed = alwed;
			// The starting star must not be picked again.
			nd.allowed.clear(i);
			
			addStar0(sq, nd);
			
			generate_next(sq.getHeadId(), nd);
		
		}
		

	}

	/**
	 * Marks every star whose head does not start with "?", so constant-headed stars are candidates
	 * from the start.
	 */
	private static void add_constants(QDAG_BitSet alwed) {
		for(Map.Entry<Integer, StarQuery> s: q.IdStars.entrySet()) {
			if (!s.getValue().getHead().startsWith("?")) {
				alwed.set(s.getKey());
			}
		}
		
	}

	  public static void generate_next(int node, SearchSpaceNode nd) {	    
		    // An empty allowed set means no star is left to add, so the plan is complete.
		    if (! nd.allowed.isEmpty()) {
		    	for (int i=nd.allowed.nextSetBit(0); i>=0; i=nd.allowed.nextSetBit(i+1)) {		
			    	if (q.distances.isInHOP(node, q.IdStars.get(i).getHeadId(), MaxDistance)) {
			    		
			    		// The clone keeps sibling branches apart, since addStar changes edges,
			    		// allowed and the plan.
			    		SearchSpaceNode ndTmp = nd.clone();
						ndTmp.allowed.clear(i);

						addStar(q.IdStars.get(i), ndTmp);
						
						generate_next(q.IdStars.get(i).getHeadId(), ndTmp);
			    	}
		    	}
		    }else	{

		    	// complete plan: keep it if it is the cheapest so far
		    	double TTcost = nd.getTTCost();
		    	// Example: leaves costing 10, then 12, then 7 leave bplan as the plan costing 7;
		    	// cloning keeps later branches from altering it.
		    	if (TTcost<cost_bplan||cost_bplan==-1) {
		    		bplan = nd.clone();
		    		cost_bplan=TTcost;
		    		
		    	}
		    }
	  }

	/**
	 * Drops allowed stars whose signatures nd.edges already includes, then allows each star headed
	 * at a node of the added star whose edges are not yet covered; this is how stars next to the
	 * new one become candidates.
	 */
	static void update_AllowedList(StarQuery sq, SearchSpaceNode nd) {
		for (int i=0,j=nd.allowed.length(); i<j; i++) {
			 i=nd.allowed.nextSetBit(i);
			StarQuery tmpStar = q.IdStars.get(i);
			if (nd.edges.include(tmpStar.getSignature())) {
				nd.allowed.clear(i);
			}
		}

		//Update according to the headID position in edgeList

		for (int ii=0,k=sq.getNodeSignature().length(); ii<k; ii++) {
			ii = sq.getNodeSignature().nextSetBit(ii);
			ArrayList<Integer> tmpArray = q.getHeads().get(ii);
			for (int kk:tmpArray) {
				StarQuery tmpStar = q.IdStars.get(kk);
				if (!nd.edges.include(tmpStar.getSignature())) {
					nd.allowed.set(kk);
				}
			}			    	
		}

	}

	public static  void addStar0(StarQuery starQuery, SearchSpaceNode nd) {

		// Edges are merged before the allowed list is refreshed, because both passes test against
		// nd.edges.
		nd.edges.or(starQuery.getSignature());	

		update_AllowedList(starQuery, nd);

		update_costSQ0(starQuery, nd);
        nd.plan.addStarQuery(starQuery);	
	}

	public static  void addStar(StarQuery starQuery, SearchSpaceNode nd) {

		nd.edges.or(starQuery.getSignature());	

		update_AllowedList(starQuery, nd);

		update_costSQi(starQuery, nd);
        nd.plan.addStarQuery(starQuery);	
	}


	private static void update_costSQ0(StarQuery starQuery,SearchSpaceNode nd) {
		// sqi counts the stars added on the current path; the first star resets it and
		// update_costSQi adds one per star.
		sqi = 0;
		// Outgoing stars are priced on the SPO fragments, the others on the OPS ones.
		if (starQuery.isOut()) {

			nd.setCostSQ0(FGs.FGsSPO, starQuery,q.getConsts());
		}else {
			nd.setCostSQ0(FGs.FGsOPS, starQuery,q.getConsts());			
		}
		
	}

	private static void update_costSQi(StarQuery starQuery,SearchSpaceNode nd) {
		sqi = sqi+1;
		if (starQuery.isOut()) {
			nd.setCostSQi(FGs.FGsSPO, starQuery,q.getConsts());
		}else {
			nd.setCostSQi(FGs.FGsOPS, starQuery, q.getConsts());			
		}
	}

	// Start order: constant heads first, then the stars with the highest constant ratio, then the rest
	private static QDAG_BitSet getordredSQ() {
		QDAG_BitSet SQListC1 = new QDAG_BitSet();
		QDAG_BitSet SQListC2 = new QDAG_BitSet();
		QDAG_BitSet SQListC3 = new QDAG_BitSet();
		double max = -1;
		int countP,countCP;
		double r;
		
		// Example: ratios 0.5, 1.0 and 1.0 in that order put the 0.5 star in SQListC2, move it to
		// SQListC3 once 1.0 beats it, and leave both 1.0 stars in SQListC2.
		for(Map.Entry<Integer,StarQuery> e: q.IdStars.entrySet()) {
			if (!e.getValue().getHead().startsWith("?"))
				SQListC1.set(e.getKey());
			else {
				countP = e.getValue().countP();
				countCP = e.getValue().countConstE();
				r = (double) countCP / countP;
				if (r> max) {
					if (max!=-1) {
						for (int i=SQListC2.nextSetBit(0); i>=0; i=SQListC2.nextSetBit(i+1)) {
							SQListC3.set(i);
						}
					}
					SQListC2 = new QDAG_BitSet();
					SQListC2.set(e.getKey());
					max=r;
				}else	{
					if (r==max) {
						SQListC2.set(e.getKey());
					}else	{
						SQListC3.set(e.getKey());
					}
				}
			}
		}
		
			// Every star lands in one of the three sets, so the union is all star ids, read in
			// ascending id.
			for (int i=SQListC2.nextSetBit(0); i>=0; i=SQListC2.nextSetBit(i+1)) {
				SQListC1.set(i);
			}
			for (int i=SQListC3.nextSetBit(0); i>=0; i=SQListC3.nextSetBit(i+1)) {
				SQListC1.set(i);
			}
		return SQListC1;
		
	}
}
