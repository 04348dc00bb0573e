/*
 * Master node. start loads the global database and starts the command receiver, then blocks on a
 * one-party Phaser until the workers' reported segments cover the database. It then sends the
 * segment map, builds the broadcast tree and polls forever for worker registrations and queued
 * queries. Each query is parsed into an internal syntax, and its string constants are decoded by
 * the workers that own matching segments. A plan is then chosen by the configured strategy, the
 * query is broadcast and super steps are started in order. The Phaser lets addSegments and
 * setCstDecoded release the waits in start and processQuery.
 */
package com.jaldabex.pqdag.net.core;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.net.ack.AckReceiver;
import com.jaldabex.pqdag.net.broadcast.BroadcastMaster;
import com.jaldabex.pqdag.net.broadcast.Broadcaster;
import com.jaldabex.pqdag.net.commands.CmdReceiver;
import com.jaldabex.pqdag.net.commands.CmdSender;
import com.jaldabex.pqdag.net.commands.DecodeCstCmd;
import com.jaldabex.pqdag.net.commands.IdSetCmd;
import com.jaldabex.pqdag.net.commands.SegAddCmd;
import com.jaldabex.pqdag.net.commands.SegmentsSetCmd;
import com.jaldabex.pqdag.net.commands.SuperStepStartCmd;
import com.jaldabex.pqdag.net.file_transfer.FileReceiver;
import com.jaldabex.pqdag.net.shuffle.ShuffleSupervisor;
import com.jaldabex.pqdag.optimizer.BPFindingGoFast;
import com.jaldabex.pqdag.optimizer.BPFindingHeuristics;
import com.jaldabex.pqdag.optimizer.Fragments;
import com.jaldabex.pqdag.optimizer.SearchSpaceGenerator;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.StarQuery;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.LatticeNode;
import com.jaldabex.pqdag.structs.Pair;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Phaser;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PqdagMaster implement master's loodic behavior
 *
 */
public class PqdagMaster extends PqdagNode {

	/**
	 * Number of workers sent a decoding request for the current query. setCstDecoded compares the
	 * count of distinct replying workers against it.
	 */
	private int workersReceivingCst = 0;
	
	/**
	 * Client addresses in arrival order. processQuery takes one per query and blocks if none is
	 * queued.
	 */
	public static LinkedBlockingQueue<String> clients = new LinkedBlockingQueue<>();
	
	// plan index sent by the client, used by the "fixed" strategy
	public static int planId;

	/**
	 * Statistics and data segments masager and scheduler
	 */
	private BitSet segmentsId;
	/**
	 * Set once, when the marked segments first reach the database's count, so the startup arrive
	 * on the phaser happens only once.
	 */
	private AtomicBoolean isAllSegsReceived;

	/**
	 * Incoming queries
	 */
	private BlockingQueue<String> queries;


	/**
	 * Incoming data and statistics unhandled workers registration messages
	 */
	private BlockingQueue<Pair<String, TreeSet<Integer>>> unhundledWorkers;
	
	/**
	 * Data segments affection to the workers
	 */
	private TreeMap<Integer, TreeSet<Integer>> workersSegments;

	/**
	 * Workers state, used to check the received statistics of each worker
	 */
	private BitSet workersState;

	/**
	 * One bit per worker id that has answered the current decoding request. It is cleared at the
	 * start of each query's decoding.
	 */
	private BitSet decodingState;
	/**
	 * Command receiver of the master
	 */
	private CmdReceiver cmdReceiver;

	/**
	 * Master configuration
	 */
	private static Configuration conf;

	/**
	 * Shuffles manager and scheduler
	 */
	private ShuffleSupervisor shuffleSupervisor;

	/**
	 * Supersteps broadcaster
	 */
	private Broadcaster broadcaster;

	/**
	 * List of the workers already started
	 */
	private List<String> activeWorkers;

	/**
	 * The files receiver
	 */
	private FileReceiver fileReceiver;

	/**
	 * Loaded in start. addSegments reads its segment count, so start must have loaded it before
	 * any segments are reported.
	 */
	private DataBase globalDatabase;

	/**
	 * Built by main as base path + /data/ + default database name. The qdag strategy reads
	 * db.stat.stat under it.
	 */
	static String databasePath;

	static Configuration config;
	/**
	 * Phase 0 ends when all segments are received. Each later phase ends when every asked worker
	 * has returned decoded constants.
	 */
	private Phaser phaser;
	/**
	 * Map from constant to id, filled from worker replies and replaced by a new map for each query
	 * that has constants.
	 */
	private TreeMap<String, GradeasID> decodedCsts;
	{
		segmentsId = new BitSet();
		decodingState = new BitSet();

		isAllSegsReceived = new AtomicBoolean(false);
		cmdReceiver = new CmdReceiver(this);

		queries = new LinkedBlockingQueue<>();
		unhundledWorkers = new LinkedBlockingQueue<>();
		workersSegments = new TreeMap<>();
		workersState = new BitSet();
		shuffleSupervisor = new ShuffleSupervisor(this);
		activeWorkers = new ArrayList<>();
		fileReceiver = new FileReceiver();
		// With one registered party, a single arrive advances the phase.
		phaser = new Phaser(1);
		decodedCsts = new TreeMap<String, GradeasID>();
		// Always created as a BroadcastMaster, which is why the casts to BroadcastMaster below
		// hold.
		broadcaster = new BroadcastMaster();

	}

	public PqdagMaster() {
	}

	/**
	 * Start the master
	 * 
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void start() throws FileNotFoundException, IOException {

		// The database is loaded before the receiver starts, since reported segments are counted
		// against its segment total.
		globalDatabase = new DataBase();
		System.out.println("Load the database " + databasePath);
		globalDatabase.loadGlobalDataBase(databasePath);
		cmdReceiver.start();

		// Wait for workers to be connected.
		phaser.awaitAdvance(phaser.getPhase());
		// Reached once addSegments has arrived on the phaser.
		System.out.println("##### 1- all workers connected #####");
		// Broadcast segments to workers

		CmdSender.send(new SegmentsSetCmd(workersSegments), activeWorkers);
		System.out.println("##### 2- Broadcast segments #####");

		// Build broadcast tree
		((BroadcastMaster) broadcaster).build(Configuration.MASTER_ADDR, activeWorkers);
		// The tree is built from the workers active at this point; workers that register later
		// join it through addChild. The loop below drains all registrations first, then handles at
		// most one query per pass.
		System.out.println(((BroadcastMaster) broadcaster).getTree());
		// Handle incoming queries
		while (true) {
			// hundle unhundledWorkers messages
			hundleWorkersEnreg();

			// hundle queued incoming queries
			if (!queries.isEmpty())
				processQuery(queries.poll());
		}
	}

	/**
	 * Process a given query
	 * 
	 * @param queryString
	 * @throws IOException
	 */
	private void processQuery(String queryString) throws IOException {
		
		// Parsing turns predicate names into ids; see parseQuery.
		Query query = parseQuery(queryString, globalDatabase);
		
		try {
			query.setClientAddr(clients.take());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		System.out.println("Decode Constants");
		if(query.getCstsStars().size() > 0) {
			decodingState.clear();
			decodedCsts = new TreeMap<>();
			Map<Integer, TreeMap<String, TreeSet<Integer>>> workerSegments = extract_relevent_segements(query);
			// Per-query state is reset and the worker count is set before any request goes out, so
			// every reply is checked against this query's count.
			workersReceivingCst = workerSegments.size();
			// The phase is read before sending. A reply that arrives early still advances this
			// phase, and awaitAdvance then returns at once.
			int phase = phaser.getPhase();
			requestCnstDecoding(workerSegments);
			// With no relevant worker, for example when every constant is non-string, nothing is
			// awaited and decodedCsts stays empty.
			if (workersReceivingCst > 0)
				phaser.awaitAdvance(phase);
			System.out.println(decodedCsts);
			// With fewer decoded constants than the query holds (0 of 2, say), the query stops
			// here and no plan is built.
			if(decodedCsts.size() <query.getCstsStars().size()) {
				System.out.println("Decoding failed, this query have 0 anwers");
				return;
			}
			query.setConsts(decodedCsts);
		}

		System.out.println("#### 4 - handling query ####");
		ExecutionPlan plan = selectExecutionPlan(query);
		query.setBestPlan(plan);
		((BroadcastMaster)broadcaster).sendChildrenInfos();
		((BroadcastMaster)broadcaster).send(query);
		
		// Acknowledgements are received, counted by the number of active workers, before any super
		// step starts.
		AckReceiver.receive(activeWorkers.size());
		System.out.println("#### 5-query brodcasted ####");
		// Start each super step of the best plan
		for(int supStepNb=0;supStepNb< query.getBestPlan().getNbStarQueries();supStepNb++) {
			System.out.println("#### 6." + supStepNb + "- Start super step " + supStepNb + " #####");
			CmdSender.send(new SuperStepStartCmd(supStepNb),activeWorkers);
			// A shuffle follows every super step except the last. With 3 star queries, steps 0, 1
			// and 2 run, and shuffles follow steps 0 and 1.
			if(supStepNb < query.getBestPlan().getNbStarQueries()-1) {
				shuffleSupervisor.start();
			}
		}
		
	}

	/**
	 * The plan depends on Configuration.OPTIMIZER_STRATEGY. qdag takes BPFindingGoFast's best
	 * plan. heuristics takes the first heuristic result or, if there is none, a random exhaustive
	 * one. fixed takes the exhaustive result at the client's planId. Any other name keeps the
	 * empty ExecutionPlan.
	 */
	private ExecutionPlan selectExecutionPlan(Query query) {
		String approach = Configuration.OPTIMIZER_STRATEGY;
		ExecutionPlan plan = new ExecutionPlan();
		if(approach.equals("qdag")) {
			Fragments FGs = new Fragments(databasePath + "/db.stat.stat");
			BPFindingGoFast gofast= new BPFindingGoFast(FGs);
			gofast = new BPFindingGoFast(query);
			plan = gofast.getBplan().plan;
			System.out.println("The plan is:"+plan.getStarQueriesLevels());
			
		}else if(approach.equals("heuristics")) {
			BPFindingHeuristics heuristics = new BPFindingHeuristics();
			heuristics.Heuristics(query, 0);
			
			// Solution count and results are static class state filled by the Heuristics call
			// above.
			if(BPFindingHeuristics.getNbSolutions() == 0) {
				// Using Exhaustive Search
				@SuppressWarnings("unused")
				SearchSpaceGenerator generator = new SearchSpaceGenerator(query);
				Random r = new Random();
				// nextInt gives 0 to size-1, so with 5 results planId is 0 to 4. That value is
				// passed to setId below.
				planId =  r.nextInt(SearchSpaceGenerator.finalResults.size());
				plan = SearchSpaceGenerator.finalResults.get(planId); 
		} else {
			plan = BPFindingHeuristics.finalResults.get(0);
		}
	}else if(approach.equals("fixed")) {
		// The static list is cleared first, so planId indexes only this query's plans.
		SearchSpaceGenerator.finalResults.clear();
		// Constructing the generator fills SearchSpaceGenerator.finalResults, which the next line
		// reads.
		SearchSpaceGenerator generator = new SearchSpaceGenerator(query);
		plan = SearchSpaceGenerator.finalResults.get(planId);
		
		System.out.println("nbPlan:"+SearchSpaceGenerator.finalResults.size());
		
	}
		
		// Every branch ends with the same setup calls. setId uses the static planId, so under qdag
		// or a heuristics hit it holds whatever value was last set.
		plan.extractNeighbors();
		plan.setId(planId);
		plan.setQuery(query);
		plan.updateStructs();
		plan.extractStarsHeadTypes();
		
		return plan;
	}

	/**
	 * Open cst decoding phase
	 * @param workerSegments
	 */
	private void requestCnstDecoding(Map<Integer, TreeMap<String, TreeSet<Integer>>> workerSegments) {
		// Worker ids are 1-based: id k uses WORKERS_ADDR entry k-1. Each worker receives only its
		// own map from constant to segments.
		for (Map.Entry<Integer, TreeMap<String, TreeSet<Integer>>> workerReq : workerSegments.entrySet()) {
			CmdSender.send(new DecodeCstCmd(workerReq.getValue()), Configuration.WORKERS_ADDR.get(workerReq.getKey() - 1));
		}
	}

	/**
	 * Extract the relevant segements of the constants
	 * @param parsedQuery
	 * @return map worker => (cst => segments)
	 */
	private TreeMap<Integer, TreeMap<String, TreeSet<Integer>>> extract_relevent_segements(Query parsedQuery) {
		// For each string-typed constant, finds the lattice nodes whose predicate signature its
		// star query satisfies, then groups their segments by owning worker.
		TreeMap<Integer, TreeMap<String, TreeSet<Integer>>> releventSegments = new TreeMap<>();
		TreeMap<String, Pair<StarQuery, StarQuery>> cst_sqs = parsedQuery.getCstsStars();
		StarQuery sq;
		for (Map.Entry<String, Pair<StarQuery, StarQuery>> cst_sqsEntry : cst_sqs.entrySet()) {
			sq = null;
			// The star in the pair's U side is used, and the T side only when U is null.
			if (cst_sqsEntry.getValue().getU() != null)
				sq = cst_sqsEntry.getValue().getU();
			else
				sq = cst_sqsEntry.getValue().getT();

			String cst_type = parsedQuery.getVarsTypes().get(cst_sqsEntry.getKey());
			Integer worker;
			if (cst_type.equals("string")) {
				for (LatticeNode node : getNextSegmentSatisgying(globalDatabase, sq)) {
					for (Integer sg : node.getSegments()) {

						// Example: constant c with segment 7 on worker 2 gives {2: {c: [7]}}; a
						// further segment 9 on worker 2 makes it [7, 9].
						worker = globalDatabase.getSegmentAffectation(sg);
						if (!releventSegments.containsKey(worker)) {
							releventSegments.put(worker, new TreeMap<String, TreeSet<Integer>>());
						}
						if (!releventSegments.get(worker).containsKey(cst_sqsEntry.getKey())) {
							TreeSet<Integer> segments = new TreeSet<>();
							releventSegments.get(worker).put(cst_sqsEntry.getKey(), segments);
						}
						releventSegments.get(worker).get(cst_sqsEntry.getKey()).add(sg);
					}
				}
			}
		}

		return releventSegments;
	}

	/**
	 * Out stars are searched in the forward lattice, all others in the backward one.
	 */
	private static ArrayList<LatticeNode> getNextSegmentSatisgying(DataBase db, StarQuery arcs) {
		if (arcs.isOut())
			return db.getfLattice().satisfying(arcs.getPredicatesSignature());
		else
			return db.getbLattice().satisfying(arcs.getPredicatesSignature());

	}

	public boolean isAllSegsReceived() {
		return isAllSegsReceived.get();
	}

	public BroadcastMaster getBroadcaster() {
		return (BroadcastMaster) broadcaster;
	}

	public CmdReceiver getCmdReceiver() {
		return cmdReceiver;
	}

	public TreeMap<Integer, TreeSet<Integer>> getWorkersSegments() {
		return workersSegments;
	}

	public List<String> getActiveWorkers() {
		return activeWorkers;
	}

	public ShuffleSupervisor getShuffleSupervisor() {
		return shuffleSupervisor;
	}

	/**
	 * Queued for the main loop, which polls it once per pass.
	 */
	public void addQuery(String query) {
		queries.add(query);
	}

	/**
	 * Ids are 1-based, so id 3 adds the third address. Saving the same id twice adds its address
	 * twice.
	 */
	public void saveWorker(int workerId) {
		workersState.set(workerId);

		activeWorkers.add(Configuration.WORKERS_ADDR.get(workerId - 1));
	}

	public void addSegments(int workerId, TreeSet<Integer> segsId) {
		workersSegments.put(workerId, segsId);
		System.out.println(segsId);
		System.out.println(workerId);
		segsId.forEach(seg -> {
			this.segmentsId.set(seg);
		});
		// The BitSet counts a segment reported by several workers only once. With 8 segments in
		// the database, the flag is set and the phaser arrives once 8 distinct ids are marked.
		if(!isAllSegsReceived() && (segmentsId.cardinality() >= globalDatabase.getnbSegements())) {
			isAllSegsReceived.set(true);
			phaser.arrive();
		}
	}

	/**
	 * Registrations are only queued here; the main loop applies them.
	 */
	public void addUnhundledWorker(String workerAddr, TreeSet<Integer> segments) {
		unhundledWorkers.add(new Pair<>(workerAddr, segments));
	}

	public void receiveStatisticsFile(int fileNumbers) {
		fileReceiver.receive(fileNumbers);
	}

	private void hundleWorkersEnreg() {
		Pair<String, TreeSet<Integer>> unhundledWorker;
		int workerId;
		// Drains without blocking. An unknown address is appended to WORKERS_ADDR and gets the new
		// list size as its id (4 when three were known), then joins the broadcast tree. A known
		// address keeps its id. The worker is then recorded and sent its id and the full segment
		// map. All active workers, itself included, are then told its segments.
		while ((unhundledWorker = unhundledWorkers.poll()) != null) {
			workerId = Configuration.getWorkerId(unhundledWorker.getT());
			if (workerId == -1) {

				Configuration.WORKERS_ADDR.add(unhundledWorker.getT());
				workerId = Configuration.WORKERS_ADDR.size();

				((BroadcastMaster) broadcaster).addChild(unhundledWorker.getT());
			}
			saveWorker(workerId);
			addSegments(workerId, unhundledWorker.getU());
			// Send segments and worker id to the failed worker
			CmdSender.send(new IdSetCmd(workerId), unhundledWorker.getT());
			CmdSender.send(new SegmentsSetCmd(getWorkersSegments()), unhundledWorker.getT());
			// Send to workers unhundledWorkers segments
			CmdSender.send(new SegAddCmd(new Pair<>(workerId, unhundledWorker.getU())), getActiveWorkers());
		}

	}

	public static void main(String[] args) throws FileNotFoundException, IOException {
		// With no argument an empty string is passed to Configuration. databasePath must be set
		// before start loads from it.
		if (args.length == 0)
			conf = new Configuration("");
		else
			conf = new Configuration(args[0]);
		databasePath = conf.PQDAG_DEFAULT_PATH + "/data/" + conf.DB_DEFAULT;
		PqdagMaster master = new PqdagMaster();
		master.start();

	}

	public void setCstDecoded(TreeMap<String, GradeasID> content, int workerId) {
		// A repeated reply from one worker sets the same bit, so it is not counted twice. The
		// phaser arrives when the distinct repliers equal workersReceivingCst, for example 2 of 2.
		decodingState.set(workerId);
		decodedCsts.putAll(content);
		if (decodingState.cardinality() == workersReceivingCst) {
			System.out.println("Arrive");
			System.out.println("Arrived phase:" + phaser.getPhase());
			System.out.println("Parties:" + phaser.getUnarrivedParties());

			phaser.arrive();
		}
	}

	/**
	 * Rewrites the SPARQL text into the internal form. The select list ends with ;, and each
	 * pattern becomes subject, predicate id, object and ;. FILTER, GROUP BY and ORDER BY clauses
	 * follow, with their keywords lower-cased.
	 */
	private Query parseQuery(String sparqlText, DataBase db) throws IOException {
		System.out.println("query: " + sparqlText);
		// read query
		// extract the patterns

		// Extract the select part

		TreeSet<Integer> predicats = new TreeSet<Integer>();
		// If no SELECT part matches, the first pattern begins the string with no select line.
		String query = "";

		Matcher matcher = Pattern.compile("SELECT(.*?)WHERE").matcher(sparqlText);
		String SelectPart = null;

		String WherePart = null;
		String FilterPart = null;
		String GroupByPart = null;
		String OrderByPart = null;

		while (matcher.find()) {
			SelectPart = matcher.group();

			String[] projets = SelectPart.split(" ");
			// Splitting "SELECT ?x ?y WHERE" on spaces and dropping the first and last tokens
			// leaves ?x and ?y, giving select ?x,?y; below.
			projets = Arrays.copyOfRange(projets, 1, projets.length - 1);

			for (String s : projets) {

				if (query.equals("")) {
					query = "select " + s;
				} else
					query += "," + s;

			}
		}
		if (query.length() > 0)
			query += ";";

		// Extract the where part
		matcher = Pattern.compile("\\{([^}]*)\\}").matcher(sparqlText);
		// Each brace block is split on newlines and loses its first and last lines, so braces must
		// sit on their own lines with one pattern per line between them.
		while (matcher.find()) {
			WherePart = matcher.group();
			String[] paterns = WherePart.split("\n");
			paterns = Arrays.copyOfRange(paterns, 1, paterns.length - 1);
			String newPattern;
			for (String s : paterns) {
				// Only the first three tokens are kept. With predicate id 5, "?x p ?y ." becomes
				// "?x 5 ?y;".
				String[] pattern = s.trim().split(" ");
				String sujet = pattern[0];
				String predicate = pattern[1];
				String object = pattern[2];
				Integer predId = db.getID(predicate);
				// An id of 0 is only reported; the pattern is still added.
				if (predId==0)
					System.out.println("query failed, this query have 0 anwers");
				newPattern = sujet + " " + db.getID(predicate).toString() + " " + object + ";";
				predicats.add(db.getID(predicate));
				if (query.equals(""))
					query = newPattern;
				else
					query += newPattern;
			}
		}

		// Extract the filter expression
		matcher = Pattern.compile("FILTER(.*?);").matcher(sparqlText);
		// Each clause pattern stops at the first ;, so a clause is copied only when it ends with a
		// semicolon.
		while (matcher.find()) {
			FilterPart = matcher.group();
			FilterPart = FilterPart.replaceFirst("FILTER", "filter");
			// the keywords only, outside the quoted constants
			FilterPart = FilterPart.replaceAll("\\bMATCHES\\b(?=([^\"]*\"[^\"]*\")*[^\"]*$)", "matches");
			FilterPart = FilterPart.replaceAll("\\bAND\\b(?=([^\"]*\"[^\"]*\")*[^\"]*$)", "and");
			query += FilterPart;
		}
		// Extract the group by part
		matcher = Pattern.compile("GROUP BY(.*?);").matcher(sparqlText);
		while (matcher.find()) {
			GroupByPart = matcher.group();
			GroupByPart = GroupByPart.replaceFirst("GROUP BY", "group by");
			query += GroupByPart;
		}

		// Extract the order by part
		matcher = Pattern.compile("ORDER BY(.*?);").matcher(sparqlText);
		while (matcher.find()) {
			OrderByPart = matcher.group();
			OrderByPart = OrderByPart.replaceFirst("ORDER BY", "order by");
			query += OrderByPart;
		}

		System.out.println(query);

		// Create the query
		Query q = new Query(new StringBuilder().append(query).toString());

		// Add ranges and domains to the query
		for (Integer p : predicats) {
			// predicats is a set, so each distinct predicate gets its range and domain once.
			q.addArcRange(p, db.getRange(p));
			q.addArcDomain(p, db.getDomain(p));
		}
		// extract_relevent_segements later reads the variable types extracted here.
		q.extractVarsTypes();
		q.extractParmstypes();
		q.ExtractNeighbors();

		return q;
	}

}
