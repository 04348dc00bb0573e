package com.jaldabex.pqdag.structs;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class DataBase {
	Lattice fLattice;
	Lattice bLattice;
	TreeMap<Integer,String> predRangeTypes;
	TreeMap<Integer,String> predDomainTypes;
	TreeMap<Integer,String> ids_of_pred ;
	TreeMap<String,Integer> pred_of_ids ;
	TreeSet<Integer> hostedSegments;
	TreeMap<Integer,TreeSet<Integer>> segmentsAffectation;
	SelectivityGraph selGraph;
	String dbPath ;
	Integer nbPredicates ;

	/**
	 * load the DataBase indexes
	 */
	public void loadDataBase(String path) throws FileNotFoundException, IOException {

		// load the predicates file

		predRangeTypes = new TreeMap<Integer,String>();
		predDomainTypes = new TreeMap<Integer,String>();
		ids_of_pred = new TreeMap<Integer,String>();
		pred_of_ids = new TreeMap<String,Integer>();

		loadPredicates(path + "/predicates.txt");

		fLattice = new Lattice(ids_of_pred.size()+1) ;
		fLattice.loadLattice(path + "/spo_index.txt");
		bLattice = new Lattice(ids_of_pred.size()+1) ;
		bLattice.loadLattice(path + "/ops_index.txt");

		this.selGraph = new SelectivityGraph();
		this.dbPath = path ;
	}

	/**
	 * Load the global indexes of a database
	 * @param path : path to the database directory
	 * @param workersSegments : segments hosted by each worker
	 * @throws FileNotFoundException
	 * @throws IOException
	 */

	public void loadGlobalDataBase(String path,TreeMap<Integer, TreeSet<Integer>> workersSegments) throws FileNotFoundException, IOException{
		this.segmentsAffectation = new TreeMap<Integer, TreeSet<Integer>>();
		for (Map.Entry<Integer, TreeSet<Integer>> workerSgs : workersSegments.entrySet()) {
			this.addAffectation(workerSgs.getValue(), workerSgs.getKey());
		}
		this.loadDataBase(path);
	}

	/** load database on the workers (hosted segments) */
	public void loadLocalDataBase(String path) throws FileNotFoundException, IOException{
		this.loadDataBase(path);
		this.hostedSegments = this.loadHostedSegments(path+"/affectation");
	}


	private TreeMap<Integer, TreeSet<Integer>> loadSegementsAffectations(String affectFile) throws FileNotFoundException, IOException{
		TreeMap<Integer, TreeSet<Integer>> affectations = new TreeMap<Integer, TreeSet<Integer>>();
		try (BufferedReader br = new BufferedReader(new FileReader(affectFile))) {
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				String[] infos = line.split("\t");
				final TreeSet<Integer> workers = new TreeSet<Integer>();
				Arrays.stream(infos,1,infos.length).forEach((String x) -> workers.add(Integer.parseInt(x)));
				affectations.put(Integer.parseInt(infos[0]), workers);

			}
		}
		return affectations;
	}

	private TreeSet<Integer> loadHostedSegments(String affectFile) throws FileNotFoundException, IOException{
		TreeSet<Integer> hosts = new TreeSet<Integer>();
		try (BufferedReader br = new BufferedReader(new FileReader(affectFile))) {
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				hosts.add(Integer.parseInt(line));
			}
		}
		return hosts;
	}

	private void loadPredicates(String file) throws FileNotFoundException, IOException {

		try (BufferedReader br = new BufferedReader(new FileReader(file))) {

			for (String line = br.readLine(); line != null; line = br.readLine()) {
				String[] values = line.split("\t");

				this.pred_of_ids.put(values[1], Integer.parseInt(values[0]));
				this.ids_of_pred.put(Integer.parseInt(values[0]), values[1]);

				this.predRangeTypes.put(Integer.parseInt(values[0]), values[2]);
				this.predDomainTypes.put(Integer.parseInt(values[0]), values[3]);
			}
		}
	}

	public String getDBName() {
		return dbPath;
	}
	public Lattice getfLattice() {
		return fLattice;
	}
	public Lattice getbLattice() {
		return bLattice;
	}

	public Integer getID(String predicate) {
		if(this.pred_of_ids.containsKey(predicate))
			return this.pred_of_ids.get(predicate);
		else {
			System.out.println("We can't found the predicate " + predicate);
			return 0;
		}
	}

	public String getRange(Integer p) {
		return predRangeTypes.get(p);
	}
	public String getDomain(Integer p) {
		return predDomainTypes.get(p);
	}

	/**
	 * @return the hostedSegments
	 */
	public TreeSet<Integer> getHostedSegments() {
		return hostedSegments;
	}

	public String getDbPath() {
		return this.dbPath;
	}

	public SelectivityGraph getSelGraph() {
		return selGraph;
	}

	public Integer getSegmentAffectation(Integer sg) {
		return this.segmentsAffectation.get(sg).first();
	}

	public void addAffectation(TreeSet<Integer> segsId,int workerId) {
		for (Integer sg : segsId) {
			if (!this.segmentsAffectation.containsKey(sg )) {
				this.segmentsAffectation.put(sg, new TreeSet<Integer>());
			}
			this.segmentsAffectation.get(sg).add(workerId);
		}
	}


}
