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

public class PqdagMaster extends PqdagNode {
	
	private int workersReceivingCst = 0;
	
	public static LinkedBlockingQueue<String> clients = new LinkedBlockingQueue<>();
	
	// plan index sent by the client, used by the "fixed" strategy
	public static int planId;
	
	private BitSet segmentsId = new BitSet();
	
	private AtomicBoolean isAllSegsReceived;
	
	private BlockingQueue<String> queries;
	
	private BlockingQueue<Pair<String,TreeSet<Integer>>> unhundledWorkers;
	
	private TreeMap<Integer, TreeSet<Integer>> workersSegments;
	
	private BitSet workersState;
	
	private BitSet decodingState = new BitSet();
	
	private CmdReceiver cmdReceiver;
	
	private static  Configuration conf;
	
	private ShuffleSupervisor shuffleSupervisor;
	
	private Broadcaster broadcaster;
	
	private List<String> activeWorkers;
	
	private FileReceiver fileReceiver;
	
	private DataBase globalDatabase;
	
	static String databasePath;
	
	static Configuration config; 
	
	private Phaser phaser;
	
	private TreeMap<String,GradeasID> decodedCsts;
		
	public PqdagMaster() {
		isAllSegsReceived = new AtomicBoolean(false);
		
		cmdReceiver = new CmdReceiver(this);
		cmdReceiver.start();
		
		queries = new LinkedBlockingQueue<>();
		unhundledWorkers = new LinkedBlockingQueue<>();
		workersSegments = new TreeMap<>();
		workersState = new BitSet();
		
		shuffleSupervisor = new ShuffleSupervisor(this);
		
		activeWorkers = new ArrayList<>();
		
		fileReceiver = new FileReceiver();
		
		phaser = new Phaser(1);
		
		decodedCsts = new TreeMap<>();
		
		broadcaster = new BroadcastMaster();
	}

	public void start() throws FileNotFoundException, IOException {
		
		globalDatabase = new DataBase();
		System.out.println("Load the database "+databasePath);
		globalDatabase.loadGlobalDataBase(databasePath);
		
		// wait until every segment is held by some worker
		phaser.awaitAdvance(phaser.getPhase());
		
		CmdSender.send(new SegmentsSetCmd(workersSegments), activeWorkers);
		((BroadcastMaster)broadcaster).build(Configuration.MASTER_ADDR, activeWorkers);
		
		while(true) {
			hundleWorkersEnreg();
			if(!queries.isEmpty()) {
				processQuery(queries.poll());
			}	
		}
	}
	
	private void processQuery(String queryString) throws IOException {
		
		Query query = parseQuery(queryString, globalDatabase);
		
		try {
			query.setClientAddr(clients.take());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(query.getCstsStars().size() > 0) {
			Map<Integer, TreeMap<String, TreeSet<Integer>>> workerSegments = extract_relevent_segements(query);
			workersReceivingCst = workerSegments.size();
			requestCnstDecoding(workerSegments);
			phaser.awaitAdvance(phaser.getPhase());
			if(decodedCsts.size() <query.getCstsStars().size()) {
				System.out.println("Decoding failed, this query have 0 anwers");
				while(true) {
					
				}
			}
			query.setConsts(decodedCsts);
		}

		ExecutionPlan plan = selectExecutionPlan(query);
		query.setBestPlan(plan);
		((BroadcastMaster)broadcaster).sendChildrenInfos();
		((BroadcastMaster)broadcaster).send(query);
		
		AckReceiver.receive(activeWorkers.size());
		for(int supStepNb=0;supStepNb< query.getBestPlan().getNbStarQueries();supStepNb++) {
			CmdSender.send(new SuperStepStartCmd(supStepNb),activeWorkers);
			if(supStepNb < query.getBestPlan().getNbStarQueries()-1) {
				shuffleSupervisor.start();
			}
		}
		
	}

	private ExecutionPlan selectExecutionPlan(Query query) {
		String approach = Configuration.OPTIMIZER_STRATEGY;
		ExecutionPlan plan = new ExecutionPlan();
		if(approach.equals("qdag")) {
			Fragments FGs = new Fragments("/home/ubuntu/pqdag/data/watdiv1M/db.stat");
			BPFindingGoFast gofast= new BPFindingGoFast(FGs);
			gofast = new BPFindingGoFast(query);
			plan = gofast.getBplan().plan;
			System.out.println("The plan is:"+plan.getStarQueriesLevels());
			
		}else if(approach.equals("heuristics")) {
			BPFindingHeuristics heuristics = new BPFindingHeuristics();
			heuristics.Heuristics(query, 0);
			
			if(BPFindingHeuristics.getNbSolutions() == 0) {
				// Using Exhaustive Search
				@SuppressWarnings("unused")
				SearchSpaceGenerator generator = new SearchSpaceGenerator(query);
				Random r = new Random();
				int planId =  r.nextInt(SearchSpaceGenerator.finalResults.size()-1);
				plan = SearchSpaceGenerator.finalResults.get(planId); 
		} else {
			plan = BPFindingHeuristics.finalResults.get(0);
		}
	}else if(approach.equals("fixed")) {
		SearchSpaceGenerator.finalResults.clear();
		SearchSpaceGenerator generator = new SearchSpaceGenerator(query);
		plan = SearchSpaceGenerator.finalResults.get(planId);
		
		System.out.println("nbPlan:"+SearchSpaceGenerator.finalResults.size());
		
	}
		
		plan.extractNeighbors();
		plan.setId(planId);
		plan.setQuery(query);
		plan.updateStructs();
		plan.extractStarsHeadTypes();
		
		return plan;
	}
	
	private void requestCnstDecoding( Map<Integer, TreeMap<String, TreeSet<Integer>>> workerSegments) {
		
		for(Map.Entry<Integer, TreeMap<String, TreeSet<Integer>>> workerReq : workerSegments.entrySet()) {
			CmdSender.send(new DecodeCstCmd(workerReq.getValue()), Configuration.WORKERS_ADDR.get(workerReq.getKey()-1));
		}
	}

	private TreeMap<Integer, TreeMap<String, TreeSet<Integer>>> extract_relevent_segements(Query query) {
		
		TreeMap<Integer, TreeMap<String, TreeSet<Integer>>> releventSegments = new TreeMap<>();
		TreeMap<String, Pair<StarQuery, StarQuery>> cst_sqs = query.getCstsStars();
		
		for (Map.Entry<String, Pair<StarQuery, StarQuery>> cst_sqsEntry : cst_sqs.entrySet()) {
			
			StarQuery sq = null;
			
			if(cst_sqsEntry.getValue().getU() != null)
				sq = cst_sqsEntry.getValue().getU();
			else
				sq = cst_sqsEntry.getValue().getT();
			
			String cst_type = (String) query.getVarsTypes().get(cst_sqsEntry.getKey());
			
			if(cst_type.equals("string")) {
				for(LatticeNode node : getNextSegmentSatisgying(globalDatabase, sq)) {
					for(Integer sg : node.getSegments()) {
						Integer worker = globalDatabase.getSegmentAffectation(sg);
						if (!releventSegments.containsKey(worker))
							releventSegments.put(worker, new TreeMap<>());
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
	
	
	private static ArrayList<LatticeNode> getNextSegmentSatisgying(DataBase db, StarQuery sq) {
		if(sq.isOut())
			return db.getfLattice().satisfying(sq.getPredicatesSignature());
		else 
			return db.getbLattice().satisfying(sq.getPredicatesSignature());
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

	public void addQuery(String query) {
		queries.add(query);
	}

	public void saveWorker(int workerId) {
		workersState.set(workerId);
		activeWorkers.add(Configuration.WORKERS_ADDR.get(workerId-1));
	}

	public void addSegments(int workerId, TreeSet<Integer> segsId) {
		workersSegments.put(workerId, segsId);
		segsId.forEach(segId->{segmentsId.set(segId);});
		if(!isAllSegsReceived() && (segmentsId.cardinality() >= globalDatabase.getnbSegements())) {
			isAllSegsReceived.set(true);
			phaser.arrive();
		}
	}

	public void addUnhundledWorker(String workerAddr, TreeSet<Integer> segments) {
		unhundledWorkers.add(new Pair<>(workerAddr,segments));
	}

	public void receiveStatisticsFile(int fileNumbers) {
		fileReceiver.receive(fileNumbers);
	}
	
	private void hundleWorkersEnreg() {
		Pair<String,TreeSet<Integer>> unhundledWorker;
		while((unhundledWorker = unhundledWorkers.poll()) != null) {
			int workerId = Configuration.getWorkerId(unhundledWorker.getT());
			if(workerId == -1) {
				Configuration.WORKERS_ADDR.add(unhundledWorker.getT());
				workerId = Configuration.WORKERS_ADDR.size();
				((BroadcastMaster)broadcaster).addChild(unhundledWorker.getT());
			}
			saveWorker(workerId);
			addSegments(workerId, unhundledWorker.getU());
			CmdSender.send(new IdSetCmd(workerId), unhundledWorker.getT());
			CmdSender.send(new SegmentsSetCmd(getWorkersSegments()), unhundledWorker.getT());
			CmdSender.send(new SegAddCmd(new Pair<>(workerId, unhundledWorker.getU())), getActiveWorkers());
		
		}
	}

	
	public static void main(String[] args) throws FileNotFoundException, IOException {
		PqdagMaster master = new PqdagMaster();
		conf = new Configuration("");
		databasePath = "/home/ubuntu/mounted_vol/data/"+Configuration.DB_DEFAULT;
		master.start();
	}

	public void setCstDecoded(TreeMap<String,GradeasID> content, int workerId) {
		decodingState.set(workerId);
		decodedCsts.putAll(content);
		
		if(decodingState.cardinality() == workersReceivingCst)
			phaser.arrive();
	}


	private Query parseQuery(String queryText, DataBase db) throws IOException {
		
		TreeSet<Integer> predicats = new TreeSet<>();
		String query = "";

		Matcher matcher;

		Pattern SelectPattern = Pattern.compile("SELECT(.*?)WHERE");
		matcher = SelectPattern.matcher(queryText);
		String SelectPart = null;
		String WherePart = null;
		String FilterPart = null;
		String GroupByPart = null;
		String OrderByPart = null;

		while (matcher.find()) {
			SelectPart = matcher.group();
			String[] projets = SelectPart.split(" ");
			projets = Arrays.copyOfRange(projets, 1, projets.length - 1);
			for (String s : projets) {
				if (query.equals(""))
					query = "select " + s;
				else
					query += "," + s;
			}
		}
		if (query.length() > 0)
			query += ";";

		Pattern WherePattern = Pattern.compile("\\{([^}]*)\\}");
		matcher = WherePattern.matcher(queryText);

		while (matcher.find()) {
			WherePart = matcher.group();
			String[] paterns = WherePart.split("\n");
			paterns = Arrays.copyOfRange(paterns, 1, paterns.length - 1);
			for (String s : paterns) {
				String[] pattern = s.trim().split(" ");
				String sujet = pattern[0];
				String predicate = pattern[1];
				String object = pattern[2];
				
				Integer predId = db.getID(predicate);
				if(predId == 0) {
					System.out.println("query failed, this query have 0 anwers");
				}
				String newPattern = sujet + " " + db.getID(predicate).toString() + " " + object + ";";
				predicats.add(db.getID(predicate));
				if (query.equals(""))
					query = newPattern;
				else
					query = query + newPattern;
			}

		}

		Pattern FilterPattern = Pattern.compile("FILTER(.*?);");
		matcher = FilterPattern.matcher(queryText);
		while (matcher.find()) {
			FilterPart = matcher.group();
			FilterPart = FilterPart.replaceFirst("FILTER", "filter");
			FilterPart = FilterPart.replaceAll("MATCHES", "matches");
			FilterPart = FilterPart.replaceAll("AND", "and");
			query = query + FilterPart;
		}

		Pattern GroupByPattern = Pattern.compile("GROUP BY(.*?);");
		matcher = GroupByPattern.matcher(queryText);
		while (matcher.find()) {
			GroupByPart = matcher.group();
			GroupByPart = GroupByPart.replaceFirst("GROUP BY", "group by");
			query = query + GroupByPart;
		}

		Pattern OrderByPattern = Pattern.compile("ORDER BY(.*?);");
		matcher = OrderByPattern.matcher(queryText);
		while (matcher.find()) {
			OrderByPart = matcher.group();
			OrderByPart = OrderByPart.replaceFirst("ORDER BY", "order by");
			query = query + OrderByPart;
		}

		Query q = new Query(query);
		for(Integer p: predicats) {
			q.addArcRange( p, db.getRange(p));
			q.addArcDomain( p,db.getDomain(p));
		}
		q.extractVarsTypes();
		q.extractParmstypes();
		q.ExtractNeighbors();
		return q;
	}
}
