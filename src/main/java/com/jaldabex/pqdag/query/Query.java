/*
 * Parses a semicolon-separated query text into triple-pattern indexes, star sub-queries, filter
 * tables and projection, grouping and ordering lists, and answers lookups about them during
 * planning and execution. The constructor does all the parsing, then builds in-stars and out-stars
 * from the two triple indexes, numbers them, turns comparison filters into operator codes and
 * pairs constant nodes with their stars. Arc domain and range types must be supplied before
 * extractVarsTypes and extractParmstypes run. An execution plan must be set before the
 * level/position lookups and the binary filters, which resolve variables through that plan.
 * ExtractNeighbors links stars through the triple and node bit signatures built here.
 */
package com.jaldabex.pqdag.query;

import com.jaldabex.pqdag.Spatial.Filters.DisjointFilter;
import com.jaldabex.pqdag.Spatial.Filters.IntersectFilter;
import com.jaldabex.pqdag.Spatial.Filters.RegexFilter;
import com.jaldabex.pqdag.Spatial.Filters.SpatialFilter;
import com.jaldabex.pqdag.Spatial.Filters.WithinFilter;
import com.jaldabex.pqdag.Spatial.Filters.WithinJoinFilter;
import com.jaldabex.pqdag.buffers.EdgesWriterBuffer;
import com.jaldabex.pqdag.operators.BinaryFilter;
import com.jaldabex.pqdag.operators.Filter;
import com.jaldabex.pqdag.operators.SQMatcher;
import com.jaldabex.pqdag.optimizer.Distances;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query implements Serializable {

	private static final long serialVersionUID = 1L;
	Integer Treelimit = 0;
	/**
	 * Next identifier handed out by extract_StarQueries_HeadIDs; out-stars take the low ids and
	 * in-stars follow.
	 */
	int idStar = 0;
	private String clientAddr;

	/**
	 * Per variable, the filter objects built by add_Filter for within, matches, disjoint and
	 * intersects; isDictionaryFliltersSatisfyed requires every one of them to accept a dictionary
	 * node.
	 */
	private HashMap<String, ArrayList<Filter>> filterOnDictionaryExtraction = new HashMap<String, ArrayList<Filter>>();
	/**
	 * Every variable named in any filter, numeric comparisons included, plus ?GeoA and ?GeoB,
	 * which the constructor adds at its end; isDictionaryFiltered reads it.
	 */
	private HashSet<String> filteredVars = new HashSet<>();

	private BinaryFilter withinJoin; // set by a "?GeoA within ?GeoB" filter

	/**
	 * Raw filter text keyed by variable, then operator, then value; a second filter with the same
	 * variable and operator replaces the first value. As a TreeMap, the operator keys iterate as
	 * <, <=, >, >=, and generate_filters relies on that order.
	 */
	public TreeMap<String, TreeMap<String, String>> filters = new TreeMap<>();
	/**
	 * Built by generate_filters: variable to (operator code, (first bound, second bound)), read by
	 * verify_filtering.
	 */
	public TreeMap<String, Pair<Integer, Pair<String, String>>> filtersMethods = new TreeMap<>();
	private TreeMap<String, String> varsTypes; // variables with type as value key(var),value(type)
	private TreeMap<Integer, String> arcRangeTypes = new TreeMap<>(); // key is the arcID and value is the arc type
	private TreeMap<Integer, String> arcDomainTypes = new TreeMap<>(); // key is the arcID and value is the arc type

	/**
	 * Star id to star, filled by extract_StarQueries_HeadIDs.
	 */
	public TreeMap<Integer, StarQuery> IdStars = new TreeMap<Integer, StarQuery>();
	/**
	 * Head node id to the ids of every star with that head; a node that is both a subject and an
	 * object gets one out-star id and one in-star id.
	 */
	public TreeMap<Integer, ArrayList<Integer>> heads = new TreeMap<Integer, ArrayList<Integer>>();

	/**
	 * Node text to a dense id in first-seen order, subject before object within each triple;
	 * Invnodes is the reverse map, and add_Triple_to_OutIndex is the only place that fills either.
	 */
	public TreeMap<String, Integer> nodes = new TreeMap<String, Integer>();
	public TreeMap<Integer, String> Invnodes = new TreeMap<Integer, String>();
	private TreeMap<String, GradeasID> consts = new TreeMap<String, GradeasID>();
	/**
	 * Subject, then predicate id, then the (object, triple id) pairs; InIndex mirrors this from
	 * the object side.
	 */
	private TreeMap<String, TreeMap<Integer, ArrayList<Pair<String, Integer>>>> OutIndex;
	private TreeMap<String, StarQuery> OutstarQueries;
	private TreeMap<String, StarQuery> InstarQueries;
	private TreeMap<String, TreeMap<Integer, ArrayList<Pair<String, Integer>>>> InIndex;
	/**
	 * Triple id to its predicate id, used to label neighbours that share a triple.
	 */
	TreeMap<Integer, Integer> MapTrPredicate;

	private Pair<LinkedList<ProjectParam>, Boolean> orderingParams;
	private LinkedList<ProjectParam> groupingParams;
	private LinkedList<ProjectParam> projectParams;
	LinkedList<ProjectParam> projectNotOrderingParams;
	LinkedList<ProjectParam> projectNotGroupingParams;
	LinkedList<ProjectParam> projectDistinctParams;

	/**
	 * For each ordering param (keys) or non-ordering projection param (values): true with its
	 * index in groupingParams, or false with its index in projectNotGroupingParams.
	 */
	private LinkedList<Pair<Boolean, Integer>> mappingsGroupOrderKeys;
	private LinkedList<Pair<Boolean, Integer>> mappingsGroupOrderValues;

	/**
	 * Count of triple patterns parsed. It is also the bit length of every star signature and the
	 * target that ISCovering checks against.
	 */
	public Integer TripleID = 0;

	/**
	 * Triple id to the stars that contain it; each triple gets its in-star added first, then its
	 * out-star.
	 */
	private TreeMap<Integer, ArrayList<StarQuery>> TriplesStarQueries = new TreeMap<>();

	public Integer NodeID = 0;

	public Distances distances;
	private ExecutionPlan bestPlan;

	/**
	 * Constant node to (out-star, in-star); a side is null when the constant never appears in that
	 * role.
	 */
	private TreeMap<String, Pair<StarQuery, StarQuery>> constsStars;

	private String qPath;

	public TreeMap<String, TreeMap<Integer, ArrayList<Pair<String, Integer>>>> getInIndex() {
		return InIndex;
	}

	public void setInIndex(TreeMap<String, TreeMap<Integer, ArrayList<Pair<String, Integer>>>> inIndex) {
		InIndex = inIndex;
	}

	public Integer getNbTriple() {
		return TripleID;
	}

	public Integer getNbNodes() {
		return NodeID;
	}

	public TreeMap<String, Integer> getNodes() {
		return nodes;
	}

	/**
	 * Clauses are separated by ';' and recognised by prefix; any clause without a known prefix is
	 * a triple pattern. For example "select ?x;?x 5 ?y;filter ?y < 10" yields one projected
	 * variable, triple 0 with predicate 5, nodes ?x=0 and ?y=1, and a filter entry for ?y.
	 */
	public Query(String msg) {
		OutIndex = new TreeMap<>();
		OutstarQueries = new TreeMap<>();
		InIndex = new TreeMap<>();
		InstarQueries = new TreeMap<>();
		MapTrPredicate = new TreeMap<Integer, Integer>();

		// Parsing projections, filters, grouping, ordering and triple patterns
		String[] edges = msg.split(";");
		for (int i = 0; i < edges.length; i++) {
			// This branch is checked before the plain select branch because that prefix also
			// matches here; substring(16) drops "select distinct ".
			if (edges[i].startsWith("select distinct")) {
				projectDistinctParams = new LinkedList<>();
				edges[i] = edges[i].substring(16);
				String[] projectParams = edges[i].split(",");
				for (String param : projectParams) {
					add_projectDistinctParam(param.trim());
				}
			} else if (edges[i].startsWith("select")) {
				this.projectParams = new LinkedList<>();
				// substring(7) removes the seven characters of "select "; the same count removes
				// "filter " below.
				edges[i] = edges[i].substring(7);
				String[] projectParams = edges[i].split(",");
				for (String param : projectParams) {
					add_projectParam(param.trim());
				}
			} else if (edges[i].startsWith("filter")) {
				edges[i] = edges[i].substring(7);
				String[] filters = edges[i].split(" and ");
				for (String filter : filters) {
					// ** Filter Tokens **//
					String[] Fil = new String[3];
					// Each condition needs at least three space-separated tokens; the third and
					// any later tokens are rejoined with single spaces into the value.
					String[] tempString = filter.split(" ");
					// cas ou value contient d'espace
					// (string par exemple)
					Fil[0] = tempString[0];
					Fil[1] = tempString[1];
					Fil[2] = tempString[2];
					for (int counter = 3; counter < tempString.length; counter++) {
						Fil[2] = Fil[2].concat(" ").concat(tempString[counter]);
					}

					// A spatial operator between two variables becomes a join filter. With a
					// constant on the right it becomes a per-variable filter whose value is the
					// rejoined text, trimmed.
					if (Fil[1].equals("within") || Fil[1].equals("intersects") || Fil[1].equals("disjoint")) {
						if (Fil[0].charAt(0) == '?' && Fil[2].charAt(0) == '?') {
							addBinaryFilter(Fil[1], Fil[0], Fil[2]);
							System.out.println("S*p*at*i*a*l join");
						} else {
							String var = Fil[0];
							String operator = Fil[1];
							String value = "";
							for (int j = 2; j < Fil.length; j++) {
								value += Fil[j] + " ";
							}
							value = value.trim();
							add_Filter(var, operator, value);
						}
					} else {
						// Comparison and matches operators go straight to add_Filter, which
						// records them in filters.
						String var = Fil[0];
						String operator = Fil[1];
						String value = Fil[2];
						add_Filter(var, operator, value);
					}
				}
			} else if (edges[i].startsWith("group by")) {
				setGroupingParams(new LinkedList<ProjectParam>());
				// substring(9) drops "group by "; every grouping entry is treated as a variable.
				edges[i] = edges[i].substring(9);
				String[] groupingVars = edges[i].split(",");
				for (String var : groupingVars) {
					add_groupByVar(new VarParam(var.trim()));
				}
			} else if (edges[i].startsWith("order by")) {
				Boolean isAsc = true;
				// A trailing asc or desc keyword sets one direction for the whole ordering list
				// and is cut off before the names are split; with neither keyword the order is
				// ascending.
				if (edges[i].matches(".*\\sdesc\\s*")) {
					isAsc = false;
					edges[i] = edges[i].replaceFirst("\\sdesc\\s*$", "");
				} else if (edges[i].matches(".*\\sasc\\s*")) {
					edges[i] = edges[i].replaceFirst("\\sasc\\s*$", "");
				}

				setOrderingVars(new Pair<LinkedList<ProjectParam>, Boolean>(new LinkedList<ProjectParam>(), isAsc));
				edges[i] = edges[i].trim();
				// After trimming, substring(9) drops "order by "; entries are typed like
				// projection params: a ?-prefixed variable, a parenthesised function, or else a
				// constant.
				edges[i] = edges[i].substring(9);
				String[] orderingVars = edges[i].split(",");
				for (String var : orderingVars) {
					add_orderingVar(var.trim());
				}

			} else {
				String[] spo = new String[3];
				// The object is everything after the subject, the predicate and their two
				// separating spaces, so it may contain spaces: for "?x 12 a b" it is
				// substring(2+2+2) = "a b". The predicate must parse as an integer.
				String[] parts = edges[i].split(" ");
				spo[0] = parts[0];
				spo[1] = parts[1];
				spo[2] = edges[i].substring(spo[0].length() + spo[1].length() + 2);
				// The out-index call must come first because it assigns node ids to both subject
				// and object; the in-index and the star building read those ids.
				add_Triple_to_OutIndex(spo[0], Integer.parseInt(spo[1]), spo[2], TripleID);
				add_Triple_to_InIndex(spo[0], Integer.parseInt(spo[1]), spo[2], TripleID);
				MapTrPredicate.put(TripleID, Integer.parseInt(spo[1]));
				TripleID++;
			}
		}

		// Generating star queries
		generate_StarQueries();
		// Star ids need the stars built just above, which in turn need the final TripleID and
		// NodeID to size their signatures.
		extract_StarQueries_HeadIDs();
		// * Generating filters structure *//
		generate_filters();

		// * Extracting constant structure *//
		extract_csts();

		// Extract project parameters not grouping
		if (groupingParams != null) {
			// projectNotOrderingParams must exist before genMappingsGroupingOrdering reads it, so
			// it is built inside the grouping branch; the call below repeats it with the same
			// result.
			if (orderingParams != null) {
				genProjectNotOrderingParams();
			}

			// These derived lists iterate projectParams, so a query with grouping or ordering
			// needs a plain select clause.
			genProjectNotGroupingParams();

			// based on ids of vars values should be distinguished from
			// keys
			genMappingsGroupingOrdering();
		}
		if (orderingParams != null) {
			genProjectNotOrderingParams();
		}

		// These two names are marked filtered for every query, whatever its filters.
		filteredVars.add("?GeoA");
		filteredVars.add("?GeoB");

	}

	/**
	 * True when any filter object kept for the variable is a SpatialFilter or a subclass; numeric
	 * comparisons never appear here because add_Filter keeps no object for them.
	 */
	public boolean existSpatialFilterOnVar(String var) {
		ArrayList<Filter> filters = filterOnDictionaryExtraction.get(var);
		if (filters == null) {
			return false;
		} else {
			for (Filter f : filters) {
				if (SpatialFilter.class.isAssignableFrom(f.getClass())) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * True as soon as one variable of the star has a spatial filter; a star with no variables
	 * gives false.
	 */
	public boolean existSpatialFilterOnStarQuery(StarQuery sq) {
		for (String var : sq.getVariables()) {
			if (existSpatialFilterOnVar(var)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each param is looked up first among the grouping params, then among the non-grouping
	 * projection params; a param found in neither is dropped, so the lists can be shorter than
	 * their sources. With grouping [?a], non-grouping [?b] and ordering [?b, ?a], the keys become
	 * [(false,0), (true,0)].
	 */
	private void genMappingsGroupingOrdering() {
		if (orderingParams != null) {

			mappingsGroupOrderKeys = new LinkedList<>();
			for (ProjectParam p : orderingParams.getT()) {
				int posK = getPosition(p, groupingParams);
				if (posK != -1) {
					mappingsGroupOrderKeys.add(new Pair<Boolean, Integer>(true, posK)); // element
																						// is
																						// in
																						// grouping
																						// params
					continue;
				} else {
					int posV = getPosition(p, projectNotGroupingParams);
					if (posV != -1) {
						mappingsGroupOrderKeys.add(new Pair<Boolean, Integer>(false, posV));
					}
				}

			}

			mappingsGroupOrderValues = new LinkedList<>();
			for (ProjectParam p : projectNotOrderingParams) {
				int posK = getPosition(p, groupingParams);
				if (posK != -1) {
					mappingsGroupOrderValues.add(new Pair<Boolean, Integer>(true, posK)); // element
																							// is
																							// in
																							// grouping
																							// params
					continue;
				} else {
					int posV = getPosition(p, projectNotGroupingParams);
					if (posV != -1) {
						mappingsGroupOrderValues.add(new Pair<Boolean, Integer>(false, posV));
					}
				}

			}
		}
	}

	/**
	 * Linear scan for the first element of the same type that is also equal; returns -1 when
	 * absent. notIn applies the same test and returns a boolean.
	 */
	public static int getPosition(ProjectParam element, LinkedList<ProjectParam> list) {
		int currentPos = 0;
		for (ProjectParam x : list) {
			if (x.getType() == element.getType() && x.equals(element)) {
				return currentPos;
			}
			currentPos++;
		}
		return -1;

	}

	/**
	 * Only the within join exists as a binary filter; it reads the best plan, so setBestPlan must
	 * run first.
	 */
	public void runBinaryFilters(EdgesWriterBuffer buffer, SQMatcher sq) {
		if (withinJoin != null)
			withinJoin.runFilter(buffer, bestPlan, sq);
	}

	public LinkedList<ProjectParam> getProjectParams() {
		return projectParams;
	}

	public void setProjectParams(LinkedList<ProjectParam> projectParams) {
		this.projectParams = projectParams;
	}

	/**
	 * Params are classified as in add_projectParam: a ? prefix means a variable, an opening
	 * parenthesis means a function, and anything else is a constant.
	 */
	private void add_projectDistinctParam(String param) {
		if (param.startsWith("?")) {
			VarParam var = new VarParam(param);
			projectDistinctParams.add(var);
		} else if (param.contains("(")) {
			// function param
			FuncParam fnctParam = new FuncParam(param);
			projectDistinctParams.add(fnctParam);
		} else {
			// constant
			CnstParam cnst = new CnstParam(param);
			projectDistinctParams.add(cnst);
		}
	}

	private void add_projectParam(String param) {
		if (param.startsWith("?")) {
			VarParam var = new VarParam(param);
			projectParams.add(var);
		} else if (param.contains("(")) {
			// function param
			FuncParam fnctParam = new FuncParam(param);
			projectParams.add(fnctParam);
		} else {
			// constant

			CnstParam cnst = new CnstParam(param);
			projectParams.add(cnst);

		}
	}

	private void add_orderingVar(String var) {
		if (var.startsWith("?")) {
			getOrderingVars().getT().add(new VarParam(var));
		} else if (var.contains("(")) {
			getOrderingVars().getT().add(new FuncParam(var));
		} else {
			getOrderingVars().getT().add(new CnstParam(var));
		}
	}

	private void add_groupByVar(ProjectParam var) {
		getGroupingParams().add(var);
	}

	/**
	 * Turns each variable's raw comparisons into one code. Single operators map to < 1, <= 2, > 3
	 * and >= 6. With two operators, the TreeMap order puts the < form first and the codes are
	 * summed: < with > gives 4, <= with > 5, < with >= 7, and <= with >= 8, matching
	 * verify_filtering. A non-comparison key leaves its slot at 0, and only the first two keys are
	 * read.
	 */
	private void generate_filters() {
		for (Map.Entry<String, TreeMap<String, String>> en : filters.entrySet()) {
			Integer firstop = 0;
			Integer secondop = 0;
			String firstValue = null;
			String secondValue = null;

			Iterator<Map.Entry<String, String>> it = en.getValue().entrySet().iterator();
			Map.Entry<String, String> em = it.next();
			if (em.getKey().equals("<")) {
				firstop = 1;
			} else if (em.getKey().equals(">")) {
				firstop = 3;
			} else if (em.getKey().equals("<=")) {
				firstop = 2;
			} else if (em.getKey().equals(">=")) {
				firstop = 6;
			}
			firstValue = em.getValue();
			if (it.hasNext()) {
				em = it.next();
				if (em.getKey().equals("<")) {
					secondop = 1;
				} else if (em.getKey().equals(">")) {
					secondop = 3;
				} else if (em.getKey().equals("<=")) {
					secondop = 2;
				} else if (em.getKey().equals(">=")) {
					secondop = 6;
				}
				secondValue = em.getValue();
			}
			// A zero second code means a single bound, and the second value stays null.
			if (secondop == 0) {
				Pair<String, String> values = new Pair<>(firstValue, null);
				Pair<Integer, Pair<String, String>> valuesOp = new Pair<>(firstop, values);
				filtersMethods.put(en.getKey(), valuesOp);
			} else {
				Pair<String, String> values = new Pair<>(firstValue, secondValue);
				Integer op = firstop + secondop;
				Pair<Integer, Pair<String, String>> valuesOp = new Pair<>(op, values);
				filtersMethods.put(en.getKey(), valuesOp);
			}

		}
	}

	/**
	 * Both variables are marked filtered even for operators that build no join.
	 */
	private void addBinaryFilter(String operator, String leftVar, String rightVar) {
		filteredVars.add(leftVar);
		filteredVars.add(rightVar);
		if (operator.equals("within"))
			withinJoin = new WithinJoinFilter();
		else
			System.err.println("Filter \"" + operator + "\" between two variables not yet supported");
	}

	/**
	 * The raw entry is always recorded. A filter object is built only for spatial and regex
	 * operators, so comparisons leave through the default branch with only filters and
	 * filteredVars updated.
	 */
	private void add_Filter(String var, String operator, String value) {
		filteredVars.add(var);

		if (filters.containsKey(var)) {
			filters.get(var).put(operator, value);
		} else {
			TreeMap<String, String> mps = new TreeMap<>();
			mps.put(operator, value);
			filters.put(var, mps);
		}

		Filter filter = null;
		switch (operator.toLowerCase()) {
		case "within":
			// strip angular brackets
			filter = new WithinFilter(value.substring(1, value.length() - 1), true);
			break;
		case "matches":// regex filter
			// As in the spatial cases, the first and last characters of the value are dropped, so
			// the value needs at least two characters.
			filter = new RegexFilter(value.substring(1, value.length() - 1));
			break;
		case "disjoint":// disjoint filter
			filter = new DisjointFilter(value.substring(1, value.length() - 1), true);
			break;
		case "intersects":// intersects filter
			filter = new IntersectFilter(value.substring(1, value.length() - 1), true);
			break;
		default:
			System.err.println("Filter \"" + operator + "\" not yet supported");
			return;
		}

		if (filterOnDictionaryExtraction.containsKey(var)) {
			filterOnDictionaryExtraction.get(var).add(filter);
		} else {
			ArrayList<Filter> filtersForVar = new ArrayList<Filter>();
			filtersForVar.add(filter);
			filterOnDictionaryExtraction.put(var, filtersForVar);
		}
	}

	/**
	 * Arc types are keyed by predicate id; extractVarsTypes reads them, so they must be registered
	 * before it runs.
	 */
	public void addArcRange(Integer arc, String type) {
		arcRangeTypes.put(arc, new String(type));
	}

	/**
	 * Throws if the arc was never registered through addArcRange.
	 */
	public char getArcRange(Integer arcID) {
		return arcRangeTypes.get(arcID).charAt(0); // type of arc
	}

	public void addArcDomain(Integer arc, String type) {
		arcDomainTypes.put(arc, new String(type));
	}

	public char getArcDomain(Integer arcID) {
		return arcDomainTypes.get(arcID).charAt(0); // type of arc
	}

	public void printNodes() {

		for (Iterator<Map.Entry<String, Integer>> it = nodes.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = it.next();
		}
	}

	public void printStars() {
		System.out.println();
		System.out.println("OutStars");
		for (StarQuery s : OutstarQueries.values()) {
			System.out.println(s);
		}
		System.out.println();
		System.out.println("InStars");
		for (StarQuery s : InstarQueries.values()) {
			System.out.println(s);
		}
	}

	public void printSignatures() {
		System.out.println("OutStars");
		for (StarQuery s : OutstarQueries.values()) {
			System.out.println(s);
			System.out.print(s.getSignature());
			System.out.print(s.getNodeSignature());
		}
		System.out.println("\n\nInstars");
		for (StarQuery s : InstarQueries.values()) {
			System.out.println(s);
			System.out.print(s.getSignature());
			System.out.print(s.getNodeSignature());
		}
	}

	/**
	 * Builds the star neighbour graph in three passes. First, each out-star and in-star pair that
	 * shares a triple is linked in both directions, labelled with the predicate of the lowest
	 * shared triple; a pair sharing no triple but having the same head is labelled -1. Then, among
	 * out-stars and separately among in-stars, star i is linked to star j for each node both touch
	 * that is j's head, labelled with getArcID of that node on star i. Every pass is quadratic in
	 * the star count.
	 */
	public void ExtractNeighbors() {
		// Joins between forward and backward stars
		for (Map.Entry<String, StarQuery> en : OutstarQueries.entrySet()) {
			StarQuery s = en.getValue();
			for (Map.Entry<String, StarQuery> en2 : InstarQueries.entrySet()) {
				StarQuery s2 = en2.getValue();
				// The clones keep the stars' own signatures unchanged by the and operations.
				BitSet tmpSet = (BitSet) s.getSignature().clone();
				BitSet tmpSet2 = (BitSet) s.getNodeSignature().clone();
				tmpSet2.and(s2.getNodeSignature());
				tmpSet.and(s2.getSignature());
				int b = tmpSet.nextSetBit(0);
				if (b > -1) {
					s.addNeighbor(MapTrPredicate.get(b), s2);
					s2.addNeighbor(MapTrPredicate.get(b), s);
				} else { // handle joins between forward and backward
							// stars on single edge
					if (s.getHead().equals(s2.getHead())) {// Hint for
															// same
															// variable
															// forward
															// and
															// backward
															// stars
															// adjunct
						s.addNeighbor(-1, s2); // -1 used for hint
												// joins
						s2.addNeighbor(-1, s); // -1 used for hint
												// joins
					}
				}

			}
		}

		// Variables from outstars
		List<Map.Entry<String, StarQuery>> randAccess = new ArrayList<Map.Entry<String, StarQuery>>(
				OutstarQueries.entrySet());
		// j runs over every star including i, and each link goes one way, from i to j.
		for (int i = 0; i < randAccess.size(); i++) {
			for (int j = 0; j < randAccess.size(); j++) {
				BitSet tmpSet2 = (BitSet) randAccess.get(i).getValue().getNodeSignature().clone();
				tmpSet2.and(randAccess.get(j).getValue().getNodeSignature());
				for (int b = tmpSet2.nextSetBit(0); b > -1; b = tmpSet2.nextSetBit(b + 1)) {
					if (randAccess.get(j).getValue().getHead().equals(Invnodes.get(b))) {
						int arcid = randAccess.get(i).getValue().getArcID(Invnodes.get(b));
						randAccess.get(i).getValue().addNeighbor(arcid, randAccess.get(j).getValue());
					}
				}
			}
		}

		// Variables from instars
		List<Map.Entry<String, StarQuery>> randAccess2 = new ArrayList<Map.Entry<String, StarQuery>>(
				InstarQueries.entrySet());
		for (int i = 0; i < randAccess2.size(); i++) {
			for (int j = 0; j < randAccess2.size(); j++) {
				BitSet tmpSet2 = (BitSet) randAccess2.get(i).getValue().getNodeSignature().clone();
				tmpSet2.and(randAccess2.get(j).getValue().getNodeSignature());
				for (int b = tmpSet2.nextSetBit(0); b > -1; b = tmpSet2.nextSetBit(b + 1)) {
					if (randAccess2.get(j).getValue().getHead().equals(Invnodes.get(b))) {
						int arcid = randAccess2.get(i).getValue().getArcID(Invnodes.get(b));
						randAccess2.get(i).getValue().addNeighbor(arcid, randAccess2.get(j).getValue());
					}
				}
			}
		}

	}

	// heads
	public void extract_StarQueries_HeadIDs() {
		// Head ids are looked up in nodes, so this must follow node numbering and star generation.
		for (Map.Entry<String, StarQuery> en : OutstarQueries.entrySet()) {
			en.getValue().SetHeadId(nodes.get(en.getValue().getHead()));
		}
		for (Map.Entry<String, StarQuery> en : InstarQueries.entrySet()) {
			en.getValue().SetHeadId(nodes.get(en.getValue().getHead()));
		}
		// StarQueryes with ids
		for (Map.Entry<String, StarQuery> s : OutstarQueries.entrySet()) {
			IdStars.put(idStar, s.getValue());
			if (heads.containsKey(s.getValue().getHeadId())) {
				heads.get(s.getValue().getHeadId()).add(idStar);
			} else {
				ArrayList<Integer> array = new ArrayList<Integer>();

				array.add(idStar);
				heads.put(s.getValue().getHeadId(), array);
			}
			idStar++;
		}

		for (Map.Entry<String, StarQuery> s : InstarQueries.entrySet()) {
			IdStars.put(idStar, s.getValue());
			if (heads.containsKey(s.getValue().getHeadId())) {
				heads.get(s.getValue().getHeadId()).add(idStar);
			} else {
				ArrayList<Integer> array = new ArrayList<Integer>();

				array.add(idStar);
				heads.put(s.getValue().getHeadId(), array);
			}
			idStar++;
		}
	}

	/**
	 * Builds one in-star per distinct object in InIndex and one out-star per distinct subject in
	 * OutIndex, each headed by that node. A star records an edge per (predicate, neighbour) pair,
	 * a signature bit per triple, node bits for its head and neighbours, and the variables among
	 * them. For "?x 5 ?y;?y 7 ?z", the in-star of ?y holds triple 0 with nodes ?x and ?y, and its
	 * out-star holds triple 1 with nodes ?y and ?z.
	 */
	private void generate_StarQueries() {
		for (Iterator<Map.Entry<String, TreeMap<Integer, ArrayList<Pair<String, Integer>>>>> it = InIndex.entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry<String, TreeMap<Integer, ArrayList<Pair<String, Integer>>>> en = it.next();
			StarQuery tmpStarQuery = new StarQuery();
			tmpStarQuery.setSignatureLenght(TripleID);
			tmpStarQuery.setNodeSignatureLenght(NodeID);
			tmpStarQuery.getNodeSignature().set(nodes.get(en.getKey()));
			tmpStarQuery.setHead(en.getKey());
			tmpStarQuery.setOut(false);
			if (en.getKey().startsWith("?")) {
				tmpStarQuery.getVariables().add(en.getKey());
			}

			for (Iterator<Map.Entry<Integer, ArrayList<Pair<String, Integer>>>> it2 = en.getValue().entrySet()
					.iterator(); it2.hasNext();) {
				Map.Entry<Integer, ArrayList<Pair<String, Integer>>> en2 = it2.next();
				for (Pair<String, Integer> node : en2.getValue()) {
					if (node.getT().startsWith("?")) {
						tmpStarQuery.getVariables().add(node.getT());
					}
					QueryNodeEdge qn = new QueryNodeEdge(en2.getKey(), node.getT());
					tmpStarQuery.addNoeud(qn);
					// Sets the bits of every triple under this predicate; each pass over a
					// neighbour sets the same bits, leaving one bit per triple of the group.
					for (Pair<String, Integer> enSig : en2.getValue()) {
						tmpStarQuery.getSignature().set(enSig.getU());
					}
					// Registers the star under the triple's id; each triple is registered once
					// here and once more in the out-star loop.
					if (TriplesStarQueries.containsKey(node.getU())) {
						TriplesStarQueries.get(node.getU()).add(tmpStarQuery);
					} else {
						ArrayList<StarQuery> QSS = new ArrayList<>();
						QSS.add(tmpStarQuery);
						TriplesStarQueries.put(node.getU(), QSS);
					}
					tmpStarQuery.getNodeSignature().set(nodes.get(node.getT()));
				}
			}
			InstarQueries.put(en.getKey(), tmpStarQuery);
		}

		for (Iterator<Map.Entry<String, TreeMap<Integer, ArrayList<Pair<String, Integer>>>>> it = OutIndex.entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry<String, TreeMap<Integer, ArrayList<Pair<String, Integer>>>> en = it.next();
			StarQuery tmpStarQuery = new StarQuery();
			tmpStarQuery.setSignatureLenght(TripleID);
			tmpStarQuery.setNodeSignatureLenght(NodeID);
			tmpStarQuery.getNodeSignature().set(nodes.get(en.getKey()));
			tmpStarQuery.setHead(en.getKey());
			tmpStarQuery.setOut(true);
			if (en.getKey().startsWith("?")) {
				tmpStarQuery.getVariables().add(en.getKey());
			}

			for (Iterator<Map.Entry<Integer, ArrayList<Pair<String, Integer>>>> it2 = en.getValue().entrySet()
					.iterator(); it2.hasNext();) {
				Map.Entry<Integer, ArrayList<Pair<String, Integer>>> en2 = it2.next();

				for (Pair<String, Integer> node : en2.getValue()) {
					if (node.getT().startsWith("?")) {
						tmpStarQuery.getVariables().add(node.getT());
					}
					QueryNodeEdge qn = new QueryNodeEdge(en2.getKey(), node.getT());
					tmpStarQuery.addNoeud(qn);
					for (Pair<String, Integer> enSig : en2.getValue()) {
						tmpStarQuery.getSignature().set(enSig.getU());
					}
					if (TriplesStarQueries.containsKey(node.getU())) {
						TriplesStarQueries.get(node.getU()).add(tmpStarQuery);
					} else {
						ArrayList<StarQuery> QSS = new ArrayList<>();
						QSS.add(tmpStarQuery);
						TriplesStarQueries.put(node.getU(), QSS);
					}
					tmpStarQuery.getNodeSignature().set(nodes.get(node.getT()));
				}

			}
			OutstarQueries.put(en.getKey(), tmpStarQuery);
		}
	}

	/**
	 * Looks up out-stars only, keyed by head text.
	 */
	public StarQuery chercherStarQuery(String spo) {
		return OutstarQueries.get(spo);
	}

	public String starQueriesToString() {
		String result = "starQueries : \n";

		for (Iterator<Map.Entry<String, StarQuery>> it = OutstarQueries.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, StarQuery> s = it.next();

			result += " starQuery " + s.getKey() + ", head " + s.getValue().toString() + "\n";
		}
		return result;
	}

	public TreeMap<String, StarQuery> getOutStarQueries() {
		return OutstarQueries;
	}

	public void setOutStarQueries(TreeMap<String, StarQuery> starQueries) {
		this.OutstarQueries = starQueries;
	}

	public TreeMap<String, StarQuery> getInStarQueries() {
		return InstarQueries;
	}

	public void setInStarQueries(TreeMap<String, StarQuery> starQueries) {
		this.InstarQueries = starQueries;
	}

	@Override
	public String toString() {
		return "Query: starQueries=" + OutstarQueries + "]";
	}

	/**
	 * Groups triples by object, then by predicate; node numbering is left to
	 * add_Triple_to_OutIndex.
	 */
	void add_Triple_to_InIndex(String S, Integer P, String O, Integer tripleNumber) {
		if (InIndex.containsKey(O)) {
			if (InIndex.get(O).containsKey(P)) {
				InIndex.get(O).get(P).add(new Pair<>(S, tripleNumber));
			} else { // ajoute des nouveau prédicats
				ArrayList<Pair<String, Integer>> subjects = new ArrayList<>();
				subjects.add(new Pair<>(S, tripleNumber));
				InIndex.get(O).put(P, subjects);
			}
		} else {
			TreeMap<Integer, ArrayList<Pair<String, Integer>>> predicates = new TreeMap<>();
			ArrayList<Pair<String, Integer>> subjects = new ArrayList<>();
			subjects.add(new Pair<>(S, tripleNumber));
			predicates.put(P, subjects);
			InIndex.put(O, predicates);
		}
	}

	/**
	 * Besides grouping by subject and predicate, this numbers new nodes, subject before object:
	 * "?a 3 ?b;?b 4 ?a" gives ?a=0 and ?b=1, and the second triple adds no new node.
	 */
	void add_Triple_to_OutIndex(String S, Integer P, String O, Integer tripleNumber) {
		// Numérotation des noeuds
		if (nodes.containsKey(S) == false) {
			nodes.put(S, NodeID);
			Invnodes.put(NodeID, S);
			NodeID++;
		}
		if (nodes.containsKey(O) == false) {
			nodes.put(O, NodeID);
			Invnodes.put(NodeID, O);
			NodeID++;
		}

		if (OutIndex.containsKey(S)) {
			if (OutIndex.get(S).containsKey(P)) {
				OutIndex.get(S).get(P).add(new Pair<>(O, tripleNumber));
			} else {
				ArrayList<Pair<String, Integer>> subjects = new ArrayList<>();
				subjects.add(new Pair<>(O, tripleNumber));
				OutIndex.get(S).put(P, subjects);
			}
		} else {
			TreeMap<Integer, ArrayList<Pair<String, Integer>>> predicates = new TreeMap<>();
			ArrayList<Pair<String, Integer>> subjects = new ArrayList<>();
			subjects.add(new Pair<>(O, tripleNumber));
			predicates.put(P, subjects);
			OutIndex.put(S, predicates);
		}
	}

	/**
	 * Covering means the union of signatures has every bit from 0 to TripleID-1 set, so the first
	 * clear bit equals TripleID. With three triples, bits {0,1,2} give 3 and cover; bits {0,2}
	 * give 1 and do not.
	 */
	coveringResult ISCovering(ArrayList<StarQuery> subQueries) {
		coveringResult cRslt = new coveringResult();

		BitSet TmpCover = new BitSet(TripleID);
		for (int i = 0; i < subQueries.size(); i++) {
			TmpCover.or(subQueries.get(i).getSignature());

		}
		if (TmpCover.nextClearBit(0) == TripleID) {
			cRslt.isCovering = true;
			cRslt.covered = TmpCover;
		} else {
			cRslt.isCovering = false;
			cRslt.covered = TmpCover;
		}
		return cRslt;
	}

	/**
	 * Unlike the list form, this ORs into the given BitSet in place and returns that same set as
	 * covered, so the caller's set accumulates.
	 */
	coveringResult ISCovering(BitSet prevous, StarQuery sq) {
		coveringResult cRslt = new coveringResult();
		prevous.or(sq.getSignature());
		if (prevous.nextClearBit(0) == TripleID) {
			cRslt.isCovering = true;
			cRslt.covered = prevous;
		} else {
			cRslt.isCovering = false;
			cRslt.covered = prevous;
		}
		return cRslt;
	}

	/**
	 * Returns the triple ids common to both stars; the inputs are not changed.
	 */
	public BitSet compareStars(StarQuery i, StarQuery j) {
		BitSet ss = (BitSet) i.getSignature().clone();
		ss.and(j.getSignature());
		return ss;
	}

	/**
	 * Pairs each constant head with its out-star and in-star; an entry created by the out-star
	 * pass gets its in-star filled in by the second pass.
	 */
	public void extract_csts() {
		TreeMap<String, Pair<StarQuery, StarQuery>> result = new TreeMap<>();
		for (Iterator<Map.Entry<String, StarQuery>> it = OutstarQueries.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, StarQuery> en = it.next();
			if (!en.getKey().startsWith("?")) {
				if (result.containsKey(en.getKey())) {
					result.get(en.getKey()).setT(en.getValue());
				} else {
					Pair<StarQuery, StarQuery> sqs = new Pair<>(en.getValue(), null);
					result.put(en.getKey(), sqs);
				}

			}
		}
		for (Iterator<Map.Entry<String, StarQuery>> it = InstarQueries.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, StarQuery> en = it.next();
			if (!en.getKey().startsWith("?")) {
				if (result.containsKey(en.getKey())) {
					result.get(en.getKey()).setU(en.getValue());
				} else {
					Pair<StarQuery, StarQuery> sqs = new Pair<>(null, en.getValue());
					result.put(en.getKey(), sqs);
				}

			}
		}

		constsStars = result;

	}

	/**
	 * Only comparison filters coded by generate_filters are checked. A variable with no entry, or
	 * a code outside 1 to 8 such as 0 from a non-comparison operator, passes. Two-bound codes pass
	 * the bound of the < form first and that of the > form second.
	 */
	public boolean verify_filtering(String var, GradeasID candidate) {
		boolean satisfied = true;
		// Check if there is filtering element to var
		if (filtersMethods.containsKey(var)) {
			switch (filtersMethods.get(var).getT()) {
			case 1: { // <
				return candidate.satisfyinglessthan(filtersMethods.get(var).getU().getT());
			}
			case 2: {// <=
				return candidate.satisfyinglessorequalthan(filtersMethods.get(var).getU().getT());
			}

			case 3: {// >
				return candidate.satisfyinggreatthan(filtersMethods.get(var).getU().getT());
			}
			case 4: {// < >
				return candidate.satisfyinglessthanandgreatthan(filtersMethods.get(var).getU().getT(),
						filtersMethods.get(var).getU().getU());
			}
			case 5: {// <= >
				return candidate.satisfyinglessorequalthanandgreatthan(filtersMethods.get(var).getU().getT(),
						filtersMethods.get(var).getU().getU());
			}
			case 6: {// >=
				return candidate.satisfyinggreatorequalthan(filtersMethods.get(var).getU().getT());
			}
			case 7: {// < >=
				return candidate.satisfyinglessthanandgreatorequalthan(filtersMethods.get(var).getU().getT(),
						filtersMethods.get(var).getU().getU());

			}
			case 8: {// <= >=
				return candidate.satisfyinglessorequalthanandgreatorequalthan(filtersMethods.get(var).getU().getT(),
						filtersMethods.get(var).getU().getU());
			}

			}
		}
		return satisfied;

	}

	public TreeMap<String, GradeasID> getConsts() {
		return consts;
	}

	public void setConsts(TreeMap<String, GradeasID> consts) {
		this.consts = consts;
	}

	public void addConst(String cnst, GradeasID gid) {
		consts.put(cnst, gid);
	}

	public LinkedList<ProjectParam> getGroupingParams() {
		return groupingParams;
	}

	public void setGroupingParams(LinkedList<ProjectParam> groupingVars) {
		this.groupingParams = groupingVars;
	}

	public Pair<LinkedList<ProjectParam>, Boolean> getOrderingVars() {
		return orderingParams;
	}

	public void setOrderingVars(Pair<LinkedList<ProjectParam>, Boolean> orderingVars) {
		this.orderingParams = orderingVars;
	}

	public TreeMap<String, String> getVarsTypes() {
		return varsTypes;
	}

	public void setVarsTypes(TreeMap<String, String> varsTypes) {
		this.varsTypes = varsTypes;
	}

	/**
	 * Each node takes the domain type of its lowest outgoing predicate id if it is ever a subject,
	 * else the range type of its lowest incoming predicate id. A type that was never registered is
	 * stored as null.
	 */
	public void extractVarsTypes() {
		varsTypes = new TreeMap<>();
		for (Map.Entry<String, Integer> node : nodes.entrySet()) {
			if (OutIndex.containsKey(node.getKey())) {
				int predicate = OutIndex.get(node.getKey()).firstKey();
				if (!varsTypes.containsKey(node.getKey())) {
					varsTypes.put(node.getKey(), arcDomainTypes.get(predicate));
				}
			} else if (InIndex.containsKey(node.getKey())) {
				int predicate = InIndex.get(node.getKey()).firstKey();
				if (!varsTypes.containsKey(node.getKey())) {
					varsTypes.put(node.getKey(), arcRangeTypes.get(predicate));
				}
			}
		}

	}

	/**
	 * Requires extractVarsTypes first: every variable param must have a type there, because a
	 * switch on a missing one throws. String variables get data type 'l' in the ordering list and
	 * 's' in the non-ordering projection; other types are left as they are.
	 */
	public void extractParmstypes() {
		if (orderingParams != null) {
			for (ProjectParam x : orderingParams.getT()) {
				switch (x.getType()) {
				case 'v':
					switch (varsTypes.get(x.getValue())) {
					case "string":
						x.setDataType('l');
						break;
					default:
						break;
					}
					break;
				}
			}
		}
		if (projectNotOrderingParams != null) {
			for (ProjectParam x : projectNotOrderingParams) {
				switch (x.getType()) {
				case 'v':
					switch (varsTypes.get(x.getValue())) {
					case "string":
						x.setDataType('s');
						break;
					default:
						break;
					}
					break;
				}
			}
		}

	}

	/**
	 * Keeps the projection params that are not ordering params, in projection order; with no
	 * ordering, the projection list itself is shared rather than copied.
	 */
	public void genProjectNotOrderingParams() {
		if (orderingParams != null) {
			LinkedList<ProjectParam> output = new LinkedList<>();

			for (ProjectParam x : projectParams) {
				if (notIn(x, (orderingParams.getT()))) {
					output.add(x);
				}
			}
			setProjectNotOrderingParams(output);
		} else {
			setProjectNotOrderingParams(projectParams);
		}

	}

	/**
	 * Filters the projection list against the grouping params in the same way.
	 */
	public void genProjectNotGroupingParams() {
		if (groupingParams != null) {
			LinkedList<ProjectParam> output = new LinkedList<>();
			for (ProjectParam x : projectParams) {
				if (notIn(x, groupingParams)) {
					output.add(x);
				}
			}
			setProjectNotGroupingParams(output);
		} else {
			setProjectNotGroupingParams(projectParams);
		}

	}

	public static boolean notIn(ProjectParam element, LinkedList<ProjectParam> list) {

		for (ProjectParam x : list) {
			if (x.getType() == element.getType() && x.equals(element)) {
				return false;
			}
		}
		return true;

	}

	public LinkedList<ProjectParam> getProjectNotOrderingParams() {
		return projectNotOrderingParams;
	}

	public void setProjectNotOrderingParams(LinkedList<ProjectParam> projectNotOrderingParams) {
		this.projectNotOrderingParams = projectNotOrderingParams;
	}

	public LinkedList<ProjectParam> getProjectNotGroupingParams() {
		return projectNotGroupingParams;
	}

	public void setProjectNotGroupingParams(LinkedList<ProjectParam> projectNotGroupingParams) {
		this.projectNotGroupingParams = projectNotGroupingParams;
	}

	public LinkedList<Pair<Boolean, Integer>> getMappingsGroupOrderKeys() {
		return mappingsGroupOrderKeys;
	}

	public void setMappingsGroupOrderKeys(LinkedList<Pair<Boolean, Integer>> mappingsGroupOrder) {
		this.mappingsGroupOrderKeys = mappingsGroupOrder;
	}

	public LinkedList<Pair<Boolean, Integer>> getMappingsGroupOrderValues() {
		return mappingsGroupOrderValues;
	}

	public void setMappingsGroupOrderValues(LinkedList<Pair<Boolean, Integer>> mappingsGroupOrderValues) {
		this.mappingsGroupOrderValues = mappingsGroupOrderValues;
	}

	/**
	 * Resolves the plan slot to a variable and tells whether a matches filter was recorded for it;
	 * call satisfyRegexBound only when this returns true.
	 */
	public boolean varRegexBounded(Integer level, Integer position) {
		String var;

		var = bestPlan.getVarFromIds(level, position);

		if (filters.containsKey(var)) {
			if (filters.get(var).containsKey("matches")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The stored value loses its first and last characters, each * then becomes (.*), and the
	 * node's whole string must match. A value "ab*" gives ab(.*), which accepts abc but not xabc.
	 */
	public boolean satisfyRegexBound(Integer level, Integer position, GradeasID node) {
		String var = bestPlan.getVarFromIds(level, position);
		String regex = filters.get(var).get("matches").substring(1, filters.get(var).get("matches").length() - 1);
		// in case regex uses wild cards
		regex = regex.replaceAll("\\*", "(.*)");
		return node.get_String_ID_Value().matches(regex);
	}

	/**
	 * True only for a filtered variable whose type is exactly string.
	 */
	public boolean isDictionaryFiltered(Integer level, Integer position) {

		String var = bestPlan.getVarFromIds(level, position);
		if (!filteredVars.contains(var))
			return false;
		// a value of a non-string range is not in the dictionary: its comparisons are applied by the segment scans
		if (!"string".equals(getVarsTypes().get(var)))
			return false;

		return true;

	}

	/**
	 * Every filter object on the variable must accept the node; with none, the node passes.
	 */
	public boolean isDictionaryFliltersSatisfyed(Integer level, Integer position, GradeasID node) {
		String var = bestPlan.getVarFromIds(level, position);
		ArrayList<Filter> filtersOnVar = filterOnDictionaryExtraction.get(var);
		if (filtersOnVar == null)
			return true;
		for (Filter filter : filtersOnVar) {
			if (!filter.isFilterSatisfied(node))
				return false;
		}
		return true;
	}

	public ExecutionPlan getBestPlan() {
		return bestPlan;
	}

	public void setBestPlan(ExecutionPlan bestPlan) {
		this.bestPlan = bestPlan;
	}

	public TreeMap<String, Pair<StarQuery, StarQuery>> getCstsStars() {
		return constsStars;
	}

	/**
	 * Only string-typed variables count, and the var must have an entry in varsTypes; membership
	 * relies on VarParam equality.
	 */
	public boolean containsProjectVars(String var) {
		if (getVarsTypes().get(var).equals("string")) {
			VarParam v = new VarParam(var);
			return projectParams.contains(v);
		} else {
			return false;
		}

	}

	/**
	 * Applies the same test to the ordering list, which must exist.
	 */
	public boolean containsOrderingVars(String var) {
		if (getVarsTypes().get(var).equals("string")) {
			VarParam v = new VarParam(var);
			return orderingParams.getT().contains(v);
		} else {
			return false;
		}
	}

	public String getQPath() {
		return qPath;
	}

	public void SetQPath(String qPath) {
		this.qPath = qPath;
	}

	public TreeMap<Integer, ArrayList<Integer>> getHeads() {
		return heads;
	}

	public HashSet<String> getFilteredVars() {
		return filteredVars;
	}

	/**
	 * The operator key match is case-sensitive, so only a filter written as INTERSECTS counts.
	 */
	public boolean isSpatialFiltered(String currentHead) {
		if (getFilteredVars().contains(currentHead)) {
			if (filters.containsKey(currentHead) && filters.get(currentHead).containsKey("INTERSECTS")) {
				return true;
			}
		}
		return false;
	}

	public String getClientAddr() {
		return clientAddr;
	}

	public void setClientAddr(String clientAddr) {
		this.clientAddr = clientAddr;
	}

}
