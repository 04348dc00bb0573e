/*
 * Runs one query plan on this node as a single-threaded event loop. The public addEvent queues
 * (level, command) pairs, run() dispatches on the command, and currentId tracks which star-query
 * level is active. Commands 1 and 2 build one extractor and one matcher per plan level, chain each
 * level's output buffer into the next level's input, and seed level 0. After that, steps 3
 * (extract) and 4 (match) alternate, with run_best_process and start_next_TS_Or_SQ choosing the
 * next step from buffer states and the isFinished map. Step 5 drains the last level through the
 * optional grouper and sorter into a NetworkWriter on the client socket, and step 6 prints totals
 * and stops the loop; command 1 must precede 2, and 2 any later command, since they read the lists
 * and isFinished entries those create.
 */
package com.jaldabex.pqdag.evaluators;

import com.jaldabex.pqdag.buffers.AggBuffer;
import com.jaldabex.pqdag.buffers.DataStarBuffer;
import com.jaldabex.pqdag.buffers.EdgesWriterBuffer;
import com.jaldabex.pqdag.buffers.GroupesWriterBuffer;
import com.jaldabex.pqdag.buffers.MappingBuffer;
import com.jaldabex.pqdag.buffers.NetBuffer;
import com.jaldabex.pqdag.buffers.OrderingWriterBuffer;
import com.jaldabex.pqdag.buffers.ProcessingBuffer;
import com.jaldabex.pqdag.buffers.SortBuffer;
import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.operators.DataStarExtractor;
import com.jaldabex.pqdag.operators.Deserializer;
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
import com.jaldabex.pqdag.writers.NetworkWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.TreeMap;
import java.util.TreeSet;

public class ParallelPlanEvaluator {
	/**
	 * Checked by run() before each pass; once true the loop exits even if events are still queued.
	 */
	public boolean shutdown=false;

	/**
	 * Counts calls to addBoundsToFirstTS starting from -1; only the value 0 seeds the first
	 * extractor, and isLastStep compares it to the number of levels.
	 */
	private int currentStep = -1;

	/**
	 * Level that every queued step acts on; the level stored in an event pair is not read by
	 * run().
	 */
	private int currentId = 0;

	int inBfrToSave=1;

	/**
	 * Data that loadBfr copies into the input buffer of the matcher at currentStep.
	 */
	TreeMap<Integer,TreeMap<GradeasID, ArrayList<HyperEdge>> > bfrToSave = new TreeMap<Integer,TreeMap<GradeasID, ArrayList<HyperEdge>>>();

	/**
	 * FIFO of (level, command) pairs; run() takes one per pass and keeps looping while it is
	 * empty.
	 */
	Queue<Pair<Integer, Integer>> queue = new LinkedList<Pair<Integer, Integer>>();

	/**
	 * One matcher per plan level, looked up by level key, filled by createSQMatchers.
	 */
	ArrayList<Pair<SQMatcher,Boolean>> SQs=new ArrayList<Pair<SQMatcher,Boolean>>();

	/**
	 * One extractor per plan level, in the same index order as SQs.
	 */
	ArrayList<Pair<DataStarExtractor, Boolean>> TSs = new ArrayList<Pair<DataStarExtractor, Boolean>>();

	NetworkWriter writer;

	/**
	 * Maps a level key to whether that level has no more work. Key -1 is set true so that level
	 * 0's predecessor counts as finished. Reads unbox the Boolean, so addBoundsToFirstTS must have
	 * entered a level before it is queried.
	 */
	TreeMap<Integer, Boolean> isFinished=new TreeMap<Integer,Boolean>();

	Query query;

	ExecutionPlan plan;

	int exitCode;

	private GrouperObjct groupper;

	private SorterObjct sorter;

	private boolean localMode =true;

	/**
	 * prepareRun must run once before the first grouper run; these flags stop it repeating across
	 * step-5 passes.
	 */
	private boolean grouperFirstExecution =true;

	private boolean orderFirstExecution =true;

	DataBase dataBase;

	/**
	 * Start of the measured run, set when the writer is built and reported by step 6.
	 */
	private long time;

	private Configuration conf;

	NetBuffer netBfr;

	private Deserializer deserializer;

	private Socket clientSocket;

	public void shudown() {
		this.shutdown=true;
	}

	public ParallelPlanEvaluator(Configuration conf, Query query, DataBase db) {
		this.query = query;
		// The plan is linked both ways with its query before any component reads it.
		this.plan = query.getBestPlan();
		plan.setQuery(query);
		query.setBestPlan(plan);
		this.dataBase = db;
		this.conf = conf;
		this.deserializer=new Deserializer(this);
		try {
			// connected before the worker acks the query, so the client counts every worker before any of them finishes
			clientSocket = new Socket(query.getClientAddr(), Configuration.WRITER_RES_PORT);
		} catch (IOException e) {
			// Without the socket the writer has no destination, so the failure is rethrown
			// unchecked and no evaluator is built.
			throw new UncheckedIOException(e);
		}
	}

	public void run() throws IOException {
		// The switch reads only the command half of each pair; every step works on currentId.
		while (!shutdown) {
			if (!queue.isEmpty()) {
				Pair<Integer, Integer> head = queue.poll();

				// Commands 0, 1 and 2 are queued only through the public addEvent; the loop itself
				// queues 3 to 6.
				switch (head.getU()) {
				case 0: // initiate System
					initiatePQdag();
					break;
				case 1: // organize
					createNeededBuffers();
					break;
				case 2: // start a new ss
					addBoundsToFirstTS();
					break;
				case 3: // load next Triple store
					// Each extraction is always followed by a match on the same level.
					exitCode = TSs.get(currentId).getT().run();
					addEvent(currentId, 4);
					break;

				case 4:// compute
					exitCode = SQs.get(currentId).getT().run();
					// Code 0 advances to the next level or, on the last level, to writing; codes 1
					// and 2 decide from buffer state.
					switch (exitCode) {
					case 0:
						if (currentId == plan.getStarQueriesLevels().size() - 1) {
							addEvent(currentId, 5);
						} else {
							currentId++;
							addEvent(currentId, 3);
						}
						break;
					case 1:
						// If this level's output is ready, the next level, or the writer on the
						// last level, proceeds before this level is drained.
						if (SQs.get(currentId).getT().getOutBuffer().isProcessable()) {
							if (currentId < SQs.size() - 1) {
								currentId++;
								addEvent(currentId, 3);

							} else {
								addEvent(currentId, 5);
							}
						} else if (SQs.get(currentId).getT().getInBuffer() == null) {
							start_next_TS_Or_SQ();
						} else if (SQs.get(currentId).getT().getInBuffer().isProcessable()) {
							addEvent(currentId, 3);
						} else if (isPreviousFinished(currentId)) {
							addEvent(currentId, 3);
						} else {
							run_best_process();
						}
						break;
					case 2: // the Q finished processing
						// A level is marked finished only once its matcher is done and the level
						// before it is already finished.
						if (isPreviousFinished(currentId)) {

							isFinished.put(currentId, true);
							if (currentId == plan.getStarQueriesLevels().size() - 1) {
								addEvent(currentId, 5);
							} else {
								currentId++;
								addEvent(currentId, 3);
							}
						} else if (SQs.get(currentId).getT().getOutBuffer().isProcessable()) {
							if (currentId == plan.getStarQueriesLevels().size() - 1) {
								addEvent(currentId, 5);
							} else {
								currentId++;
								addEvent(currentId, 3);
							}

						} else {
							run_best_process();
						}

						break;
					}
					break;
				case 5:// write an results
					// Pending output of the last level goes into the grouper, or failing that the
					// sorter, before completion is checked.
					if (this.groupper != null) {
						this.groupper.fillBuffer();
					} else if (this.sorter != null) {
						this.sorter.fillBuffer();
					}
					// Final drain, taken only once the last level is finished. Status starts at 1,
					// so with neither stage the writer runs exactly once; otherwise the stages
					// repeat until one returns 1, with a write after each pass.
					if (this.isFinished.get(SQs.size() - 1) && this.localMode == true) {
						int status = 1;
						if (this.groupper != null) {
							try {
								if (this.grouperFirstExecution) {
									this.groupper.prepareRun();
									this.grouperFirstExecution = false;
								}
								status = this.groupper.run();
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
						writer.run();
						// When both stages exist, this loop reruns only the sorter, which reads
						// the grouper's output.
						while (status != 1) {
							try {
								if (this.sorter == null) {
									status = this.groupper.run();
								} else {
									status = this.sorter.run();
								}
							} catch (IOException e) {
								throw e;
							}
							writer.run();
						}
						addEvent(currentId, 6);
					}
					if (this.isFinished.get(SQs.size() - 1) && this.localMode == false) {
						if (this.isLastStep()) {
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
						} else if (this.groupper == null && this.sorter != null) {
							this.writer.run();
						}
						addEvent(currentId, 6);
					}
					// While levels are still running, plain edges are streamed out now and control
					// returns to the pipeline; with grouping or sorting nothing is written until
					// the end.
					if (!this.isFinished.get(SQs.size() - 1)) {
						if (this.groupper == null && this.sorter == null) {
							this.writer.run();
						}
						run_best_process();
					}
					break;
				case 6:// finish job
					// Buffers associated with the net buffer are merged before the totals are
					// printed.
					this.netBfr.mergeAssociatedBuffers();
					if (this.isLastStep()) {
						System.out.println("######### END QUERY PROCESSING ########");
					}
					System.out.println("**** NB RESULTS: " + writer.getSize() + " *****");
					// Milliseconds divided by 1000.00 give seconds as a double; for example, 2500
					// ms prints 2.5.
					System.out.println("**** EXEC TIME: " + (System.currentTimeMillis() - time) / 1000.00 + " SECS ****");
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					this.shutdown = true;
					break;
				}
			}
		}

	}

	private void initiatePQdag() {
		System.out.println("########## HNDLR: initiate System ##########");
		System.out.println("Execution Plan:" + plan.getStarQueriesLevels());
	}

	private void createNeededBuffers() {
		try {
			this.createDataStarExtractors();// Creating needed components of
											// type
			// DataStarExtractor for parallelism
			System.out.println("########### DataStar Extractors Created ############");
			this.createSQMatchers();// Creating needed components of type SQ
									// matcher for
			// parallelism
			System.out.println("############# SQ Matchers Created #################");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Builds one extractor and its buffer per level, in the map's iteration order.
	 * createSQMatchers looks extractors up by level key, so this relies on keys running 0, 1, 2
	 * and so on in that order. Buffer ids count up from 0, and each extractor loads its data at
	 * once.
	 */
	private void createDataStarExtractors() throws FileNotFoundException, IOException {
		int idbfr = 0;
		currentStep = -1;
		netBfr = new NetBuffer();
		for (Map.Entry<Integer, StarQuery> entry : plan.getStarQueriesLevels().entrySet()) {
			// Variable mode is used only for level 0, and only when its head is a plan variable.
			boolean isvarMod = (plan.getVariables().containsKey(entry.getValue().getHead()) && entry.getKey() == 0)
					? true
					: false;
			DataStarBuffer tsBuffer = new DataStarBuffer(idbfr++, conf.TSBFR_SIZE, query, entry.getValue());
			DataStarExtractor ts = new DataStarExtractor(entry.getKey(), tsBuffer, dataBase, query, entry.getValue(),
					isvarMod);

			// A level-0 buffer whose head is a variable is not linked back to its extractor; every
			// other buffer is.
			if (entry.getKey() == 0 && entry.getValue().getHead().startsWith("?")) {
				/* first star query */ } else {
				tsBuffer.setTripleStore(ts);
			}
			ts.loadDataBase();

			TSs.add(new Pair(ts, false));
		}
	}

	/**
	 * Builds the buffer chain: each level's matcher reads the previous level's output (null for
	 * level 0) plus its own extractor's buffer. For example, with three levels, grouping and
	 * ordering, data flows L0, MappingBuffer, L1, MappingBuffer, L2, AggBuffer, grouper,
	 * SortBuffer, sorter, OrderingWriterBuffer, writer.
	 */
	private void createSQMatchers() throws UnsupportedEncodingException {
		try {
			ProcessingBuffer outBuffer;
			ProcessingBuffer prevBuffer = null;

			for (Map.Entry<Integer, StarQuery> entry : plan.getStarQueriesLevels().entrySet()) {
				if ((entry.getKey() < plan.getStarQueriesLevels().size() - 1)) {
					// intermediate levels feed the next level's extractor
					outBuffer = new MappingBuffer(conf.SQBFR_SIZE, entry.getKey(), query, plan, netBfr,
							TSs.get(entry.getKey() + 1).getT());
					outBuffer.setDataBase(dataBase);
				} else if (query.getGroupingParams() != null) {
					outBuffer = new AggBuffer(conf.GRPRBFR_SIZE, query.getGroupingParams(), query.getProjectParams(),
							query, plan);

				} else if (query.getProjectNotOrderingParams() != null) {
					outBuffer = new SortBuffer(conf.SRTRBFR_SIZE, query, plan, grouperFirstExecution);

				} else {
					outBuffer = new EdgesWriterBuffer(conf.WRITERBFR_SIZE, entry.getKey());

				}
				SQMatcher SQ = new SQMatcher(entry.getKey(), prevBuffer, outBuffer, TSs.get(entry.getKey()).getT(),
						TSs.get(entry.getKey()).getT().getTSBuffer(), query, plan, dataBase);

				prevBuffer = outBuffer;
				SQs.add(new Pair(SQ, false));

			}
			// The AggBuffer cast holds because grouping params being set made the last level's
			// output an AggBuffer above.
			if (query.getGroupingParams() != null) {
				if (query.getOrderingVars() == null) {
					outBuffer = new GroupesWriterBuffer(conf.WRITERBFR_SIZE);
				} else {
					// When ordering follows grouping, the grouper writes into a size-1 SortBuffer
					// for the sorter to read.
					outBuffer = new SortBuffer(1, query, plan, this.grouperFirstExecution);
				}

				groupper = new GrouperObjct(conf.GRPRBFR_SIZE, (AggBuffer) prevBuffer, outBuffer,
						((AggBuffer) prevBuffer).getAggOperators(), ((AggBuffer) prevBuffer).getTypes(),
						query.getGroupingParams().size());
				prevBuffer = outBuffer;

			}
			if (query.getOrderingVars() != null) {
				outBuffer = new OrderingWriterBuffer(conf.WRITERBFR_SIZE);
				// The sorter expects the chain to end in a SortBuffer at this point, either the
				// grouper's output or the last level's.
				sorter = new SorterObjct(conf.SRTRBFR_SIZE, (SortBuffer) prevBuffer, outBuffer,
						query.getOrderingVars().getU());
				prevBuffer = outBuffer;
			}
			this.time = System.currentTimeMillis();
			// The writer reads whatever buffer ends the chain and sends it over the socket opened
			// in the constructor.
			writer = new NetworkWriter(this.getConf(), prevBuffer, plan, clientSocket);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Seeds level 0 only on its first call, when currentStep is 0. Each call then restarts from
	 * level currentStep, resets that level and all later ones to unfinished, and queues a load.
	 */
	private void addBoundsToFirstTS() {
		this.currentStep++;
		if (currentStep == 0) {
			// A variable head takes every segment that satisfies the star query, together with its
			// bounds.
			if (plan.getVariables().containsKey(plan.getStarQueriesLevels().get(0).getHead())) {
				TSs.get(0).getT().addAllSegmentVar(SQs.get(0).getT().getSegmentsSatifyingSQ(),
						plan.getStarQueriesLevels().get(0).getbounds(query));
			} else {
				TreeSet<GradeasID> bounds = new TreeSet<GradeasID>();
				GradeasID id = query.getConsts().get(plan.getStarQueriesLevels().get(0).getHead());
				bounds.add(id);
				// A constant head has a single id; its out or in segment is picked by the star
				// query's direction and added only if that segment satisfies the query.
				int sg = plan.getStarQueriesLevels().get(0).isOut() ? id.get_out_sg() : id.get_in_sg();
				// dependent sqs only possible to have sgs_a subset sgs_b ( a is
				// dependent, b is depended)
				// if no sgs_a subset sgs_b then sgs_a is irrelevant to the
				// query.
				List<Integer> list = Arrays.asList(this.SQs.get(0).getT().getSegmentsSatifyingSQ());
				TreeSet<Integer> sgs = new TreeSet(list);
				if (sgs.contains(sg)) {
					TSs.get(0).getT().addAllSegmentcnst(sg, bounds);

				}

			}

		}
		currentId = currentStep;
		for (int i = currentStep; i < plan.getStarQueriesLevels().size(); i++) {
			isFinished.put(i, false);
		}
		isFinished.put(-1, true);
		addEvent(currentId, 3);

	}

	private void generate_grouper() {
		System.out.println(this.query.getGroupingParams());
		System.out.println(this.query.getProjectParams());
	}

	private void generate_sorter() {
		System.out.println(this.query.getOrderingVars());
	}

	/**
	 * True when currentStep equals the level count; with three levels that takes four calls to
	 * addBoundsToFirstTS, because currentStep starts at -1.
	 */
	private boolean isLastStep() {
		if (this.currentStep == this.plan.getStarQueriesLevels().size()) {
			return true;
		} else {
			return false;
		}
	}

	private void loadBfr() {
		this.SQs.get(currentStep).getT().getInBuffer().addFromAnotherBfr(this.bfrToSave);
	}

	/**
	 * Picks the next event for currentId in priority order: compute if the extractor buffer is
	 * ready, load if the input is ready, step back to an unfinished previous level, load if the
	 * extractor has more, move on if the input is empty, else load. Stepping back stops at level
	 * 0, whose null input buffer takes the first branch.
	 */
	private void run_best_process() {
		if (SQs.get(currentId).getT().getInBuffer() == null) {
			if (TSs.get(currentId).getT().hasMore()) {
				addEvent(currentId, 3);
			} else {
				this.start_next_TS_Or_SQ();
			}
		} else {
			if (TSs.get(currentId).getT().getTSBuffer().isProcessable()) {
				addEvent(currentId, 4);
			} else if (SQs.get(currentId).getT().getInBuffer().isProcessable()) {
				addEvent(currentId, 3);
			} else if (!isFinished.get(currentId - 1)) {
				currentId--;
				run_best_process();
			} else if (TSs.get(currentId).getT().hasMore()) {
				addEvent(currentId, 3);
			} else if (SQs.get(currentId).getT().getInBuffer().isEmpty()) {
				this.start_next_TS_Or_SQ();
			} else {
				addEvent(currentId, 3);
			}
		}
	}

	// this function is called when the last template in buffer and we need to
	// check whether next level should be woken
	private void start_next_TS_Or_SQ() {
		// Level 0 still has buffered extractor data or more to load, so it is not finished yet.
		if (SQs.get(currentId).getT().getInBuffer() == null && !TSs.get(currentId).getT().getTSBuffer().isEmpty()) {
			addEvent(currentId, 4);
		} else if (SQs.get(currentId).getT().getInBuffer() == null && TSs.get(currentId).getT().getTSBuffer().isEmpty()
				&& TSs.get(currentId).getT().hasMore()) {
			addEvent(currentId, 3);
		} else {
			// Any other case marks this level finished; the last level then writes if it has
			// output, and otherwise ends the job.
			this.isFinished.put(this.currentId, true);
			if (this.currentId == plan.getStarQueriesLevels().size() - 1) {
				if (!SQs.get(currentId).getT().getOutBuffer().isEmpty()) {
					addEvent(currentId, 5);
				} else {
					addEvent(currentId, 6);
				}
			} else {
				if (!this.TSs.get(this.currentId).getT().getTSBuffer().isEmpty()) {
					addEvent(currentId, 4);
				} else {
					// With nothing buffered here, the next level is scheduled through
					// run_best_process.
					this.currentId++;
					run_best_process();
				}
			}
		}
	}

//////////////////////HelperMethods
	private boolean isPreviousFinished(int i) {
		// For level 0 this reads the -1 entry, which is true.
		return isFinished.get(i - 1);
	}

	public void addEvent(Integer thrd, Integer cmd) {
		queue.add(new Pair<Integer, Integer>(thrd, cmd));
	}

	/**
	 * Regroups each key's list into a map keyed by head id. A later DataStar with the same head
	 * replaces an earlier one, and a key whose list is empty is left out.
	 */
	private static TreeMap<Integer, TreeMap<GradeasID, DataStar>> wrappeData(
			TreeMap<Integer, ArrayList<DataStar>> data) {
		TreeMap<Integer, TreeMap<GradeasID, DataStar>> newData = new TreeMap<Integer, TreeMap<GradeasID, DataStar>>();
		for (Entry<Integer, ArrayList<DataStar>> x : data.entrySet()) {
			for (DataStar ds : x.getValue()) {
				if (!newData.containsKey(x.getKey())) {
					TreeMap<GradeasID, DataStar> dss = new TreeMap<GradeasID, DataStar>();
					newData.put(x.getKey(), dss);
				}
				newData.get(x.getKey()).put(ds.getHead(), ds);
			}
		}
		return newData;
	}

	public Configuration getConf() {
		return conf;
	}

	/**
	 * Null until command 1 has built the extractors.
	 */
	public NetBuffer getNetBuffer() {
		return netBfr;
	}

	public Deserializer getDeserializer() {
		return deserializer;
	}

	public void setDeserializer(Deserializer deserializer) {
		this.deserializer = deserializer;
	}

	public MappingBuffer getBfr(int sqNumber) {
		// Returns null for level 0, which has no input buffer; every higher level's input is a
		// MappingBuffer, the output type of each non-last level.
		return (MappingBuffer) this.SQs.get(sqNumber).getT().getInBuffer();
	}

	public void setShutdown(boolean b) {
		this.shutdown = b;
	}

	public NetworkWriter getNetworkWriter() {
		return this.writer;
	}

}
