package com.jaldabex.pqdag.operators;

import com.jaldabex.pqdag.buffers.DataStarBuffer;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.StarQuery;
import com.jaldabex.pqdag.structs.Bound;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;
import com.jaldabex.pqdag.structs.PredicatesSet;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class DataStarExtractor {
	StarQuery starQuery;
	Pair<Bound,Bound> defaultBnds;
	LinkedList<Pair<Integer,Pair<Bound,Bound>>> segments_bounds;
	LinkedList<Pair<Integer,TreeSet<GradeasID>>> needed_Stars;
	TreeMap<Integer,TreeSet<GradeasID>> globalNeeded_Ids;
	TreeMap<Integer,TreeMap<GradeasID,ArrayList<Pair<Integer,Integer>>>> localNeeded_Ids;
	static TreeSet<Integer> segmentList = new TreeSet<Integer>();
	TreeMap<Integer,Integer> SegmentsIndex;
	DataStarBuffer TSbfr;
	boolean bulkmode = true;
	Integer id;
	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	static{ 
		System.loadLibrary("executor"); 
		preds = new PredicatesSet();
	}
    
    static native void loadSegment(String seg,String pred, String pathDB);

    public static native int getDataStar(String seg, DataStarBuffer bfr, GradeasID id, PredicatesSet pSet);

    static native int get_Inf_Long(String seg, DataStarBuffer bfr, long bnd, PredicatesSet prdSet);
    static native int get_Inf_Int(String seg, int bnd, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Float(String seg, float bnd, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Double(String seg, double bnd, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Short(String seg, short bnd, DataStarBuffer bfr, PredicatesSet prdSet);

    static native int get_Inf_Equal_Long(String seg, long bnd , DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Equal_Int(String seg, int bnd, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Equal_Float(String seg, float bnd, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Equal_Double(String seg, double bnd , DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Equal_Short(String seg, short bnd , DataStarBuffer bfr, PredicatesSet prdSet);

    
    static native int get_Sup_Long(String seg, long bnd, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Sup_Int(String seg, int bnd, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Sup_Short(String seg, short bnd, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Sup_Double(String seg, double bnd, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Sup_Float(String seg, float bnd , DataStarBuffer bfr, PredicatesSet prdSet);

    static native int get_Sup_Equal_Long(String seg, long bnd, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Sup_Equal_Int(String seg, int bnd , DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Sup_Equal_Short(String seg, short bnd, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Sup_Equal_Double(String seg, double bnd , DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Sup_Equal_Float(String seg, float bnd , DataStarBuffer bfr, PredicatesSet prdSet);


    //Range queries between f(Inf,Sup) 1
    static native int get_Inf_Sup_Long(String seg, long bnd_1, long bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Sup_Int(String seg, int bnd_1, int bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Sup_Short(String seg, short bnd_1, short bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Sup_Float(String seg, float bnd_1, float bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Sup_Double(String seg, double bnd_1, double bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);

    //Range queries between f(Inf,=< Sup) 2
    static native int get_Inf_Equal_Sup_Long(String seg, long bnd_1, long bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Equal_Sup_Int(String seg, int bnd_1, int bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Equal_Sup_Short(String seg, short bnd_1, short bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Equal_Sup_Float(String seg, float bnd_1, float bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Equal_Sup_Double(String seg, double bnd_1, double bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);

    //Range queries between f(=< Inf,Sup) 3
    static native int get_Inf_Sup_Equal_Long(String seg, long bnd_1, long bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Sup_Equal_Int(String seg, int bnd_1, int bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Sup_Equal_Short(String seg, short bnd_1, short bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Sup_Equal_Float(String seg, float bnd_1, float bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Sup_Equal_Double(String seg, double bnd_1, double bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);

    //Range queries between f(=< Inf,=< Sup) 4
    static native int get_Inf_Equal_Sup_Equal_Long(String seg, long bnd_1, long bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Equal_Sup_Equal_Int(String seg, int bnd_1, int bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Equal_Sup_Equal_Short(String seg, short bnd_1, short bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Equal_Sup_Equal_Float(String seg, float bnd_1, float bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);
    static native int get_Inf_Equal_Sup_Equal_Double(String seg, double bnd_1, double bnd_2, DataStarBuffer bfr, PredicatesSet prdSet);
    
    static native int get_table_Long(String seg, GradeasID[] List, DataStarBuffer bfr, PredicatesSet pSet);
    static native int get_table_Int(String seg, GradeasID[] List, DataStarBuffer bfr, PredicatesSet pSet);
    static native int get_table_Short(String seg, GradeasID[] List, DataStarBuffer bfr, PredicatesSet pSet);
    static native int get_table_Float(String seg, GradeasID[] List, DataStarBuffer bfr, PredicatesSet pSet);
    static native int get_table_Double(String seg, GradeasID[] List, DataStarBuffer bfr, PredicatesSet pSet);
    
    static native int getAllDataStar(String seg,DataStarBuffer bfr, PredicatesSet pSet);
    
    Integer nbPredicates = 86;
    DictionaryWrapper dicEn = new DictionaryWrapper();
    static PredicatesSet preds;
    Boolean isfinished = false;
    Integer currentSegment = 0;
    Boolean IsVarMode = true;



	private Query query;

	private SQMatcher sQ;

	private DataBase dataBase;
    
    public DataStarExtractor(int id,DataStarBuffer TSbfr,DataBase dataBase,Query query, StarQuery starQuery, boolean IsVarMode) {
    	this.id = id;
    	this.TSbfr = TSbfr;
    	this.dataBase = dataBase;
    	this.starQuery = starQuery;
    	this.IsVarMode = IsVarMode;
    	this.query = query;
    	defaultBnds = starQuery.getbounds(getQuery());
    	if(IsVarMode)
    		segments_bounds = new LinkedList<Pair<Integer,Pair<Bound,Bound>>>();
    	else
    		needed_Stars = new LinkedList<Pair<Integer,TreeSet<GradeasID>>>();
    	globalNeeded_Ids = new TreeMap<Integer,TreeSet<GradeasID>>();
    	localNeeded_Ids = new TreeMap<Integer,TreeMap<GradeasID,ArrayList<Pair<Integer,Integer>>>>();
    	SegmentsIndex = new TreeMap<Integer,Integer>();
    	segmentList = new TreeSet<Integer>();
	}

    private Query getQuery() {
		return query;
	}
    
	public void setDefaultBounds(Pair<Bound,Bound> defaultBnds ) {
    	this.defaultBnds = defaultBnds;
    }
    
    public void add_local_to_dico_encoder(Integer sg,GradeasID id,Integer varPos,Integer HEdgeId) {
    	if(localNeeded_Ids.containsKey(sg)) {
    		if(localNeeded_Ids.get(sg).containsKey(id)) {
    			localNeeded_Ids.get(sg).get(id).add(new Pair<Integer,Integer>(varPos, HEdgeId));
    		}else {
    			ArrayList<Pair<Integer,Integer>> idParams = new ArrayList<Pair<Integer,Integer>>();
    			idParams.add(new Pair<Integer,Integer>(varPos, HEdgeId));
    			localNeeded_Ids.get(sg).put(id, idParams);
    		}
    	}else {
    		ArrayList<Pair<Integer,Integer>> idParams = new ArrayList<Pair<Integer,Integer>>();
    		idParams.add(new Pair<Integer,Integer>(varPos, HEdgeId));
    		TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>> sgIds = new TreeMap<GradeasID,ArrayList<Pair<Integer,Integer>>>();
    		sgIds.put(id, idParams);
    		localNeeded_Ids.put(sg, sgIds);
    	}
    }
    
    
    public void add_Global_to_dico_encoder(Integer sg,GradeasID id,Integer varPos,HyperEdge HEdge) {
    	if(globalNeeded_Ids.containsKey(sg)) {
    		if(globalNeeded_Ids.get(sg).contains(id)) {
    			HEdge.getMappings().set(varPos, globalNeeded_Ids.get(sg).ceiling(id));
    		}else {
    			globalNeeded_Ids.get(sg).add(id);
    		}
    	}else {
    		TreeSet<GradeasID> ids = new TreeSet<GradeasID>();
    		ids.add(id);
    		globalNeeded_Ids.put(sg, ids);
    	}
    }
    
    //Run Local dictionary
    public int runLocalDicoExtractor() {
    	for(Entry<Integer, TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>>> entry : localNeeded_Ids.entrySet()) {
    		Set<GradeasID> ids = entry.getValue().keySet();
    		Integer sg = entry.getKey();
    		DictionaryWrapper.getValues(dataBase.getDBName(),sg.toString(), ids);
    	}
    	for(Entry<Integer, TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>>> entry : localNeeded_Ids.entrySet()) {
    		TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>> ids = entry.getValue();
    		for(Entry<GradeasID, ArrayList<Pair<Integer, Integer>>> id : ids.entrySet()) {
				for(Pair<Integer,Integer> ref : id.getValue()) {
					if(query.varRegexBounded(this.id,ref.getT())) {
						if(!query.satisfyRegexBound(this.id, ref.getT(), id.getKey())) {
							sQ.addHyperEdgeToDelete(ref.getU());				
						}
					}
				}
    		}
    	}
		localNeeded_Ids.clear();
		return 0;
    }
    
    //Run Global dictionary
    public int runGlobalDicoExtractor() {
    	for(Entry<Integer, TreeSet<GradeasID>> entry : globalNeeded_Ids.entrySet()) {
    		Set<GradeasID> ids = entry.getValue();
    		Integer sg = entry.getKey();
    		DictionaryWrapper.getValues(dataBase.getDBName(),sg.toString(), ids);
    	}
    	globalNeeded_Ids.clear();
		return 0;
    }
    

    
    public int run() {
    	while(TSbfr.can_Add() && hasMore()) {
	    	extract_next();
    	}
    	if(!hasMore()) {
    		return 1;
    	}
    	return 0;
    }
    
    private void extract_next() {
    	int processingStat = 1;
    	if(IsVarMode) {
    		Pair<Integer, Pair<Bound, Bound>> nextElement = segments_bounds.getFirst();
    		currentSegment = nextElement.getT();
    		TSbfr.setCurrentSegment(currentSegment);
    		int fileringCode = get_filtering_code(nextElement.getU());
    		switch(fileringCode) {
	    		case 1:
	    			switch(starQuery.getHeadType()) {
		    			case 'l':
		    				processingStat = get_Sup_Long(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'i':
		    				processingStat = get_Sup_Int(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Int_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 's':
		    				processingStat = get_Sup_Long(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'S':
		    				processingStat = get_Sup_Short(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Short_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'f':
		    				processingStat = get_Sup_Float(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Float_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'd':
		    				processingStat = get_Sup_Double(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Double_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
	    			}
		    		if(processingStat == -1) {
		    			updateBounds();
		    		}else {
		    			RemoveFirstSegmentVar();
		    		}
			    	break;
		    	case 2:
		    		switch(starQuery.getHeadType()) {
		    			case 'l':
		    				processingStat = get_Sup_Equal_Long(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'i':
		    				processingStat = get_Sup_Equal_Int(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Int_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 's':
		    				processingStat = get_Sup_Equal_Long(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'S':
		    				processingStat = get_Sup_Equal_Short(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Short_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'f':
		    				processingStat = get_Sup_Equal_Float(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Float_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'd':
		    				processingStat = get_Sup_Equal_Double(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Double_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    		}
		    		if(processingStat == -1) {
		    			updateBounds();
		    		}else {
		    			RemoveFirstSegmentVar();
		    		}
			    	break;
		    	case 3:
		    		switch(starQuery.getHeadType()) {
		    			case 'l':
		    				processingStat = get_Inf_Long(dataBase.getDBName()+"/"+nextElement.getT().toString(), TSbfr, nextElement.getU().getT().getU().get_Long_Value(), starQuery.getpredicateSet());	
		    				break;
		    			case 'i':
		    				processingStat = get_Inf_Int(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Int_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 's':
		    				processingStat = get_Inf_Long(dataBase.getDBName()+"/"+nextElement.getT().toString(), TSbfr, nextElement.getU().getT().getU().get_Long_Value(), starQuery.getpredicateSet());	
		    				break;
		    			case 'S':
		    				processingStat = get_Inf_Short(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Short_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'f':
		    				processingStat = get_Inf_Float(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Float_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'd':
		    				processingStat = get_Inf_Double(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Double_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    		}
		    		if(processingStat == -1) {
		    			updateBounds();
		    		}else {
		    			RemoveFirstSegmentVar();
		    		}
			    	break;
		    	case 4:
		    		switch(starQuery.getHeadType()) {
		    			case 'l':
		    				processingStat = get_Inf_Equal_Long(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'i':
		    				processingStat = get_Inf_Equal_Int(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Int_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 's':
		    				processingStat = get_Inf_Equal_Long(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'S':
		    				processingStat = get_Inf_Equal_Short(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Short_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'f':
		    				processingStat = get_Inf_Equal_Float(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Float_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'd':
		    				processingStat = get_Inf_Equal_Double(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Double_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    		}
		    		if(processingStat == -1) {
		    			updateBounds();
		    		}else {
		    			RemoveFirstSegmentVar();
		    		}
			    	break;
		    	case 5://1
		    		switch(starQuery.getHeadType()) {
		    			case 'l':
		    				processingStat = get_Inf_Sup_Long(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Long_Value(),nextElement.getU().getU().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'i':
		    				processingStat = get_Inf_Sup_Int(dataBase.getDBName()+"/"+nextElement.getT().toString(),  nextElement.getU().getT().getU().get_Int_Value(),nextElement.getU().getU().getU().get_Int_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 's':
		    				processingStat = get_Inf_Sup_Long(dataBase.getDBName()+"/"+nextElement.getT().toString(),  nextElement.getU().getT().getU().get_Long_Value(),nextElement.getU().getU().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'S':
		    				processingStat = get_Inf_Sup_Short(dataBase.getDBName()+"/"+nextElement.getT().toString(),  nextElement.getU().getT().getU().get_Short_Value(),nextElement.getU().getU().getU().get_Short_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'f':
		    				processingStat = get_Inf_Sup_Float(dataBase.getDBName()+"/"+nextElement.getT().toString(),  nextElement.getU().getT().getU().get_Float_Value(),nextElement.getU().getU().getU().get_Float_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'd':
		    				processingStat = get_Inf_Sup_Double(dataBase.getDBName()+"/"+nextElement.getT().toString(),  nextElement.getU().getT().getU().get_Double_Value(),nextElement.getU().getU().getU().get_Double_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    		}
		    		if(processingStat == -1) {
		    			updateBounds();
		    		}else {
		    			RemoveFirstSegmentVar();
		    		}
			    	break;
		    	case 6: //2
		    		switch(starQuery.getHeadType()) {
		    			case 'l':
		    				processingStat = get_Inf_Equal_Sup_Long(dataBase.getDBName()+"/"+nextElement.getT().toString(),  nextElement.getU().getT().getU().get_Long_Value(),nextElement.getU().getU().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'i':
		    				processingStat = get_Inf_Equal_Sup_Int(dataBase.getDBName()+"/"+nextElement.getT().toString(),  nextElement.getU().getT().getU().get_Int_Value(),nextElement.getU().getU().getU().get_Int_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 's':
		    				processingStat = get_Inf_Equal_Sup_Long(dataBase.getDBName()+"/"+nextElement.getT().toString(),  nextElement.getU().getT().getU().get_Long_Value(),nextElement.getU().getU().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'S':
		    				processingStat = get_Inf_Equal_Sup_Short(dataBase.getDBName()+"/"+nextElement.getT().toString(),  nextElement.getU().getT().getU().get_Short_Value(),nextElement.getU().getU().getU().get_Short_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'f':
		    				processingStat = get_Inf_Equal_Sup_Float(dataBase.getDBName()+"/"+nextElement.getT().toString(),  nextElement.getU().getT().getU().get_Float_Value(),nextElement.getU().getU().getU().get_Float_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'd':
		    				processingStat = get_Inf_Equal_Sup_Double(dataBase.getDBName()+"/"+nextElement.getT().toString(),  nextElement.getU().getT().getU().get_Double_Value(),nextElement.getU().getU().getU().get_Double_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    		}
		    		if(processingStat == -1) {
		    			updateBounds();
		    		}else {
		    			RemoveFirstSegmentVar();
		    		}
			    	break;
		    	case 7://3
		    		switch(starQuery.getHeadType()) {
		    			case 'l':
		    				processingStat = get_Inf_Sup_Equal_Long(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Long_Value(), nextElement.getU().getU().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'i':
		    				processingStat = get_Inf_Sup_Equal_Int(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Int_Value(), nextElement.getU().getU().getU().get_Int_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 's':
		    				processingStat = get_Inf_Sup_Equal_Long(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Long_Value(), nextElement.getU().getU().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'S':
		    				processingStat = get_Inf_Sup_Equal_Short(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Short_Value(), nextElement.getU().getU().getU().get_Short_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'f':
		    				processingStat = get_Inf_Sup_Equal_Float(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Float_Value(), nextElement.getU().getU().getU().get_Float_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'd':
		    				processingStat = get_Inf_Sup_Equal_Double(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Double_Value(), nextElement.getU().getU().getU().get_Double_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    		}
		    		if(processingStat == -1) {
		    			updateBounds();
		    		}else {
		    			RemoveFirstSegmentVar();
		    		}
			    	break;
		    	case 8://4
		    		switch(starQuery.getHeadType()) {
		    			case 'l':
		    				processingStat = get_Inf_Equal_Sup_Equal_Long(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Long_Value(), nextElement.getU().getU().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'i':
		    				processingStat = get_Inf_Equal_Sup_Equal_Int(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Int_Value(), nextElement.getU().getU().getU().get_Int_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 's':
		    				processingStat = get_Inf_Equal_Sup_Equal_Long(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Long_Value(), nextElement.getU().getU().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'S':
		    				processingStat = get_Inf_Equal_Sup_Equal_Short(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Short_Value(), nextElement.getU().getU().getU().get_Short_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'f':
		    				processingStat = get_Inf_Equal_Sup_Equal_Float(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Float_Value(), nextElement.getU().getU().getU().get_Float_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    			case 'd':
		    				processingStat = get_Inf_Equal_Sup_Equal_Double(dataBase.getDBName()+"/"+nextElement.getT().toString(), nextElement.getU().getT().getU().get_Double_Value(), nextElement.getU().getU().getU().get_Double_Value(), TSbfr, starQuery.getpredicateSet());	
		    				break;
		    		}
		    		if(processingStat == -1) {
		    			updateBounds();
		    		}else {
		    			RemoveFirstSegmentVar();
		    		}
			    	break;
		    	case 9:
		    		processingStat = getAllDataStar(dataBase.getDBName()+"/"+nextElement.getT().toString(), TSbfr, starQuery.getpredicateSet());	
		    		if(processingStat == -1) {
		    			updateBounds();
		    		}else {
		    			RemoveFirstSegmentVar();
		    		}
			    	break;
	    	}
    	}else {
    		Pair<Integer, TreeSet<GradeasID>> entry = needed_Stars.getFirst();
    		int x;
    		TSbfr.setCurrentSegment(entry.getT());
    		if(bulkmode) {
    			GradeasID ids[] = new GradeasID[entry.getU().size()];
    			ids = entry.getU().toArray(ids);
    			if(ids.length == 0) {
    				processingStat = 1;
    			}else {
	        		switch(starQuery.getHeadType()) {
	    			case 'l':
	    				processingStat = get_table_Long(dataBase.getDBName()+"/"+entry.getT().toString(),ids, TSbfr, starQuery.getpredicateSet());	
	    				break;
	    			case 'i':
	    				processingStat = get_table_Int(dataBase.getDBName()+"/"+entry.getT().toString(),ids, TSbfr, starQuery.getpredicateSet());	
	    				break;
	    			case 's':
	    				processingStat = get_table_Long(dataBase.getDBName()+"/"+entry.getT().toString(),ids, TSbfr, starQuery.getpredicateSet());	
	    				break;
	    			case 'S':
	    				processingStat = get_table_Short(dataBase.getDBName()+"/"+entry.getT().toString(),ids, TSbfr, starQuery.getpredicateSet());	
	    				break;
	    			case 'f':
	    				processingStat = get_table_Float(dataBase.getDBName()+"/"+entry.getT().toString(),ids, TSbfr, starQuery.getpredicateSet());	
	    				break;
	    			case 'd':
	    				processingStat = get_table_Double(dataBase.getDBName()+"/"+entry.getT().toString(),ids, TSbfr, starQuery.getpredicateSet());	
	    				break;
	    			}
    			}
    		}else {
    		
	    		do {
	    			if(!entry.getU().isEmpty()) {
		    			GradeasID id = entry.getU().first();
		        		x = getDataStar(dataBase.getDBName()+"/"+entry.getT().toString(), TSbfr, id, starQuery.getpredicateSet());
		        	}else {
		        		return;
		        	}
	        	}while( x == 1);
    		}
    		
    	}
    	
    }

    
    // Maps the kinds of a segment's lower and upper bounds to the range extraction used by extract_next
    private int get_filtering_code(Pair<Bound, Bound> bnds) {
    	if(bnds == null)
    		return 9;
		if(bnds.getU() != null && bnds.getT() != null) {
			if(bnds.getT().getT() == 1 && bnds.getU().getT() == 0) {
				return 5;
			}else if(bnds.getT().getT() == 1 && bnds.getU().getT() == 2) {
				return 6;
			}else if(bnds.getT().getT() == 3 && bnds.getU().getT() == 0) {
				return 7;
			}else if(bnds.getT().getT() == 3 && bnds.getU().getT() == 2) {
				return 8;
			}
		}else if(bnds.getT() != null ) {
			if(bnds.getT().getT() == 1 && bnds.getU() == null) {
				return 1;
			}else if(bnds.getT().getT() == 3 && bnds.getU() == null ) {
				return 2;
			}
		}else {
			if(bnds.getT() == null && bnds.getU().getT() == 0) {
				return 3;
			}else if(bnds.getT() == null && bnds.getU().getT() == 2) {
				return 4;
			}
		}
    	return 0;
	}
    
    public boolean hasMore() {
    	if(IsVarMode) {
    		if(segments_bounds.isEmpty()) {
        		return false;
        	}else {
        		return true;
        	}
    	}else {
    		if(needed_Stars.isEmpty()) {
        		return false;
        	}else {
        		return true;
        	}
    	}
    }
    
    

	public void loadDataBase() throws FileNotFoundException, IOException
    {
    	try(BufferedReader br = new BufferedReader(new FileReader(dataBase.getDBName()+ "/" + "affectation"))) {
    	    String line;
    	    while ((line = br.readLine()) != null) {
    	       segmentList.add(Integer.parseInt(line));
    	    }
    	}
    }
    
    public void setDefaultBnds(Pair<Bound,Bound> defaultBounds) {
    	defaultBnds =  defaultBounds;
    }
    
    
    
    public void addSegmentVar(Integer sg_id, Pair<Bound,Bound> bounds) {
    	segments_bounds.add(new Pair<Integer, Pair<Bound,Bound>>(sg_id, bounds));
    	SegmentsIndex.put(sg_id, segments_bounds.size()-1);
    }
    
    
    public void addAllSegmentVar(Integer[] sg_id, Pair<Bound,Bound> bounds) {
    	for(Integer x : sg_id) {
    		if(bounds != null) {
	    		if(bounds.getT() != null && bounds.getU() != null) {
	    			addSegmentVar(x,new Pair<Bound,Bound>(new Bound(bounds.getT().getT(),bounds.getT().getU()),new Bound(bounds.getU().getT(),bounds.getU().getU())));
	    		}else if(bounds.getT() != null) {
	    			addSegmentVar(x,new Pair<Bound,Bound>(new Bound(bounds.getT().getT(),bounds.getT().getU()),null));
	    		}else if(bounds.getU() != null){
	    			addSegmentVar(x,new Pair<Bound,Bound>(null,new Bound(bounds.getU().getT(),bounds.getU().getU())));
	    		}
    		}else {
    			addSegmentVar(x,null);
    		}
    	}
    }
    
    public void addAllSegmentcnst(Integer sg_id,TreeSet<GradeasID> bounds) {
    	needed_Stars.add(new Pair<Integer, TreeSet<GradeasID>>(sg_id, bounds));
    	SegmentsIndex.put(sg_id, needed_Stars.size()-1);
    }
    
    public void addSegmentcnst(Integer sg_id,GradeasID id) {
    	TreeSet<GradeasID> bounds;
    	if(!SegmentsIndex.containsKey(sg_id)) {
    		bounds = new TreeSet<GradeasID>();
    		bounds.add(id);
    		needed_Stars.add(new Pair<Integer, TreeSet<GradeasID>>(sg_id, bounds));
    		SegmentsIndex.put(sg_id, needed_Stars.size()-1);
        }else {
        	needed_Stars.get(SegmentsIndex.get(sg_id)).getU().add(id);
        }
    }
    
    public void addSegmentcnst(Integer sg_id,TreeSet<GradeasID> bounds,Integer position) {
    	needed_Stars.add(position, new Pair<Integer, TreeSet<GradeasID>>(sg_id, bounds));
    	updateIndex(position);
    	SegmentsIndex.put(sg_id, position);
    }
    
    public void RemoveFirstSegmentVar() {
    	Pair<Integer, Pair<Bound,Bound>> seg = segments_bounds.removeFirst();
    	SegmentsIndex.remove(seg.getT());
    	for(Entry<Integer, Integer> x: SegmentsIndex.entrySet()) {
    		x.setValue(x.getValue()-1);
    	}
    }
    
    private void updateIndex(Integer position) { 
    	for(Entry<Integer, Integer> x: SegmentsIndex.entrySet()) {
    		if(x.getValue() >= position) {
    			x.setValue(x.getValue()+1);
    		}
    	}
    }
    
    public void updateBounds() {
    	GradeasID lastId = TSbfr.get(currentSegment).last().getHead();
    	Integer position = SegmentsIndex.get(currentSegment);
    	Pair<Integer,Pair<Bound,Bound>> sg_bounds = segments_bounds.get(position);

    	if(sg_bounds.getU() != null) {
    		if(sg_bounds.getU().getT() != null) {
    			updateBound(sg_bounds.getU().getT(),lastId);
    		}else {
    			sg_bounds.getU().setT(new Bound(1,lastId));
    		}
    	}else {
    		sg_bounds.setU(new Pair<Bound, Bound>(new Bound(1,lastId), null));
    	}
    }
    
    private void updateBound(Bound bnd, GradeasID lastId) {
    	bnd.setT(1);
    	bnd.setU(lastId);
    }
    
    public boolean hosts(Integer sg) {
    	if(dataBase.getHostedSegments().contains(sg)) {
    		return true;
    	}
    	return false;
    }
    
    public void removeId(Integer sg,GradeasID head) {
    	if(!SegmentsIndex.containsKey(sg))
    		return;
    	int position = SegmentsIndex.get(sg);
		if(!needed_Stars.get(position).getU().contains(head))
			return;
		
		needed_Stars.get(position).getU().remove(head);
		
		
		if( needed_Stars.get(position).getU().isEmpty() ) {
			needed_Stars.remove(position);
			SegmentsIndex.remove(sg);
	    	for(Entry<Integer, Integer> x: SegmentsIndex.entrySet()) {
	    		if(x.getValue() > position) {
	    			x.setValue(x.getValue()-1);
	    		}
	    	}
		}
    }
    
    public DataStarBuffer getTSBuffer() {
    	return TSbfr;
    }

    
    
    /*
     * Setters and Getters
     */
	public StarQuery getStarQuery() {
		return starQuery;
	}

	public void setStarQuery(StarQuery starQuery) {
		this.starQuery = starQuery;
	}

	public void setSQProcessor(SQMatcher sqProcessor) {
		this.sQ = sqProcessor;
	}
  
    public static void main(String[] args) throws FileNotFoundException, IOException{
    	Query q = new Query("?x 1 ?y;?x 2 ?z;?x 4 ?d;");
    	StarQuery sq = (StarQuery) q.getOutStarQueries().get("?x");
    	DataStarBuffer bfr3 = new DataStarBuffer(0,1000000,q,sq);
    	bfr3.setCurrentSegment(3782);
    	preds.add(44);
    	String dbName = "TestdataOut";
    	TreeSet<GradeasID> idsSet = new TreeSet<>();
    	idsSet.add(new GradeasID(33L, 0, 0));
    	idsSet.add(new GradeasID(115L, 0, 0));
    	GradeasID[] ids = new GradeasID[idsSet.size()];
    	idsSet.toArray(ids);
    	
    	System.out.println(getAllDataStar(dbName+"/"+3782, bfr3,preds));
    	System.out.println(bfr3.getSize());
    	bfr3.clear();
    }
    
    
}
