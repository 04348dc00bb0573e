package com.jaldabex.pqdag.structs;

import com.jaldabex.pqdag.Spatial.DependencyManager;
import com.jaldabex.pqdag.Spatial.Entities.Bbox;
import com.jaldabex.pqdag.Spatial.Entities.GeoFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The Class DataBase.
 */
public class DataBase {

	/** The forward lattice, loaded from the spo index. */
	Lattice fLattice;

	/** The backward lattice, loaded from the ops index. */
	Lattice bLattice;

	/** The range types of the predicates. */
	TreeMap<Integer, String> predRangeTypes;

	/** The domain types of the predicates. */
	TreeMap<Integer, String> predDomainTypes;

	/**  Dictionary : oid -&gt; iri. */
	TreeMap<Integer, String> ids_of_pred;

	/**  Dictionary : iri -&gt; oid. */
	TreeMap<String, Integer> pred_of_ids;

	/**  The segments hosted locally. */
	TreeSet<Integer> hostedSegments;

	/** The segments affectation. */
	TreeMap<Integer, TreeSet<Integer>> segmentsAffectation;

	/** The sel graph. */
	SelectivityGraph selGraph;

	/** The factory. */
	GeoFactory factory = DependencyManager.getGeometryFactory();

	/** The db path. */
	static String dbPath;

	/** The bounding boxes of the spatial fragments. */
	static HashMap<Integer, Bbox> mbr_of_fgs;

	/** The nb predicates. */
	Integer nbPredicates;

	/** Load data base.
	 *
	 * @param path      the path
	 * @param loadStats the load stats
	 * @throws FileNotFoundException the file not found exception
	 * @throws IOException           Signals that an I/O exception has occurred.
	 */
	public void loadDataBase(String path, boolean loadStats) throws FileNotFoundException, IOException {
		predRangeTypes = new TreeMap<Integer, String>();
		predDomainTypes = new TreeMap<Integer, String>();
		ids_of_pred = new TreeMap<Integer, String>();
		pred_of_ids = new TreeMap<String, Integer>();
		loadPredicates(path + "/predicates.txt");
		// loadPredicates must run first, since the lattice size is the predicate dictionary size
		// plus one.
		fLattice = new Lattice(ids_of_pred.size() + 1);
		fLattice.loadLattice(path + "/spo_index.txt");
		bLattice = new Lattice(ids_of_pred.size() + 1);
		bLattice.loadLattice(path + "/ops_index.txt");
		// mbr_of_fgs is static, so every load replaces the boxes seen by all DataBase instances; a
		// missing file gives an empty map.
		mbr_of_fgs = loadMbrSpatialFgs(path + "/mbr_out_fgs.db");
		selGraph = new SelectivityGraph();
		if (loadStats)
			selGraph.loadSelectivityGraph(path + "/db.stat.stat");
		// dbPath is static and set last, so a failed load leaves the previous path in place.
		dbPath = path;
	}
	
	/**
	 * load the DataBase indexes
	 */
	public void loadDataBase(String path) throws FileNotFoundException, IOException {

		// load the predicates file

		predRangeTypes = new TreeMap<Integer,String>();
		predDomainTypes = new TreeMap<Integer,String>();
		ids_of_pred = new TreeMap<Integer,String>();
		pred_of_ids = new TreeMap<String,Integer>();

		// Unlike the two-argument overload, this one loads neither the fragment boxes nor the
		// selectivity statistics.
		loadPredicates(path + "/predicates.txt");

		fLattice = new Lattice(ids_of_pred.size()+1) ;
		fLattice.loadLattice(path + "/spo_index.txt");
		bLattice = new Lattice(ids_of_pred.size()+1) ;
		bLattice.loadLattice(path + "/ops_index.txt");

		this.selGraph = new SelectivityGraph();
		this.dbPath = path ;
	}

	/** Load global data base.
	 *
	 * @param path the path
	 * @throws FileNotFoundException the file not found exception
	 * @throws IOException           Signals that an I/O exception has occurred.
	 */
	public void loadGlobalDataBase(String path) throws FileNotFoundException, IOException {
		// Only this load, or setSegmentsAffectation, fills segmentsAffectation;
		// getSegmentAffectation, getReceiverId and getnbSegements throw NullPointerException
		// otherwise.
		segmentsAffectation = loadSegementsAffectations(path + "/global_affectation.txt");
		// Selectivity statistics are never loaded on the global side.
		loadDataBase(path, false);
	}
	
	/** Load local data base.
	 *
	 * @param path             the database path
	 * @param withSelectivity whether the selectivity statistics are loaded
	 * @throws FileNotFoundException the file not found exception
	 * @throws IOException           Signals that an I/O exception has occurred.
	 */
	public void loadLocalDataBase(String path, boolean withSelectivity) throws FileNotFoundException, IOException {
		loadDataBase(path,withSelectivity);
		// Read after the full lattices are loaded, so here the lattices are not filtered by the
		// hosted segments.
		hostedSegments = loadHostedSegments(path + "/affectation");
		System.out.println("hosted Segments " + hostedSegments.size());
	}

	/** load database on the workers (hosted segments) */
	public void loadLocalDataBase(String path) throws FileNotFoundException, IOException{
		this.loadDataBase(path);
		this.hostedSegments = this.loadHostedSegments(path+"/affectation");
	}

	/** Load local data base distributed.
	 *  @param databasePath the path
	 * @param b unused
	 * @throws FileNotFoundException the file not found exception
	 * @throws IOException           Signals that an I/O exception has occurred.
	 */
	public void loadLocalDataBaseDistributed(String databasePath, boolean b) throws FileNotFoundException, IOException {
		// Hosted segments are read first so that both lattices load only those segments.
		hostedSegments = loadHostedSegments(databasePath + "/affectation");
		predRangeTypes = new TreeMap<Integer, String>();
		predDomainTypes = new TreeMap<Integer, String>();
		ids_of_pred = new TreeMap<Integer, String>();
		pred_of_ids = new TreeMap<String, Integer>();
		loadPredicates(databasePath + "/predicates.txt");
		fLattice = new Lattice(ids_of_pred.size() + 1);
		if (hostedSegments != null) {
			fLattice.loadLattice(databasePath + "/spo_index.txt", hostedSegments);
		} else
			fLattice.loadLattice(databasePath + "/spo_index.txt");
		bLattice = new Lattice(ids_of_pred.size() + 1);
		if (hostedSegments != null) {
			bLattice.loadLattice(databasePath + "/ops_index.txt", hostedSegments);
		} else
			bLattice.loadLattice(databasePath + "/ops_index.txt");
		selGraph = new SelectivityGraph();
		dbPath = databasePath;
	}

	/** Load segements affectations.
	 *
	 * @param affectFile the affect file
	 * @return the tree map
	 * @throws FileNotFoundException the file not found exception
	 * @throws IOException           Signals that an I/O exception has occurred.
	 */
	private TreeMap<Integer, TreeSet<Integer>> loadSegementsAffectations(String affectFile)
			throws FileNotFoundException, IOException {
		TreeMap<Integer, TreeSet<Integer>> affectations = new TreeMap<Integer, TreeSet<Integer>>();
		try (BufferedReader br = new BufferedReader(new FileReader(affectFile))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				// Each line is a segment id followed by tab-separated worker ids; a lone id maps
				// to an empty set, and a repeated segment id replaces the earlier line.
				String[] infos = line.split("\t");
				TreeSet<Integer> workers = new TreeSet<Integer>();
				Arrays.stream(infos, 1, infos.length).forEach(token -> workers.add(Integer.parseInt(token)));
				affectations.put(Integer.parseInt(infos[0]), workers);
			}
		}
		return affectations;
	}

	/** Load hosted segments.
	 *
	 * @param affectFile the affect file
	 * @return the tree set
	 * @throws FileNotFoundException the file not found exception
	 * @throws IOException           Signals that an I/O exception has occurred.
	 */
	private TreeSet<Integer> loadHostedSegments(String affectFile) throws FileNotFoundException, IOException {
		TreeSet<Integer> hosts = new TreeSet<Integer>();
		try (BufferedReader br = new BufferedReader(new FileReader(affectFile))) {
			// One segment id per line; a blank or non-numeric line throws NumberFormatException,
			// and repeated ids collapse.
			String line = br.readLine();
			while (line != null) {
				hosts.add(Integer.parseInt(line));
				line = br.readLine();
			}
		}
		return hosts;
	}

	/** Load predicates.
	 *
	 * @param file the file
	 * @throws FileNotFoundException the file not found exception
	 * @throws IOException           Signals that an I/O exception has occurred.
	 */
	private void loadPredicates(String file) throws FileNotFoundException, IOException {
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line = br.readLine();
			while (line != null) {
				// Each line is id, iri, range type, domain type, tab-separated; fewer than four
				// fields throws ArrayIndexOutOfBoundsException, and a repeated id or iri keeps the
				// last line.
				String[] values = line.split("\t");
				pred_of_ids.put(values[1], Integer.parseInt(values[0]));
				ids_of_pred.put(Integer.parseInt(values[0]), values[1]);
				predRangeTypes.put(Integer.parseInt(values[0]), values[2]);
				predDomainTypes.put(Integer.parseInt(values[0]), values[3]);
				line = br.readLine();
			}
		}
	}

	/** Load mbr spatial fgs.
	 *
	 * @param affectFile the affect file
	 * @return the hash map
	 * @throws FileNotFoundException the file not found exception
	 * @throws IOException           Signals that an I/O exception has occurred.
	 */
	private HashMap<Integer, Bbox> loadMbrSpatialFgs(String affectFile) throws FileNotFoundException, IOException {
		HashMap<Integer, Bbox> mbrSpatialFgs = new HashMap<Integer, Bbox>();
		File mbr_file = new File(affectFile);
		// A missing file is not an error: no fragment has a box.
		if (mbr_file.exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(affectFile))) {
				String line = br.readLine();
				while (line != null) {
					// Line format is "<id> <box>" split on one space, the box token losing one
					// character at each end before its four comma-separated numbers; e.g. "7
					// (1.0,2.0,3.0,4.0)" gives id 7 and createBbox(1.0, 2.0, 3.0, 4.0).
					String[] mbr_fg = line.split(" ");
					String[] box = mbr_fg[1].substring(1, mbr_fg[1].length() - 1).split(",");
					Bbox fragment_mbr = factory.createBbox(Double.parseDouble(box[0]), Double.parseDouble(box[1]),
							Double.parseDouble(box[2]), Double.parseDouble(box[3]));
					mbrSpatialFgs.put(Integer.parseInt(mbr_fg[0]), fragment_mbr);
					line = br.readLine();
				}
			}
		}
		return mbrSpatialFgs;
	}

	/** Get name of the data base.
	 *
	 * @return data base name.
	 */
	public static String getDBName() {
		return dbPath;
	}

	/** Gets the f lattice.
	 *
	 * @return the f lattice
	 */
	public Lattice getfLattice() {
		return fLattice;
	}

	/** Gets the b lattice.
	 *
	 * @return the b lattice
	 */
	public Lattice getbLattice() {
		return bLattice;
	}

	/** Gets the id.
	 *
	 * @param predicate the predicate
	 * @return the id
	 */
	public Integer getID(String predicate) {
		if (pred_of_ids.containsKey(predicate)) {
			return pred_of_ids.get(predicate);
		}
		System.out.println("We can't find the predicate " + predicate);
		// An unknown predicate yields 0 after a console message, not null or an exception.
		return 0;
	}

	/** Gets the range of the predicate.
	 *
	 * @param p the p
	 * @return the range
	 */
	public String getRange(Integer p) {
		return predRangeTypes.get(p);
	}

	/** Gets the domain of the predicate.
	 *
	 * @param p the p
	 * @return the domain
	 */
	public String getDomain(Integer p) {
		return predDomainTypes.get(p);
	}

	/**
	 * Gets the hosted segments.
	 *
	 * @return the hosted segments
	 */
	public TreeSet<Integer> getHostedSegments() {
		return hostedSegments;
	}

	/** Gets the db path.
	 *
	 * @return the db path
	 */

	public String getDbPath() {
		return dbPath;
	}

	/** Gets the sel graph.
	 *
	 * @return the sel graph
	 */

	public SelectivityGraph getSelGraph() {
		return selGraph;
	}

	/** Gets the mbr of spatial fragments.
	 *
	 * @return the mbr of spatial fragments
	 */
	public static HashMap<Integer, Bbox> getMbr_of_fgs() {
		return mbr_of_fgs;
	}

	/** Sets the mbr of fgs.
	 *
	 * @param mbr_of_fgs mapping from a fragment id to its bounding box.
	 */
	public static void setMbr_of_fgs(HashMap<Integer, Bbox> mbr_of_fgs) {
		DataBase.mbr_of_fgs = mbr_of_fgs;
	}

	/** Gets the segment affectation.
	 *
	 * @param sg the sg
	 * @return the segment affectation
	 */
	public Integer getSegmentAffectation(Integer sg) {
		// The lowest worker id plus one, e.g. workers {2,5} give 3, whereas getReceiverId gives 2;
		// an unknown segment throws NullPointerException, an empty worker set
		// NoSuchElementException.
		return segmentsAffectation.get(sg).first() + 1;
	}

	/** Adds the affectation.
	 *
	 * @param segsId   the segs id
	 * @param workerId the worker id
	 */
	public void addAffectation(TreeSet<Integer> segsId, int workerId) {
		for (Integer sg : segsId) {
			// Segments seen for the first time get a new set; a worker already listed is not added
			// twice.
			if (!segmentsAffectation.containsKey(sg))
				segmentsAffectation.put(sg, new TreeSet<Integer>());
			segmentsAffectation.get(sg).add(workerId);
		}
	}

	/** Getnb segements.
	 *
	 * @return the int
	 */
	public int getnbSegements() {
		return segmentsAffectation.size();
	}

	/** Gets the receiver id.
	 *
	 * @param sg the sg
	 * @return the receiver id
	 */
	public int getReceiverId(Integer sg) {
		return segmentsAffectation.get(sg).first();
	}

	/** Sets the segments affectation.
	 *
	 * @param workersSegments the workers segments
	 */
	public void setSegmentsAffectation(TreeMap<Integer, TreeSet<Integer>> workersSegments) {
		// Replaces the whole map, inverting worker to segments into segment to workers; e.g.
		// {1:{10,11}, 2:{11}} becomes {10:{1}, 11:{1,2}}.
		this.segmentsAffectation = new TreeMap<Integer, TreeSet<Integer>>();
		for (Map.Entry<Integer, TreeSet<Integer>> worker : workersSegments.entrySet()) {
			Integer workerId = worker.getKey();
			for (Integer sg : worker.getValue()) {
				if (!segmentsAffectation.containsKey(sg))
					segmentsAffectation.put(sg, new TreeSet<Integer>());
				segmentsAffectation.get(sg).add(workerId);
			}
		}
	}

}
