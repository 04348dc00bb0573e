/*
 * Queues GradeasIDs that need a dictionary lookup into numbered blocks, then resolves the blocks
 * through static DictionaryWrapper calls. The add_* methods fill the blocks, each holding at most
 * blocLimit distinct ids. Local and spatial entries also record which variable position of which
 * hyperedge referred to the id. runLocalDicoExtractor and runGlobalDicoExtractor look the queued
 * ids up and, in multi-dictionary mode, mark hyperedges failing the query's dictionary filters for
 * deletion in the SQMatcher. Both run methods clear their maps, so ids must be queued before the
 * matching run call.
 */
package com.jaldabex.pqdag.operators;

import com.jaldabex.pqdag.buffers.DataStarBuffer;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.structs.Bound;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/*
 * Abstract extractor that collects the ids needing a dictionary lookup and resolves them.
 * 
 * */
abstract public class DataExtractor {
	private DictionaryWrapper dicEn = new DictionaryWrapper();
	DataBase dataBase;
	/**
	 * Maps a block number to the ids queued in that block. Each id maps to the (variable position,
	 * hyperedge id) pairs that referred to it, and block keys run 0, 1, 2 without gaps.
	 */
	TreeMap<Integer, TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>>> localNeeded_Ids;
	/**
	 * Same block layout as localNeeded_Ids, for ids resolved through the WKB lookup in
	 * runLocalDicoExtractor.
	 */
	protected TreeMap<Integer, TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>>> localSpatialNeeded_Ids=new TreeMap<>();
	Query query;
	SQMatcher sQ;
	Integer id;
	protected boolean ismultiDic=false;
	/**
	 * Number of distinct ids a block may hold before the add_* methods open a new one.
	 */
	protected Integer blocLimit=90;
	TreeMap<Integer, TreeSet<GradeasID>> globalNeeded_Ids;
	public abstract void loadDataBase() throws FileNotFoundException, IOException;
	public abstract boolean hosts(Integer sg);
	public abstract void removeId(Integer sg, GradeasID id);
	public abstract void addAllSegmentcnst(Integer sg, TreeSet<GradeasID> ids); 
	public abstract int run();
	public abstract boolean hasMore();
	
    public abstract int getId();
	public abstract void addSegmentcnst(Integer sg, GradeasID id);
	public abstract void addAllSegmentVar(Integer[] varPositions,Pair<Bound, Bound> range);
	public abstract DataStarBuffer getTSBuffer();
	public abstract void setSQProcessor(SQMatcher sqMatcher);
    public DataExtractor(Integer id, DataBase dataBase, Query query) {
		super();
		this.dataBase = dataBase;
		this.query = query;
		this.sQ=sQ;
		this.id=id;
	}
    
    
	/**
	 * Resolves every queued local and spatial block, then empties both maps; it always returns 0.
	 */
	public int runLocalDicoExtractor() {
		System.out.println("I am running local dico Extractor");
    	   // In multi-dictionary mode each block key is passed as the dictionary name. Otherwise
    	   // every block goes to dictionary "0" together with the query and matcher.
    	   if(DictionaryWrapper.isMultiDicFils) {
	    	 for(Entry<Integer, TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>>> entry :localNeeded_Ids.entrySet()){
	    		 Set<GradeasID> ids=entry.getValue().keySet();
	    		 
	    		 Integer sg=entry.getKey();
	     		//Get values from the dictionary
	    		DictionaryWrapper.getValues(DataBase.getDBName(), sg.toString(),ids);
	    		System.out.println("IDS Decode:"+ids);
	    	   	 
	    	 }
    	   }else {
       	    	
    		//TreeMap<block, TreeMap<GradeasID, (varPos, HEdgeId)>>  
        	 for(Entry<Integer, TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>>> entry :localNeeded_Ids.entrySet()){
	    		 DictionaryWrapper.getValues_oneDic(DataBase.getDBName(), "0",entry
	    		 ,query,sQ);
	    	  	 
	    	 }
        	 for(Entry<Integer, TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>>> entry :localSpatialNeeded_Ids.entrySet()){
	    		 DictionaryWrapper.getValuesWKB(DataBase.getDBName(), "0",entry
	    		 ,query,sQ);
	    	  	 
	    	 }

    	   }
    	 // Filters are checked only in multi-dictionary mode. Each stored pair gives the variable
    	 // position (getT) checked against the decoded id and the hyperedge id (getU) removed when
    	 // the check fails.
    	 if(DictionaryWrapper.isMultiDicFils) {  
        	 //Mark the hyperedges failing the dictionary filters for deletion
    	   for(Entry<Integer, TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>>> entry :localNeeded_Ids.entrySet()){
	    	 TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>> ids=entry.getValue();
	    		 for(Entry<GradeasID, ArrayList<Pair<Integer, Integer>>> id :ids.entrySet()){
		    		System.out.println("GradeasId String:"+id.getKey().get_String_ID_Value());
		    		 for(Pair<Integer, Integer> ref:id.getValue()) {
		    			 if(!query.isDictionaryFliltersSatisfyed(this.id, ref.getT(),id.getKey())){
		    				 sQ.addHyperEdgeToDelete(ref.getU());
		    			 }
		    		 }
		    		  
		    	 }  
	    	
    	  } 
    	 }
	   localNeeded_Ids.clear();
	   localSpatialNeeded_Ids.clear();
    	return 0;
		
	}
	public int runGlobalDicoExtractor() {
		if(DictionaryWrapper.isMultiDicFils) {
			for(Entry<Integer, TreeSet<GradeasID>> entry :globalNeeded_Ids.entrySet()){
				System.out.println("Dic extractor for the sg "+entry.getKey() + entry.getValue());
				Set<GradeasID> ids=entry.getValue();
				Integer sg=entry.getKey();
				 //Get values from the dictionary
				DictionaryWrapper.getValues(DataBase.getDBName(), sg.toString(),ids);
					    	   	 
			 }
		}else {
			// With one dictionary, blocks are merged into batches, and a batch is sent once it
			// exceeds limit before the next block is added. With 90-id blocks, the first send
			// happens at the third block, carrying 180 ids.
			int limit=150;
	    	Set<GradeasID> ids=new TreeSet<GradeasID>();
			for(Entry<Integer, TreeSet<GradeasID>> entry :globalNeeded_Ids.entrySet()){
				 //Get values from the dictionary in batches
				
				if(ids.size()>limit) {
					
					DictionaryWrapper.getValues(DataBase.getDBName(), "0",ids);
					ids.clear();
				}
				ids.addAll(entry.getValue());
					    	   	 
			 }
			DictionaryWrapper.getValues(DataBase.getDBName(), "0",ids);
			ids.clear();
		}
	
		
	
		globalNeeded_Ids.clear();
    	return 0;
		
	}
	
	
	/*
	 * The following methods collect the ids needing a dictionary lookup into local and global blocks, resolved later by the extractors.
	 * */
	
	
	public void add_local_to_dico_encoder(Integer sg, GradeasID id, Integer varPos, Integer HEdgeId) {
    	
    	if(!ismultiDic) {
    		
    		// Because block keys are contiguous from 0, size minus one is the newest block; -1
    		// means the map is empty.
    		Integer last_id=localNeeded_Ids.size()-1;
    		// Size counts distinct ids, so a repeated id only appends another pair and does not
    		// fill the block. With blocLimit 90, the 91st distinct id opens block 1.
    		if(last_id==-1||localNeeded_Ids.get(last_id).size()>= blocLimit) {
    			last_id++;
    			localNeeded_Ids.put(last_id, new TreeMap<>());

    		}
    		if(!localNeeded_Ids.get(last_id).containsKey(id))
    		    localNeeded_Ids.get(last_id).put(id, new ArrayList<>());
    		localNeeded_Ids.get(last_id).get(id).add(new Pair<Integer, Integer>(varPos,HEdgeId));
    		
    	
    	}
    
    }
	public void add_local_to_spatial_encoder(Integer sg, GradeasID id, Integer varPos, Integer HEdgeId) {
    	
    	if(!ismultiDic) {
    		
    		Integer last_id=localSpatialNeeded_Ids.size()-1;
    		if(last_id==-1||localSpatialNeeded_Ids.get(last_id).size()>= blocLimit) {
    			last_id++;
    			localSpatialNeeded_Ids.put(last_id, new TreeMap<>());

    		}
    		if(!localSpatialNeeded_Ids.get(last_id).containsKey(id))
    		    localSpatialNeeded_Ids.get(last_id).put(id, new ArrayList<>());
    		localSpatialNeeded_Ids.get(last_id).get(id).add(new Pair<Integer, Integer>(varPos,HEdgeId));
    		
    	
    	}
    
    }
	/**
	 * Queues an id for the global lookup. When an equal id already sits in the newest block, the
	 * hyperedge's mapping at varPos is pointed at the queued instance, so the hyperedge and the
	 * queue share one GradeasID object.
	 */
	public void add_Global_to_dico_encoder(Integer sg, GradeasID id, Integer varPos,HyperEdge HEdge) {
    	
     	if(!ismultiDic) {
    		
    		
    		
    		Integer last_id=globalNeeded_Ids.size()-1;
    		if(last_id==-1||globalNeeded_Ids.get(last_id).size()>= blocLimit) {
    			last_id++;
    			globalNeeded_Ids.put(last_id, new TreeSet<GradeasID>());

    		}
    		// Only the newest block is searched; ceiling returns the stored element equal to id
    		// because contains has just matched it.
    		if(globalNeeded_Ids.get(last_id).contains(id)) {
    			
    			// reuse the instance already queued for lookup
    			HEdge.getMappings().set(varPos,globalNeeded_Ids.get(last_id).ceiling(id));
    			
    		}
    		else {
    			globalNeeded_Ids.get(last_id).add(id);
    		}
    		
    	}
    
    }
	public Query getQuery() {
		return query;
	}
	
	
	
	
	
}
