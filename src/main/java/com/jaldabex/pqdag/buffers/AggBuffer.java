package com.jaldabex.pqdag.buffers;

import com.jaldabex.pqdag.operators.DataStarExtractor;
import com.jaldabex.pqdag.query.FuncParam;
import com.jaldabex.pqdag.query.ProjectParam;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.VarParam;
import com.jaldabex.pqdag.structs.CompositeKey;
import com.jaldabex.pqdag.structs.CompositeValue;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class AggBuffer extends TreeMap<CompositeKey, CompositeValue> implements ProcessingBuffer {

	/**
	 * aggregate function:
	 * 0: avg
	 * 1: sum
	 * 2: count
	 * 3: max
	 * 4: min
	 * 5: distinct sum
	 * 6: distinct count
	 * */

	private static final long serialVersionUID = 4926335356467892055L;
	private TreeSet<HyperEdge> edges = new TreeSet<HyperEdge>();
	Query query;
	private ArrayList<Integer> AggOperators;//list of aggregate operators used by associated variables
	ArrayList<String> AggVars; //holds the list of aggregated variables
	Integer limit = 0;
	float partProcess = 0.7f;
	float MaxAllocation = 1.0f;
	int size = 0;
	int sizeEdges = 0;
	int current_tmpFile_Id = 1;
	LinkedList<ProjectParam> groupingVars ;
	LinkedList<ProjectParam> projectParams ;
	private ExecutionPlan plan;
	private ArrayList<Integer> types;
	private ArrayList<Character> composite_types;//types of the composite key components


	public ArrayList<Integer> getTypes() {
		return types;
	}

	public void setTypes(ArrayList<Integer> types) {
		this.types = types;
	}

	public AggBuffer(int limit, LinkedList<ProjectParam> groupingVars, LinkedList<ProjectParam> projectParams,Query query, ExecutionPlan plan) {
		this.limit = limit;
		this.groupingVars = groupingVars;
		this.projectParams = projectParams;
		this.plan = plan;
		this.types = new ArrayList<Integer>();
		AggOperators = new ArrayList<>();
		AggVars = new ArrayList<>();
		this.query = query;
		for (ProjectParam varP: groupingVars) {
			String var = varP.getValue();
			types.add(typeCode(query.getVarsTypes().get(var).charAt(0)));
		}
		for (ProjectParam param: projectParams) {
			if(param.getType() =='f') // The variable is a function 
			{
				String functionName = ((FuncParam) param).getFunctionName();
				switch(functionName) /// the function that we want to execute using this buffer
				{
				case "sum": 
					AggOperators.add(1);
					AggVars.add((((FuncParam) param).getParamsList().getFirst()).getValue());
					types.add(typeCode(query.getVarsTypes().get((((VarParam) ((FuncParam) param).getParamsList().getFirst()).getValue())).charAt(0)));
					break;
				case "count":
					AggOperators.add(2);
					AggVars.add((((FuncParam) param).getParamsList().getFirst()).getValue());
					types.add(typeCode(query.getVarsTypes().get((((VarParam) ((FuncParam) param).getParamsList().getFirst()).getValue())).charAt(0)));
					break;
				case "min":
					AggOperators.add(4);
					AggVars.add((((FuncParam) param).getParamsList().getFirst()).getValue());
					types.add(typeCode(query.getVarsTypes().get((((VarParam) ((FuncParam) param).getParamsList().getFirst()).getValue())).charAt(0)));
					break;
				case "max":
					AggOperators.add(3);
					AggVars.add((((FuncParam) param).getParamsList().getFirst()).getValue());
					types.add(typeCode(query.getVarsTypes().get((((VarParam) ((FuncParam) param).getParamsList().getFirst()).getValue())).charAt(0)));
					break;
				case "avg":
					AggOperators.add(0);
					AggVars.add((((FuncParam) param).getParamsList().getFirst()).getValue());
					types.add(typeCode(query.getVarsTypes().get((((VarParam) ((FuncParam) param).getParamsList().getFirst()).getValue())).charAt(0)));

				}
			}
		}
	}

	public AggBuffer(ArrayList<Integer> opts,int i) {
		super();
	}




	private Integer typeCode(char c) {
		switch(c) {
		case 'l' :
			return 0 ;
		case 'i' :
			return 1 ;
		case 'f' :
			return 2 ;
		case 'd' :
			return 3 ;
		case 's' :
			return 4 ;
		default :
			return 4;
		}
	}

	@Override
	public TreeSet<HyperEdge> getPendingEdges() {
		return getEdges();
	}



	public void addVerified(HyperEdge hyperEdge) throws IOException{
		ArrayList<GradeasID> keys = new ArrayList<GradeasID>(); 

		for(ProjectParam varP : groupingVars) {//construct the keys of the composite key
			String var = varP.getValue();
			Pair<Integer, Integer> neededlevel = plan.findLevelHyperEdge(var);
			int nbLevels = plan.getStarQueriesLevels().size() - 1;
			GradeasID id = hyperEdge.getValue(var, neededlevel, nbLevels);
			keys.add(id);
		}


		CompositeKey key = new CompositeKey(keys);//construct the key of the map. Will be used to verify if the gradeas level already exists or no.


		if(composite_types == null) {//construct the types of composite key
			composite_types = new ArrayList<Character>();
			for(GradeasID key_tmp : keys) {
				composite_types.add(key_tmp.get_Type_Value());				
			} 
		}

		ArrayList<GradeasID> values = new ArrayList<GradeasID>();

		for(String var : AggVars) {//construct the values of the aggregate
			Pair<Integer, Integer> neededlevel = plan.findLevelHyperEdge(var);
			int nbLevels = plan.getStarQueriesLevels().size() - 1;
			GradeasID id = hyperEdge.getValue(var, neededlevel, nbLevels);
			values.add(id);
		}

		CompositeValue value = new CompositeValue(values,AggOperators);//construct the composite value of the value of the map. 

		add(key,value);//construct the new map entry



	}

	Boolean is_Full() {	
		if(size >= limit)
			return true;
		return false;

	}




	public void add(CompositeKey key, CompositeValue value) throws IOException {

		if(is_Full()) { //if full flush
			flush();
			size = 0;
		}


		if(this.containsKey(key)) {
			size -= get(key).getSize();
			put(key,Aggregate(get(key),value));
			size += get(key).getSize();
		}
		else{

			put(key,Aggregate(null, value));
			size += key.size() + get(key).getSize();			 
		}



	}

	private void flush() throws IOException {
		if ( !Files.exists(Paths.get("tmp")) ) 
			Files.createDirectories(Paths.get("tmp"));
		BufferedWriter bfr =new BufferedWriter(new FileWriter("tmp/"+Integer.toString(current_tmpFile_Id)));
		try {
			for(Map.Entry<CompositeKey, CompositeValue> e : entrySet()) {//copy all elements to a file
				String line =  e.getKey().toString()+","+e.getValue().toString()+"\n";
				bfr.write(line);
			}
			clear();//clear the buffer
			bfr.flush();
		} finally {
			bfr.close();
		}
		current_tmpFile_Id++;
	}




	public CompositeValue Aggregate(CompositeValue value1 , CompositeValue value2){
		if(value1 != null) {
			for(int i=0; i<AggOperators.size();i++) {
				int operator = AggOperators.get(i);
				switch (operator) {
				case 0 : 
					value1.addAvgValue(i, value2);
					break; 
				case 1 :
					value1.addSumValue(i, value2);
					break;

				case 2 : 
					value1.addCountValue(i, value2);	
					break;	
				case 3 : 
					value1.addMaxValue(i, value2);
					break;
				case 4 : 
					value1.addMinValue(i, value2);
					break;
				case 5 : 
					value1.addDstctSumValue(i, value2);
					break;
				case 6 : 
					value1.addDstctCount(i, value2);
					break;
				}
			}

			return value1;	
		}
		else
			return value2;
	} 




	@Override
	public Boolean can_Add() {
		if(sizeEdges <limit * MaxAllocation)
			return true;
		return false;
	}

	@Override
	public void addAll(ArrayList<HyperEdge> hEdges) {

	}

	@Override
	public void addAll(HyperEdge hEdge, ArrayList<HyperEdge> hEdges) {
		if(hEdge != null){//link the edges to their predecessor before aggregating them

			for(HyperEdge h : hEdges) {
				hEdge.addSuccessor(h);

				h.setPredecessor(hEdge);
			}							
		}
		// aggregated by fillBuffer, once their strings are decoded
		getEdges().addAll(hEdges);
		sizeEdges += hEdges.size();
	}

	/** the edges not yet aggregated count too */
	@Override
	public boolean isEmpty() {
		return super.isEmpty() && getEdges().isEmpty();
	}

	@Override
	public Pair<Integer, Pair<GradeasID, HyperEdge>> getNextElement(Integer sg, GradeasID head) {
		return null;
	}



	@Override
	public boolean is_Processable() {
		return false;
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public boolean contains(Integer sg, GradeasID head) {
		return false;
	}

	@Override
	public void addFromAnotherBfr(TreeMap<Integer, TreeMap<GradeasID, ArrayList<HyperEdge>>> bfrToSave) {
		
	}

	public ArrayList<Integer> getAggOperators() {
		return AggOperators;
	}

	public void setAggOperators(ArrayList<Integer> aggOperators) {
		AggOperators = aggOperators;
	}

	public int getCurrent_tmpFile_Id() {
		return current_tmpFile_Id;
	}

	public void setCurrent_tmpFile_Id(int current_tmpFile_Id) {
		this.current_tmpFile_Id = current_tmpFile_Id;
	}

	@Override
	public void addKey(Pair<CompositeKey, ArrayList> apply_agg) {
	}

	@Override
	public void addSortKey(Pair<CompositeKey, CompositeKey> p) {
	}


	@Override
	public char getType() {
		return '\u0000';
	}

	@Override
	public boolean isProcessable() {

		return true;
	}

	@Override
	public void deleteHyperEdge(Integer id) {
		HyperEdge he = new HyperEdge();
		he.setId(id);
		getEdges().remove(he);
	}

	@Override
	public TreeMap<Integer, Pair<Integer, GradeasID>> getHyperEdges() {
		return null;
	}


	@Override
	public DataStarExtractor getStore() {
		return null;
	}

	public ArrayList<Character> getCompositeKeyTypes() {
		return composite_types;
	}

	@Override
	public Pair<Integer, Pair<GradeasID, HyperEdge>> poll() {
		return null;
	}

	@Override
	public void setAcceptedSegments(HashSet<Integer> acceptedSegments) {

	} 

	@Override
	public void setAcceptedSegments(TreeSet<Integer> treeSet) {
	}
	
	@Override
	public TreeSet<HyperEdge> getEntrySet() {
		return getEdges();
	}

	public TreeSet<HyperEdge> getEdges() {
		return edges;
	}


	public void setEdges(TreeSet<HyperEdge> edges) {
		this.edges = edges;
	}

	public void setResetEdges() {
		this.edges.clear();
		this.sizeEdges=0;
	}

	@Override
	public void setDataBase(DataBase dataBase) {

	}

}
