package com.jaldabex.pqdag.client;

import com.jaldabex.pqdag.buffers.DataStarBuffer;
import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.evaluators.LocalPlanEvaluator;
import com.jaldabex.pqdag.operators.DataStarExtractor;
import com.jaldabex.pqdag.operators.DictionaryWrapper;
import com.jaldabex.pqdag.optimizer.BPFindingHeuristics;
import com.jaldabex.pqdag.optimizer.SearchSpaceGenerator;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.StarQuery;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.LatticeNode;
import com.jaldabex.pqdag.structs.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Localqdagclient {

	static SearchSpaceGenerator searchSpaceGenerator;
	static DataBase db;
	static Query query;
	static String bdName;
	static String queryFile;
	static Integer PlanID;

	public Integer getNbPlans() {
		return SearchSpaceGenerator.finalResults.size();
	}

	public Localqdagclient(String dbPath, String queryPath) throws FileNotFoundException, IOException {
	}

	public static void main(String[] args) throws FileNotFoundException, IOException {
		bdName = args[0];
		queryFile = args[1];
		db = new DataBase();
		db.loadLocalDataBase(bdName);
		query = parseQuery(queryFile, db, 0);
		BPFindingHeuristics heuristics = new BPFindingHeuristics();
		heuristics.Heuristics(query);
		ExecutionPlan plan;
		if (BPFindingHeuristics.getNbSolutions() == 0) {
			searchSpaceGenerator = new SearchSpaceGenerator(query);
			Random r = new Random();
			int planId = r.nextInt(SearchSpaceGenerator.finalResults.size());
			plan = SearchSpaceGenerator.finalResults.get(planId);
		} else {
			plan = BPFindingHeuristics.finalResults.get(0);
		}
		runBestPlan(plan);
	}

	private static void runBestPlan(ExecutionPlan executionPlan) throws IOException {

		if (executionPlan.getNbStarQueries() != 0) {
			ExecutionPlan plan = executionPlan;
			plan.extractNeighbors();
			plan.setQuery(query);
			plan.updateStructs();
			plan.extractStarsHeadTypes();
			Configuration conf = new Configuration("");
			LocalPlanEvaluator hundler = new LocalPlanEvaluator(conf, query, plan, db);
			LocalPlanEvaluator.addEvent(-1, 0);
			LocalPlanEvaluator.addEvent(-1, 1);
			LocalPlanEvaluator.addEvent(-1, 2);
			hundler.run();
		}
	}

	// Rewrites the SPARQL-like query file into the internal query syntax, replacing predicates by their ids
	private static Query parseQuery(String queryFile, DataBase db, int PlanId) throws IOException {
		TreeSet<Integer> predicats = new TreeSet<Integer>();
		String query = "";
		Scanner scanner = new Scanner(new File(queryFile));
		String text = scanner.useDelimiter("\\A").next();
		scanner.close();

		Matcher matcher = Pattern.compile("SELECT(.*?)WHERE").matcher(text);

		String SelectPart = null, WherePart = null, FilterPart = null, GroupByPart = null, OrderByPart = null;

		while (matcher.find()) {
			SelectPart = matcher.group();
			String[] projets = SelectPart.split(" ");
			projets = Arrays.copyOfRange(projets, 1, projets.length - 1);

			for (String s : projets) {
				if (query.equals(""))
					query = "select " + s;
				else
					query += ("," + s);
			}
		}
		if (query.length() > 0)
			query += ";";

		matcher = Pattern.compile("\\{([^}]*)\\}").matcher(text);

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
				if (predId == 0) {
					System.out.println("0 results");
					System.out.println("exec time: " + 0);
					System.exit(0);
				}
				String newPattern = sujet + " " + db.getID(predicate).toString() + " " + object + ";";
				predicats.add(db.getID(predicate));
				if (query.equals(""))
					query = newPattern;
				else
					query += newPattern;

			}

		}
		matcher = Pattern.compile("FILTER(.*?);").matcher(text);

		while (matcher.find()) {
			FilterPart = matcher.group();
			FilterPart = FilterPart.replaceFirst("FILTER", "filter");
			FilterPart = FilterPart.replaceAll("MATCHES", "matches");
			FilterPart = FilterPart.replaceAll("AND", "and");
			query += FilterPart;
		}

		matcher = Pattern.compile("GROUP BY(.*?);").matcher(text);

		while (matcher.find()) {
			GroupByPart = matcher.group();
			GroupByPart = GroupByPart.replaceFirst("GROUP BY", "group by");
			query += GroupByPart;
		}

		matcher = Pattern.compile("ORDER BY(.*?);").matcher(text);

		while (matcher.find()) {
			OrderByPart = matcher.group();
			OrderByPart = OrderByPart.replaceFirst("ORDER BY", "order by");

			query += OrderByPart;
		}
		Query q = new Query(query);
		q.SetQPath(queryFile);
		for (Integer p : predicats) {
			q.addArcRange(p, db.getRange(p));
			q.addArcDomain(p, db.getDomain(p));
		}
		q.extractVarsTypes();
		q.extractParmstypes();
		q.ExtractNeighbors();
		if (!successfullyConstDecoding(q, db)) {
			System.out.println("0 results");
			System.out.println("exec time: " + 0);
			LocalPlanEvaluator.loggingExecTime(db.getDBName(), q.getQPath(), 0);
			System.exit(1);
		}
		return q;

	}

	private static boolean successfullyConstDecoding(Query q, DataBase db) throws IOException {
		TreeMap<String, Pair<StarQuery, StarQuery>> cst_sqs = q.getCstsStars();
		for (Map.Entry<String, Pair<StarQuery, StarQuery>> cst_sqsEntry : cst_sqs.entrySet()) {
			StarQuery sq = null;
			if (cst_sqsEntry.getValue().getU() != null)
				sq = cst_sqsEntry.getValue().getU();
			else
				sq = cst_sqsEntry.getValue().getT();
			String cst_type = q.getVarsTypes().get(cst_sqsEntry.getKey());
			Map.Entry<GradeasID, String> mappongStrGid = null;
			boolean found = false;
			if (cst_type.equals("string")) {

				out: for (LatticeNode node : getNextSegmentSatisgying(db, sq)) {
					if (found)
						break;
					for (Integer sg : node.getSegments()) {
						mappongStrGid = DictionaryWrapper
								.getIDs(db.getDBName(), sg.toString(), cst_sqsEntry.getKey()).firstEntry();
						if (mappongStrGid != null) {
							found = true;
							q.addConst(cst_sqsEntry.getKey(), mappongStrGid.getKey());
							continue out;
						}

					}
				}
				if (!found) {
					System.out.println("0 results");
					System.out.println("exec time: " + 0);
					LocalPlanEvaluator.loggingExecTime(db.getDBName(), q.getQPath(), 0);
					System.exit(0);
				}
			} else {
				if (!isCovered(cst_sqsEntry.getKey(), db, sq, q)) {
					System.out.println("0 results");
					System.out.println("exec time: " + 0);
					LocalPlanEvaluator.loggingExecTime(db.getDBName(), q.getQPath(), 0);
					System.exit(0);
				}
			}
		}

		return true;
	}

	private static boolean isCovered(String cst, DataBase db, StarQuery sq, Query q) {
		DataStarBuffer tsBfr = new DataStarBuffer(0, 1, q, sq);
		if (sq.isOut())
			for (LatticeNode latticeNode : db.getfLattice().satisfying(sq.getPredicatesSignature()))
				for (Integer sg : latticeNode.getSegments()) {
					DataStarExtractor.getDataStar(db.getDBName() + "/" + sg, tsBfr, new GradeasID(1, 0, 0),
							sq.getpredicateSet());
					if (tsBfr.size() > 0) {
						q.addConst(cst, tsBfr.getFirstElement().getU().getHead());
						return true;
					}
				}

		return false;
	}

	private static ArrayList<LatticeNode> getNextSegmentSatisgying(DataBase db, StarQuery sq) {
		if (sq.isOut())
			return db.getfLattice().satisfying(sq.getPredicatesSignature());
		else
			return db.getbLattice().satisfying(sq.getPredicatesSignature());
	}

	public static void run(int planId) throws IOException {

		if (planId <= SearchSpaceGenerator.finalResults.size() - 1) {
			ExecutionPlan plan = SearchSpaceGenerator.finalResults.get(planId);
			plan.extractNeighbors();
			plan.setId(planId);
			plan.setQuery(query);
			plan.updateStructs();
			plan.extractStarsHeadTypes();
			System.out.println(plan.getStarQueriesLevels());
			Configuration conf = new Configuration("");
			LocalPlanEvaluator hundler = new LocalPlanEvaluator(conf, query, plan, db);
			LocalPlanEvaluator.addEvent(-1, 0);
			LocalPlanEvaluator.addEvent(-1, 1);
			LocalPlanEvaluator.addEvent(-1, 2);
			hundler.run();

		}

	}

}
