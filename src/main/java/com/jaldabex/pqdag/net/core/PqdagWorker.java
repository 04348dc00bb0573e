/*
 * Runs a worker node that loads its local database, registers its hosted segments with the master
 * node, and then executes queries one super step at a time. The constructor starts the command
 * receiver, so the setters here can be called on another thread while start is running. start runs
 * forever on the main thread and coordinates with those calls through two atomic flags. setQuery
 * raises the query flag and builds the evaluator. startSuperStep raises the step flag that
 * releases each super step. The evaluator built in setQuery is the one that start, startReceiving
 * and startSending use, so a query must be set before any of them touches it.
 */
package com.jaldabex.pqdag.net.core;

import com.jaldabex.pqdag.buffers.NetBuffer;
import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.evaluators.ParallelPlanEvaluator;
import com.jaldabex.pqdag.net.broadcast.BroadcastWorker;
import com.jaldabex.pqdag.net.broadcast.Broadcaster;
import com.jaldabex.pqdag.net.commands.CmdReceiver;
import com.jaldabex.pqdag.net.commands.CmdSender;
import com.jaldabex.pqdag.net.commands.FlowsCmd;
import com.jaldabex.pqdag.net.commands.IdGetCmd;
import com.jaldabex.pqdag.net.file_transfer.FileSender;
import com.jaldabex.pqdag.net.shuffle.ReceiverScheduling;
import com.jaldabex.pqdag.net.shuffle.SenderScheduling;
import com.jaldabex.pqdag.net.shuffle.ShuffleReceiver;
import com.jaldabex.pqdag.net.shuffle.ShuffleSender;
import com.jaldabex.pqdag.net.utils.Utils;
import com.jaldabex.pqdag.operators.DictionaryWrapper;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class PqdagWorker extends PqdagNode {
	/** Ip of client Pc */
	public static String CLIENT_ADDR = "10.16.32.35";

	/** Specify the query is received or no */
	private AtomicBoolean isQueryReceived = new AtomicBoolean(false);

	/** Specify if execution of a super step is started or no */
	private AtomicBoolean isStartSuperStep = new AtomicBoolean(false);

	/** Worker id */
	public static int id = 0;

	/** Current star query execution id */
	private int currentSuperStep;

	/** File Sender */
	private FileSender fileSender = new FileSender();

	/** The node connection listener */
	private CmdReceiver cmdReceiver = new CmdReceiver(this);

	/** The broadcaster tool */
	private Broadcaster broadcaster;

	/**
	 * This is a separate buffer from the one the evaluator owns; the flows reported to the master
	 * and the data shuffled out come from handler.getNetBuffer().
	 */
	private NetBuffer netBuffer;

	/** Local database */
	private DataBase localDatabase;

	/** local database path */
	static String databasePath;

	/** Workes handler */
	private ParallelPlanEvaluator handler;

	/** The received query */
	private Query currentQuery;

	/** system configuration */
	static private Configuration conf;

	/**
	 * Fragments affectations.
	 */
	private TreeMap<Integer, TreeSet<Integer>> workersSegments;

	public PqdagWorker() {
		// Once this call returns, commands may be handled on the receiver's thread, even before
		// the remaining fields below are assigned.
		cmdReceiver.start();
		workersSegments = new TreeMap<>();
		broadcaster = new BroadcastWorker(this);
		netBuffer = new NetBuffer();
	}

	/**
	 * 
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void start() throws FileNotFoundException, IOException {
		/** EXECUTION MODEL INITIALISATION */
		localDatabase = new DataBase();
		System.out.println("Load the database "+databasePath);
		// Loading has to finish before the IdGetCmd is sent, because the segments it reports and
		// the evaluator built later in setQuery both come from localDatabase.
		localDatabase.loadLocalDataBaseDistributed(databasePath, false);
		System.out.println("The Database "+databasePath+" opened successfully");
		// send hosted segments to the master node to get a worker id
		CmdSender.send(new IdGetCmd(localDatabase.getHostedSegments()), Configuration.MASTER_ADDR);
		// The loop never exits, so the main thread stays here for the life of the worker and polls
		// the query flag.
		for (;;) {
			if (isQueryReceived.get()) {
				/** start the execution */
				for (int i = 0; i < currentQuery.getBestPlan().getNbStarQueries(); i++) {
					/** Wait the notification from master node */
					while (!isStartSuperStep.get())
						;
					// The flag is cleared before running, so each iteration needs its own
					// startSuperStep call; without the reset, the next iteration would run at
					// once.
					isStartSuperStep.set(false);
					System.out.println("##### 6 - Start super step "+currentSuperStep+" ######");
					 // The order matters: an event is queued, shutdown is cleared, and then the
					 // evaluator runs on this thread until it returns.
					 handler.addEvent(-1, 2);
					 handler.setShutdown(false);
					 handler.run();
					 // For every step but the last, the flows are reported to the master; the last
					 // step releases the network writer instead. With 3 star queries, flows are
					 // sent after i=0 and i=1, and resources are released after i=2.
					 if (i < currentQuery.getBestPlan().getNbStarQueries() - 1) {
						 Map<Integer, Pair<Integer, List<Integer>>> flows = handler.getNetBuffer().getFlows();
						 CmdSender.send(new FlowsCmd(flows), Configuration.MASTER_ADDR);
					 } else {
					 	// all super steps are executed successfully
					 	handler.getNetworkWriter().releaseRessources();
					 }
				}
				
				// The flag is cleared only after every super step of the plan has run.
				isQueryReceived.set(false); // ready to receive new query
			}
		}
	}

	/**
	 * This releases the wait loop in start and records the step number that start prints.
	 */
	public void startSuperStep(int superStepNumber) {
		isStartSuperStep.set(true);
		System.out.println("##### 6 - Start super step test");
		currentSuperStep = superStepNumber;
	}

	private void productIntermediateResults() {
		/** test if the node is contains intermediate results */
		if ((id == 3) || (id == 4)) {

			HyperEdge h1 = new HyperEdge();
			HyperEdge h2 = new HyperEdge();
			HyperEdge h3 = new HyperEdge();
			HyperEdge h4 = new HyperEdge();
			HyperEdge h5 = new HyperEdge();
			HyperEdge h6 = new HyperEdge();

			List<GradeasID> gradessH1 = new ArrayList<>(
					Arrays.asList(new GradeasID(6, 1, 2), new GradeasID(2, 1, 2)));
			List<GradeasID> gradessH2 = new ArrayList<>(
					Arrays.asList(new GradeasID(3, 1, 2), new GradeasID(4, 1, 2)));
			List<GradeasID> gradessH3 = new ArrayList<>(
					Arrays.asList(new GradeasID(5, 1, 2), new GradeasID(6, 1, 2)));
			List<GradeasID> gradessH4 = new ArrayList<>(
					Arrays.asList(new GradeasID(7, 1, 2), new GradeasID(8, 1, 2)));
			List<GradeasID> gradessH5 = new ArrayList<>(
					Arrays.asList(new GradeasID(9, 1, 2), new GradeasID(10, 1, 2)));
			List<GradeasID> gradessH6 = new ArrayList<>(
					Arrays.asList(new GradeasID(11, 1, 2), new GradeasID(12, 1, 2)));

			h1.setId(1);
			h1.setMappings((ArrayList<GradeasID>) gradessH1);
			h2.setId(2);
			h2.setMappings((ArrayList<GradeasID>) gradessH2);
			h3.setId(3);
			h3.setMappings((ArrayList<GradeasID>) gradessH3);
			h4.setId(4);
			h4.setMappings((ArrayList<GradeasID>) gradessH4);
			h5.setId(5);
			h5.setMappings((ArrayList<GradeasID>) gradessH5);
			h6.setId(6);
			h6.setMappings((ArrayList<GradeasID>) gradessH6);

			h2.setPredecessor(h1);
			h3.setPredecessor(h1);
			h5.setPredecessor(h4);
			h6.setPredecessor(h4);
		}

		netBuffer.mergeAssociatedBuffers();
	}

	/**
	 * 
	 * @param receiverSch The receiving schedule
	 */
	public void startReceiving(ReceiverScheduling receiverSch) {
		System.out.println("##### 9 - Start Receiving #####");
		// The receiver is built and started off the caller's thread, and it takes its deserializer
		// from the current evaluator.
		Utils.executeRunnable(() -> {
			ShuffleReceiver shuffleReceiver = new ShuffleReceiver(receiverSch, handler.getDeserializer());
			shuffleReceiver.start();
		});
	}

	public void startSending(SenderScheduling senderSch) {
		System.out.println("##### 9 - Start Sending #####");
		// The buffer is released on the same background thread, only after ShuffleSender.start has
		// returned.
		Utils.executeRunnable(() -> {
			/** Start sending */
			new ShuffleSender().start(senderSch, handler.getNetBuffer());

			// free sender resources in local buffers
			handler.getNetBuffer().releaseRessources();
		});
	}

	public int getId() {
		return id;
	}

	public FileSender getFileSender() {
		return fileSender;
	}

	public Broadcaster getBroadcaster() {
		return broadcaster;
	}

	public CmdReceiver getCmdReceiver() {
		return cmdReceiver;
	}

	public void setId(int id) {
		// id is static, so the value is seen through every instance and by getId.
		PqdagWorker.id = id;
		System.out.println("#### 1 - Worker Id :" + id + " ####");
	}

	public Query getCurrentQuery() {
		return currentQuery;
	}

	public void setQuery(Query query) {
		currentQuery = query;
		isQueryReceived.set(true);
		// A new evaluator is built for each query over the already loaded local database, with
		// events 0 and 1 queued here; start adds event 2 before each super step.
		handler = new ParallelPlanEvaluator(conf, query, localDatabase);

		handler.addEvent(-1, 0);
		handler.addEvent(-1, 1);
		System.out.println("###### 5 - Query received ######");
	}

	public void setWorkersSegments(TreeMap<Integer, TreeSet<Integer>> workersSegments) {
		// The map reference is replaced here, and addWorkersSegments later puts entries into this
		// same map object.
		this.workersSegments = workersSegments;
		localDatabase.setSegmentsAffectation(workersSegments);
		System.out.println("##### 2 - Get Segments ####");
	}

	public void addWorkersSegments(int workerId, TreeSet<Integer> content) {
		// put replaces any segment set already stored for the same workerId.
		workersSegments.put(workerId, content);
		System.out.println("**** Other workers segments added ****");
	}

	/**
	 * 
	 * @param args
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void main(String[] args)  throws FileNotFoundException, IOException{
		// With no arguments, the Configuration is built from an empty string; otherwise only
		// args[0] is used.
		if(args.length == 0){
			conf = new Configuration("");
		}else{
			conf = new Configuration(args[0]);
		}
		// databasePath must be set before start, which loads the database from it.
		databasePath = conf.PQDAG_DEFAULT_PATH+"/data/"+conf.DB_DEFAULT;
		PqdagWorker worker = new PqdagWorker();

		/** Start worker */
		worker.start();
	}

	/**
	 * Maps each requested constant to the first id found for it in one of its
	 * fragments.
	 */
	public TreeMap<String, GradeasID> decodeCst(TreeMap<String, TreeSet<Integer>> content) {
		// For each constant, the fragments are tried in ascending order, because the value set is
		// a TreeSet. For "x" with {2, 5}: if fragment 2 gives no mapping, the first id from
		// fragment 5 is used. If no fragment gives a mapping, the constant is left out of the
		// result.
		TreeMap<String, GradeasID> dictionary = new TreeMap<>();

		Map.Entry<GradeasID, String> mappongStrGid = null;

		outer: for (Map.Entry<String, TreeSet<Integer>> cnstReqst : content.entrySet()) {
			boolean found = false;
			if (found)
				break outer;

			for (Integer fragment : cnstReqst.getValue()) {
				// firstEntry picks the lowest key of the returned map, or null when the lookup has
				// no entries.
				mappongStrGid = DictionaryWrapper.getIDs(DataBase.getDBName(), fragment.toString(), cnstReqst.getKey())
						.firstEntry();
				if (mappongStrGid != null) {
					found = true;
					dictionary.put(cnstReqst.getKey(), mappongStrGid.getKey());
					// Jumping to the next constant skips the remaining fragments once an id has
					// been found.
					continue outer;
				}
			}
		}
		return dictionary;
	}
}
