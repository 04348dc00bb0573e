/*
 * Evaluates a query plan locally as an event loop: each queued pair holds a star-query level and a
 * command code, and run() polls the static queue until it is empty or command 6 stops it. Command
 * 1 builds, for each level, a data extractor over the database and a matcher whose input is the
 * previous level's output buffer. The chain ends in an aggregation, sort or edge-writer buffer
 * that a console writer drains. Command 2 seeds level 0's segments and the later levels' accepted
 * segments, from a fragment pruner or from the matchers, and resets the finished flags. Commands 3
 * and 4 alternate extraction and matching, with run_best_process and start_next_TS_Or_SQ moving
 * current_id up or down the chain; command 5 groups, sorts and writes results, and command 6
 * reports timing and stops.
 */
package com.jaldabex.pqdag.evaluators;

import com.jaldabex.pqdag.Spatial.Operators.SpatialDataExtractor;
import com.jaldabex.pqdag.buffers.AggBuffer;
import com.jaldabex.pqdag.buffers.DataStarBuffer;
import com.jaldabex.pqdag.buffers.EdgesWriterBuffer;
import com.jaldabex.pqdag.buffers.GroupesWriterBuffer;
import com.jaldabex.pqdag.buffers.MappingBuffer;
import com.jaldabex.pqdag.buffers.OrderingWriterBuffer;
import com.jaldabex.pqdag.buffers.ProcessingBuffer;
import com.jaldabex.pqdag.buffers.SortBuffer;
import com.jaldabex.pqdag.client.Localqdagclient;
import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.operators.DataExtractor;
import com.jaldabex.pqdag.operators.DataStarExtractor;
import com.jaldabex.pqdag.operators.DictionaryWrapper;
import com.jaldabex.pqdag.operators.GrouperObjct;
import com.jaldabex.pqdag.operators.SQMatcher;
import com.jaldabex.pqdag.operators.SorterObjct;
import com.jaldabex.pqdag.optimizer.FragmentPruner;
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
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Every field is per instance except the event queue, which is static and so shared by every
 * evaluator in the process.
 */
public class LocalPlanEvaluator {

	/**
	 * Set by the constructors; when false, command 2 takes accepted segments from each matcher's
	 * own satisfying segments instead of a FragmentPruner.
	 */
	boolean pruningIsEnabled = true;
	public boolean shutdown = false;
	/**
	 * Starts at -1 and is incremented by each command 2; only the step that brings it to 0 seeds
	 * segments, and isLastStep compares it with the number of levels.
	 */
	int CurrentStep = -1;
	int inBfrToSave = 1;
	/**
	 * Saved hyperedges keyed by level, then by head id; loadBfr copies them into the current
	 * step's matcher input.
	 */
	TreeMap<Integer, TreeMap<GradeasID, ArrayList<HyperEdge>>> bfrToSave = new TreeMap<Integer, TreeMap<GradeasID, ArrayList<HyperEdge>>>();
	/**
	 * FIFO of (level, command) pairs. Because run() stops on an empty queue, the first commands
	 * must be queued through addEvent before run() is called.
	 */
	static Queue<Pair<Integer, Integer>> queue = new LinkedList<Pair<Integer, Integer>>();
	/**
	 * One matcher per star-query level, in the order the plan's levels are iterated, so index i
	 * pairs with TSs index i; each Boolean is added as false.
	 */
	ArrayList<Pair<SQMatcher, Boolean>> SQs = new ArrayList<Pair<SQMatcher, Boolean>>();
	ArrayList<Pair<DataExtractor, Boolean>> TSs = new ArrayList<Pair<DataExtractor, Boolean>>();
	ConsoleWriter writer;
	/**
	 * Per-level finished flags, plus key -1 set to true by command 2 so that level 0 has a
	 * predecessor; reading a flag before command 2 unboxes null.
	 */
	TreeMap<Integer, Boolean> isFinished = new TreeMap<Integer, Boolean>();
	Query query;
	ExecutionPlan plan;
	/**
	 * Level the loop is currently driving; it moves up on progress and down in run_best_process
	 * when an earlier level still has work.
	 */
	int current_id = 0;
	int exitCode;
	private GrouperObjct groupper;
	private SorterObjct sorter;
	/**
	 * Chooses, in command 5, the branch that drains grouper or sorter to completion; it is not
	 * reassigned in this class.
	 */
	private boolean localMode = true;
	/**
	 * These two flags make prepareRun happen once, before the first grouper or sorter run in
	 * command 5.
	 */
	private boolean grouperFirstExecution = true;
	private boolean orderFirstExecution = true;
	DataBase dataBase ;
	/**
	 * Start time in milliseconds, recorded by command 0 and read by command 6.
	 */
	private long time;
	private Configuration conf;
	FragmentPruner fp;
	private boolean isFullPruning;

	
	/**
	 * Stops run() at its next loop check; events still queued stay in the queue.
	 */
	public void shudown(){
		shutdown = true;
	}
	
	

	/**
	 * Links plan and query to each other and keeps both pruning switches; isFullPruning is later
	 * passed to the FragmentPruner.
	 */
	public LocalPlanEvaluator(Configuration conf, Query query, ExecutionPlan plan, DataBase dataBase, boolean withPrunning,
			boolean isFullPruning) {
		this.query = query;
		this.plan = plan;
		this.plan.setQuery(query);

		this.query.setBestPlan(this.plan);
		this.dataBase = dataBase;
		this.conf = conf;
		this.pruningIsEnabled = withPrunning;
		this.isFullPruning = isFullPruning;
		
	}

	/**
	 * Same wiring with pruning disabled, so command 2 takes accepted segments from the matchers
	 * themselves.
	 */
	public LocalPlanEvaluator(Configuration conf,Query query, ExecutionPlan plan, DataBase dataBase){
		this.query = query;
		this.plan = plan;
		this.plan.setQuery(query);
		query.setBestPlan(this.plan);
		this.dataBase = dataBase;
		this.conf = conf;
		this.pruningIsEnabled = false;
	}

	/**
	 * Handles one event per iteration; each handler must enqueue a follow-up event, otherwise the
	 * queue empties and the loop ends.
	 */
	public void run() throws IOException {

		while (!shutdown) {

			if (!queue.isEmpty()) {
				Pair<Integer, Integer> head = queue.poll();

				switch (head.getU()) {

				// Command 0 only records the start time reported by command 6.
				case 0:
					time = System.currentTimeMillis();
					break;

				// Command 1 builds the operator chain; it must precede command 2, which reads SQs
				// and TSs.
				case 1:
					int idbfr = 0;
					///create TS and SQ operators for each star query.
					for (Entry<Integer, StarQuery> entry : this.plan.getStarQueriesLevels().entrySet()) {
						boolean isvarMod;
						// A level-0 head that is a plan variable makes the extractor work in
						// variable mode.
						if (this.plan.getVariables().containsKey(entry.getValue().getHead())
								&& entry.getKey() == 0) {
							isvarMod = true;
						} else
							isvarMod = false;

						idbfr++;
						DataExtractor ts = null;
						String currentHead = entry.getValue().getHead();
						DataStarBuffer tsBuffer;
						// A spatially filtered level-0 head gets the spatial extractor, never in
						// variable mode; its buffer is built without an extractor and linked right
						// after.
						if(entry.getKey() == 0 && this.query.isSpatialFiltered(currentHead)) {
							isvarMod = false;
							boolean isSpatialMod = true;
							tsBuffer = new DataStarBuffer(conf.TSBFR_SIZE, this.query,
									entry.getValue(), ts);
							ts = new SpatialDataExtractor(entry.getKey(), tsBuffer, this.dataBase, this.query,
									entry.getValue(), isvarMod);
							tsBuffer.settripleStore(ts);

						}else {
							tsBuffer = new DataStarBuffer(idbfr, conf.TSBFR_SIZE, this.query,
									entry.getValue());
							ts = new DataStarExtractor(entry.getKey(), tsBuffer, this.dataBase, this.query,
									entry.getValue(), isvarMod);
						}
						// Links buffer and extractor for every level except 0, and for level 0
						// only when its head is not a variable; the spatial case is already
						// linked.
						if (entry.getKey() != 0 || !entry.getValue().getHead().startsWith("?"))
							tsBuffer.settripleStore(ts);
						
						/// preload the data base
						try {
							// Loads data up front; checked I/O failures are rethrown unchecked and
							// propagate out of run().
							ts.loadDataBase();
						} catch (FileNotFoundException e) {
							throw new UncheckedIOException(e);
						} catch (IOException e) {
							throw new UncheckedIOException(e);
						}

						this.TSs.add(new Pair<DataExtractor, Boolean>(ts, false));

					}
					ProcessingBuffer outBuffer = null;
					ProcessingBuffer prevBuffer = null;
					// Level k reads the buffer level k-1 writes (null for level 0) and, unless
					// last, writes a MappingBuffer feeding extractor k+1; the last level writes to
					// an aggregation, sort or edge-writer buffer chosen from the query.
					for (Entry<Integer, StarQuery> entry : this.plan.getStarQueriesLevels().entrySet()) {
						// Keys are used as indexes into TSs, so levels are expected to be numbered
						// 0 to size-1.
						if (entry.getKey() < this.plan.getStarQueriesLevels().size() - 1)
							outBuffer = new MappingBuffer(conf.SQBFR_SIZE, entry.getKey(), this.query,
									this.plan, null, this.TSs.get(entry.getKey() + 1).getT());

						else if (this.query.getGroupingParams() != null) {
							outBuffer = new AggBuffer(conf.GRPRBFR_SIZE, this.query.getGroupingParams(),
									this.query.getProjectParams(), this.query, this.plan);
						} else if (this.query.getProjectNotOrderingParams() != null) {

							outBuffer = new SortBuffer(conf.SRTRBFR_SIZE, this.query, this.plan,
									this.grouperFirstExecution);
						} else {
							outBuffer = new EdgesWriterBuffer(conf.WRITERBFR_SIZE, entry.getKey());
						}
						SQMatcher SQ = new SQMatcher(entry.getKey(), prevBuffer, outBuffer,
								this.TSs.get(entry.getKey()).getT(),
								this.TSs.get(entry.getKey()).getT().getTSBuffer(), this.query, this.plan,
								this.dataBase);
						prevBuffer = outBuffer;
						this.SQs.add(new Pair<SQMatcher, Boolean>(SQ, false));
					}
					// With grouping, prevBuffer is the AggBuffer built for the last level; the
					// grouper reads it and writes to a group writer, or to a SortBuffer of size 1
					// when ordering is also requested.
					if (this.query.getGroupingParams() != null) {
						try {
							if (this.query.getOrderingVars() == null)
								outBuffer = new GroupesWriterBuffer(conf.WRITERBFR_SIZE);
							else
								outBuffer = new SortBuffer(1, this.query, this.plan, this.grouperFirstExecution);
							groupper = new GrouperObjct(conf.GRPRBFR_SIZE, (AggBuffer) prevBuffer,
									outBuffer, ((AggBuffer) prevBuffer).getAggOperators(),
									((AggBuffer) prevBuffer).getTypes(), this.query.getGroupingParams().size());
							prevBuffer = outBuffer;
						} catch (IOException e) {
							// If construction fails here, groupper stays null and command 5 skips
							// grouping.
							e.printStackTrace();
						}
					}
					// The sorter casts prevBuffer to SortBuffer, so ordering relies on a
					// SortBuffer being there: the grouper's output, or the last level's buffer
					// when projection-without-ordering params exist.
					if (this.query.getOrderingVars() != null) {
						outBuffer = new OrderingWriterBuffer(conf.WRITERBFR_SIZE);
						try {
							this.sorter = new SorterObjct(conf.SRTRBFR_SIZE, (SortBuffer) prevBuffer,
									outBuffer, this.query.getOrderingVars().getU());

							prevBuffer = outBuffer;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// The writer drains whichever buffer ends the chain.
					this.writer = new ConsoleWriter(getConf(), prevBuffer,this.plan);
					break;
					
				// Command 2 starts a step; the segment setup below runs only when the step becomes
				// 0.
				case 2:
                                        CurrentStep++;
					if (CurrentStep == 0) {
						if (pruningIsEnabled) {
							this.fp = new FragmentPruner(dataBase.getSelGraph(), plan, SQs, isFullPruning);
							fp.run();
						}
						//add selected segs to next TS
						for (int ii = 0; ii < this.SQs.size(); ii++) {

							// Level 0 is skipped here and seeded below; with pruning, a level
							// without valid fragments keeps whatever accepted segments its buffer
							// already had.
							if (ii > 0) {
								if (pruningIsEnabled) {
									if (this.fp.exitsValidFragments(ii)) {

										this.SQs.get(ii).getT().getInBuffer().setAcceptedSegments(
												get_fragments(this.fp.getValidFragments(ii)));
									}
								} else {
									this.SQs.get(ii).getT().getInBuffer()
											.setAcceptedSegments(
													new HashSet<Integer>(Arrays.asList(
											SQs.get(ii).getT().getSegmentsSatifyingSQ())));
								}
							}
						}

						//---------------- take care of TS_0 elements
						if (this.plan.getVariables().containsKey(this.plan.getStarQueriesLevels().get(0).getHead())
								&&  !query.isSpatialFiltered(this.plan.getStarQueriesLevels().get(0).getHead())) {

							// Variable head at level 0: extractor 0 is seeded with every pruned
							// fragment, or with every segment matcher 0 satisfies, together with
							// the head's bounds.
							if (pruningIsEnabled) {
								HashSet<Integer> fragments = get_fragments(this.fp.getValidFragments(0));
								this.TSs.get(0).getT()
										.addAllSegmentVar(
												fragments.toArray(new Integer[fragments.size()]),
												this.plan.getStarQueriesLevels().get(0).getbounds(query));
							} else {
								this.TSs.get(0).getT().addAllSegmentVar(this.SQs.get(0).getT().getSegmentsSatifyingSQ(),
										this.plan.getStarQueriesLevels().get(0).getbounds(query));
							}
						} else if (!this.query.getFilteredVars().contains(this.plan.getStarQueriesLevels().get(0).getHead())) {
							// Constant head not among the filtered vars: its id gives one segment,
							// the out segment for an outgoing level, else the in segment, and it
							// is seeded only if matcher 0 satisfies that segment.
							TreeSet<GradeasID> bounds = new TreeSet<GradeasID>();
							GradeasID id = this.query.getConsts().get(this.plan.getStarQueriesLevels().get(0).getHead());
							bounds.add(id);
							int sg = 0;
							if (this.plan.getStarQueriesLevels().get(0).isOut()) {
								sg = id.get_out_sg();
							} else {
								sg = id.get_in_sg();
							}
							List<Integer> list = Arrays.asList(this.SQs.get(0).getT().getSegmentsSatifyingSQ());
							TreeSet<Integer> sgs = new TreeSet<Integer>(list);
							if (sgs.contains(sg))
								this.TSs.get(0).getT().addAllSegmentcnst(sg, bounds);
						}
					}
					// Marks this step's level and all later levels unfinished, sets the -1
					// sentinel, then starts extraction at this level.
					current_id = CurrentStep;
					for (int i = CurrentStep; i < this.plan.getStarQueriesLevels().size(); i++) {
						this.isFinished.put(i, false);
					}
					this.isFinished.put(-1, true);
					addEvent(current_id, 3);
					break;

				// Command 3 runs the current level's extractor once and always hands over to its
				// matcher.
				case 3:
					//TS process
					exitCode = this.TSs.get(current_id).getT().run();
					addEvent(current_id, 4);
					break;

				case 4:
					// Command 4 runs the matcher and picks the next event from its exit code.
					exitCode = this.SQs.get(current_id).getT().run();

					switch (exitCode) {
					case 0: // batch processed
						if (current_id == this.plan.getStarQueriesLevels().size() - 1) {
							addEvent(current_id, 5);
						} else {
							current_id++;
							addEvent(current_id, 3);
						}
						break;
					// Code 1: advance when the output can be consumed; otherwise refill level 0
					// via start_next_TS_Or_SQ, extract again while input is processable or earlier
					// levels are done, or let run_best_process choose.
					case 1:
						if ((this.SQs.get(current_id).getT().getOutBuffer().is_Processable())) {

							if (current_id < this.SQs.size() - 1) {
								current_id++;
								addEvent(current_id, 3);
							} else {
								addEvent(current_id, 5);
							}
						} else if (this.SQs.get(current_id).getT().getInBuffer() == null) {
							start_next_TS_Or_SQ();
						} else if (this.SQs.get(current_id).getT().getInBuffer().is_Processable()) {
							addEvent(current_id, 3);
						} else if (isPreviousFinished(current_id)) {
							addEvent(current_id, 3);
						} else {
							run_best_process();
						}
						break;
					// Code 2 is treated as this level running dry: it is marked finished only once
					// the level before it is, since more input could still arrive.
					case 2:
						if (isPreviousFinished(current_id)) {
							this.isFinished.put(current_id, true);
							if (current_id == this.plan.getStarQueriesLevels().size() - 1) {
								addEvent(current_id, 5);
							} else {
								current_id++;
								addEvent(current_id, 3);
							}
						} else {
							if (this.SQs.get(current_id).getT().getOutBuffer().is_Processable()) {
								// outBuffer is_processable
								if (current_id == this.plan.getStarQueriesLevels().size() - 1) {
									addEvent(current_id, 5);
								} else {
									current_id++;
									addEvent(current_id, 3);
								}
							} else {
								run_best_process();
							}
						}
						break;
					}
					break;

				// Command 5 moves the last level's results through grouper or sorter to the
				// writer; when both exist only the grouper's buffer is filled here.
				case 5:
					//if goruper sorter exect on dagwriter buffer
					if (groupper != null)
						groupper.fillBuffer();

					else if (sorter != null)
						sorter.fillBuffer();
					if (this.isFinished.get(this.SQs.size() - 1) && this.localMode) {

						{
							// Status 1 means done; with neither operator it stays 1 and the writer
							// runs once. Otherwise the sorter, or the grouper if there is no
							// sorter, reruns with a write after each call until it returns 1, e.g.
							// runs returning 0, 0, 1 give three writer calls.
							int status = 1;
							if (this.groupper != null) {
								try {
									if (this.grouperFirstExecution) {
										this.groupper.prepareRun();
										this.grouperFirstExecution = false;
									}
									status = groupper.run();
								} catch (IOException e1) {
									throw e1;
								}
							}

							if (this.sorter != null) {
								try {
									if (this.orderFirstExecution) {
										this.sorter.prepareRun();
										this.orderFirstExecution = false;
									}
									status = this.sorter.run();
								} catch (IOException e) {
									throw e;
								}
							}

							this.writer.run();

							while (status != 1) {
								try {
									if (this.sorter == null)
										status = this.groupper.run();
									else
										status = this.sorter.run();
								} catch (IOException e) {
									throw e;
								}
								this.writer.run();
							}
							addEvent(current_id, 6);
						}
					}
					// Outside local mode the final grouping and sorting happen only at the last
					// step; earlier steps write only when a sorter works alone.
					if (this.isFinished.get(this.SQs.size() - 1) && !this.localMode) {
						if (isLastStep()) {
							if (this.groupper != null) {
								try {
									this.groupper.fillBuffer();
									this.groupper.run();
								} catch (IOException e1) {
									throw e1;
								}
							}

							if (this.sorter != null) {
								try {
									this.sorter.fillBuffer();
									this.sorter.run();
								} catch (IOException e) {
									throw e;
								}
							}

							this.writer.run();
						} else {
							if (this.groupper == null && this.sorter != null) {
								this.writer.run();
							}
						}
						addEvent(current_id, 6);
					}
					// last star query not finished yet: flush plain results and keep processing
					if (!this.isFinished.get(this.SQs.size() - 1)) {
						// Plain results are written as they arrive, while grouped or sorted output
						// waits until the last level finishes.
						if (this.groupper == null && this.sorter == null) {
							this.writer.run();
						}
						run_best_process();
					}
					break;

				// Command 6 reports counts and elapsed time, appends the time to the log, waits
				// 100 ms and stops the loop, leaving any queued events unprocessed.
				case 6:
					if (isLastStep()) {
						System.out.println("query procesing finished  ");
					}
					
					if(Localqdagclient.loggingOn) {
						System.out.println("nb collisions " + DictionaryWrapper.getCmp());
					}
					
					System.out.println("nb results: " + this.writer.getSize());
					System.out.println("exec time: " + (System.currentTimeMillis() - this.time) / 1000.0 + " secs");
					// we generate execution times in csv format
					loggingExecTime(DataBase.getDBName(), query.getQPath(), (System.currentTimeMillis() - this.time) / 1000.0);
					
					if(Localqdagclient.loggingOn) {
						System.out.println("Set of fragments contributing to construct final results");
						
						// One line per final fragment key, with the number of fragments it holds.
						for(Entry<Integer, HashSet<Integer>> x: ConsoleWriter.final_fragments.entrySet()) {
							System.out.println(x.getKey() + " => " + x.getValue().size());
						}
						
						
						// Per level, the number of segments its extractor buffer logged.
						for(int i=0; i< this.TSs.size(); i++) { 
				    		System.out.println("Star Query " + i + " ========> " + this.TSs.get(i).getT().getTSBuffer().getLogSegmts().size());
				    	}
						
						
					}
				
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					shutdown = true;
				}
			} else {
				shutdown = true;
			}
		}

	}
	
	
	/**
	 * Parses a bracketed, comma-separated list of fragment ids.
	 */
	private HashSet<Integer> get_fragments(String fgs) {
		HashSet<Integer> results = new HashSet<Integer>();
		
			// Drops the first and last characters, so input needs at least two; "[3, 7]" yields
			// {3, 7} and "[]" yields an empty set. Items must be split by a comma and one space or
			// parseInt throws.
			fgs = fgs.substring(1);
			fgs = fgs.substring(0, fgs.length() - 1);
			if (fgs.length() > 0) {
				for (String x : fgs.split(", "))
					results.add(Integer.parseInt(x));
				
				return results;
			}

		return results;
	}

	/**
	 * Appends "queryFile,seconds" to ./logs/exec-<db file name>.log, creating the directory if
	 * needed; e.g. query a/q1.rq, database data/db and 2.5 s append "q1.rq,2.5". Open and write
	 * failures are printed and swallowed, but a failing close is thrown.
	 */
	public static void loggingExecTime(String bdName, String queryName, double execTime) throws IOException {

		Path pQ = Paths.get(queryName);
		Path pDB = Paths.get(bdName);
		BufferedWriter out = null;
		try {
			Files.createDirectories(Paths.get("./logs"));
			FileWriter fstream = new FileWriter("./logs/exec-" + pDB.getFileName() + ".log", true);
			out = new BufferedWriter(fstream);
			out.write(pQ.getFileName() + "," + execTime + '\n');
		} catch (IOException e) {
			System.err.println("Error: " + e.getMessage());
			return;
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Prints the grouping and projection params to standard output and builds nothing.
	 */
	private void generate_grouper() {
		System.out.println(query.getGroupingParams());
		System.out.println(query.getProjectParams());
	}

	/**
	 * Prints the ordering variables to standard output and builds nothing.
	 */
	private void generate_sorter() {
		System.out.println(query.getOrderingVars());

	}

	/**
	 * True only after command 2 has run once more than there are levels, since CurrentStep starts
	 * at -1; with 3 levels that takes four command 2 events.
	 */
	private boolean isLastStep() {
		if(CurrentStep == plan.getStarQueriesLevels().size()){
			return(true);
		}else{
			return(false);
		}
	}

	/**
	 * Copies every saved hyperedge into the input buffer of the current step's matcher.
	 */
	private void loadBfr() {
		//add all
		SQs.get(CurrentStep).getT().getInBuffer().addFromAnotherBfr(bfrToSave);
	}

	/**
	 * Picks the next event for current_id: level 0, whose input is null, extracts while data
	 * remains or moves on; other levels match buffered extractor data first, then extract if their
	 * input is processable.
	 */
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
					// Steps back one level and decides again; the recursion stops by level 0 at
					// latest, whose input buffer is null.
					if(! isFinished.get(current_id-1) ){
						current_id-=1;
						run_best_process();
					}else{
						// Earlier levels are done, so only this level's own data is left: extract
						// more, finish the level when its input is empty, or extract again.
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

	/**
	 * Level 0 first matches any buffered data and extracts while more exists; otherwise the level
	 * is marked finished and the last level goes to command 5 if output remains, else 6, while
	 * other levels match leftover data or move up one level.
	 */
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

	/**
	 * For level 0 this reads the -1 sentinel set by command 2.
	 */
	private boolean isPreviousFinished(int current_id) {
		return this.isFinished.get((current_id - 1));
	}

	/**
	 * Public and static so operators can schedule work; events run in insertion order.
	 */
	public static void addEvent(Integer thrd, Integer cmd) {
		queue.add(new Pair<Integer, Integer>(thrd, cmd));
	}

	/**
	 * Regroups each key's list into a map by head id; a later DataStar with the same head replaces
	 * an earlier one, and keys with empty lists are left out.
	 */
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
