package com.jaldabex.pqdag.buffers;

import com.jaldabex.pqdag.operators.DataStarExtractor;
import com.jaldabex.pqdag.query.FuncParam;
import com.jaldabex.pqdag.query.ProjectParam;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.VarParam;
import com.jaldabex.pqdag.structs.CompositeKey;
import com.jaldabex.pqdag.structs.CompositeValue;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class AggBuffer extends TreeMap<CompositeKey, CompositeValue> implements ProcessingBuffer{

	private static final long serialVersionUID = 4926335356467892055L;
	private TreeSet<HyperEdge> edges = new TreeSet<HyperEdge>();
	Query query;
	private ArrayList<Integer> AggOperators;
	ArrayList<String> AggVars;
	Integer limit = 0;
	float partProcess = 0.7f;
	float MaxAllocation = 1.0f;
	int size = 0;
	int sizeEdges = 0;
	int current_tmpFile_Id = 1;
	LinkedList<ProjectParam> groupingVars, projectParams;
	private ExecutionPlan plan;
	private ArrayList<Integer> types;
	
	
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
		   types.add(addType(query.getVarsTypes().get(var).charAt(0)));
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
					types.add(addType(query.getVarsTypes().get((((VarParam) ((FuncParam) param).getParamsList().getFirst()).getValue())).charAt(0)));
            			break;
				case "count":
					AggOperators.add(2);
					AggVars.add((((FuncParam) param).getParamsList().getFirst()).getValue());
					types.add(addType(query.getVarsTypes().get((((VarParam) ((FuncParam) param).getParamsList().getFirst()).getValue())).charAt(0)));
					break;
				case "min":
					AggOperators.add(4);
					AggVars.add((((FuncParam) param).getParamsList().getFirst()).getValue());
					types.add(addType(query.getVarsTypes().get((((VarParam) ((FuncParam) param).getParamsList().getFirst()).getValue())).charAt(0)));
					break;
            	case "max":
					AggOperators.add(3);
					AggVars.add((((FuncParam) param).getParamsList().getFirst()).getValue());
					types.add(addType(query.getVarsTypes().get((((VarParam) ((FuncParam) param).getParamsList().getFirst()).getValue())).charAt(0)));
					break;
            	case "avg":
					AggOperators.add(0);
					AggVars.add((((FuncParam) param).getParamsList().getFirst()).getValue());
					types.add(addType(query.getVarsTypes().get((((VarParam) ((FuncParam) param).getParamsList().getFirst()).getValue())).charAt(0)));

            	}
            }
       }
	}
	
	
	public AggBuffer(ArrayList<Integer> mappings, int memSize) {
	}
	
	
	private Integer addType(char c) {
		 switch (c) {
         case 'f': 
         	return 2;
         case 'i': 
         	return 1;
         case 'd': 
         	return 3;
         case 's': 
         	return 4;
         case 'l': 
         	return 0;
         default:
        	 return 4;
     }
	}
	
	@Override
	public TreeSet<HyperEdge> getEntrySet2() {
		return getEdges();
	}
	
	

	public void addVerified(HyperEdge hyperEdge) throws IOException {
	    ArrayList<GradeasID> keys = new ArrayList<>();
	    for (ProjectParam varP: groupingVars) {
               String var = varP.getValue();
               	// find the level of the var
               	Pair<Integer, Integer> neededlevel = plan.findLevelHyperEdge(var);
               	int nbLevels = plan.getStarQueriesLevels().size() - 1;
               	// get the GradeasId and add it to the list
               	GradeasID id = hyperEdge.getValue(var, neededlevel, nbLevels);
               	keys.add(id);	    }
	     // After we pass trough all the groupByVars we get the list we can create the composite key but we still need the composite value 
	    CompositeKey key = new CompositeKey(keys);
	    ArrayList<GradeasID> values = new ArrayList<>(); // here we keep the value of the variables as GradeasIds
        for (String var: AggVars) {
    		// find the level of the var
    		Pair<Integer, Integer> neededlevel = plan.findLevelHyperEdge(var);
    		int nbLevels = plan.getStarQueriesLevels().size() - 1;
    		// get the GradeasId and add it to the list
    		GradeasID id = hyperEdge.getValue(var, neededlevel, nbLevels);
    		values.add(id);
        }
        CompositeValue value = new CompositeValue(values,AggOperators);
        add(key, value);
	    
	}
	
	Boolean is_Full() {
		if (size >= limit) {
			return true;
		}
		return false;
	}
	
	public void add(CompositeKey key,CompositeValue value) throws IOException {
		if (is_Full()) {
			flush();
			size=0;
		}
		if (this.containsKey(key)) {
			size-= get(key).getSize();
			this.put(key, Aggregate(this.get(key),value));
			size+= get(key).getSize();
		}
		else {
			put(key, Aggregate(null,value));
			size += key.size() + get(key).getSize();
		}
	}

	private void flush() throws IOException {
		BufferedWriter bfr = new BufferedWriter(new FileWriter(Integer.toString(current_tmpFile_Id)));
		for (Map.Entry<CompositeKey, CompositeValue> e : this.entrySet()) {
			String line = e.getKey().toString()+","+e.getValue().toString()+"\n";
			bfr.write(line);
		}
		this.clear();
		bfr.flush();
		bfr.close();
		 current_tmpFile_Id++;
		
	}

	public CompositeValue Aggregate(CompositeValue current, CompositeValue incoming) {
	       
	        if (current != null) {
	            for (int i = 0; i < AggOperators.size(); i++) {
	                int op = AggOperators.get(i);
	                switch (op) {
	                    case 1:
	                    	current.addSumValue(i,incoming);
	                        break;
	                    case 2:
	                    	current.addCountValue(i,incoming);
	                        break;
	                    case 3:
	                    	current.addMaxValue(i,incoming);
	                        break;
	                    case 4:
	                    	current.addMinValue(i,incoming);
	                        break;
	                    case 5:
	                    	current.addDstctSumValue(i,incoming);
	                        break;
	                    case 6:
	                    	current.addDstctCount(i,incoming);
	                        break;
	                    case 0:
	                    	current.addAvgValue(i,incoming);
	                        break;
	                }
	           }
	            return current;
	        } else {
	            return incoming;
	        }
	    }	
	
	
	@Override
	public TreeSet<HyperEdge> getEntrySet() {
		return getEdges();
	}
	
	
	
	@Override
	public Boolean can_Add() {
		if (sizeEdges < (limit * MaxAllocation)) {
			return true;
		}
		return false;
	}

	@Override
	public void addAll(ArrayList<HyperEdge> hEdges) {
	}
	
	@Override
	public void addAll(HyperEdge hEdge, ArrayList<HyperEdge> hEdges) {
		if(hEdge!= null) {
			for (HyperEdge h : hEdges) {
				hEdge.addSuccessor(h);
				h.setPredecessor(hEdge);
				try {
					addVerified(h);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			for (HyperEdge h : hEdges) {
				try {
					addVerified(h);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	

	@Override
	public Pair<Integer, Pair<GradeasID, HyperEdge>> getNextElement(Integer sg, GradeasID head) {
		return null;
	}

	@Override
	public boolean is_Processable() {
		return true;
	}


	@Override
	public int getSize() {
		return size;
	}



	@Override
	public char getType() {
		return '\u0000';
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
	public void setAcceptedSegments(TreeSet<Integer> treeSet) {
	}

	@Override
	public TreeMap<Integer, Pair<Integer, GradeasID>> getHyperEdges() {
		return null;
	}

	@Override
	public DataStarExtractor getStore() {
		return null;
	}
	@Override
	public Pair<Integer, Pair<GradeasID, HyperEdge>> poll() {
		return null;
	}
	
	@Override
	public void deleteHyperEdge(Integer id) {
		HyperEdge he = new HyperEdge();
		he.setId(id);
		this.getEdges().remove(he);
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


}
