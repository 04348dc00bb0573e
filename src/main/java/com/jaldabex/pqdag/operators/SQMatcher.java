package com.jaldabex.pqdag.operators;

import com.jaldabex.pqdag.Spatial.Filters.BinaryFilterSecond;
import com.jaldabex.pqdag.Spatial.Filters.WithinBinaryFilterSecond;
import com.jaldabex.pqdag.buffers.DataStarBuffer;
import com.jaldabex.pqdag.buffers.EdgesWriterBuffer;
import com.jaldabex.pqdag.buffers.MappingBuffer;
import com.jaldabex.pqdag.buffers.ProcessingBuffer;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.QueryNodeEdge;
import com.jaldabex.pqdag.query.StarQuery;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.DataStar;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.LatticeNode;
import com.jaldabex.pqdag.structs.Pair;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Class : SQMatcher
 * It allows to perform star query levels in star queries execution plan.
 */
public class SQMatcher {

    StarQuery starQuery;
    private ProcessingBuffer outBuffer; // output buffer
    private ProcessingBuffer inBuffer;

    private DataStarBuffer tsBuffer; // Ts buffer

    private DataExtractor Ts;
    int id;							//id of the SQ in the SQ-DAG list
    private Query query;			//the whole query that we are executing
    private ExecutionPlan plan;		//the execution plan
    /**
     * Holds ids of output hyperedges that failed a binary filter. They are deleted only in
     * filterNoValidHyperEdges, so buffers are not changed while being iterated.
     */
    private TreeSet<Integer> hyperEdgesToDelete;
    private DataBase dataBase;
    private TreeMap<Integer, TreeSet<Integer>> levelStringRestrected;
    private ArrayList<BinaryFilterSecond> binaryFilters = new ArrayList<>();

    private MappingGenerator mGenerator;
    private TreeMap<Integer, TreeSet<DataStar>> logHyperEdges;

    /**
     * Registers itself with the extractor, which keeps the reference.
     */
    public SQMatcher(int id, ProcessingBuffer inBuffer, ProcessingBuffer outBuffer, DataExtractor TripleStore,
            DataStarBuffer tsBuffer, Query query, ExecutionPlan plan, DataBase dataBase) {
        this.id = id;
        setInBuffer(inBuffer);
        setOutBuffer(outBuffer);
        setTsBuffer(tsBuffer);
        this.query = query;
        this.plan = plan;
        this.starQuery = this.plan.getStarQueriesLevels().get(id);
        this.hyperEdgesToDelete = new TreeSet<>();
        Ts = TripleStore;
        Ts.setSQProcessor(this);
        this.dataBase = dataBase;
        this.levelStringRestrected = new TreeMap<>();
        extract_StringsLevels(this.plan, this.levelStringRestrected);
        this.mGenerator = new MappingGenerator();
    }

    public SQMatcher(int id, Query query, ExecutionPlan plan) {
        this.id = id;
        this.query = query;
        this.plan = plan;
        this.starQuery = this.plan.getStarQueriesLevels().get(id);
        this.levelStringRestrected = new TreeMap<>();
        extract_StringsLevels(this.plan, this.levelStringRestrected);
        // Only this constructor registers a binary filter. With the other constructor,
        // runBinaryFilters does nothing.
        binaryFilters.add(new WithinBinaryFilterSecond("?GeoA", "?GeoB"));
    }

    public int run() {
        /**
         * Instantiate all the (const,Arc) and if a const = ?X ==> store
         * it then every time I have a GD I instantiate this variables by
         * the corresponding values.
         */

        /**
         * Return Values:
         *  0 ==> SQ run out of mem.
         *  1 ==> SQ did not instantiate all its outputs.
         *  2 ==> SQ done.
         */
        int res = 0;

        // Level 0 reads data stars straight from tsBuffer. A variable head is matched star by
        // star, while a constant head consumes one star per call.
        if (id == 0) {
            if (this.plan.getVariables().containsKey(this.starQuery.getHead())) {
                if (this.starQuery.isOut()) {
                    TreeMap<Integer, TreeSet<String>> not_yet_Instantiated = Generate_Out_Not_Yet_Instantiated();
                    res = find_Var_Mappings(not_yet_Instantiated, this.starQuery.getHead());
                } else {
                    TreeMap<Integer, TreeSet<String>> not_yet_Instantiated = Generate_In_Not_Yet_Instantiated(this.starQuery, 0);
                    res = find_Var_Mappings(not_yet_Instantiated, this.starQuery.getHead());
                }
            } else {
                if (this.starQuery.isOut()) {
                    System.out.println("*-*-*-*-*-* head is const");
                    TreeMap<Integer, TreeSet<String>> edges = Generate_Out_Not_Yet_Instantiated();
                    res = instantiate_First_Constant(edges, this.id);
                } else {
                    System.out.println("*-*-*-*-*-* head is const and in()");
                    TreeMap<Integer, TreeSet<String>> edges = Generate_In_Not_Yet_Instantiated(this.starQuery, 0);
                    res = instantiate_First_Constant(edges, this.id);
                }
            }
        }
        else {
            // level > 0
            if (this.starQuery.isOut()) {
                TreeMap<Integer, TreeSet<String>> Qedges = Generate_Out_Not_Yet_Instantiated();
                res = instantiate_Constant(Qedges, this.id);
            } else {
                TreeMap<Integer, TreeSet<String>> Qedges = Generate_In_Not_Yet_Instantiated(this.starQuery, this.id);
                res = instantiate_Constant(Qedges, this.id);
            }
        }

        // Run dictionary extractor after each sq
        this.Ts.runLocalDicoExtractor();
        // run filters
        runBinaryFilters();
        if (this.outBuffer instanceof EdgesWriterBuffer) // the last level: every value of the rows is known
            this.query.runBinaryFilters((EdgesWriterBuffer) this.outBuffer, this);

        // While the output is full, this is not the last level, and the output cannot be processed
        // yet, the level runs again. Each pass repeats extraction and filtering.
        if (res == 0 && this.id < this.plan.getNbStarQueries() - 1 && !this.outBuffer.is_Processable()) {
            this.run();
        }

        // In the final SQ all the remaining string needs are to be extracted from the
        // Triple Store
        if (this.id == this.plan.getNbStarQueries() - 1) {
            addStringNeedsToTripleStore();
            this.Ts.runGlobalDicoExtractor();
        }
        // Runs after the filters, so edges they marked in this call are removed.
        filterNoValidHyperEdges();
        return res;
    }

    /**
     * record string needed levels
     * @param stringLevels
     */
    private void extract_StringsLevels(final ExecutionPlan executionPlan, TreeMap<Integer, TreeSet<Integer>> stringLevels) {
        // Levels with no string restriction are left out, so lookups for them return null.
        for (int i = 0; i < executionPlan.getNbStarQueries(); i++) {
            if (executionPlan.levelIsStringRestrained(i) != null) {
                stringLevels.put(i, executionPlan.levelIsStringRestrained(i));
            }
        }
    }

    // returns the mapping of var found in the hyperEdge at the var's level
    // level: the level of the current hyperEdge in the EP
    /**
     * Get mapping of an object
     * @param var : the node's label
     * @param he : the hyperedge containing the nodes mapping
     * @param level : level in the exec. plan
     * @return : the mapping of the node object of the hyperedge in the background store of the SQ-level mapped with the hyperedge
     */
    public GradeasID get_node_mapping(String var, HyperEdge he, int level) {
        // findLevelHyperEdge gives the (level, position) of var. From level 3 with var at (1,2),
        // two predecessor steps reach level 1 and position 2 is returned. The result is null if
        // the chain ends first.
        HyperEdge tmpEdge = he;
        Pair<Integer, Integer> neededlevel = this.plan.findLevelHyperEdge(var);
        /**
         * 1. from where to where do we search?? Based on the level of the var
         * (neededlevel) and the current level ==> to = number of hyperedges needed
         * from = current level
         * 2. search for the preedeccor for the number of edges above
         * 3. then get the value of the mape based on the level of the var
         */
        for (int i = level; i > neededlevel.getT(); i--) {
            if (tmpEdge != null)
                tmpEdge = tmpEdge.getPredecessor();
        }
        return tmpEdge != null ? tmpEdge.getMappings().get(neededlevel.getU()) : null;
    }

    /**
     * Generate out edges of a SQ
     * @param HEdge : hyperedge to generate instanciated objects for
     * @param sq : the starquery that we want to get instantiated objects for
     * @param level 
     * @return : Instantiated arcs for the SQ
     */
    public TreeMap<Integer, TreeSet<String>> Generate_Out_Instantiated(HyperEdge HEdge, StarQuery sq, int level) {
        TreeMap<Integer, TreeSet<String>> res = new TreeMap<Integer, TreeSet<String>>();
        
        // A variable bound at an earlier level takes its mapping from HEdge's chain at level - 1,
        // and a constant keeps its label. A variable bound at this level or later is skipped. With
        // level 0 no variable qualifies, so HEdge may be null.
        for (QueryNodeEdge qn : sq.getEdges()) {
            if (plan.getVariables().containsKey(qn.getNodeLabel()) && plan.getVariables().get(qn.getNodeLabel()).getU().getT() < level) {
                if (res.containsKey(qn.getEdgeLabel())) {
                    res.get(qn.getEdgeLabel()).add(get_node_mapping(qn.getNodeLabel(), HEdge, level-1).getValue());				
                } else {				
                    TreeSet<String> scndNodes = new TreeSet<String>();
                    scndNodes.add(get_node_mapping(qn.getNodeLabel(), HEdge, level-1).getValue());
                    res.put(qn.getEdgeLabel(), scndNodes);
                }
            } else {
                if (!plan.getVariables().containsKey(qn.getNodeLabel())) {
                    if (res.containsKey(qn.getEdgeLabel())) {
                        res.get(qn.getEdgeLabel()).add(qn.getNodeLabel());				
                    } else {				
                        TreeSet<String> scndNodes = new TreeSet<String>();
                        scndNodes.add(qn.getNodeLabel());
                        res.put(qn.getEdgeLabel(), scndNodes);
                    }
                }			
            }
        }		
        return res;
    }

    /**
     * Generate in edges of a SQ
     * @param HEdge : hyperedge to generate instanciated objects for
     * @param sq : the starquery that we want to get instantiated objects for
     * @param level 
     * @return : Instantiated arcs for the SQ
     */
    public TreeMap<Integer, TreeSet<String>> Generate_In_Instantiated(HyperEdge HEdge, StarQuery sq, int level) {
        TreeMap<Integer, TreeSet<String>> res = new TreeMap<Integer, TreeSet<String>>();
        for (QueryNodeEdge qn : sq.getEdges()) {
            // check if the second node is a variable and the level to check < current level
            if (this.plan.getVariables().containsKey(qn.getNodeLabel()) &&
                    this.plan.getVariables().get(qn.getNodeLabel()).getU().getT() < level) {
                if (res.containsKey(qn.getEdgeLabel())) {
                    res.get(qn.getEdgeLabel()).add(get_node_mapping(qn.getNodeLabel(), HEdge, level - 1).getValue());
                }
                else {
                    TreeSet<String> scndNodes = new TreeSet<String>();
                    scndNodes.add(get_node_mapping(qn.getNodeLabel(), HEdge, level - 1).getValue());
                    res.put(qn.getEdgeLabel(), scndNodes);
                }
            } else if (!this.plan.getVariables().containsKey(qn.getNodeLabel())) {
                if (res.containsKey(qn.getEdgeLabel())) {
                    res.get(qn.getEdgeLabel()).add(qn.getNodeLabel());
                } else {
                    TreeSet<String> scndNodes = new TreeSet<String>();
                    scndNodes.add(qn.getNodeLabel());
                    res.put(qn.getEdgeLabel(), scndNodes);
                }
            }
        }

        return res;
    }

    // return arcs not yet instantiated
    /**
     * Generate the list of out arcs that may be labeled by variables
     * @return the variable labels grouped by arc label
     */
    public TreeMap<Integer, TreeSet<String>> Generate_Out_Not_Yet_Instantiated() {
        // Keeps only variables bound at this level or later, which are exactly the variables
        // Generate_Out_Instantiated leaves out.
        TreeMap<Integer, TreeSet<String>> res = new TreeMap<Integer, TreeSet<String>>();
        for (QueryNodeEdge qn : starQuery.getEdges()) {
            if (plan.getVariables().containsKey(qn.getNodeLabel()) && plan.getVariables().get(qn.getNodeLabel()).getU().getT() >= id) {
                if (res.containsKey(qn.getEdgeLabel())) {
                    res.get(qn.getEdgeLabel()).add(qn.getNodeLabel());				
                } else {				
                    TreeSet<String> nodes = new TreeSet<String>();
                    nodes.add(qn.getNodeLabel());
                    res.put(qn.getEdgeLabel(), nodes);
                }
            }
        }
        return res;
    }

    // return arcs not yet instantiated
    /**
     * Generate the list of in arcs that may be labeled by variables
     * @param sq : the starquery whose head's in arcs are examined
     * @param level : minimal level of the variables to keep
     * @return the variable labels grouped by arc label
     */
    public TreeMap<Integer, TreeSet<String>> Generate_In_Not_Yet_Instantiated(StarQuery sq, int level) {

        TreeMap<Integer, TreeSet<String>> res = new TreeMap<>();

        // Arcs come from the query's in-index of the head, keyed by arc label. Only variables are
        // collected, never constants.
        Iterator<Map.Entry<Integer, ArrayList<Pair<String, Integer>>>> it = query.getInIndex().get(sq.getHead()).entrySet()
                .iterator();

        // where var level >= this.level
        while (it.hasNext()) {

            Map.Entry<Integer, ArrayList<Pair<String, Integer>>> en = it.next();

            for (Pair<String, Integer> node : en.getValue()) {
                if (this.plan.getVariables().containsKey(node.getT()) &&
                        this.plan.getVariables().get(node.getT()).getU().getT() >= level) {
                    if (res.containsKey(en.getKey())) {
                        res.get(en.getKey()).add(node.getT());
                    } else {
                        TreeSet<String> nodes = new TreeSet<>();
                        nodes.add(node.getT());
                        res.put(en.getKey(), nodes);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Generate the possible combination of output related to the arcs mapping of a star query
     * @param dataNodes : instantiation of the star query arcs that are not related to variables
     * @return a list of possible mappings for var
     */
    public ArrayList<ArrayList<GradeasID>> get_arc_mappings(TreeSet<GradeasID> dataNodes, TreeSet<String> arcNodes,
            char ArcDomain) {
        // Works on a clone, so removing matched constants leaves the data star unchanged.
        TreeSet<GradeasID> dataNodesTmp = null;
        if (dataNodes != null) {
            dataNodesTmp = (TreeSet<GradeasID>) dataNodes.clone();
        }

        Iterator<String> it = arcNodes.iterator();

        // instantiate all the parameters first and then go with variables
        ArrayList<String> TMParcNodes = new ArrayList<>();
        // A star without this arc cannot match.
        if (dataNodesTmp == null) {
            return null;
        }
        // Each constant must appear among the arc's nodes and is removed; a missing one rejects
        // the star. Query constants are looked up through getConsts, and other labels are built as
        // a GradeasID with ArcDomain. For arc nodes {?x, c} and data nodes {c, d, e}, c is removed
        // and ?x is mapped over {d, e}.
        while (it.hasNext()) {
            String en = it.next();
            if (en.startsWith("?"))
                TMParcNodes.add(en);
            else {
                if (this.query.getCstsStars().containsKey(en)) {
                    if (dataNodesTmp.contains(query.getConsts().get(en))) {
                        dataNodesTmp.remove(query.getConsts().get(en));
                    } else
                        return null;
                } else {
                    if (dataNodesTmp.contains(new GradeasID(en,0,0,ArcDomain))) {
                        dataNodesTmp.remove(new GradeasID(en,0,0,ArcDomain));
                    } else
                        return null;
                }

            }

        }

        // Fewer remaining nodes than variables cannot match.
        if(TMParcNodes.size() > dataNodesTmp.size()){
            return null;
        }

        ArrayList<ArrayList<GradeasID>> finalResults = this.mGenerator.getMappings(dataNodesTmp, TMParcNodes, this.query);

        // An arc with variables but no mapping rejects the star. With no variables, the result
        // stands as returned.
        if (TMParcNodes.size() > 0) {
            if (finalResults.isEmpty())
                return null;
        }

        return finalResults;
    }

    /**
     * Find the mappings when we had a variable in SG1
     * @param edgeLabels : Vars to be mapped in SG2 corresponding to those in SG1+their max level in SG1
     * @param var : the variable heading the star query
     * @return 0 when the out buffer is full, 1 otherwise
     */
    public int find_Var_Mappings(TreeMap<Integer, TreeSet<String>> edgeLabels, String var) {
        // At level 0 with HEdge null, only constant arcs come back, and Verify_instanciated_arcs
        // checks them per star.
        TreeMap<Integer, TreeSet<String>> instantiated_arcs = null;
        if (this.starQuery.isOut()) {
            instantiated_arcs = Generate_Out_Instantiated(null, this.starQuery, 0);
        } else {
            instantiated_arcs = Generate_In_Instantiated(null, this.starQuery, 0);
        }
        ArrayList<HyperEdge> res = new ArrayList<>();
        ArrayList<ArrayList<GradeasID>> tmpEdge = new ArrayList<>();
        ArrayList<ArrayList<GradeasID>> tmpDataStar; // data star
        ArrayList<ArrayList<GradeasID>> tmpNewDataStar;

        TreeSet<Integer> ls = this.plan.levelIsRegexRestrined(this.id);
        this.plan.levelIsStringRestrained(this.id);

        // current data star
        DataStar d;
        /**
         * For each data star, instantiate it with the query constants
         */
        while (this.getOutBuffer().can_Add() && !this.getTsBuffer().isEmpty()) {
            d = this.getTsBuffer().getFirstElement().getU();
            d.setSource_SG( this.getTsBuffer().getFirstElement().getT());
            // Stars lacking a required constant are dropped without output.
            if (!Verify_instanciated_arcs(d, instantiated_arcs)) {
                this.getTsBuffer().removeFirstElement();
                continue;

            } else {
                res.clear();
                System.currentTimeMillis();
                tmpDataStar = new ArrayList<>();

                Iterator<Map.Entry<Integer, TreeSet<String>>> it = edgeLabels.entrySet().iterator();

                // With no variable arcs, each star gives one row holding only its head. add(index,
                // ...) on an empty list needs the head's position to be 0.
                if ((edgeLabels.isEmpty()) && var != null) {
                    ArrayList<GradeasID> gidArray = new ArrayList<>();
                    gidArray.add(this.plan.findLevelHyperEdge(var).getU(), d.head);
                    tmpDataStar.add(gidArray);
                }

                while (it.hasNext()) {
                    Map.Entry<Integer, TreeSet<String>> en = it.next();
                    if (tmpEdge != null) {
                        tmpEdge.clear();
                    }
                    if (this.starQuery.isOut()) {
                        tmpEdge = get_arc_mappings(d.arcs.get(en.getKey()), en.getValue(),
                                this.query.getArcRange(en.getKey()));
                    } else {
                        tmpEdge = get_arc_mappings(d.arcs.get(en.getKey()), en.getValue(),
                                this.query.getArcDomain(en.getKey()));
                    }
                    // One arc without mappings discards the whole star.
                    if (tmpEdge == null) {
                        tmpDataStar.clear();
                        break;
                    }
                    if (tmpDataStar.size() == 0) {
                        for (ArrayList<GradeasID> m : tmpEdge) {
                            if (var != null)
                                m.add(this.plan.findLevelHyperEdge(var).getU(), d.head);
                            tmpDataStar.add(m);
                        }
                    } else {
                        // Takes the cross product of the rows so far with this arc's mappings: 2
                        // rows and 3 mappings give 6 rows.
                        tmpNewDataStar = new ArrayList<>();
                        for (Object i : tmpDataStar) {
                            for (Object j : tmpEdge) {
                                ArrayList<GradeasID> l = (ArrayList<GradeasID>) ((ArrayList<GradeasID>) i)
                                        .clone();
                                l.addAll((ArrayList<GradeasID>) j);
                                tmpNewDataStar.add(l);
                            }
                        }
                        tmpDataStar = (ArrayList<ArrayList<GradeasID>>) tmpNewDataStar.clone();
                    }
                }

                for (ArrayList<GradeasID> tmps : tmpDataStar) {
                    HyperEdge hd = new HyperEdge();
                    hd.setMappings(tmps);
                    // The segment is read here, before the star is removed below.
                    hd.setSg(this.getTsBuffer().getFirstElement().getT());
                    res.add(hd);

                }
                // remove the first element
                this.getTsBuffer().removeFirstElement();
                if (ls != null) {
                    addStringNeedsToTripleStore(res, ls, d.getSource_SG());
                }
                this.getOutBuffer().addAll(null, res);
            }

        }

        // 0 means the output is full, and 1 means the input stars ran out with room left.
        if (!this.getOutBuffer().can_Add()){
            return 0;
        }
        else {
            return 1;
        }
    }

    private boolean Verify_instanciated_arcs(DataStar d,
            TreeMap<Integer, TreeSet<String>> instantiated_arcs) {
        if (d == null) {
            return false;
        }
        // A null map accepts every star. Otherwise, every constant of every listed arc must be
        // among the star's nodes for that arc.
        if( instantiated_arcs != null) {
            for (Entry<Integer,TreeSet<String>> x : instantiated_arcs.entrySet()) {
                if (!d.arcs.containsKey(x.getKey())) return false;
                for (String y : x.getValue()) {
                        GradeasID id = query.getConsts().get(y);
                        if (!d.arcs.get(x.getKey()).contains(id)) {
                            return false;
                        }
                }
            }
        }
        return true;
    }

    /**
     * @return the tsBuffer
     */
    public DataStarBuffer getTsBuffer() {
        return tsBuffer;
    }

    /**
     * @param tsBuffer the tsBuffer to set
     */
    public void setTsBuffer(DataStarBuffer tsBuffer) {
        this.tsBuffer = tsBuffer;
    }

    /**
     * Find the mapping of the different nodes of a SQ
     * @param d : the data star and its source segment
     * @param edgeLabels : the query nodes to map, grouped by arc label
     * @return a list of hyperedges 
     */
    public ArrayList<HyperEdge> find_Mappings(Query q, Pair<Integer, DataStar> d, TreeMap<Integer, TreeSet<String>> edgeLabels) {
        // Uses the same cross product as find_Var_Mappings, but one failing arc returns null.
        // Every hyperedge gets d's segment.
        ArrayList<HyperEdge> res = new ArrayList<HyperEdge>();
        ArrayList<ArrayList<GradeasID>> tmpEdge = new ArrayList<ArrayList<GradeasID>>();
        ArrayList<ArrayList<GradeasID>> tmpSet2 = new ArrayList<ArrayList<GradeasID>>();
        ArrayList<ArrayList<GradeasID>> tmpSet3 = new ArrayList<ArrayList<GradeasID>>();
        Iterator<Entry<Integer,TreeSet<String>>> it = edgeLabels.entrySet().iterator();
        while (it.hasNext()) {
            Entry<Integer,TreeSet<String>> en = it.next(); 
            if (tmpEdge!=null) tmpEdge.clear();
            if (starQuery.isOut()) {
                tmpEdge = get_arc_mappings(d.getU().arcs.get(en.getKey()), en.getValue(), query.getArcRange(en.getKey()));
            } else {
                tmpEdge = get_arc_mappings(d.getU().arcs.get(en.getKey()), en.getValue(), query.getArcDomain(en.getKey()));
            }
            if (tmpEdge == null) return null;
            if (tmpSet2.size() == 0) {
                tmpSet2.addAll(tmpEdge);
            }
            else {
                tmpSet3.clear();
                for (ArrayList<GradeasID> i : tmpSet2) {				
                    for (ArrayList<GradeasID> j : tmpEdge) {
                        ArrayList<GradeasID> l = (ArrayList<GradeasID>) i.clone();
                        l.addAll(j);
                        tmpSet3.add(l);
                    }
                }
                tmpSet2 = (ArrayList<ArrayList<GradeasID>>) tmpSet3.clone();
            }
        }
        for (ArrayList<GradeasID> tmps : tmpSet2) {
            HyperEdge hd = new HyperEdge();
            hd.setSg(d.getT());
            hd.setMappings(tmps);
            res.add(hd);
        }
        return res;
    }

    /**
     * (?X,a1)(?X,a2)(?X, const)(?X,a3) => instantiate with var
     * (const, a1)(const, a2)(const, const2)(const, a3) => instantiate with constant
     * Resouce => dicoID
     */

    public int instantiate_First_Constant(TreeMap<Integer, TreeSet<String>> Not_Yet_instanciated_Edges,
            int level) {

        // Handles only the first star per call. Returns 2 when no star is left or space remains, 0
        // when the output is full, and -1 when the star does not match.
        Pair<Integer, DataStar> Sg_d = this.tsBuffer.getFirstElement();
        if (Sg_d == null)
            return 2;
        DataStar d = this.getTsBuffer().getFirstElement().getU();
        d.setSource_SG(this.getTsBuffer().getFirstElement().getT()); 
        TreeMap<Integer, TreeSet<String>> nodes = Generate_Out_Instantiated(null, this.starQuery, level);
        TreeSet<Integer> ls = this.plan.levelIsRegexRestrined(this.id);

        // Merges the variable arcs into the constant arcs of the same label.
        for (Map.Entry<Integer, TreeSet<String>> en : Not_Yet_instanciated_Edges.entrySet()) {
            if (nodes.containsKey(en.getKey())) {
                for (Object x : en.getValue())
                    nodes.get(en.getKey()).add((String) x);
            } else
                nodes.put(en.getKey(), en.getValue());
        }

        ArrayList<HyperEdge> res = find_Mappings(this.query, Sg_d, nodes);
        // The star is removed even when it does not match.
        this.tsBuffer.removeFirstElement();
        if (res == null) {
            return -1;
        } else {
            this.getOutBuffer().addAll(null, res);
            if (ls != null) {
                addStringNeedsToTripleStore(res, ls, Sg_d.getU().getSource_SG());
            }

            if (this.getOutBuffer().can_Add()) {
                return 2;
            } else{
                return 0;
            }
        }

    }

    /**
     * Add all the missing hyperEdges to the Triple Store to be able then
     * to extract their strings!!!
     */
    private void addStringNeedsToTripleStore() {

        // Walks each pending edge from the last level down through its predecessors, registering
        // the string-restricted positions of every level with the global encoder.
        for (HyperEdge he : this.outBuffer.getPendingEdges()) {
            HyperEdge htmp = he;
            for (int i = this.plan.getNbStarQueries() - 1; i > -1; i--) {
                if (this.levelStringRestrected.get(i) != null) {
                    TreeSet<Integer> nodes = this.levelStringRestrected.get(i);
                    for (Integer x : nodes) {
                        Ts.add_Global_to_dico_encoder(htmp.getSg(), htmp.getMappings().get(x), x, htmp);
                    }
                }
                htmp = htmp.getPredecessor();
            }
        }
    }

    private void addStringNeedsToTripleStore(ArrayList<HyperEdge> res, TreeSet<Integer> ls, Integer sg) {

        // Positions of variables under a spatial filter go to the spatial encoder, and the rest go
        // to the dictionary encoder.
        if (this.query.existSpatialFilterOnStarQuery(this.starQuery)) {
            for (HyperEdge he : res) {
                for (Integer pos : ls) {
                    if (this.query.existSpatialFilterOnVar(this.plan.getVarFromIds(this.id, pos)))
                        Ts.add_local_to_spatial_encoder(sg, he.getMappings().get(pos), pos, he.getId());
                    else
                        Ts.add_local_to_dico_encoder(sg, he.getMappings().get(pos), pos, he.getId());
                }
            }
        } else {
            for (HyperEdge he : res) {
                for (Integer pos : ls) {

                    Ts.add_local_to_dico_encoder(sg, he.getMappings().get(pos), pos, he.getId());

                }
            }

        }

    }

    /**
     * Handle the variables in the input SG and find their instantiations by calling the function find_Mappings()
     * @param Not_Yet_instanciated_Edges : arcs labeled by variables not yet instantiated
     * @param level : level in the exec. plan
     * @return a status code
     */
    public int instantiate_Constant(TreeMap<Integer, TreeSet<String>> Not_Yet_instanciated_Edges, int level) {
        ArrayList<HyperEdge> res;
         TreeSet<Integer> ls  = plan.levelIsRegexRestrined(id);
        // Joins each star with input hyperedges of the same segment and head. The star stays at
        // the front while the input still holds such edges, so it can join with several.
        while (!this.inBuffer.isEmpty() && this.outBuffer.can_Add() && !this.tsBuffer.isEmpty()) {
            Pair<Integer,DataStar> sg_ds = tsBuffer.getFirstElement();		
            DataStar d = this.getTsBuffer().getFirstElement().getU();
            d.setSource_SG(this.getTsBuffer().getFirstElement().getT());
            if (sg_ds == null) return 1;
            Pair<Integer, Pair<GradeasID, HyperEdge>> edge = this.getInBuffer().getNextElement(sg_ds.getT(), sg_ds.getU().getHead());
            // With no input edge for this star's segment and head, the star is dropped.
            if (edge == null) {
                this.tsBuffer.removeFirstElement();
                continue;
            }

            // Collects constants plus variables bound at earlier levels along this input edge,
            // then merges in this level's variables.
            TreeMap<Integer, TreeSet<String>> nodes = Generate_Out_Instantiated(edge.getU().getU(),starQuery, level);

            for (Entry<Integer, TreeSet<String>> en :  Not_Yet_instanciated_Edges.entrySet()) {
                    if (nodes.containsKey(en.getKey())) {
                        nodes.get(en.getKey()).addAll(en.getValue());
                    } else {
                        nodes.put(en.getKey(), en.getValue());
                    }
            }
            res = find_Mappings(query,sg_ds,nodes);
            if (res != null) {
                // Results are passed along with the input edge they extend.
                this.outBuffer.addAll(edge.getU().getU(),res);
                if (ls != null) {
                    addStringNeedsToTripleStore(res,ls, sg_ds.getU().getSource_SG());
                }
            }
            if (!this.inBuffer.contains(sg_ds.getT(), sg_ds.getU().getHead())) {
                this.tsBuffer.removeFirstElement();
            }
        }
        // Returns 2 when the input is drained, 1 when room remains, and 0 when the output is full.
        if (this.getInBuffer().isEmpty()) return 2;
        else
            if (this.getOutBuffer().can_Add()) return 1; else return 0; 
    }

    /**
     * @return the inBuffer
     */
    public ProcessingBuffer getInBuffer() {
        return inBuffer;
    }

    /**
     * @return the outBuffer
     */
    public ProcessingBuffer getOutBuffer() {
        return outBuffer;
    }

    /**
     * @param outBuffer the outBuffer to set
     */
    public void setOutBuffer(ProcessingBuffer outBuffer) {
        this.outBuffer = outBuffer;
    }

    public void setInBuffer(ProcessingBuffer inBuffer) {
        this.inBuffer = inBuffer;
    }

    /**
     * Add an hyperedge to a list
     * @param hyperEdge
     */
    public void addHyperEdgeToDelete(Integer hyperEdge) {
        this.hyperEdgesToDelete.add(hyperEdge);
    }

    public StarQuery getStarQuery() {
        return this.starQuery;
    }

    public void setStarQuery(StarQuery starQuery) {
        this.starQuery = starQuery;
    }

    //------------------------------Filter the non valid hyperEdges-------------------------------------
    public void filterNoValidHyperEdges() {
        // Before the last level, the edge's (segment, GradeasID) entry is also removed from the
        // output buffer's store, and ids no longer in the buffer are skipped. At the last level
        // only the edge is deleted.
        if (this.id < this.plan.getNbStarQueries() - 1) {
            for (Integer id : this.hyperEdgesToDelete) {
                Pair<Integer, GradeasID> pair = this.outBuffer.getHyperEdges().get(id);
                if (pair == null)
                    continue;
                this.outBuffer.deleteHyperEdge(id);
                DataExtractor store = this.outBuffer.getStore();
                store.removeId(pair.getT(), pair.getU());
               
            }

        } else if (this.id == this.plan.getNbStarQueries() - 1) {
            for (Integer id : this.hyperEdgesToDelete) {
                this.outBuffer.deleteHyperEdge(id);
            }
        }

        // Cleared so marks do not carry into the next run.
        this.hyperEdgesToDelete.clear();
    }

    /**
     * get Segments that satifay a star Query
     */
    public Integer[] getSegmentsSatifyingSQ() {

        ArrayList<Integer> iResult = new ArrayList<Integer>();
        ArrayList<LatticeNode> oResult = null;

        // Out stars use the forward lattice and in stars the backward one. A segment listed by
        // several satisfying nodes appears once per node.
        if (this.starQuery.isOut()) {
            BitSet bits = this.starQuery.getPredicatesSignature();
            oResult = this.dataBase.getfLattice().satisfying(bits);
        } else {
            BitSet bits = this.starQuery.getPredicatesSignature();
            oResult = this.dataBase.getbLattice().satisfying(bits);
        }

        for (LatticeNode x : oResult) {
            iResult.addAll(x.getSegments());
        }

        return iResult.toArray(new Integer[iResult.size()]);

    }

    private void runBinaryFilters() {
        for (BinaryFilterSecond binaryFilter : this.binaryFilters) {
            String firstVar = binaryFilter.getVar1();
            String secondVar = binaryFilter.getVar2();
            System.out.println("the var 1 is : " + firstVar);
            System.out.println("the var 2 is : " + secondVar);
            Pair<Integer, Integer> var1_coordenates = this.plan.findLevelHyperEdge(firstVar);
            Pair<Integer, Integer> var2_coordenates = this.plan.findLevelHyperEdge(secondVar);
            
            // A filter is skipped until both of its variables are bound at or below this level.
            if (this.id < Math.max(var1_coordenates.getT(), var2_coordenates.getT())) {
                continue;
            }

            if (this.id == this.plan.getNbStarQueries() - 1) {
                // The last level's output is an EdgesWriterBuffer. Earlier levels use
                // MappingBuffers keyed by segment, then head.
                for (HyperEdge currentEdge : (EdgesWriterBuffer)this.outBuffer) {
                    Pair<String, String> vals = this.extractValuesFromHyperEdge(currentEdge, var1_coordenates,
                            var2_coordenates);
                    binaryFilter.isfilterValid(vals.getT(), vals.getU());
                }
            } else {
                for (Map.Entry<Integer, TreeMap<GradeasID, TreeSet<HyperEdge>>> segmentEntry : ((MappingBuffer)this.outBuffer).entrySet()) {
                    TreeMap<GradeasID, TreeSet<HyperEdge>> segment = segmentEntry.getValue();
                    for (Map.Entry<GradeasID, TreeSet<HyperEdge>> headEntry : segment.entrySet()) {
                        TreeSet<HyperEdge> headEdges = headEntry.getValue();
                        for (HyperEdge currentEdge : headEdges) {
                           
                            Pair<String, String> vals = this.extractValuesFromHyperEdge(currentEdge, var1_coordenates,
                                    var2_coordenates);
                            if(!binaryFilter.isfilterValid(vals.getT(), vals.getU())){
                                // Only marked here. Deletion waits for filterNoValidHyperEdges so
                                // the buffer is not changed during iteration.
                                this.addHyperEdgeToDelete(currentEdge.getId());
                            }
                        }
                    }
                }
            }
        }
    }

    private Pair<String, String> extractValuesFromHyperEdge(HyperEdge current_edge,
            Pair<Integer, Integer> var1Coordinates,
            Pair<Integer, Integer> var2Coordinates) {

        int current_level = this.id;
        String val1 = "";
        String val2 = "";
        // Steps down from this level to the lower of the two variable levels, reading each value
        // at its own level. With this level at 3, var1 at (2,1) and var2 at (0,3), val1 comes from
        // the level 2 edge at position 1 and val2 from the level 0 edge at position 3. A value
        // stays empty if the chain ends first.
        while (current_level >= Math.min(var1Coordinates.getT(), var2Coordinates.getT())
                && current_edge != null) {
            if (current_level == var1Coordinates.getT()) {
                int mapping1_index = var1Coordinates.getU();
                val1 = current_edge.getMappings().get(mapping1_index).get_String_ID_Value();
            }
            if (current_level == var2Coordinates.getT()) {
                int mapping2_index = var2Coordinates.getU();
                val2 = current_edge.getMappings().get(mapping2_index).get_String_ID_Value();
            }
            current_level--;
            current_edge = current_edge.getPredecessor();
        }

        return new Pair<String, String>(val1, val2);
    }

    public Integer getId() {
        return this.id;
    }

}
