package com.jaldabex.pqdag.operators;

import com.jaldabex.pqdag.buffers.DataStarBuffer;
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
import com.jaldabex.pqdag.structs.MapNode;
import com.jaldabex.pqdag.structs.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Class : SQMatcher
 * It allows to perform star query levels in star queries execution plan.
 */
public class SQMatcher {
	StarQuery starQuery;			//The star query to handle in the current object
	private ProcessingBuffer outBuffer;
	private ProcessingBuffer inBuffer;
	private DataStarBuffer tsBuffer;
	DataStarExtractor Ts;
	int id;							//id of the SQ in the SQ-DAG list
	private Query query;			//the whole query that we are executing
	private ExecutionPlan plan;		//the execution plan
	private TreeSet<Integer> hyperEdgesToDelete;		//hyperedges to delete
	DataBase dataBase;				//the database on which we will work
	TreeMap<Integer, TreeSet<Integer>> levelStringRestrected;	

	public SQMatcher(int id, ProcessingBuffer inBuffer2, ProcessingBuffer outBuffer2, DataStarExtractor tripleStore2,
			DataStarBuffer tsBuffer2, Query query1, ExecutionPlan plan1, DataBase dataBase) {
		this.id = id;
		this.setInBuffer(inBuffer2);
		this.setOutBuffer(outBuffer2);
		this.setTsBuffer(tsBuffer2);
		this.query = query1;
		this.plan = plan1;		
		this.starQuery = (StarQuery) this.plan.getStarQueriesLevels().get(id);
		this.hyperEdgesToDelete = new TreeSet<Integer>();
		this.Ts = tripleStore2;
		this.Ts.setSQProcessor(this);
		this.dataBase = dataBase;
		levelStringRestrected = new TreeMap<Integer, TreeSet<Integer>>();
		extract_StringsLevels(plan,levelStringRestrected);
	}

	/**
	 * record string needed levels
	 * @param plan2
	 * @param levelStringRestrected2
	 */
	private void extract_StringsLevels(ExecutionPlan plan2, TreeMap<Integer, TreeSet<Integer>> levelStringRestrected2) {
		for (int i = 0; i < plan2.getNbStarQueries(); i++) {
			if (plan2.levelIsStringRestrained(i)!=null) 
				levelStringRestrected2.put(i, plan2.levelIsStringRestrained(i));
		}
		
	}

	public SQMatcher(int id, Query query1, ExecutionPlan plan1) {
		this.id = id;
		this.query = query1;
		this.plan = plan1;		
		this.starQuery = (StarQuery) this.plan.getStarQueriesLevels().get(id);
		levelStringRestrected = new TreeMap<Integer, TreeSet<Integer>>();
		extract_StringsLevels(plan,levelStringRestrected);
	}
 	
	public int run()
	{
		int outputCode = 0;
		if (id == 0) {
			if (plan.getVariables().containsKey(starQuery.getHead())) {
				if (starQuery.isOut()) {
					TreeMap<Integer, TreeSet<String>> not_yet_Instantiated = Generate_Out_Not_Yet_Instantiated();
					outputCode = find_Var_Mappings(not_yet_Instantiated, starQuery.getHead());
				} else {
					TreeMap<Integer, TreeSet<String>> not_yet_Instantiated = Generate_In_Not_Yet_Instantiated(starQuery, 0);
					outputCode = find_Var_Mappings(not_yet_Instantiated, starQuery.getHead());
				}
			} else {
				if (starQuery.isOut()) {
					TreeMap<Integer, TreeSet<String>> edges = Generate_Out_Not_Yet_Instantiated();
					outputCode = instantiate_First_Constant(edges, this.id);
				} else {
					TreeMap<Integer, TreeSet<String>> edges = Generate_In_Not_Yet_Instantiated(starQuery, 0);
					outputCode = instantiate_First_Constant(edges, this.id);
				}
				
			}
		} else {
			if (starQuery.isOut()) {
				TreeMap<Integer, TreeSet<String>> Qedges = Generate_Out_Not_Yet_Instantiated();
				outputCode = instantiate_Constant(Qedges, id);
			} else {
				TreeMap<Integer, TreeSet<String>> Qedges = Generate_In_Not_Yet_Instantiated(starQuery, id);
				outputCode = instantiate_Constant(Qedges, id);
			}
		}
		Ts.runLocalDicoExtractor();
		filterNoValidHyperEdges();
		if (outputCode == 0 && id < plan.getNbStarQueries()-1 && !outBuffer.is_Processable()) 
			run();
		if (id == plan.getNbStarQueries()-1) {
			addStringNeedsToTripleStore();
			Ts.runGlobalDicoExtractor();
		}
		return outputCode;
	}
	
	/**
	 * Get mapping of an object
	 * @param var : the node's label
	 * @param he : the hyperedge containing the nodes mapping
	 * @param level : level in the exec. plan
	 * @return : the mapping of the node object of the hyperedge in the background store of the SQ-level mapped with the hyperedge
	 */
	public GradeasID get_node_mapping (String var, HyperEdge he, int level) {
		HyperEdge tmpEdge = he;
		Pair<Integer, Integer> neededlevel = plan.findLevelHyperEdge(var);
		for (int i = level; i > neededlevel.getT(); i--) {
			if (tmpEdge != null) tmpEdge = tmpEdge.getPredecessor();
		}
		if (tmpEdge != null)
			return tmpEdge.getMappings().get(neededlevel.getU());
		else
			return null;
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
	 * Generate the list of out arcs that may be labeled by variables
	 * @return the variable labels grouped by arc label
	 */
	public TreeMap<Integer, TreeSet<String>> Generate_Out_Not_Yet_Instantiated() {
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
	
	/**
	 * Generate the list of in arcs that may be labeled by variables
	 * @param sq : the starquery whose head's in arcs are examined
	 * @param level : minimal level of the variables to keep
	 * @return the variable labels grouped by arc label
	 */
	public TreeMap<Integer, TreeSet<String>> Generate_In_Not_Yet_Instantiated(StarQuery sq, int level) {
		TreeMap<Integer, TreeSet<String>> res = new TreeMap<Integer, TreeSet<String>>();
		Iterator<Entry<Integer, ArrayList<Pair<String, Integer>>>> it = query.getInIndex().get(sq.getHead()).entrySet().iterator();
		while (it.hasNext()) {
			Entry<Integer, ArrayList<Pair<String, Integer>>> en = it.next();
			for (Pair<String, Integer> node : en.getValue()) {
				if (plan.getVariables().containsKey(node.getT()) && plan.getVariables().get(node.getT()).getU().getT() >= level) {
					if (res.containsKey(en.getKey())) {
						res.get(en.getKey()).add(node.getT());				
					} else {				
						TreeSet<String> nodes = new TreeSet<String>();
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
	 * @param query_nodes : arcs labeled by variables related to the SQ
	 * @return a list of possible mappings for var
	 */
	public ArrayList<ArrayList<GradeasID>> get_arc_mappings(TreeSet<GradeasID> dataNodes, TreeSet<String> query_nodes,  char ArcDomain) {
		TreeSet<GradeasID> dataNodesTmp = null;
		if (dataNodes!=null) dataNodesTmp = (TreeSet<GradeasID>) dataNodes.clone();
		ArrayList<ArrayList<GradeasID>> FinalResults = new ArrayList<ArrayList<GradeasID>>();
		Iterator<String> it = query_nodes.iterator();
		ArrayList<String> TMParcNodes = new ArrayList<String>();
		if (dataNodesTmp==null) return null;
		while (it.hasNext()) {
			String en = it.next();
			if (en.startsWith("?")) {
				TMParcNodes.add(en);
			} else {
				if (query.getCstsStars().containsKey(en) ) {
					if (dataNodesTmp.contains(query.getConsts().get(en))) {
						dataNodesTmp.remove(query.getConsts().get(en));				
					} else {
						return null;
					}
				} else {
					if (dataNodesTmp.contains(new GradeasID(en, 0, 0, ArcDomain))) {
						dataNodesTmp.remove(new GradeasID(en, 0, 0, ArcDomain));				
					} else {
						return null;
					}
				}
			}
		}
		if (TMParcNodes.size() > dataNodesTmp.size()) return null;
		ArrayList<GradeasID> mappings = new ArrayList<GradeasID>();
		new MapNode(mappings, dataNodesTmp, TMParcNodes, TMParcNodes.size(), FinalResults, query, TMParcNodes.size());
		if (TMParcNodes.size() > 0 && FinalResults.isEmpty()) return null;
		return FinalResults;
	}
	
	/**
	 * Find the mappings when we had a variable in SG1
	 * @param edgeLabels : Vars to be mapped in SG2 corresponding to those in SG1+their max level in SG1
	 * @param var : the variable heading the star query
	 * @return 0 when the out buffer is full, 1 otherwise
	 */
	public int find_Var_Mappings(TreeMap<Integer, TreeSet<String>> edgeLabels, String var) {
		TreeMap<Integer, TreeSet<String>> instantiated_arcs = null;
		if (starQuery.isOut()) {
			 instantiated_arcs = Generate_Out_Instantiated(null,starQuery, 0);
		} else {
			instantiated_arcs = Generate_In_Instantiated(null,starQuery, 0);
		}
		ArrayList<HyperEdge> res = new ArrayList<HyperEdge>();
		ArrayList<ArrayList<GradeasID>> tmpEdge = new ArrayList<ArrayList<GradeasID>>();
		ArrayList<ArrayList<GradeasID>> tmpDataStar = new ArrayList<ArrayList<GradeasID>>();
		ArrayList<ArrayList<GradeasID>> tmpNewDataStar = new ArrayList<ArrayList<GradeasID>>();

		 TreeSet<Integer> ls  = plan.levelIsRegexRestrined(id);
		 plan.levelIsStringRestrained(id); 
		while (this.getOutBuffer().can_Add()  && !this.getTsBuffer().isEmpty()) {
			DataStar d = this.getTsBuffer().getFirstElement().getU();
			d.setSource_SG(this.getTsBuffer().getFirstElement().getT());
			if (!Verify_instanciated_arcs(d,instantiated_arcs)) {
				this.getTsBuffer().removeFirstElement();
				continue;
			}
				res.clear();
				tmpDataStar.clear();
				Iterator<Entry<Integer, TreeSet<String>>> it = edgeLabels.entrySet().iterator();
				if (edgeLabels.isEmpty() && var != null) {
					ArrayList<GradeasID> gidArray = new ArrayList<GradeasID>();	
					gidArray.add(plan.findLevelHyperEdge(var).getU(),d.head);
					tmpDataStar.add(gidArray);
				} 
				while (it.hasNext()) {
					Entry<Integer, TreeSet<String>> en = it.next();
					if (tmpEdge != null) 
					tmpEdge.clear();
					if (starQuery.isOut()) {
						tmpEdge = get_arc_mappings(d.arcs.get(en.getKey()), en.getValue(), query.getArcRange(en.getKey()));
					} else {
						tmpEdge = get_arc_mappings(d.arcs.get(en.getKey()), en.getValue(), query.getArcDomain(en.getKey()));
					}
					if (tmpEdge == null) {
						tmpDataStar.clear();
						break;
					}
					if (tmpDataStar.size()==0) {
						for (ArrayList<GradeasID> m :tmpEdge) {
							if (var != null) {
								m.add(plan.findLevelHyperEdge(var).getU(), d.head);
							}
							tmpDataStar.add(m);
						}
						continue;
					} else { 
						tmpNewDataStar.clear();
						for (ArrayList<GradeasID> i : tmpDataStar) {
							for (ArrayList<GradeasID> j : tmpEdge) {
								ArrayList<GradeasID> l = (ArrayList<GradeasID>) i.clone();
								l.addAll(j);
								tmpNewDataStar.add(l);
							}
						}
						tmpDataStar = (ArrayList<ArrayList<GradeasID>>) tmpNewDataStar.clone();
					}
				}
				Integer sg = this.getTsBuffer().getFirstElement().getT();
				for (ArrayList<GradeasID> tmps : tmpDataStar) {
					HyperEdge hd = new HyperEdge();
					hd.setMappings(tmps);
					hd.setSg(sg);
					res.add(hd);
				}
			this.getTsBuffer().removeFirstElement();
			if (ls != null) {
				addStringNeedsToTripleStore(res,ls, d.getSource_SG());
			}
			this.getOutBuffer().addAll(null,res);
			
		}	
		if (this.getOutBuffer().can_Add()) return 1; else return 0;
	}

	private boolean Verify_instanciated_arcs(DataStar d,
			TreeMap<Integer, TreeSet<String>> instantiated_arcs) {
		if (d == null) {
			return false;
		}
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
	 * Handle the variables in the input SG and find their instantiations by calling the function find_Mappings()
	 * @param Not_Yet_instanciated_Edges : arcs labeled by variables not yet instantiated
	 * @param level : level in the exec. plan
	 * @return a status code
	 */
	public int instantiate_First_Constant(TreeMap<Integer, TreeSet<String>> Not_Yet_instanciated_Edges, int level) {
		ArrayList<HyperEdge> res;
		 TreeSet<Integer> ls  = plan.levelIsRegexRestrined(id);
		Pair<Integer,DataStar> Sg_d = this.tsBuffer.getFirstElement();
		if (Sg_d == null) return 2;
		DataStar d = this.getTsBuffer().getFirstElement().getU();
		d.setSource_SG(this.getTsBuffer().getFirstElement().getT());
		TreeMap<Integer, TreeSet<String>> nodes = Generate_Out_Instantiated(null, starQuery, level);
		for (Entry<Integer, TreeSet<String>> en :  Not_Yet_instanciated_Edges.entrySet()) {
			if (nodes.containsKey(en.getKey())) {
				nodes.get(en.getKey()).addAll(en.getValue());
			} else {
				nodes.put(en.getKey(), en.getValue());
			}
		}
		res = find_Mappings(query, Sg_d, nodes);
		this.tsBuffer.removeFirstElement();
		if (res == null) return -1;
		if (ls != null) {
			addStringNeedsToTripleStore(res,ls, Sg_d.getU().getSource_SG());
		}
		this.getOutBuffer().addAll(null,res);
		if (this.getOutBuffer().can_Add()) return 2; else return 0;
	}
	
	private void addStringNeedsToTripleStore() {
		for (HyperEdge he : this.outBuffer.getEntrySet2()) {
			HyperEdge htmp = he;
			for (int i = plan.getNbStarQueries()-1; i > -1; i--) {
				if (levelStringRestrected.get(i) != null) {
					TreeSet<Integer> nodes = levelStringRestrected.get(i);
					for (Integer x : nodes) {
						Ts.add_Global_to_dico_encoder(htmp.getSg(), htmp.getMappings().get(x),x, htmp);
					}
				}
				htmp = htmp.getPredecessor();
			}
		}
	}

	private void addStringNeedsToTripleStore(ArrayList<HyperEdge> res, TreeSet<Integer> ls, Integer sg) {
		for (HyperEdge he : res) {
			for (Integer pos : ls) {
				Ts.add_local_to_dico_encoder(sg, he.getMappings().get(pos),pos , he.getId());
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
		while (!this.inBuffer.isEmpty() && this.outBuffer.can_Add() && !this.tsBuffer.isEmpty()) {
			Pair<Integer,DataStar> sg_ds = tsBuffer.getFirstElement();		
			DataStar d = this.getTsBuffer().getFirstElement().getU();
			d.setSource_SG(this.getTsBuffer().getFirstElement().getT());
			if (sg_ds == null) return 1;
			Pair<Integer, Pair<GradeasID, HyperEdge>> edge = this.getInBuffer().getNextElement(sg_ds.getT(), sg_ds.getU().getHead());
			if (edge == null) {
				this.tsBuffer.removeFirstElement();
				continue;
			}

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
				this.outBuffer.addAll(edge.getU().getU(),res);
				if (ls != null) {
					addStringNeedsToTripleStore(res,ls, sg_ds.getU().getSource_SG());
				}
			}
			if (!this.inBuffer.contains(sg_ds.getT(), sg_ds.getU().getHead())) {
				this.tsBuffer.removeFirstElement();
			}
		}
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

	/**
	 * @param inBuffer1 the inBuffer to set
	 */
	public void setInBuffer(ProcessingBuffer inBuffer1) {
		this.inBuffer = inBuffer1;
	}
	
	/**
	 * Add an hyperedge to a list
	 * @param hyperEdge
	 */
	public void addHyperEdgeToDelete(Integer hyperEdge) {
		this.hyperEdgesToDelete.add(hyperEdge);
	}
	
	//------------------------------Filter the non valid hyperEdges-------------------------------------
	public void filterNoValidHyperEdges() {
		if (this.id < plan.getNbStarQueries() -1) { 
			for (Integer id : this.hyperEdgesToDelete) {
				Pair<Integer, GradeasID> pair =  this.outBuffer.getHyperEdges().get(id);
				this.outBuffer.deleteHyperEdge(id);
				this.outBuffer.getStore().removeId(pair.getT(), pair.getU());
			}
		} else if (this.id == plan.getNbStarQueries() -1) {
			for (Integer id : this.hyperEdgesToDelete) {
				this.outBuffer.deleteHyperEdge(id);
			}
		}
		
		this.hyperEdgesToDelete.clear();
	}
	
	/**
	 * get Segments that satifay a star Query
	 */
	public Integer[] getSegmentsSatifyingSQ() {
		ArrayList<Integer> iResult = new ArrayList<Integer>();
		ArrayList<LatticeNode> oResult = null;
		if (starQuery.isOut()) {
			 oResult = dataBase.getfLattice().satisfying(starQuery.getPredicatesSignature());
			
		} else {
			oResult = dataBase.getbLattice().satisfying(starQuery.getPredicatesSignature());	
		}
		for (LatticeNode x : oResult) {
			iResult.addAll(x.getSegments());			
		}
		return (Integer[]) iResult.toArray(new Integer[iResult.size()]);
	}

	
}
