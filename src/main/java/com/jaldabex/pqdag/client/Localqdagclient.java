/*
 * Runs one query against a local database from the command line. main reads the options into
 * static fields, loads the DataBase and rewrites the query file through parseQuery. It then takes
 * a plan from SearchSpaceGenerator's results, chosen by index, by the heuristic optimizer or by
 * the gofast optimizer, and evaluates it with a LocalPlanEvaluator. The static query and db fields
 * must be set by main before runBestPlan or run are called, since both read them. parseQuery ends
 * the process with "0 results" when a predicate or constant of the query is not in the database.
 */
package com.jaldabex.pqdag.client;

import com.jaldabex.pqdag.Spatial.Exceptions.WKTParsingException;
import com.jaldabex.pqdag.buffers.DataStarBuffer;
import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.evaluators.LocalPlanEvaluator;
import com.jaldabex.pqdag.operators.DataStarExtractor;
import com.jaldabex.pqdag.operators.DictionaryWrapper;
import com.jaldabex.pqdag.optimizer.BPFindingGoFast;
import com.jaldabex.pqdag.optimizer.BPFindingHeuristics;
import com.jaldabex.pqdag.optimizer.Fragments;
import com.jaldabex.pqdag.optimizer.SearchSpaceGenerator;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.StarQuery;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.DataStar;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.LatticeNode;
import com.jaldabex.pqdag.structs.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Localqdagclient {
	static SearchSpaceGenerator searchSpaceGenerator;
	static SearchSpaceGenerator spaceGenerator;
	static DataBase db;
	static Query query;
	static String bdName ;
	static String queryFile ;
	/**
	 * Index of the candidate plan to run when no optimizer picks one; set by -pl, default 0.
	 */
	static Integer planId =0;
	/**
	 * Cleared by -np, so main only prints the number of candidate plans and evaluates nothing.
	 */
	static boolean runflag =true;
	static CommandLine cmd;
	static boolean isMultiDicFils = false ;
	static boolean  pruningIsEnabled = false;
	static boolean  isFullPruning = false;
	public static boolean loggingOn = false ;
	public static boolean showResults =false ;
	static String optimizer = "none" ;
	public static boolean spatialPruningOn = false ;
	
	public Localqdagclient(String dbPath ,String queryPath) throws FileNotFoundException, IOException {
		
	}
	public static void main(String[] args) throws FileNotFoundException, IOException, WKTParsingException {	
	
		Configuration.isCentralized = true;
		// parseCommands exits the process on a bad command line, so cmd is set for every line
		// below.
		parseCommands(args);
        
        bdName					= cmd.getOptionValue("database");
        queryFile				= cmd.getOptionValue("query");
		 if (cmd.hasOption("np"))  runflag =false; 			
	        
          // A non-numeric -pl value makes Integer.parseInt throw NumberFormatException.
          if (cmd.hasOption("pl")) planId 	 	= Integer.parseInt(cmd.getOptionValue("pl")); 
          if (cmd.hasOption("op")) optimizer = cmd.getOptionValue("op");
          if (cmd.hasOption("md")) isMultiDicFils=true; 
          if (cmd.hasOption("p")) pruningIsEnabled=true ;
          if (cmd.hasOption("sp")) spatialPruningOn=true ;
          
          // -fp implies -p: full pruning also turns ordinary pruning on.
          if (cmd.hasOption("fp")){
          	pruningIsEnabled=true ;
          	isFullPruning=true ;
          } 
          
          if (cmd.hasOption("log")){
          	loggingOn = true ;
          } 
          if (cmd.hasOption("sh")){
        	  showResults = true ;
          } 
          
          // Set before the database loads and before parseQuery, whose constant decoding checks
          // this mode to look strings up segment by segment instead of in the single dictionary
          // "0".
          if(isMultiDicFils) DictionaryWrapper.setMultiDicFilsMode();
          
          db = new DataBase();
          db.loadLocalDataBase(bdName , pruningIsEnabled);
          query = parseQuery(queryFile, db);
          
          // Any existing tmp directory under the working directory is removed before planning
          // starts.
          if (Files.exists(Paths.get("tmp"))) {
          	deleteTempDirectory (Paths.get("tmp"));
	    }

          
        // The generator's finalResults list, read statically below, holds the candidate plans that
        // planId indexes.
        spaceGenerator = new SearchSpaceGenerator(query);
    	    BPFindingHeuristics bpOptimizer = new BPFindingHeuristics() ;
    	    int plan_modifier = (args.length == 3) ? Integer.parseInt(args[2]) : -1 ;

    	    // Default choice, kept when the optimizer is "none" or an unknown value.
    	    ExecutionPlan plan = spaceGenerator.finalResults.get(planId);
		if (optimizer.equals("heuristic")) {
			bpOptimizer.Heuristics(query);
			// When the heuristics find no plan, a random candidate is used instead; with no
			// candidates at all nextInt throws IllegalArgumentException.
			if (BPFindingHeuristics.getNbSolutions() == 0) {
				Random r = new Random();
				planId = r.nextInt(SearchSpaceGenerator.finalResults.size());
				plan = SearchSpaceGenerator.finalResults.get(planId);
			} else {
				plan = BPFindingHeuristics.finalResults.get(0);
			}
		} else if (optimizer.equals("gofast")) {
			BPFindingGoFast gofast = new BPFindingGoFast(new Fragments(bdName + "/db.stat.stat"));
			gofast = new BPFindingGoFast(query);
			plan = gofast.getBplan().plan;
		}
        // The plan's levels are printed only when it will be run; with -np only the count is
        // shown.
        if(runflag)
			System.out.println("Plan: "+ plan.getStarQueriesLevels());
        else
        	System.out.println("nbplans:"+ spaceGenerator.finalResults.size());
    	    if(runflag) runBestPlan(plan  ,pruningIsEnabled ,isFullPruning) ;
            }
    
            	
       
    	
/**
 * Sorting in reverse order puts each child path before its parent, so every directory is already
 * empty when File.delete reaches it. File.delete reports failure only by returning false, hence
 * the final existence check that turns a leftover path into an IOException.
 */
public static void deleteTempDirectory(Path path) throws IOException {
    try (Stream<Path> walk = Files.walk(path)) {
        walk.sorted(Comparator.reverseOrder())
            .map(Path::toFile)
            .forEach(File::delete);
    }
    if (Files.exists(path))
        throw new IOException("cannot delete " + path);
}
/**
 * Declares the options: -db and -q are required and take a value, as do -op and -pl; the others
 * are flags. On a parse error the message and usage are printed and the process exits with status
 * 1.
 */
private  static void parseCommands (String[] args){

	 // Parse command arguments
    Options options      = new Options();
   
    Option bd            = new Option("db", "database", true  , "database path");
    bd.setRequired(true);
    options.addOption(bd);
    
    Option query         = new Option("q", "query", true  , "query path");
    query.setRequired(true);
    options.addOption(query);
    
    Option pruning       = new Option("p", "pruning", false  , "Pruning on/Off");
    pruning.setRequired(false);
    options.addOption(pruning);

    Option spruning       = new Option("sp", "spatialpruning", false  , "spatial Pruning on/Off");
    spruning.setRequired(false);
    options.addOption(spruning);
    
    Option fullPruning       = new Option("fp", "fullpruning", false  , "Full pruning ON/OFF");
    fullPruning.setRequired(false);
    options.addOption(fullPruning);
    
    Option showresults       = new Option("sh", "showresults", false  , "Show results ON/OFF");
    showresults.setRequired(false);
    options.addOption(showresults);
    
    Option logging       = new Option("log", "logging", false  , "logging ON/OFF");
    logging.setRequired(false);
    options.addOption(logging); 
    
    Option runflag       = new Option("np", "nbplans", false  , "Display only the number of plans");
    runflag.setRequired(false);
    options.addOption(runflag);
    
    Option multiDic       = new Option("md", "multidic", false  , "Use multi dic files (ON/OFF)");
    multiDic.setRequired(false);
    options.addOption(multiDic);
    
    Option optimizer       = new Option("op", "optimizer", true  , "Optimizer: gofast/heuristic/none(default)");
    optimizer.setRequired(false);
    options.addOption(optimizer);
    
    Option plan       = new Option("pl", "plan", true  , "pan id");
    plan.setRequired(false);
    options.addOption(plan);
  
    HelpFormatter formatter = new HelpFormatter();
    CommandLineParser  parser    = new DefaultParser();
   
   
    try {
        cmd               = parser.parse( options, args);  
        
    } 
    catch (ParseException e) {
        
        System.out.println(e.getMessage());
        formatter.printHelp("User Profile Info", options);
        System.exit(1);
        return;
    }
}
 
/**
 * A plan with no star queries is skipped. Otherwise the plan is prepared in order (neighbors,
 * query, structures, spatial filters, head types) before the evaluator is built with both pruning
 * flags, given the three events (-1, 0), (-1, 1) and (-1, 2), and run.
 */
private static void runBestPlan(ExecutionPlan executionPlan, boolean withpruning , boolean isFullPruning) throws IOException, WKTParsingException{
	if(executionPlan.getNbStarQueries() ==0 ) return ;
	ExecutionPlan plan = executionPlan; 
	plan.extractNeighbors() ;
    plan.setQuery(query);
    plan.updateStructs() ;
    plan.extractSpatialFiletrs();
    plan.extractStarsHeadTypes();
    

     Configuration conf = new Configuration("") ;
      
	LocalPlanEvaluator  hundler = new LocalPlanEvaluator(conf ,query ,plan ,db ,withpruning, isFullPruning );
    hundler.addEvent(-1, 0);
    hundler.addEvent(-1, 1);
    hundler.addEvent(-1, 2);
    hundler.run();
    
    
}

	/**
	 * Same steps without pruning flags and without extracting spatial filters; addEvent is called
	 * on the class here, so it is static.
	 */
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
public static Query parseQuery (String queryFile  , DataBase db) throws IOException {
	TreeSet<Integer> predicats = new TreeSet<Integer>();

    String query   = "";
    Scanner scanner = new Scanner(new File(queryFile));
    // The \A delimiter makes the whole file a single token; an empty file makes next() throw
    // NoSuchElementException.
    String text    = scanner.useDelimiter("\\A").next();
    scanner.close();
    
    
    // '.' does not match line breaks here, so SELECT and WHERE must stand on the same line.
    Matcher m      = Pattern.compile("SELECT(.*?)WHERE").matcher(text);
    String SelectPart   = null;
    String WherePart   = null;
    String FilterPart   = null;
    String GroupByPart   = null;
    String OrderByPart   = null;
    
    while (m.find()) {
		  SelectPart   = m.group();
		  String[] projets = SelectPart.split(" ");
		  // For "SELECT ?x ?y WHERE" the split gives [SELECT, ?x, ?y, WHERE]; dropping the first
		  // and last leaves ?x and ?y, giving "select ?x,?y".
		  projets = Arrays.copyOfRange(projets, 1, projets.length - 1);
		  for(String s : projets) {
			  if(query.equals("")) query = "select "+s ;
			  else query = query+","+s ;
		  }
		  
		  
     }
    
    // The semicolon closes the select clause only when one was produced.
    if(query.length() > 0 ) query = query + ";";
     

    // [^}] also matches line breaks, so each brace block spans its lines; the first and last lines
    // (holding the braces) are dropped and every line in between is read as one triple pattern.
    m                   = Pattern.compile("\\{([^}]*)\\}").matcher(text);
    while (m.find()) {
   
		  WherePart   = m.group();
		  String[] paterns = WherePart.split("\n");
		  paterns = Arrays.copyOfRange(paterns, 1, paterns.length - 1);
		  
		  for(String s : paterns) {
			  // Terms are split on single spaces, so subject and predicate are the first two
			  // tokens.
			  String[] pattern = s.trim().split(" ");
			  String sujet      = pattern[0];
			  String predicate  = pattern[1];
			  
			  String object = parseObject(s, sujet.length(), predicate.length());
			 
			  Integer predId = db.getID(predicate);
			  // getID gives 0 for a predicate unknown to the database, and then the query can have
			  // no answer, so the process ends with status 0.
			  if (predId == 0) {
				  System.out.println("0 results");
				  System.out.println("exec time: 0");
				  System.exit(0);
				  
			  }
			 
			  
			 
			  
			  // For "?x <p> ?y" with predicate id 7 this produces "?x 7 ?y;".
			  String newPattern = sujet+" "+db.getID(predicate).toString() +" "+object+";";
			  predicats.add(db.getID(predicate));
			  if(query.equals("")) query = newPattern;
			  else query = query +""+newPattern ;
		  }
		  
		  
       }
    
    // Each FILTER clause runs up to the first ';' on its line and is appended with the keyword
    // lowercased.
    m                = Pattern.compile("FILTER(.*?);").matcher(text);
    
    
    while (m.find()) {
        FilterPart   = m.group();
        FilterPart = FilterPart.replaceFirst("FILTER", "filter");
        // the keywords only, outside the quoted constants
        FilterPart = FilterPart.replaceAll("\\bMATCHES\\b(?=([^\"]*\"[^\"]*\")*[^\"]*$)", "matches");
        FilterPart = FilterPart.replaceAll("\\bAND\\b(?=([^\"]*\"[^\"]*\")*[^\"]*$)", "and");
      
        query = query +""+FilterPart;
     }
    
    m               = Pattern.compile("GROUP BY(.*?);").matcher(text);
    
 
    while (m.find()) {
		  GroupByPart  = m.group();
		  GroupByPart = GroupByPart.replaceFirst("GROUP BY", "group by");

		  query = query +""+GroupByPart;
     }
    
    m               = Pattern.compile("ORDER BY(.*?);").matcher(text);
    

    while (m.find()) {
		  OrderByPart   = m.group();
		  OrderByPart = OrderByPart.replaceFirst("ORDER BY", "order by");
		 
		  query = query +""+OrderByPart;
    }
 
    System.out.println(query);
    Query q = new Query(query);
    q.SetQPath(queryFile);
    
    // The TreeSet holds each predicate once, so range and domain are added once per predicate, in
    // ascending id order.
    for(Integer p : predicats) {
    	// 2 - Add Range of the predicate
    	q.addArcRange(p, db.getRange(p)); 
    	
    	// 3 - Add Domain of the predicate
    	q.addArcDomain(p, db.getDomain(p));
    }
    
    // 4 - Add Vars Types
    q.extractVarsTypes();
    
    q.extractParmstypes();
    // - exatract neighbors
    q.ExtractNeighbors();
    
   
    
    // Constants are resolved to dictionary ids here; on any miss the decoder itself prints "0
    // results", logs a zero time and exits.
    if (!Localqdagclient.successfullyConstDecoding(q, db)) {
	  	 System.out.println("0 results");
		  System.out.println("exec time: 0");
		  
		  LocalPlanEvaluator.loggingExecTime(db.getDBName(), q.getQPath(), 0.0);
		  
		  System.exit(1);
	  }
    

    return q;
  }

    
/**
 * Skips the subject, the predicate and the two spaces after them, then returns the first quoted
 * literal (quotes kept), else the first <...> term, else the leading variable token, else null.
 * For "?x <p> \"Paris\" ." the object text starts at 2+3+2 = 7 and "\"Paris\"" is returned.
 */
private static  String parseObject(String triple ,int subjectLength ,int predicateLength) {
    String   object = triple.trim().substring(subjectLength+predicateLength+2);
    Pattern  p = Pattern.compile("\"([^\"]*)\"");
    Matcher  m = p.matcher(object);
    if (m.find()) {
      return m.group();
    }
    
    Pattern p2 = Pattern.compile("<.*?>");
    m = p2.matcher(object);
    if (m.find()) {
        return m.group();
    }
    
    if(object.startsWith("?")) 
    	 return object.split(" ")[0];
    
    return null ; 
}    
    
    //************************************************************* Decode query constants
  private static boolean successfullyConstDecoding(Query q ,DataBase db) throws IOException{
    TreeMap<String, Pair<StarQuery, StarQuery>> cst_sqs= q.getCstsStars();
    
    for(Map.Entry<String, Pair<StarQuery, StarQuery>> cst_sqsEntry :cst_sqs.entrySet()) {
      
    	StarQuery sq =null ;
      
      if(cst_sqsEntry.getValue().getU()!= null) sq = cst_sqsEntry.getValue().getU();
      else sq = cst_sqsEntry.getValue().getT();
      
      String cst_type = q.getVarsTypes().get(cst_sqsEntry.getKey());
       
      Map.Entry<GradeasID, String> mappongStrGid = null ;
      boolean found = false ;
      
      if(cst_type.equals("string")) {
    	 
    	   if(DictionaryWrapper.isMuliFilesDic()) {
    		
    	     // Lattice nodes are tried in order; the first segment with a match sets found, which
    	     // also stops the outer loop.
    	     for(LatticeNode node :getNextSegmentSatisgying(db, sq )) {
    	    	 if(found) break ;
    	    	 for (Integer sg : node.getSegments()) {
    	    		 mappongStrGid = DictionaryWrapper.getExtactMATCH(db.getDBName() ,sg.toString(),cst_sqsEntry.getKey()).firstEntry();
    	    		 if (mappongStrGid != null) {found = true ;break ;}
    	    	 }
    	     }
    	
    	 }
    	 else { 
    		 mappongStrGid = DictionaryWrapper.getExtactMATCH(db.getDBName() ,"0",cst_sqsEntry.getKey()).firstEntry();
    		 if (mappongStrGid != null) found = true ;
    	 }   	 
        
	      
	      if(!found) {
	    	  
	    	  System.out.println("0 results");
			  System.out.println("exec time: 0");
			  LocalPlanEvaluator.loggingExecTime(db.getDBName(), q.getQPath(), 0.0);
			  
			  System.exit(0);
	      }
	      else
	        q.addConst(cst_sqsEntry.getKey(), mappongStrGid.getKey());
      }
      else if(!isCovered(cst_sqsEntry.getKey() ,db ,sq ,q)) {
    	  
    	  System.out.println("0 results");
		  System.out.println("exec time: 0");
		  LocalPlanEvaluator.loggingExecTime(db.getDBName(), q.getQPath(), 0.0);
		  
		  System.exit(0);
      }
    }
    return true;
      
   
  }
  
  /**
   * Only outgoing star queries can be covered: each forward-lattice segment satisfying the
   * predicate signature is read from "<dbName>/<segment>" into the buffer, and the first non-empty
   * result stores the head of its first element's U as the constant's id. Otherwise false is
   * returned and the caller ends the process.
   */
  private static boolean  isCovered(String cst ,DataBase db ,StarQuery sq ,Query q  ) {
	 
	  DataStarBuffer tsBfr = new DataStarBuffer(0, 1, q ,sq );
	
	  if (sq.isOut()) {
		  for(LatticeNode latticeNode:db.getfLattice().satisfying(sq.getPredicatesSignature())) {
			  for(Integer sg : latticeNode.getSegments()) {
			  
				  DataStarExtractor.getDataStar(new StringBuilder(db.getDBName())
		    			     		.append("/")
		    			     		.append(sg)
		    			     		.toString(), tsBfr, new GradeasID(1, 0, 0), sq.getpredicateSet());
				   if( tsBfr.size() > 0) {
					   q.addConst(cst, tsBfr.getFirstElement().getU().getHead());
					   return true ;
				   }
		  		}
		  
			  
		  }
		 
			
	  }
	  return false;
  }
  /**
   * Outgoing star queries use the forward lattice, the others the backward lattice.
   */
  private static ArrayList<LatticeNode> getNextSegmentSatisgying (DataBase db ,StarQuery sq ){
	  if (sq.isOut()) {
		   
			return db.getfLattice().satisfying(sq.getPredicatesSignature());
		}
	  else return db.getbLattice().satisfying(sq.getPredicatesSignature());
			
  }
  
  public Integer getNbPlans() {
	  return SearchSpaceGenerator.finalResults.size();
  }
  
 /**
  * An out-of-range planId is ignored. Unlike runBestPlan it also sets the plan id and prints its
  * levels, and does not extract spatial filters.
  */
 public static void run (int planId ,boolean withpruning ,boolean isFullPruning) throws IOException {
	if(planId > (SearchSpaceGenerator.finalResults.size() -1)) return ;
	
	ExecutionPlan plan = SearchSpaceGenerator.finalResults.get(planId);
	plan.extractNeighbors() ;
	plan.setId(planId);
    plan.setQuery(query);
    plan.updateStructs() ;
    plan.extractStarsHeadTypes();
    System.out.println(plan.getStarQueriesLevels());
    Configuration conf = new Configuration("") ;
	LocalPlanEvaluator  hundler = new LocalPlanEvaluator(conf ,query ,plan ,db ,withpruning,isFullPruning );
    hundler.addEvent(-1, 0);
    hundler.addEvent(-1, 1);
    hundler.addEvent(-1, 2);
    hundler.run();
	
	}

	/**
	 * Same as the run above without the pruning flags, using the evaluator constructor that takes
	 * none.
	 */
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
