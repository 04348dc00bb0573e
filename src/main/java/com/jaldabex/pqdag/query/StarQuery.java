/*
 * Models one star of a query: a head string plus its list of edges, where each edge carries an
 * integer edge label and a node label. The star can also hold spatial filters, a head type and an
 * out/in direction. Several views are derived from the edge list: a bit signature, a predicate
 * set, per-label counts and the range bounds from the query's filter on the head. Stars link to
 * each other through `neighbors`, a map from arc label to a sorted set of stars. Those sets are
 * ordered by `compareTo`, so each one keeps at most one star per head and direction.
 */
package com.jaldabex.pqdag.query;

import com.jaldabex.pqdag.Spatial.Entities.Bbox;
import com.jaldabex.pqdag.structs.Bound;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.Pair;
import com.jaldabex.pqdag.structs.PredicatesSet;
import com.jaldabex.pqdag.structs.QDAG_BitSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class StarQuery implements Serializable, Comparable{
	private static final long serialVersionUID = 1L;

	private String head ;
	private ArrayList<QueryNodeEdge> edges;
	private QDAG_BitSet signature;
	private TreeSet<String> variables ;
	private boolean isOut;
	private QDAG_BitSet nodeSignature ;
	private TreeMap<Integer , TreeSet<StarQuery>> neighbors ;
	private Integer headId;
	/**
	 * Stays null until ExtractpredicateSet runs, so getpredicateSet returns null before that call.
	 */
	PredicatesSet predicates;
	/**
	 * Defaults to 'i'; setheadType replaces it with the first character of the given type string.
	 */
	private char  headType='i';
	/**
	 * Created lazily by addSpatialFilter, so it is null until a filter is added or a map is set.
	 */
	private HashMap<String,ArrayList<Bbox>> spatialFilters;
	private boolean is_spatial=false;


	public StarQuery() {
		this.edges = new ArrayList<QueryNodeEdge>();
		this.variables = new TreeSet<String>();
		neighbors = new TreeMap<Integer , TreeSet<StarQuery>>();
	}

	/**
	 * Builds a fresh bit set with one bit per distinct edge label, so repeated labels collapse;
	 * GetEdges keeps the repeats.
	 */
	public QDAG_BitSet getPredicatesSignature(){
		QDAG_BitSet bs=new QDAG_BitSet();
		for(QueryNodeEdge e: edges){
			bs.set(e.getEdgeLabel());
		}
		return bs;
	}

	/**
	 * The given edge list and variable set are kept by reference, so later changes by the caller
	 * show in this star.
	 */
	public StarQuery(String HSQ, ArrayList<QueryNodeEdge> SQPs , TreeSet<String> SQv ,TreeMap<String, Integer> invertindex) {
		this.head = HSQ ;
		this.edges = SQPs;
		this.variables=SQv;
		neighbors = new TreeMap<Integer , TreeSet<StarQuery>>();
	}

	/**
	 * Replaces any earlier signature with an empty bit set of the given length; until it is called
	 * the signature is null.
	 */
	public void setSignatureLenght(int l) {
		this.signature = new QDAG_BitSet(l);
	}

	public void setNodeSignatureLenght(int l) {
		this.nodeSignature = new QDAG_BitSet(l);
	}

	public void addNoeud(QueryNodeEdge node) {
		this.edges.add(node);
	}

	public TreeSet<String> getVariables() {
		return variables;
	}

	public void setVariables(TreeSet<String> variables) {
		this.variables = variables;
	}

	/**
	 * Groups boxes by operator, creating the map and the list for a new operator on first use; a
	 * repeated box is appended again.
	 */
	public void addSpatialFilter(String operator,Bbox mbr) {
		if(this.spatialFilters==null)
			{
				spatialFilters=new HashMap<>();
			}
		
		if(!spatialFilters.containsKey(operator))
			{
				spatialFilters.put(operator, new ArrayList<Bbox>());
				
			}
		
		spatialFilters.get(operator).add(mbr);
		
	}

	public HashMap<String, ArrayList<Bbox>> getSpatialFilters() {
		return spatialFilters;
	}

	public void setSpatialFilters(HashMap<String, ArrayList<Bbox>> spatialFilters) {
		this.spatialFilters = spatialFilters;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
		 return true;
	if (obj == null)
		 return false;
		if (getClass() != obj.getClass())
			return false;
		StarQuery other = (StarQuery) obj;
		if (edges == null) {
			if (other.edges != null)
			 return false;
		} else if (!edges.equals(other.edges))
		 return false;
		if (head == null) {
			if (other.head != null)
			 return false;
		} else if (!head.equals(other.head))
		 return false;
		return true;
	}

	@Override
	public String toString() {
		String sout;
		if(isOut) sout="-->";
		else sout="<--";

		// For head "?x" with isOut true this yields "[?x,-->]".
		return new StringBuilder("[").append(head).append(",").append(sout).append("]").toString();
	}

	/**
	 * @return the head
	 */
	public String getHead() {
		return head;
	}

	/**
	 * @return the edges
	 */
	public ArrayList<QueryNodeEdge> getEdges() {
		return edges;
	}

	/**
	 * @param hSQ the star head to set
	 */
	public void setHead(String hSQ) {
		this.head = hSQ;
	}

	/**
	 * @param sQPs the edges to set
	 */
	public void setEdges(ArrayList<QueryNodeEdge> sQPs) {
		this.edges = sQPs;
	}

	/**
	 * @return the isOut
	 */
	public boolean isOut() {
		return isOut;
	}

	/**
	 * @param isOut the isOut to set
	 */
	public void setOut(boolean isOut) {
		this.isOut = isOut;
	}



	public QDAG_BitSet getSignature() {
		return signature;
	}
	public QDAG_BitSet getNodeSignature() {
		return nodeSignature;
	}

	/**
	 * @return the neighbors
	 */
	public TreeMap<Integer, TreeSet<StarQuery>> getNeighbors() {
		return neighbors;
	}

	/**
	 * @param neighbors the neighbors to set
	 */
	public void setNeighbors(TreeMap<Integer, TreeSet<StarQuery>> neighbors) {
		this.neighbors = neighbors;
	}



	@Override
	public int compareTo(Object otherStar) {
		StarQuery sq=(StarQuery)otherStar;
		if(head.equals(sq .head)){
			if(isOut){
				if(sq.isOut)
					return 0;
				else
					return -1;
			}
			else{
				if(!sq.isOut)
					return 0;
				else{
					return 1;
				}
			}
		}
		return head.compareTo(sq.head);

	}

	public int getHeadId() {
		return headId;
	}
	public void SetHeadId(Integer HeadId) {
		headId=HeadId;
	}


	/**
	 * Scans every edge, so when several edges have the given node label, the last one's edge label
	 * wins; -1 means no edge matched.
	 */
	public int getArcID(String node) {
		int arc=-1;
		for (QueryNodeEdge i:edges) {
			if(i.getNodeLabel().equals(node)) {
				arc=i.getEdgeLabel();
			}
		}
		return arc;
	}

	/**
	 * Starts a new sorted set the first time an arc appears; adding a star with the same head and
	 * direction as one already in the set has no effect.
	 */
	public void addNeighbor(Integer arc, StarQuery s2) {
		if(this.neighbors.containsKey(arc)) {
			neighbors.get(arc).add(s2);
		}
		else {
			TreeSet<StarQuery> tsq = new TreeSet<StarQuery>();
			tsq.add(s2);
			neighbors.put(arc, tsq);
		}
	}

	public PredicatesSet getpredicateSet() {
		return predicates;
	}

	public void ExtractpredicateSet() {
		this.predicates= new PredicatesSet();
		for(QueryNodeEdge x : edges) {
			this.predicates.add(x.getEdgeLabel());
		}
		
	}

	/**
	 * Looks up the query's filter on this head, picks comparison operators from its integer code,
	 * and returns a pair whose first slot holds the ">"/">=" bound and second the "<"/"<=" bound.
	 * Codes 1, 2, 3 and 6 fill only one slot; codes 4, 5, 7 and 8 fill both, taking the lower
	 * value from getU().getU() and the upper from getU().getT(). For example, code 5 gives (>
	 * getU().getU(), <= getU().getT()). The result is null when the head has no filter or the code
	 * is outside 1 to 8.
	 */
	public Pair<Bound, Bound> getbounds(Query query) {
		Pair<Bound, Bound> bnds = null;
		if(query.filtersMethods.containsKey(head)) {
			switch(query.filtersMethods.get(head).getT()) {

			case 1: bnds=new Pair<Bound, Bound>(null, 
					new Bound("<", new GradeasID(query.filtersMethods.get(head).getU().getT(), 0, 0, headType)));
			break;
			case 2: bnds=new Pair<Bound, Bound>(null, 
					new Bound("<=", new GradeasID(query.filtersMethods.get(head).getU().getT(), 0, 0, headType)));
			break;	
			case 3: bnds=new Pair<Bound, Bound>(
					new Bound(">", new GradeasID(query.filtersMethods.get(head).getU().getT(), 0, 0, headType)), null);
			break;
			case 4: bnds=new Pair<Bound, Bound>(
					new Bound(">", new GradeasID(query.filtersMethods.get(head).getU().getU(), 0, 0, headType)),
					new Bound("<", new GradeasID(query.filtersMethods.get(head).getU().getT(), 0, 0, headType)));
			break;	
			case 5: bnds=new Pair<Bound, Bound>(
					new Bound(">", new GradeasID(query.filtersMethods.get(head).getU().getU(), 0, 0, headType)),
					new Bound("<=", new GradeasID(query.filtersMethods.get(head).getU().getT(), 0, 0, headType)));
			break;			
			case 6: bnds=new Pair<Bound, Bound>(
					new Bound(">=", new GradeasID(query.filtersMethods.get(head).getU().getT(), 0, 0, headType)), null);
			break;
			case 7: bnds=new Pair<Bound, Bound>(
					new Bound(">=", new GradeasID(query.filtersMethods.get(head).getU().getU(), 0, 0, headType)),
					new Bound("<", new GradeasID(query.filtersMethods.get(head).getU().getT(), 0, 0, headType)));
			break;
			case 8: bnds=new Pair<Bound, Bound>(
					new Bound(">=", new GradeasID(query.filtersMethods.get(head).getU().getU(), 0, 0, headType)),
					new Bound("<=", new GradeasID(query.filtersMethods.get(head).getU().getT(), 0, 0, headType)));
			break;
			}
		}
		return bnds;
	}

	public char getHeadType() {
		return this.headType;
	}

	public void setheadType(String type) {
		// An empty string throws StringIndexOutOfBoundsException here.
		headType=type.charAt(0);		
	}

	/**
	 * Counts the edges whose label equals p; countP() without an argument counts every edge.
	 */
	public int countP(int p) {
		int count=0;

		for(int i=0; i<edges.size() ; i++ ) {
			if(edges.get(i).getEdgeLabel()==p) {
				count++;
			}
		}
		return count;
	}
	
	public int countP() {
		return edges.size();
	}

	/**
	 * Histogram of edge labels in ascending label order, e.g. labels [5, 5, 9] give {5=2, 9=1}.
	 */
	public TreeMap<Integer, Integer>  SQnbrP() {
		TreeMap<Integer, Integer> SQnbrP = new TreeMap<Integer, Integer>();
		for(int i=0; i<edges.size() ; i++ ) {
			if(SQnbrP.containsKey(edges.get(i).getEdgeLabel())) {
				SQnbrP.put(edges.get(i).getEdgeLabel(), SQnbrP.get(edges.get(i).getEdgeLabel())+1 );
			}
			else {
				SQnbrP.put(edges.get(i).getEdgeLabel(),1 );
			}
		}
		return SQnbrP;
	}

	/**
	 * Collects, in ascending arc order, each arc whose neighbor set holds a star equal to s2 by
	 * equals (same head and edges); an arc is added once for every matching star in its set.
	 */
	public ArrayList<Integer> pInputNeighbor(StarQuery s2) {
		ArrayList <Integer> list = new ArrayList<Integer>();
		for(Integer p : this.neighbors.keySet()) {
			TreeSet<StarQuery> SQlist = this.neighbors.get(p);
			for (StarQuery s1 : SQlist) {
				if(s1.equals(s2)) {
					list.add(p);
				}
			}
		}
		return list;		
	}
	
	public ArrayList<Integer> GetEdges(){
		ArrayList<Integer> res=new ArrayList<Integer>();
		for(QueryNodeEdge qnedge: this.edges){
			res.add( qnedge.getEdgeLabel());
		}
		return res;
	}

	/**
	 * Counts edges whose node label does not begin with "?", that is, edges that end in a constant
	 * rather than a variable.
	 */
	public int countConstE() {
		int count=0;
		for(int i=0; i<edges.size() ; i++ ) {
			if(!edges.get(i).getNodeLabel().startsWith("?")) {
				count++;
			}
		}
		return count;
	}

	public void setSpatial()
	{
		is_spatial=true;
	}
	public boolean isSpatial()
	{
		return is_spatial;
	}
}
