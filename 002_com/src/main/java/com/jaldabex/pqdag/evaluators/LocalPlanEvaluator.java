package com.jaldabex.pqdag.evaluators;

import com.jaldabex.pqdag.buffers.AggBuffer;
import com.jaldabex.pqdag.buffers.DataStarBuffer;
import com.jaldabex.pqdag.buffers.EdgesWriterBuffer;
import com.jaldabex.pqdag.buffers.GroupesWriterBuffer;
import com.jaldabex.pqdag.buffers.MappingBuffer;
import com.jaldabex.pqdag.buffers.OrderingWriterBuffer;
import com.jaldabex.pqdag.buffers.ProcessingBuffer;
import com.jaldabex.pqdag.buffers.SortBuffer;
import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.operators.DataStarExtractor;
import com.jaldabex.pqdag.operators.GrouperObjct;
import com.jaldabex.pqdag.operators.SQMatcher;
import com.jaldabex.pqdag.operators.SorterObjct;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.StarQuery;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.DataStar;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;
import com.jaldabex.pqdag.writers.ConsoleWriter;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.TreeSet;

public class LocalPlanEvaluator {


	public boolean shutdown = false;
	public void shudown(){
		shutdown = true;
	}
	

	int CurrentStep = -1;
	int inBfrToSave = 1;
	TreeMap<Integer, TreeMap<GradeasID, ArrayList<HyperEdge>>> bfrToSave = new TreeMap<Integer, TreeMap<GradeasID, ArrayList<HyperEdge>>>();
	
	static Queue<Pair<Integer, Integer>> queue = new LinkedList<Pair<Integer, Integer>>();
	
	ArrayList<Pair<SQMatcher, Boolean>> SQs = new ArrayList<Pair<SQMatcher, Boolean>>();
	ArrayList<Pair<DataStarExtractor, Boolean>> TSs = new ArrayList<Pair<DataStarExtractor, Boolean>>();

	ConsoleWriter writer;
	
	TreeMap<Integer, Boolean> isFinished = new TreeMap<Integer, Boolean>();
	Query query;
	ExecutionPlan plan;

	int current_id = 0;

	int exitCode;

	private GrouperObjct groupper;
	private SorterObjct sorter;
	private boolean localMode = true;
	private boolean grouperFirstExecution = true;
	private boolean orderFirstExecution = true;


	DataBase dataBase ;
	
	
	private long time;
	private Configuration conf;
	
	public LocalPlanEvaluator(Configuration conf,Query query, ExecutionPlan plan, DataBase dataBase){
		this.query = query;
		this.plan = plan;
	 	this.plan.setQuery(query);
		query.setBestPlan(this.plan);
		this.dataBase = dataBase;
		this.conf = conf;
	}

	public void run() throws IOException{
		while(!shutdown){
			if(!queue.isEmpty()){
				Pair<Integer, Integer> head = queue.poll();
				switch(head.getU()){
				case 1:

					int idbfr = 0;
					
					///create TS and SQ operators for each star query.
					for(Map.Entry<Integer, StarQuery> entry: plan.getStarQueriesLevels().entrySet()){
						boolean isvarMod;
						if( plan.getVariables().containsKey(entry.getValue().getHead()) && entry.getKey() == 0){
							isvarMod = true;
						}else{
							isvarMod = false;
						}
						DataStarBuffer tsBuffer =  new DataStarBuffer(idbfr,conf.TSBFR_SIZE, query, entry.getValue());
						
						idbfr++;

						DataStarExtractor ts = new DataStarExtractor(entry.getKey(),  tsBuffer, dataBase, query, entry.getValue(), isvarMod);
						if((entry.getKey() != 0 || !entry.getValue().getHead().startsWith("?"))){
							tsBuffer.settripleStore(ts);
						}
						try {
							ts.loadDataBase();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} 
						TSs.add(new Pair<DataStarExtractor, Boolean>(ts, false));
					}


				
					ProcessingBuffer prevBuffer = null;
					for(Map.Entry<Integer, StarQuery> entry: plan.getStarQueriesLevels().entrySet()){		
						ProcessingBuffer outBuffer;
						
						if(entry.getKey() < plan.getStarQueriesLevels().size() - 1){
							outBuffer =  new MappingBuffer(conf.SQBFR_SIZE,entry.getKey(), query, plan, null, TSs.get(entry.getKey()+1).getT());
						}else{
							if(query.getGroupingParams() != null){
								outBuffer = new AggBuffer(conf.GRPRBFR_SIZE, query.getGroupingParams(), query.getProjectParams(), query, plan);
							}else{
								if(query.getProjectNotOrderingParams() != null){
									outBuffer = new SortBuffer(conf.SRTRBFR_SIZE, query, plan,grouperFirstExecution);
								}else{
									outBuffer = new EdgesWriterBuffer(conf.WRITERBFR_SIZE, entry.getKey());
								}
							}
						}
						SQMatcher SQ =  new SQMatcher(entry.getKey(), prevBuffer, outBuffer,TSs.get(entry.getKey()).getT(), TSs.get(entry.getKey()).getT().getTSBuffer(), query, plan, dataBase);
						prevBuffer = outBuffer;
						SQs.add(new Pair<SQMatcher, Boolean>(SQ, false));
					}

					if(query.getGroupingParams() != null){
						ProcessingBuffer outBuffer;
						try {
							if(query.getOrderingVars() == null){
								outBuffer = new GroupesWriterBuffer(conf.WRITERBFR_SIZE);
							}else{
								 outBuffer = new SortBuffer(1, query, plan, grouperFirstExecution);
							}

							groupper = new GrouperObjct(conf.GRPRBFR_SIZE, (AggBuffer)prevBuffer, outBuffer, ((AggBuffer)prevBuffer).getAggOperators(), ((AggBuffer)prevBuffer).getTypes(), query.getGroupingParams().size());
							prevBuffer = outBuffer;
						} catch (IOException e) {
							 
							e.printStackTrace();
						}


					}

					if(query.getOrderingVars() != null){
						ProcessingBuffer outBuffer = new OrderingWriterBuffer(conf.WRITERBFR_SIZE);
						try {
							sorter =  new SorterObjct(conf.SRTRBFR_SIZE, (SortBuffer)prevBuffer, outBuffer,(boolean) query.getOrderingVars().getU());	
							prevBuffer = outBuffer;
						} catch (IOException e) {
							 
							e.printStackTrace();
						}
					}

					time = System.currentTimeMillis();
					writer = new ConsoleWriter(this.getConf(), prevBuffer,plan);

					break;

				case 2:
					CurrentStep++;
					if(this.CurrentStep == 0){
						//add selected segs to next TS

						for (int ii = 0; ii < SQs.size(); ii++){

							if(ii > 0){
								SQs.get(ii).getT().getInBuffer().setAcceptedSegments(new TreeSet<Integer>( Arrays.asList(SQs.get(ii).getT().getSegmentsSatifyingSQ())));
							}
						}			
						//---------------- take care of TS_0 elements
						if(plan.getVariables().containsKey(plan.getStarQueriesLevels().get(0).getHead())){
							TSs.get(0).getT().addAllSegmentVar(  SQs.get(0).getT().getSegmentsSatifyingSQ(), plan.getStarQueriesLevels().get(0).getbounds(query));
						}else{
							TreeSet<GradeasID> bounds = new TreeSet<>();
							GradeasID id = query.getConsts().get(plan.getStarQueriesLevels().get(0).getHead());
							bounds.add(id);
							int sg = 0;
							if (plan.getStarQueriesLevels().get(0).isOut()) 
								sg = id.get_out_sg();
								else
									sg = id.get_in_sg();	
							
							List<Integer> list = Arrays.asList(SQs.get(0).getT().getSegmentsSatifyingSQ());
							TreeSet<Integer> sgs = new TreeSet<Integer>(list);
							if (sgs.contains(sg)){
								TSs.get(0).getT().addAllSegmentcnst(sg, bounds);
							}
	
						}
						
					}


					current_id = CurrentStep;
					for (int i = CurrentStep; i < plan.getStarQueriesLevels().size(); i++){
						isFinished.put(i, false);
					}
					isFinished.put(-1, true);		
					addEvent(current_id, 3);	
					break;

				case 3:	
					//TS process	

					exitCode = TSs.get(current_id).getT().run();
					addEvent(current_id, 4);

					break;

				case 4:
					exitCode = SQs.get(current_id).getT().run();
					switch(exitCode){
					case 0:
						if(current_id == plan.getStarQueriesLevels().size() - 1){
							addEvent(current_id, 5);
						}else{
							current_id+=1;
							addEvent(current_id, 3);
						}
						break;
					case 1:
						if(SQs.get(current_id).getT().getOutBuffer().is_Processable()){
							if(current_id < SQs.size() - 1){
								current_id+=1;
								addEvent(current_id, 3);
							}else{
								addEvent(current_id, 5);
							}
						}else{
							if(SQs.get(current_id).getT().getInBuffer() == null){
								start_next_TS_Or_SQ();
							}else{
								if(SQs.get(current_id).getT().getInBuffer().is_Processable()){
									addEvent(current_id, 3);
								}else{

									if( isPreviousFinished(current_id) ){
										addEvent(current_id, 3);	
									}else{
										run_best_process();
									}
								}
							}
						}
						break;
					case 2:
						if( isPreviousFinished(current_id) ){
							isFinished.put(current_id, true);
							if( current_id != (plan.getStarQueriesLevels().size() -1 ) ){ 
								current_id+=1;
								addEvent(current_id, 3);
							}else{
								addEvent(current_id, 5);

							}
						}else{
							if( SQs.get(current_id).getT().getOutBuffer().is_Processable()){
								// outBuffer is_processable
								if(current_id == plan.getStarQueriesLevels().size() -1){
									addEvent(current_id, 5);
								}else{
									current_id+=1;
									addEvent(current_id, 3);
								}
							}else{
								run_best_process();
							}
						}
						break;
					}
					break;
				case 5:
					/////////////run the query approuch //////
					//if goruper sorter exect on dagwriter buffer
					if(groupper != null){
						groupper.fillBuffer();
					}else{
						if(sorter != null){
							sorter.fillBuffer();
						}
					}
					
					if(isFinished.get(SQs.size()-1) && localMode){
						int status = 1;
						if(groupper != null){
							try {
								if(grouperFirstExecution){
									groupper.prepareRun();
									grouperFirstExecution = false;
								}
								status = groupper.run();
							} catch (IOException e) {
								 
								e.printStackTrace();
							}
						}
						if(sorter != null ){
							try {
								if(orderFirstExecution){
									sorter.prepareRun();
									orderFirstExecution = false;
								}
								status = sorter.run();
							} catch (IOException e) {
								 
								e.printStackTrace();
							}
						}
			
						 writer.run();
						while(status != 1 ){
							try {
								if(sorter == null){
									status = groupper.run();
								}else{
									status = sorter.run();
								}
							} catch (IOException e) {
								 
								e.printStackTrace();
							}
							writer.run();
						}
						
						addEvent(current_id, 6);
						 
					}
					if(isFinished.get(SQs.size()-1) && !localMode){
						if(isLastStep()){
							if(groupper != null){
								try {
									groupper.fillBuffer();
									groupper.run();
								} catch (IOException e) {
									 
									e.printStackTrace();
								}
							}
							if(sorter != null ){
								try {
									sorter.fillBuffer();
									sorter.run();
								} catch (IOException e) {
									 
									e.printStackTrace();
								}
							}
				
							writer.run();
						}else{
							if(groupper == null && sorter != null){
								writer.run();
							}
						}
						addEvent(current_id, 6);
					} 
					// last star query not finished yet: flush plain results and keep processing
					if(!isFinished.get(SQs.size()-1)){
						if(groupper == null && sorter == null){
							writer.run();
						}
						run_best_process();
					}					
					break;

				case 6:
					if(isLastStep()){
						System.out.println("query procesing finished  ");
					}
					System.out.println("nb results: "+ writer.getSize()); 
					System.out.println("exec time: " +((double)(System.currentTimeMillis() - this.time)/1000) + " secs");
					loggingExecTime(dataBase.getDBName(), query.getQPath(), (double) ((System.currentTimeMillis() - this.time)/1000.0));
					 
					
					for(int i = 0; i < TSs.size(); i++){

						for (Map.Entry<Integer, Integer>  x : TSs.get(i).getT().getTSBuffer().getLogSegmts().entrySet()){
							System.out.println( x.getKey() + " " +x.getValue());
						}	
					}
					
			        try { 
			            Thread.sleep(100); 
			        } catch (InterruptedException e) { 
			            e.printStackTrace(); 
			        } 					
			        shutdown = true;
					break;
				}
			}
		}
	}
	
	
	public static void loggingExecTime(String bdName, String queryName, double execTime) throws IOException{
		Path pQ = Paths.get(queryName);
		Path pDB = Paths.get(bdName);
		FileWriter fstream = null;
		BufferedWriter out= null;
		try 
		{
			fstream = new FileWriter("exec-"+pDB.getFileName()+".log", true);
		    out = new BufferedWriter(fstream);	      
		    out.write(pQ.getFileName()+ "," + execTime+"\n");
		} 
		catch (IOException e) 
		{
		    System.err.println("Error: " + e.getMessage());
		} 
		finally 
		{
		    if(out != null) {
		        out.close();
		    }
		}    
	}
	
	private void generate_grouper() {
		System.out.println(query.getGroupingParams());
		System.out.println(query.getProjectParams());
	}

	private void generate_sorter() {
		System.out.println(query.getOrderingVars());

	}

	private boolean isLastStep() {
		if(CurrentStep == plan.getStarQueriesLevels().size()){
			return(true);
		}else{
			return(false);
		}
	}



	private void loadBfr() {
		//add all
		SQs.get(CurrentStep).getT().getInBuffer().addFromAnotherBfr(bfrToSave);	 
	}

	private void run_best_process() {
		if(SQs.get(current_id).getT().getInBuffer() == null){
			if(TSs.get(current_id).getT().hasMore()){
				addEvent(current_id, 3);
			}else{
				start_next_TS_Or_SQ();
			}
		}else{
			if(TSs.get(current_id).getT().getTSBuffer().is_Processable()){
				addEvent(current_id, 4);
			}else{
				if(SQs.get(current_id).getT().getInBuffer().is_Processable()){
					addEvent(current_id, 3);
				}else{
					if(! isFinished.get(current_id-1) ){
						current_id-=1;
						run_best_process();
					}else{
						if(TSs.get(current_id).getT().hasMore()){
							addEvent(current_id, 3);
						}else{
							if(SQs.get(current_id).getT().getInBuffer().isEmpty()){
								start_next_TS_Or_SQ();
							}else{
								addEvent(current_id, 3);	
							}
						}
					}	
				}
			}
		}

	}

	private void start_next_TS_Or_SQ() {
		if(SQs.get(current_id).getT().getInBuffer() == null && TSs.get(current_id).getT().getTSBuffer().isEmpty() == false ){
			addEvent(current_id, 4);
		}else{
			if(SQs.get(current_id).getT().getInBuffer() == null && TSs.get(current_id).getT().getTSBuffer().isEmpty() == true ){
				if(TSs.get(current_id).getT().hasMore()){
					addEvent(current_id, 3);
				}else{
					isFinished.put(current_id, true);
					if(current_id == (plan.getStarQueriesLevels().size() -1) ){ 
						if(SQs.get(current_id).getT().getOutBuffer().isEmpty() == false){
							addEvent(current_id, 5);
						}else{
							addEvent(current_id, 6);
						}
					}else{
						if(TSs.get(current_id).getT().getTSBuffer().isEmpty() == false){
							addEvent(current_id, 4);
						}else{
							current_id+=1;
							run_best_process();
						}
					}
				}

			}else{
				isFinished.put(current_id, true);
				if(current_id == (plan.getStarQueriesLevels().size() -1) ){ 
					if(SQs.get(current_id).getT().getOutBuffer().isEmpty() == false){
						addEvent(current_id, 5);
					}else{
						addEvent(current_id, 6);
					}
				}else{
					if(TSs.get(current_id).getT().getTSBuffer().isEmpty() == false){
						addEvent(current_id, 4);
					}else{
						current_id+=1;
						run_best_process();
					}
				}
			}
		}
	}

	private boolean isPreviousFinished(int current_id) {
		return  isFinished.get(current_id -1 ) ;
	}


	public static void addEvent(Integer thrd, Integer cmd){
		queue.add(new Pair<Integer, Integer>(thrd, cmd));
	}
	
	
	private static TreeMap<Integer, TreeMap<GradeasID, DataStar>> wrappeData(TreeMap<Integer, ArrayList<DataStar>>  data){
		TreeMap<Integer, TreeMap<GradeasID, DataStar>> newData = new TreeMap<Integer, TreeMap<GradeasID, DataStar>>();
	for(Map.Entry<Integer, ArrayList<DataStar>> x : data.entrySet()){
		for (DataStar ds: x.getValue()){
			if(!newData.containsKey(x.getKey())){
				TreeMap<GradeasID, DataStar> dss = new TreeMap<GradeasID, DataStar>();
				newData.put(x.getKey(), dss);
				
				}			 
					newData.get(x.getKey()).put(ds.getHead(), ds);
				}
		}		 	 	
	return(newData);
	}

	public Configuration getConf() {
		return conf;
	}

}
