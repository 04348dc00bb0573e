package com.jaldabex.pqdag.structs;

import com.jaldabex.pqdag.Spatial.DependencyManager;
import com.jaldabex.pqdag.Spatial.Entities.Bbox;
import com.jaldabex.pqdag.Spatial.Entities.GeoFactory;
import com.jaldabex.pqdag.Spatial.Exceptions.WKTParsingException;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.QueryNodeEdge;
import com.jaldabex.pqdag.query.StarQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The Class ExecutionPlan.
 */
public class ExecutionPlan implements Cloneable,Serializable{

	/** The id. */
	int id;
	
	/** The precedent neighbors. */
	private TreeMap<Integer, TreeMap<Integer,Integer>> precedent_neighbors = new TreeMap<Integer, TreeMap<Integer,Integer>>();

	/** The shared predicates. */
	private TreeMap<Integer,TreeMap<Integer, TreeSet<Integer>>> shared_predicates = new TreeMap<Integer,TreeMap<Integer, TreeSet<Integer>>>();

	/** The star queries levels. */
	private TreeMap<Integer,StarQuery> starQueriesLevels = new TreeMap<Integer,StarQuery>();

	/** The variables to ids. */
	private TreeMap<String, Pair<Boolean, Pair<Integer,Integer>>> variablesToIDS= new TreeMap<String, Pair<Boolean, Pair<Integer, Integer>>>();

	/** The ids of ids. */
	private TreeMap<Integer, TreeMap<Integer,String>> IdsofIDS = new TreeMap<Integer, TreeMap<Integer,String>>();

	/** The variable in out levels. */
	private TreeMap<String, Pair<Integer, Integer>> variable_In_out_levels = new TreeMap<String, Pair<Integer,Integer>>();

	/** The neighbors. */
	private TreeMap<Integer,TreeMap<Integer, TreeSet<Integer>>> neighbors = new TreeMap<Integer,TreeMap<Integer, TreeSet<Integer>>>();

	/** The nb star queries. */
	private Integer nbStarQueries = 0;

	/** The query. */
	private Query query;

	/** The geometry factory; transient, since the plan is broadcast inside the query. */
	transient GeoFactory factory = DependencyManager.getGeometryFactory();

	/** Gets the query.
	 *
	 * @return the query
	 */
	public Query getQuery() {
		return query;
	}

	/** Sets the query.
	 *
	 * @param query the new query
	 */
	public void setQuery(Query query) {
		this.query = query;
	}

	/** Gets the star queries levels. */
	// mapping between a star query and its level.
	public TreeMap<Integer,StarQuery> getStarQueriesLevels() {
		return starQueriesLevels;
	}

	/** Find level hyper edge.
	 *
	 * @param var the var
	 * @return the pair
	 */
	public Pair<Integer, Integer> findLevelHyperEdge(String var) {
		return getVariables().get(var).getU();
	}

	/** Gets the variable at the given level and position.
	 *
	 * @param level    the level
	 * @param position the position
	 * @return the var from ids
	 */
	public String getVarFromIds(Integer level, Integer position) {
		return IdsofIDS.get(level).get(position);
	}

	/** Sets the star queries levels.
	 *
	 * @param starQueriesLevels the star queries levels
	 */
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

	/** Gets the variables.
	 *
	 * @return the variables
	 */
	public TreeMap<String, Pair<Boolean, Pair<Integer, Integer>>> getVariables() {
		return variablesToIDS;
	}

	/** Sets the variables.
	 *
	 * @param variables the variables
	 */
	public void setVariables(TreeMap<String, Pair<Boolean, Pair<Integer, Integer>>> variables) {
		this.variablesToIDS = variables;
	}

	/** Gets the nb star queries.
	 *
	 * @return the nb star queries
	 */
	public int getNbStarQueries() {
		return nbStarQueries;
	}

	/** Sets the nb star queries.
	 *
	 * @param nbStarQueries the new nb star queries
	 */
	public void setNbStarQueries(int nbStarQueries) {
		this.nbStarQueries = nbStarQueries;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public  ExecutionPlan clone(){
		try{
			ExecutionPlan p = (ExecutionPlan)super.clone();
			@SuppressWarnings("unchecked")
			TreeMap<Integer,StarQuery> levelsCopy = (TreeMap<Integer, StarQuery>) starQueriesLevels.clone();
			@SuppressWarnings("unchecked")
			TreeMap<String,Pair<Boolean,Pair<Integer,Integer>>>  vars = (TreeMap<String, Pair<Boolean, Pair<Integer, Integer>>>) variablesToIDS.clone();
			@SuppressWarnings("unchecked") 
			TreeMap<String,Pair<Integer,Integer>>  var_In_out_levels = (TreeMap<String, Pair<Integer, Integer>>) variable_In_out_levels.clone();
			p.nbStarQueries = this.nbStarQueries;
			p.starQueriesLevels = levelsCopy;
			p.variablesToIDS = vars;
			p.variable_In_out_levels = var_In_out_levels;
			// the clone's own pairs, and its own structures rebuilt from its star queries (updateStructs, extractNeighbors)
			for (Map.Entry<String,Pair<Boolean,Pair<Integer,Integer>>> e:vars.entrySet())
				e.setValue(new Pair<Boolean,Pair<Integer,Integer>>(e.getValue().getT(), e.getValue().getU()));
			// Left empty; the clone's neighbour structures are valid only after updateStructs and
			// extractNeighbors run on it.
			p.IdsofIDS = new TreeMap<Integer, TreeMap<Integer,String>>();
			p.neighbors = new TreeMap<Integer,TreeMap<Integer, TreeSet<Integer>>>();
			p.shared_predicates = new TreeMap<Integer,TreeMap<Integer, TreeSet<Integer>>>();
			p.precedent_neighbors = new TreeMap<Integer, TreeMap<Integer,Integer>>();
			return p;
		}
		catch(CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Update structs. */
	public void updateStructs(){
		for (Map.Entry<String,Pair<Boolean,Pair<Integer,Integer>>> e:variablesToIDS.entrySet())
		{
			// Builds the inverse map star index, position to variable; it only adds, so a rerun
			// overwrites the same keys.
			addvarToIds(e.getKey(), e.getValue().getU().getT(),e.getValue().getU().getU());
		}
	}

	/** Adds the head level.
	 *
	 * @param sq the sq
	 */
	public void addHeadLevel(StarQuery sq){
		// Only a variable head gets levels: T is the star where it is an in-head, U the star where
		// it is an out-head, -1 meaning not yet seen; e.g. ?x as out-head of star 2 gives (-1,2),
		// then as in-head of star 4 gives (4,2).
		if (sq.getVariables().contains(sq.getHead()))
		{
			Pair<Integer, Integer> levels;
			if (variable_In_out_levels.containsKey(sq.getHead()) )
			{
				// nbStarQueries was already incremented by addStarQuery, so nbStarQueries-1 is
				// this star's index.
				if (sq.isOut()) 
					levels = new Pair<Integer, Integer>(variable_In_out_levels.get(sq.getHead()).getT(), nbStarQueries-1);
				else
					levels = new Pair<Integer, Integer>(nbStarQueries-1,variable_In_out_levels.get(sq.getHead()).getU());
			}
			else
			{
				if (sq.isOut())
					levels = new Pair<Integer, Integer>(-1, nbStarQueries-1);
				else
					levels = new Pair<Integer, Integer>(nbStarQueries-1,-1);
			}
			variable_In_out_levels.put(sq.getHead(),levels);
		}
	}

	/** Adds the star query.
	 *
	 * @param sq the sq
	 */
	public void addStarQuery(StarQuery sq){

		sq.ExtractpredicateSet();
		// Counts positions within this star: a new variable head takes position 0, then each new
		// edge variable the next one; variables already registered keep their first star and
		// position, and constants are skipped.
		int level = 0;
		if (sq.getHead().startsWith("?") && !variablesToIDS.containsKey(sq.getHead()))
		{
			Pair<Boolean, Pair<Integer,Integer>> p = new Pair<Boolean,Pair<Integer,Integer>>(false,new Pair<Integer,Integer>(nbStarQueries,level));
			variablesToIDS.put(sq.getHead(),p);
			level++;
		}
		for (QueryNodeEdge var:sq.getEdges())
		{
			if (var.getNodeLabel().startsWith("?") && !variablesToIDS.containsKey(var.getNodeLabel()))
			{
				Pair<Boolean, Pair<Integer,Integer>> p = new Pair<Boolean,Pair<Integer,Integer>>(false,new Pair<Integer,Integer>(nbStarQueries,level));
				variablesToIDS.put(var.getNodeLabel(),p);
				level++;
			}
		}
		// Post-increment stores the star at the old count before addHeadLevel reads count-1;
		// reordering these two lines breaks the level indices.
		starQueriesLevels.put(nbStarQueries++,sq);
		addHeadLevel(sq);

	}

	/** Adds the varto ids.
	 *
	 * @param var      the var
	 * @param level    the level
	 * @param position the position
	 */
	private void addvarToIds(String var, Integer level,int position) {
		if (IdsofIDS.containsKey(level))
		{
			IdsofIDS.get(level).put(position, var);
		}
		else
		{
			TreeMap<Integer,String> mappings = new TreeMap<Integer,String>();
			mappings.put(position,var);
			IdsofIDS.put(level,mappings);
		}
	}

	/** Gets the in out levels.
	 *
	 * @return the in out levels
	 */
	public TreeMap<String, Pair<Integer, Integer>> get_variable_In_out_levels()
	{
		return variable_In_out_levels;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "PhysicalPlan [toString()=" + super.toString() + "]";
	}


	/** Level is string restrained.
	 *
	 * @param level the level
	 * @return the tree set
	 */
	public TreeSet<Integer> levelIsStringRestrained(int level) {

		TreeSet<Integer> ls = new TreeSet<Integer>();

		if (IdsofIDS.containsKey(level))
		{
			for (Map.Entry<Integer,String> e:IdsofIDS.get(level).entrySet())
			{
				// Positions at this star that are projected and not dictionary filtered; null
				// rather than an empty set when there are none or the star has no variables.
				if (this.query.containsProjectVars(e.getValue()) && !this.query.isDictionaryFiltered(level, e.getKey()))
					ls.add(e.getKey());
			}
		}

		if (ls.size()>0)
			return ls;
		return null;
	}

	/** Level is regex restrined.
	 *
	 * @param level the level
	 * @return the tree set
	 */
	public TreeSet<Integer> levelIsRegexRestrined(int level) {

		TreeSet<Integer> ls = new TreeSet<Integer>();


		if (IdsofIDS.containsKey(level))
		{
			for (Map.Entry<Integer,String> e:IdsofIDS.get(level).entrySet())
			{

				if (this.query.isDictionaryFiltered(level, e.getKey()))
					ls.add(e.getKey());
			}
		}


		if (ls.size()>0)
			return ls;
		return null;
	}

	/** Extract stars head types.
	 */
	public void extractStarsHeadTypes() {
		// Only stars whose head has a type in the query get one set.
		for (Map.Entry<Integer,StarQuery> entry:starQueriesLevels.entrySet())
		{
			String head = entry.getValue().getHead();
			if (query.getVarsTypes().containsKey(head))
				entry.getValue().setheadType(query.getVarsTypes().get(head));
		}
	}

	/** Sets the id.
	 *
	 * @param i the new id
	 */
	public void setId(int i) {
		this.id=i;

	}

	/** Extract neighbors.
	 */
	// extracting neighbors of the star queries.
	public void extractNeighbors(){
		for (Map.Entry<Integer,StarQuery> sq_entry :starQueriesLevels.entrySet())
		{
			for (Map.Entry<Integer, TreeSet<StarQuery>> neighbor_entry: sq_entry.getValue().getNeighbors().entrySet())
				for (StarQuery x:neighbor_entry.getValue())
				{
					// Only later stars are looked at, so neighbors[star][predicate] holds higher
					// star indices only; get(i) relies on star indices running from 0 to size-1.
					for (int i = sq_entry.getKey()+1; i < this.starQueriesLevels.size(); i++)
					{
						if (starQueriesLevels.get(i).equals(x))
						{
							if (!neighbors.containsKey(sq_entry.getKey()))
							{
								TreeMap<Integer, TreeSet<Integer>> predneighbors = new TreeMap<Integer, TreeSet<Integer>>(); 
								neighbors.put(sq_entry.getKey(),predneighbors);
							}
							if (!neighbors.get(sq_entry.getKey()).containsKey(neighbor_entry.getKey()))
							{
								TreeSet<Integer> neighbor_set= new TreeSet<Integer>();
								neighbors.get(sq_entry.getKey()).put(neighbor_entry.getKey(),neighbor_set);
							}
							neighbors.get(sq_entry.getKey()).get(neighbor_entry.getKey()).add(i);
						}
					}

				}
		}
		// Not idempotent: a second call adds one again to every precedent_neighbors count, so run
		// it once per plan.
		extract_precedent_relationshaips();
	}

	/** Extract precedent relationshaips. */
	private void extract_precedent_relationshaips() {

		// shared_predicates[x][z] gets the predicates linking star x to later star z,
		// precedent_neighbors[z][x] their count; e.g. star 0 linked to star 2 by predicates 5 and
		// 7 gives {5,7} and 2.
		for (Map.Entry<Integer, TreeMap<Integer, TreeSet<Integer>>> x:neighbors.entrySet())
		{
			for (Map.Entry<Integer,TreeSet<Integer>> y:x.getValue().entrySet())
			{

				for (int z:y.getValue())
				{

					if (!shared_predicates.containsKey(x.getKey()))
					{
						shared_predicates.put(x.getKey(),new TreeMap<Integer, TreeSet<Integer>>());
					}
					if (!shared_predicates.get(x.getKey()).containsKey(z))
					{
						shared_predicates.get(x.getKey()).put(z,new TreeSet<Integer>());
					}
					shared_predicates.get(x.getKey()).get(z).add(y.getKey());

					if (!precedent_neighbors.containsKey(z))
					{
						precedent_neighbors.put(z,new TreeMap<Integer,Integer>())	;
					}
					if (!precedent_neighbors.get(z).containsKey(x.getKey()))
					{
						precedent_neighbors.get(z).put(x.getKey(),1);
					}
					else
					{
						precedent_neighbors.get(z).put(x.getKey(),precedent_neighbors.get(z).get(x.getKey())+1);
					}
				}
			}
		}

	}



	/** Gets the not yet instanciated edges.
	 *
	 * @param sq    the sq
	 * @param level the level
	 * @return the not yet instanciated edges
	 */
	// edges whose variable is bound at a level deeper than the given one
	public ArrayList<Integer> Get_Not_yet_Instanciated_Edges(StarQuery sq, int level)
	{
		ArrayList<Integer> res = new ArrayList<Integer>();
		for ( QueryNodeEdge qnedge:sq.getEdges())
		{

			// A variable's first star is where it got its id, so these are edges whose variable
			// first appears in a later star; the edge label must parse as an integer predicate id.
			if (qnedge.getNodeLabel().startsWith("?") && getVariables().get(qnedge.getNodeLabel()).getU().getT()>level)
			{
				res.add(Integer.valueOf(qnedge.getEdgeLabel()));
			}
		}
		return res;
	}

	/** Gets the precedent neighbors.
	 *
	 * @param sq the sq
	 * @return the precedent neighbors
	 */
	public TreeMap<Integer, Integer> getPrecedentNeighbors(int sq) {
		// Null for a star with no earlier neighbour.
		return this.precedent_neighbors.get(sq);
	}

	/** Gets the shared predicates.
	 *
	 * @param sq1 the sq 1
	 * @param sq2 the sq 2
	 * @return the shared predicates
	 */
	public TreeSet<Integer> getSharedPredicates(Integer sq1, int sq2) {
		// Throws NullPointerException when sq1 has no later neighbour, returns null when sq1 and
		// sq2 are not linked.
		return this.shared_predicates.get(sq1).get(sq2);
	}

	/** Sets the boolean variables.
	 *
	 * @param b  the b
	 * @param sq the sq
	 */
	public void setBooleanVariables(boolean b, StarQuery sq) {
		for (String var:sq.getVariables())
		{
			// Every variable of the star must already be registered by addStarQuery, else
			// NullPointerException.
			getVariables().get(var).setT(b);
		}

	}

	/** Gets the neighbors.
	 *
	 * @return the neighbors 
	 */
	public TreeMap<Integer, TreeMap<Integer,TreeSet<Integer>>> getNeighbors() {
		return this.neighbors;
	}

	/** Gets the id.
	 *
	 * @return the id
	 */
	public int getId() {
		return this.id;
	}

	/** Extract spatial filetrs.
	 *
	 * @throws WKTParsingException the WKT parsing exception
	 */
	public void extractSpatialFiletrs() throws WKTParsingException {
		// The factory is transient, so it is null after deserialization and is recreated here.
		if (factory == null)
			factory = DependencyManager.getGeometryFactory();
		for(Map.Entry<Integer,StarQuery> sqeuryEntry:this.starQueriesLevels.entrySet())
		{
			for(String var:sqeuryEntry.getValue().getVariables())
			{
				if(query.filters.containsKey(var))
				{
					for(Map.Entry<String, String> filter:query.filters.get(var).entrySet())
					{
						if(filter.getKey().startsWith("INTERSECTS"))
						{
							sqeuryEntry.getValue().setSpatial();
							// The filter value loses one character at each end before WKT parsing,
							// and only the shape's bounding box is kept.
							Bbox box = factory.parseWKT(filter.getValue().substring(1, filter.getValue().length()-1)).bbox();
							sqeuryEntry.getValue().addSpatialFilter(filter.getKey(), box);
						}	
					}
				}
			}
		}
	}
}
