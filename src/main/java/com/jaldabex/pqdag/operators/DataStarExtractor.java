/*
 * Pulls star-shaped records (a head plus its arcs on the needed predicates) from segment files on
 * disk into a DataStarBuffer, one segment at a time, and fetches dictionary values for ids
 * collected during matching. In variable mode each queued segment carries an optional pair of head
 * bounds. extractNext turns that pair into a filtering code and a typed range scan, and when the
 * buffer fills, updateBounds moves the lower bound just past the last buffered head so the next
 * run resumes there. In constant mode each queued segment carries a set of head ids that are
 * looked up directly. segmentsIndex maps a segment id to its position in whichever queue is in
 * use, so every insertion or removal must shift it. Segment files are parsed once per path into a
 * static cache that all instances share, with loading synchronized.
 */
package com.jaldabex.pqdag.operators;

import com.jaldabex.pqdag.buffers.DataStarBuffer;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.StarQuery;
import com.jaldabex.pqdag.structs.Bound;
import com.jaldabex.pqdag.structs.DataStar;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;
import com.jaldabex.pqdag.structs.PredicatesSet;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * id, query, dataBase, sQ and localSpatialNeeded_Ids are used here but not declared in this class,
 * so they are inherited from DataExtractor.
 */
public class DataStarExtractor extends DataExtractor {
	/**
	 * Segment ids read from the affectation file by loadDataBase. The field is static, so every
	 * instance shares it, and each constructor replaces it with an empty set.
	 */
	static TreeSet<Integer> segmentList = new TreeSet<>();
	private StarQuery starQuery;
	private Pair<Bound, Bound> defaultBnds;

	/**
	 * Variable-mode queue of (segment id, bounds pair) in processing order. The pair, or either
	 * side of it, may be null, which means no bound on that side. The constructor creates it only
	 * when isVarMode is true.
	 */
	private LinkedList<Pair<Integer, Pair<Bound, Bound>>> segmentsBounds;
	/**
	 * Constant-mode queue of (segment id, set of head ids still to fetch). The constructor leaves
	 * it null in variable mode.
	 */
	protected LinkedList<Pair<Integer, TreeSet<GradeasID>>> neededStars;
	/**
	 * Per segment, the ids whose value must come from the global dictionary. A TreeSet is used so
	 * that equal ids are registered once.
	 */
	private TreeMap<Integer, TreeSet<GradeasID>> globalNeeded_Ids;
	/**
	 * Per segment, the ids that need a local dictionary value, each with the (variable index,
	 * hyperedge id) pairs that referenced it. runLocalDicoExtractor uses these pairs for the regex
	 * check.
	 */
	private TreeMap<Integer, TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>>> localNeeded_Ids;
	private int cmpNeeded = 0;
	/**
	 * Maps a segment id to its current position in segmentsBounds or neededStars. Every method
	 * that inserts into or removes from those lists must shift these positions so they keep
	 * matching.
	 */
	private TreeMap<Integer, Integer> segmentsIndex;
	protected DataStarBuffer TSbfr;
	/**
	 * When true, constant mode fetches all heads of a segment through one table call; when false
	 * it goes head by head through getDataStar.
	 */
	private boolean bulkmode = true;
	private Integer nbPredicates = 86;
	DictionaryWrapper dicEn = new DictionaryWrapper();
	private Boolean isfinished = false;
	/**
	 * Segment being scanned in variable mode; updateBounds reads the last head buffered for it.
	 */
	private int currentSegment = 0;
	private boolean isVarMode = true;

	static{ 
		// This block runs before the declaration below in textual order. That declaration has no
		// initializer, so it leaves this object in place; adding an initializer there would
		// overwrite it.
		preds = new PredicatesSet();
	}

	/**
	 * Predicates every star must have. The set is static, so all extractors share it, and each
	 * constructor empties it.
	 */
	static PredicatesSet preds;

	/**
	 * Empties the shared segmentList and preds, which affects any other extractor still in use.
	 * Only the queue matching IsVarMode is created.
	 */
	public DataStarExtractor(int _id, DataStarBuffer TSbfr, DataBase dataBase, Query query, StarQuery starQuery,
			boolean IsVarMode) {
		super(_id, dataBase, query);
		segmentList.clear();
		preds.clear();
		this.TSbfr = TSbfr;
		this.starQuery = starQuery;
		this.isVarMode = IsVarMode;
		// Taken from the star query at construction; setDefaultBnds and setDefaultBounds can
		// replace it later.
		defaultBnds = starQuery.getbounds(getQuery());
		if (isVarMode)
			segmentsBounds = new LinkedList<>();
		else
			neededStars = new LinkedList<>();
		segmentsIndex = new TreeMap<>();
		segmentList = new TreeSet<Integer>();
		localNeeded_Ids = new TreeMap<>();
		globalNeeded_Ids = new TreeMap<>();
	}

	/**
	 * Fills the buffer until it refuses more or the queue is empty. Returns 1 once the queue is
	 * drained and 0 when it stopped only because the buffer could not take more, so 0 means work
	 * remains.
	 */
	@Override
	public int run() {

		while (TSbfr.canAdd() && hasMore()) {
			extractNext();

		}
		return (!hasMore()) ? 1 : 0;
	}
	
	/**
	 * Works on the head of the active queue without taking it off first, so a scan cut short by a
	 * full buffer can resume on the same entry. Every helper returns -1 when the buffer filled.
	 * After -1 the bounds are advanced; any other status drops the segment from the queue.
	 */
	protected void extractNext() {
		int processingStat = 1;
		if (isVarMode) {

			// Peek, not poll: the entry stays queued until its scan finishes.
			Pair<Integer, Pair<Bound, Bound>> nextElement = segmentsBounds.getFirst();
			currentSegment = nextElement.getT();
			// Tells the buffer which segment the coming stars belong to; updateBounds later reads
			// that segment's last star.
			TSbfr.setCurrentSegment(currentSegment);
			// Example: a first bound with code 1 on 10 and a second with code 2 on 50 give code 6,
			// so a long head type scans heads above 10 and up to 50 inclusive.
			int fileringCode = get_filtering_code(nextElement.getU());
			switch (fileringCode) {
			// First bound only, strict: heads after its value.
			case 1:
				// 's' and 'l' both read the bound as a long, 'S' as a short, 'i' as an int, 'd' as
				// a double and 'f' as a float. Any other head type calls nothing and leaves
				// processingStat at 1, so the segment is dropped.
				switch (starQuery.getHeadType()) {
				case 's':
					processingStat = get_Sup_Long(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'S':
					processingStat = get_Sup_Short(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Short_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'i':
					processingStat = get_Sup_Int(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Int_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'd':
					processingStat = get_Sup_Double(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Double_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'f':
					processingStat = get_Sup_Float(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Float_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'l':
					processingStat = get_Sup_Long(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				}
				// -1 means the buffer filled mid-scan: keep the entry and move its lower bound
				// past the last buffered head. Any other status means the segment is finished.
				if (processingStat == -1) {
					updateBounds();
				} else {
					RemoveFirstSegmentVar();
				}
				break;
			// First bound only, inclusive.
			case 2:
				switch (starQuery.getHeadType()) {
				case 's':
					processingStat = get_Sup_Equal_Long(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'S':
					processingStat = get_Sup_Equal_Short(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Short_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'i':
					processingStat = get_Sup_Equal_Int(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Int_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'd':
					processingStat = get_Sup_Equal_Double(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Double_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'f':
					processingStat = get_Sup_Equal_Float(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Float_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'l':
					processingStat = get_Sup_Equal_Long(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				}
				if (processingStat == -1) {
					updateBounds();
				} else {
					RemoveFirstSegmentVar();
				}
				break;
			// Second bound only, strict; the value comes from the second side. The long helper
			// takes the buffer before the value, unlike the others.
			case 3:
				switch (starQuery.getHeadType()) {
				case 's':
					processingStat = get_Inf_Long(DataBase.getDBName() + "/" + nextElement.getT().toString(), TSbfr,
							nextElement.getU().getU().getU().get_Long_Value(), starQuery.getpredicateSet());
					break;
				case 'S':
					processingStat = get_Inf_Short(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getU().getU().get_Short_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'i':
					processingStat = get_Inf_Int(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getU().getU().get_Int_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'd':
					processingStat = get_Inf_Double(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getU().getU().get_Double_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'f':
					processingStat = get_Inf_Float(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getU().getU().get_Float_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'l':
					processingStat = get_Inf_Long(DataBase.getDBName() + "/" + nextElement.getT().toString(), TSbfr,
							nextElement.getU().getU().getU().get_Long_Value(), starQuery.getpredicateSet());
					break;
				}
				if (processingStat == -1) {
					updateBounds();
				} else {
					RemoveFirstSegmentVar();
				}
				break;
			// Second bound only, inclusive.
			case 4:
				switch (starQuery.getHeadType()) {
				case 's':
					processingStat = get_Inf_Equal_Long(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getU().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'S':
					processingStat = get_Inf_Equal_Short(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getU().getU().get_Short_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'i':
					processingStat = get_Inf_Equal_Int(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getU().getU().get_Int_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'd':
					processingStat = get_Inf_Equal_Double(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getU().getU().get_Double_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'f':
					processingStat = get_Inf_Equal_Float(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getU().getU().get_Float_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'l':
					processingStat = get_Inf_Equal_Long(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getU().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				}
				if (processingStat == -1) {
					updateBounds();
				} else {
					RemoveFirstSegmentVar();
				}
				break;
			// Both ends strict: the first side's value is the low end and the second side's value
			// is the high end.
			case 5:
				switch (starQuery.getHeadType()) {
				case 's':
					processingStat = get_Inf_Sup_Long(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Long_Value(),
							nextElement.getU().getU().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'S':
					processingStat = get_Inf_Sup_Short(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Short_Value(),
							nextElement.getU().getU().getU().get_Short_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'i':
					processingStat = get_Inf_Sup_Int(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Int_Value(),
							nextElement.getU().getU().getU().get_Int_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'd':
					processingStat = get_Inf_Sup_Double(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Double_Value(),
							nextElement.getU().getU().getU().get_Double_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'f':
					processingStat = get_Inf_Sup_Float(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Float_Value(),
							nextElement.getU().getU().getU().get_Float_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'l':
					processingStat = get_Inf_Sup_Long(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Long_Value(),
							nextElement.getU().getU().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				}
				if (processingStat == -1) {
					updateBounds();
				} else {
					RemoveFirstSegmentVar();
				}
				break;
			// Strict low end, inclusive high end.
			case 6:
				switch (starQuery.getHeadType()) {
				case 's':
					processingStat = get_Inf_Equal_Sup_Long(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Long_Value(),
							nextElement.getU().getU().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'S':
					processingStat = get_Inf_Equal_Sup_Short(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Short_Value(),
							nextElement.getU().getU().getU().get_Short_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'i':
					processingStat = get_Inf_Equal_Sup_Int(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Int_Value(),
							nextElement.getU().getU().getU().get_Int_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'd':
					processingStat = get_Inf_Equal_Sup_Double(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Double_Value(),
							nextElement.getU().getU().getU().get_Double_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'f':
					processingStat = get_Inf_Equal_Sup_Float(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Float_Value(),
							nextElement.getU().getU().getU().get_Float_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'l':
					processingStat = get_Inf_Equal_Sup_Long(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Long_Value(),
							nextElement.getU().getU().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				}
				if (processingStat == -1) {
					updateBounds();
				} else {
					RemoveFirstSegmentVar();
				}
				break;
			// Inclusive low end, strict high end.
			case 7:
				switch (starQuery.getHeadType()) {
				case 's':
					processingStat = get_Inf_Sup_Equal_Long(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Long_Value(),
							nextElement.getU().getU().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'S':
					processingStat = get_Inf_Sup_Equal_Short(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Short_Value(),
							nextElement.getU().getU().getU().get_Short_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'i':
					processingStat = get_Inf_Sup_Equal_Int(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Int_Value(),
							nextElement.getU().getU().getU().get_Int_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'd':
					processingStat = get_Inf_Sup_Equal_Double(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Double_Value(),
							nextElement.getU().getU().getU().get_Double_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'f':
					processingStat = get_Inf_Sup_Equal_Float(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Float_Value(),
							nextElement.getU().getU().getU().get_Float_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'l':
					processingStat = get_Inf_Sup_Equal_Long(DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Long_Value(),
							nextElement.getU().getU().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				}
				if (processingStat == -1) {
					updateBounds();
				} else {
					RemoveFirstSegmentVar();
				}
				break;
			// Both ends inclusive.
			case 8:
				switch (starQuery.getHeadType()) {
				case 's':
					processingStat = get_Inf_Equal_Sup_Equal_Long(
							DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Long_Value(),
							nextElement.getU().getU().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'S':
					processingStat = get_Inf_Equal_Sup_Equal_Short(
							DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Short_Value(),
							nextElement.getU().getU().getU().get_Short_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'i':
					processingStat = get_Inf_Equal_Sup_Equal_Int(
							DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Int_Value(),
							nextElement.getU().getU().getU().get_Int_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'd':
					processingStat = get_Inf_Equal_Sup_Equal_Double(
							DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Double_Value(),
							nextElement.getU().getU().getU().get_Double_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'f':
					processingStat = get_Inf_Equal_Sup_Equal_Float(
							DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Float_Value(),
							nextElement.getU().getU().getU().get_Float_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				case 'l':
					processingStat = get_Inf_Equal_Sup_Equal_Long(
							DataBase.getDBName() + "/" + nextElement.getT().toString(),
							nextElement.getU().getT().getU().get_Long_Value(),
							nextElement.getU().getU().getU().get_Long_Value(), TSbfr, starQuery.getpredicateSet());
					break;
				}
				if (processingStat == -1) {
					updateBounds();
				} else {
					RemoveFirstSegmentVar();
				}
				break;
			// No bounds: every star of the segment, whatever the head type.
			case 9:
				processingStat = DataStarExtractor.getAllDataStar(DataBase.getDBName() + "/" + nextElement.getT().toString(), TSbfr,
						starQuery.getpredicateSet());
				if (processingStat == -1) {
					updateBounds();
				} else {
					RemoveFirstSegmentVar();
				}
				break;
			}
		} else 
		{

			// Constant mode. In this class the entry leaves the queue only through removeId, which
			// drops it once its head set is empty.
			Pair<Integer, TreeSet<GradeasID>> entry = neededStars.getFirst();
			TSbfr.setCurrentSegment(entry.getT());

			// Head-by-head path: returns at once on an empty set, and otherwise calls getDataStar
			// on the first head again for as long as it returns 1.
			if (bulkmode == false) {
				int status = 0;
				do {
					if (entry.getU().isEmpty())
						return;
					GradeasID id = entry.getU().first();
					status = getDataStar(DataBase.getDBName() + "/" + entry.getT().toString(), TSbfr, id,
							starQuery.getpredicateSet());
				} while (status == 1);
				return;
			}
			// Bulk path: the sorted head set becomes an array, which table walks in order,
			// stopping with -1 once the buffer is full.
			GradeasID[] ids = new GradeasID[entry.getU().size()];
			ids = entry.getU().toArray(ids);
			// An empty set fetches nothing.
			if (ids.length == 0) {
				processingStat = 1;
			} else {
				// Head types map to the same Java types as in variable mode; every table variant
				// forwards to the same table method.
				switch (starQuery.getHeadType()) {
				case 's':
					processingStat = get_table_Long(DataBase.getDBName() + "/" + entry.getT().toString(), ids, TSbfr,
							starQuery.getpredicateSet());
					break;
				case 'S':
					processingStat = get_table_Short(DataBase.getDBName() + "/" + entry.getT().toString(), ids, TSbfr,
							starQuery.getpredicateSet());
					break;
				case 'i':
					processingStat = get_table_Int(DataBase.getDBName() + "/" + entry.getT().toString(), ids, TSbfr,
							starQuery.getpredicateSet());
					break;
				case 'd':
					processingStat = get_table_Double(DataBase.getDBName() + "/" + entry.getT().toString(), ids, TSbfr,
							starQuery.getpredicateSet());

					break;
				case 'f':
					processingStat = get_table_Float(DataBase.getDBName() + "/" + entry.getT().toString(), ids, TSbfr,
							starQuery.getpredicateSet());
					break;
				case 'l':
					processingStat = get_table_Long(DataBase.getDBName() + "/" + entry.getT().toString(), ids, TSbfr,
							starQuery.getpredicateSet());
					break;
				}
			}
		}

	}

	/**
	 * Records an id whose value is still unknown (value_of_ID null) under its segment, with each
	 * (variable index, hyperedge id) that referenced it; an id that already has a value is
	 * skipped. Repeats append to the same list: variable 2 seen in hyperedges 7 and 9 gives
	 * [(2,7),(2,9)].
	 */
	@Override
	public void add_local_to_dico_encoder(Integer sg, GradeasID id, Integer var_index, Integer HEdgeId) {
		if (id.value_of_ID != null)
			return;
		if (localNeeded_Ids.containsKey(sg)) {
			if (localNeeded_Ids.get(sg).containsKey(id)) {
				localNeeded_Ids.get(sg).get(id).add(new Pair<>(var_index, HEdgeId));
			} else {
				ArrayList<Pair<Integer, Integer>> idParams = new ArrayList<>();
				idParams.add(new Pair<>(var_index, HEdgeId));
				localNeeded_Ids.get(sg).put(id, idParams);
			}
		} else {
			ArrayList<Pair<Integer, Integer>> idParams = new ArrayList<>();
			idParams.add(new Pair<>(var_index, HEdgeId));
			TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>> sgIds = new TreeMap<>();
			sgIds.put(id, idParams);
			localNeeded_Ids.put(sg, sgIds);
		}
	

	}

	/**
	 * Registers an id with no value yet for the global dictionary. When an equal id is already
	 * registered for the segment, the hyperedge's mapping at var_index is replaced by that
	 * registered object, so one lookup fills the value for every hyperedge that points at it.
	 */
	@Override
	public void add_Global_to_dico_encoder(Integer sg, GradeasID id, Integer var_index, HyperEdge HEdge) {
	
		if (id.value_of_ID != null)
			return;
		if (globalNeeded_Ids.containsKey(sg)) {
			// contains is true on this branch, so ceiling yields the stored element equal to id
			// rather than id itself.
			if (globalNeeded_Ids.get(sg).contains(id)) {
				// reuse the already registered id so its value is filled once
				HEdge.getMappings().set(var_index, globalNeeded_Ids.get(sg).ceiling(id));
			} else {
				globalNeeded_Ids.get(sg).add(id);
			}
		} else {
			TreeSet<GradeasID> ids = new TreeSet<>();
			ids.add(id);
			globalNeeded_Ids.put(sg, ids);
		}
	
	}

	/**
	 * Fetches values for all collected local ids segment by segment, then applies regex bounds,
	 * then handles spatial ids. Values must be fetched before the regex check compares them. Both
	 * maps are emptied so the next round starts clean; always returns 0.
	 */
	@Override
	public int runLocalDicoExtractor() {
		for (Map.Entry<Integer, TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>>> entry : localNeeded_Ids
				.entrySet()) {
			Set<GradeasID> ids = entry.getValue().keySet();
			Integer sg = entry.getKey();
			DictionaryWrapper.getValues(DataBase.getDBName(), sg.toString(), ids);
		}
		// check the deferred regex bounds once the values are known
		for (Map.Entry<Integer, TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>>> entry : localNeeded_Ids
				.entrySet()) {
			TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>> ids = entry.getValue();
			for (Map.Entry<GradeasID, ArrayList<Pair<Integer, Integer>>> id : ids.entrySet()) {
				for (Pair<Integer, Integer> ref : id.getValue()) {
					// Each reference whose variable carries a regex bound that this id fails marks
					// its hyperedge for deletion in the matcher; references to unbounded variables
					// are left alone.
					if (query.varRegexBounded(this.id, ref.getT())
							&& !query.satisfyRegexBound(this.id, ref.getT(), id.getKey()))
						sQ.addHyperEdgeToDelete(ref.getU());
				}
			}
		}
		// Cleared only after both passes, because the second pass still walks these entries.
		localNeeded_Ids.clear();
		// the spatial values: their geometries from dic_sp, through the spatial filters
		for (Map.Entry<Integer, TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>>> entry : localSpatialNeeded_Ids.entrySet())
			DictionaryWrapper.getValuesWKB(DataBase.getDBName(), entry.getKey().toString(), entry, query, sQ);
		// Emptied like the local map once processed.
		localSpatialNeeded_Ids.clear();

		return 0;
	}

	//Run Global dictionary
	@Override
	public int runGlobalDicoExtractor() {
		// One lookup per segment over its registered ids, then the map is emptied; always returns
		// 0.
		for(Entry<Integer, TreeSet<GradeasID>> entry : globalNeeded_Ids.entrySet()) {
			Set<GradeasID> ids = entry.getValue();
			Integer sg = entry.getKey();
			DictionaryWrapper.getValues(dataBase.getDBName(),sg.toString(), ids);
		}
		globalNeeded_Ids.clear();
		return 0;
	}

	/**
	 * Debug output: the segment id, then each id in quotes followed by a comma.
	 */
	private void print_ids(int sg, GradeasID[] ids) {
		System.out.println("======> " + sg);
		for (GradeasID id : ids) {
			System.out.println("\"" + id + "\",");
		}

	}

	/**
	 * Maps a bounds pair to the case number extractNext dispatches on. From those cases, code 1 on
	 * the first side means strict greater and 3 means greater or equal; on the second side, 0
	 * means strict less and 2 means less or equal. A null pair gives 9, one side gives 1 to 4, and
	 * both sides give 5 to 8. For example, (3, 0) gives 7. Any other pairing returns 0, which
	 * matches no case.
	 */
	private int get_filtering_code(Pair<Bound, Bound> bnds) {
		int value = 0;
		if (bnds == null)
			return 9;
		if (bnds.getU() != null && bnds.getT() != null) {
			if (bnds.getT().getT() == 1 && bnds.getU().getT() == 0)
				return 5;
			if (bnds.getT().getT() == 1 && bnds.getU().getT() == 2)
				return 6;
			if (bnds.getT().getT() == 3 && bnds.getU().getT() == 0)
				return 7;
			if (bnds.getT().getT() == 3 && bnds.getU().getT() == 2)
				return 8;
		} else if (bnds.getT() != null) {
			if (bnds.getT().getT() == 1 && bnds.getU() == null)
				return 1;
			if (bnds.getT().getT() == 3 && bnds.getU() == null)
				return 2;
		} else {
			if (bnds.getT() == null && bnds.getU().getT() == 0)
				return 3;
			if (bnds.getT() == null && bnds.getU().getT() == 2)
				return 4;
		}
		return value;
	}

	/**
	 * Reads DBName/affectation, one segment id per line, into the shared segmentList. A line that
	 * is not an integer throws NumberFormatException; try-with-resources closes the reader either
	 * way.
	 */
	@Override
	public void loadDataBase() throws FileNotFoundException, IOException {

		// load the list of segments

		try (BufferedReader br = new BufferedReader(new FileReader(DataBase.getDBName() + "/" + "affectation"))) {
			String line;
			while ((line = br.readLine()) != null) {
				segmentList.add(Integer.parseInt(line));
			}
		}
	}

	/**
	 * True while the queue of the active mode still has entries; run stops on false.
	 */
	@Override
	public boolean hasMore() {
		if (isVarMode)
			return (!segmentsBounds.isEmpty());
		else
			return (!neededStars.isEmpty());

	}

	/**
	 * Queues each segment with its own new Bound objects, because updateBounds rewrites a
	 * segment's lower Bound in place and a shared Bound would move every segment's start. A
	 * non-null pair with both sides null queues nothing.
	 */
	@Override
	public void addAllSegmentVar(Integer[] sgIds, Pair<Bound, Bound> bnds) {
		for (Integer boundedSegment : sgIds) {
			if (bnds != null) {
				if (bnds.getT() != null && bnds.getU() != null)
					addSegmentVar(boundedSegment,
							new Pair<>(new Bound(bnds.getT().getT(), bnds.getT().getU()),
									new Bound(bnds.getU().getT(), bnds.getU().getU())));
				else if (bnds.getT() != null)
					addSegmentVar(boundedSegment, new Pair<>(new Bound(bnds.getT().getT(), bnds.getT().getU()), null));
				else if (bnds.getU() != null)
					addSegmentVar(boundedSegment, new Pair<>(null, new Bound(bnds.getU().getT(), bnds.getU().getU())));
			} else
				addSegmentVar(boundedSegment, null);
		}
	}

	/**
	 * Appends at the tail and records that position. Queuing the same segment twice points the
	 * index at the later entry.
	 */
	public void addSegmentVar(Integer boundedSegment, Pair<Bound, Bound> bnds) {
		segmentsBounds.add(new Pair<>(boundedSegment, bnds));
		segmentsIndex.put(boundedSegment, segmentsBounds.size() - 1);
	}

	/**
	 * Called when a scan stopped on a full buffer: the head of the last star stored under
	 * currentSegment becomes a strict lower bound, and any upper bound is kept. Example: (>= 5, <
	 * 40) stopped after head 17 becomes (> 17, < 40), turning code 7 into 5. A segment with no
	 * bounds becomes (> 17), turning code 9 into 1.
	 */
	public void updateBounds() {
		// resume the current segment after the last extracted head
		GradeasID lastId = TSbfr.get(currentSegment).last().getHead();
		// For the entry extractNext is working on, this position is 0.
		Integer position = segmentsIndex.get(currentSegment);
		Pair<Integer, Pair<Bound, Bound>> sgBounds = segmentsBounds.get(position);

		if (sgBounds.getU() != null) {
			// update the lower Bound
			if (sgBounds.getU().getT() != null) {
				updateBound(sgBounds.getU().getT(), lastId);
			} else {
				// Upper bound only: add a strict lower bound next to it.
				sgBounds.getU().setT(new Bound(new Integer(1), lastId));
			}

		} else {
			// No bounds at all: start a pair with a lower bound only.
			sgBounds.setU(new Pair<Bound, Bound>(new Bound(1, lastId), null));
		}

	}

	/**
	 * Turns the bound into a strict greater-than on lastId, whatever its previous code. An
	 * inclusive bound becomes strict, so the head already buffered is not read again.
	 */
	private void updateBound(Bound bnd, GradeasID lastId) {
		bnd.setT(1);
		bnd.setU(lastId);

	}

	/**
	 * Constant mode: drops one head from its segment's pending set and ignores unknown segments or
	 * heads. When the set empties, the entry is removed and every later position moves down by
	 * one. For example, removing B from [A, B, C] moves C's index from 2 to 1.
	 */
	@Override
	public void removeId(Integer sg, GradeasID head) {
		if (!segmentsIndex.containsKey(sg))
			return;
		int position = segmentsIndex.get(sg);
		if (!neededStars.get(position).getU().contains(head))
			return;
		else {
			// Counts down once for each head removed.
			cmpNeeded--;

			neededStars.get(position).getU().remove(head);
			if (neededStars.get(position).getU().isEmpty()) {
				// remove
				neededStars.remove(position);
				segmentsIndex.remove(sg);
				// update the other segments
				for (Map.Entry<Integer, Integer> entry : segmentsIndex.entrySet()) {
					if (entry.getValue() > position)
						entry.setValue(entry.getValue() - 1);
				}
			}

		}

	}

	/**
	 * Merges heads into the segment's pending set, or queues a new entry at the tail. The queue is
	 * created on first use, since the constructor leaves it null in variable mode.
	 */
	@Override
	public void addAllSegmentcnst(Integer sg_id, TreeSet<GradeasID> bounds) {
		if (neededStars == null)
			neededStars = new LinkedList<Pair<Integer, TreeSet<GradeasID>>>();
		if (segmentsIndex.containsKey(sg_id)) {
			neededStars.get(segmentsIndex.get(sg_id)).getU().addAll(bounds);
		} else {
			neededStars.add(new Pair<Integer, TreeSet<GradeasID>>(sg_id, bounds));
			segmentsIndex.put(sg_id, neededStars.size() - 1);
		}
	}

	/**
	 * Single-head form: the first head of a segment opens a one-element entry at the tail, and
	 * later heads join that set, where the TreeSet collapses duplicates.
	 */
	@Override
	public void addSegmentcnst(Integer sg_id, GradeasID id) {

		if (!segmentsIndex.containsKey(sg_id)) {
			TreeSet<GradeasID> bounds = new TreeSet<>();
			bounds.add(id);
			neededStars.add(new Pair<Integer, TreeSet<GradeasID>>(sg_id, bounds));
			segmentsIndex.put(sg_id, neededStars.size() - 1);
		} else {

			neededStars.get(segmentsIndex.get(sg_id)).getU().add(id);
		}

	}

	/**
	 * Inserts at an explicit position. Indexes at or after that position shift up first, and only
	 * then does the new segment take it; the other order would shift the new index too. For
	 * example, inserting at 1 into [A, B] moves B to 2 and places the new segment at 1.
	 */
	public void addSegmentcnst(Integer sg_id, TreeSet<GradeasID> bounds, Integer position) {

		neededStars.add(position, new Pair<Integer, TreeSet<GradeasID>>(sg_id, bounds));
		updateIndex(position);
		segmentsIndex.put(sg_id, position);
	}

	/**
	 * Drops the finished head of the variable queue; it sat at position 0, so every remaining
	 * index moves down by one.
	 */
	public void RemoveFirstSegmentVar() {

		Pair<Integer, Pair<Bound, Bound>> seg = segmentsBounds.removeFirst();
		segmentsIndex.remove(seg.getT());
		// update the segments
		for (Map.Entry<Integer, Integer> entry : segmentsIndex.entrySet()) {
			entry.setValue(entry.getValue() - 1);
		}
	}

	/**
	 * Opens a slot by moving every position at or beyond the given one up by one.
	 */
	private void updateIndex(Integer position) {
		for (Map.Entry<Integer, Integer> entry : segmentsIndex.entrySet()) {
			if (entry.getValue() >= position)
				entry.setValue(entry.getValue() + 1);
		}

	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public Query getQuery() {
		return query;
	}

	@Override
	public DataStarBuffer getTSBuffer() {
		return TSbfr;
	}

	/**
	 * True when the database lists sg among its hosted segments.
	 */
	@Override
	public boolean hosts(Integer sg) {
		return dataBase.getHostedSegments().contains(sg);
	}

	/**
	 * The Integer and int overloads both set the inherited id; an int argument selects the int
	 * overload.
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	public LinkedList<Pair<Integer, Pair<Bound, Bound>>> getsegmentsBounds() {
		return segmentsBounds;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Same effect as setDefaultBounds.
	 */
	public void setDefaultBnds(Pair<Bound,Bound> defaultBounds) {
		defaultBnds =  defaultBounds;
	}

	public StarQuery getStarQuery() {
		return starQuery;
	}

	public void setStarQuery(StarQuery starQuery) {
		this.starQuery = starQuery;
	}

	/**
	 * runLocalDicoExtractor marks hyperedges for deletion on this matcher.
	 */
	@Override
	public void setSQProcessor(SQMatcher sqProcessor) {
		sQ = sqProcessor;
	}

	public void setneededStars(LinkedList<Pair<Integer, TreeSet<GradeasID>>> neededStars) {
		this.neededStars = neededStars;
	}

	public void setDefaultBounds(Pair<Bound, Bound> defaultBnds) {
		this.defaultBnds = defaultBnds;
	}

	/** A segment the partitioner wrote: its head type, the types of its predicates' neighbours, and the lines of each head. */
	private static class Segment {
		/**
		 * Numeric segment id, parsed from the file name.
		 */
		int id;
		/**
		 * True when any line of ops_index.txt names this segment in its second ';' field. When
		 * set, add swaps the neighbour segment columns.
		 */
		boolean isOps;
		/**
		 * First character of the schema's first line; used to build the head GradeasIDs.
		 */
		char headType;
		/**
		 * Maps a predicate number to the type character of its neighbours, taken from the schema's
		 * p:type lines.
		 */
		TreeMap<Integer, Character> types = new TreeMap<>();
		/**
		 * Maps each head to its data lines split on spaces. The map is sorted by head so scan can
		 * take sub-ranges.
		 */
		TreeMap<GradeasID, ArrayList<String[]>> stars = new TreeMap<>();
	}

	/** the segments read so far, by their path */
	private static HashMap<String, Segment> segments = new HashMap<>();

	/**
	 * Reads once the segment sg of the database path, from file.data (one line an arc:
	 * head headOtherSg predicate neighbour neighbourInSg neighbourOutSg) and file.schema (the head type, then p:type).
	 */
	public static synchronized void loadSegment(String path, String sg, String file) {
		// The whole method is synchronized, so two threads asking for the same file parse it once.
		// The cache key is the full file path.
		if (segments.containsKey(file))
			return;
		Segment segment = new Segment();
		segment.id = Integer.parseInt(sg);
		try {
			// Each index line is split on ';' and its second field compared to sg. A line with
			// fewer than two fields throws ArrayIndexOutOfBoundsException.
			for (String line : Files.readAllLines(Paths.get(path, "ops_index.txt")))
				segment.isOps |= line.split(";")[1].equals(sg);
			List<String> schema = Files.readAllLines(Paths.get(file + ".schema"));
			segment.headType = schema.get(0).charAt(0);
			for (String type : schema.subList(1, schema.size()))
				segment.types.put(Integer.parseInt(type.split(":")[0]), type.split(":")[1].charAt(0));
			for (String line : Files.readAllLines(Paths.get(file + ".data"))) {
				String[] arc = line.split(" ");
				// Lines that share a head are grouped under one key in file order; the key is
				// built from the head text and the head type.
				segment.stars.computeIfAbsent(new GradeasID(arc[0], segment.headType), h -> new ArrayList<>()).add(arc);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}
		segments.put(file, segment);
	}

	/**
	 * Splits a segment path at its last '/'. For example, base/42 gives directory base and segment
	 * 42, which reads base/ops_index.txt, base/42.schema and base/42.data. A path with no '/'
	 * makes substring(0, -1) throw.
	 */
	private static Segment load(String path) {
		int slash = path.lastIndexOf('/');
		loadSegment(path.substring(0, slash), path.substring(slash + 1), path);
		return segments.get(path);
	}

	/**
	 * Adds the star of these lines with the needed predicates' arcs, if it has them all. An in-star (OPS segment)
	 * gets its neighbours' segments swapped, as the buffer swaps them back with inverseSgs.
	 */
	private static int add(Segment segment, ArrayList<String[]> lines, DataStarBuffer TSbfr, PredicatesSet pS) {
		// lines is never empty, because loadSegment creates a head's list only when adding a line
		// to it. The first line supplies the head and its other-segment column.
		String[] first = lines.get(0);
		DataStar star = new DataStar(new GradeasID(first[0], Integer.parseInt(first[1]), segment.id, segment.headType));
		for (String[] arc : lines) {
			Integer p = Integer.parseInt(arc[2]);
			// Arcs on predicates outside pS are dropped. Neighbours go into a TreeSet per
			// predicate, so equal neighbours collapse.
			if (pS.contains(p))
				star.arcs.computeIfAbsent(p, k -> new TreeSet<>()).add(new GradeasID(arc[3],
						Integer.parseInt(arc[segment.isOps ? 5 : 4]), Integer.parseInt(arc[segment.isOps ? 4 : 5]), segment.types.get(p)));
		}
		// A star missing any needed predicate is skipped with 0. Example: with pS {31, 34} and
		// arcs on 31 and 55, arcs ends up keyed {31}, so 0 is returned.
		if (!star.arcs.keySet().containsAll(pS))
			return 0;
		// Otherwise the buffer's own status is returned; scan and table read -1 from it as full.
		return TSbfr.add(star);
	}

	/** Adds the segment's stars whose head lies within the bounds (null: no bound), in head order; -1 when the buffer is full. */
	private static int scan(String path, DataStarBuffer TSbfr, PredicatesSet pS, GradeasID low, boolean lowStrict,
			GradeasID high, boolean highStrict) {
		// Bounds become NavigableMap views: strict means exclusive, and a null side leaves that
		// end open.
		NavigableMap<GradeasID, ArrayList<String[]>> stars = load(path).stars;
		if (low != null && high != null) {
			// Crossed bounds select nothing and count as done; subMap would throw
			// IllegalArgumentException for them.
			if (low.compareTo(high) > 0)
				return 1;
			stars = stars.subMap(low, !lowStrict, high, !highStrict);
		} else if (low != null)
			stars = stars.tailMap(low, !lowStrict);
		else if (high != null)
			stars = stars.headMap(high, !highStrict);
		// Stops at the first -1 so extractNext can resume past the last buffered head; stars for
		// which add returns 0 are skipped.
		for (ArrayList<String[]> lines : stars.values())
			if (add(segments.get(path), lines, TSbfr, pS) == -1)
				return -1;
		return 1;
	}

	/** Adds the stars of the given heads; -1 when the buffer is full. */
	private static int table(String path, GradeasID[] ids, DataStarBuffer TSbfr, PredicatesSet pS) {
		// Heads are tried in array order: an unknown head (0) is skipped, and a full buffer (-1)
		// ends the loop.
		for (GradeasID id : ids)
			if (getDataStar(path, TSbfr, id, pS) == -1)
				return -1;
		return 1;
	}

	/**
	 * Looks up one head in the cached segment: 0 when the head has no lines, otherwise the status
	 * from add.
	 */
	public static int getDataStar(String path, DataStarBuffer TSbfr, GradeasID id, PredicatesSet pS) {
		Segment segment = load(path);
		ArrayList<String[]> lines = segment.stars.get(id);
		return lines == null ? 0 : add(segment, lines, TSbfr, pS);
	}

	/**
	 * Open low end and strict high end at value; the other Inf variants differ only in the value's
	 * type.
	 */
	static int get_Inf_Long(String path, DataStarBuffer TSbfr, long value, PredicatesSet pS) { // < value
		return scan(path, TSbfr, pS, null, false, new GradeasID(value, 0, 0), true);
	}

	static int get_Inf_Int(String path, int value, DataStarBuffer TSbfr, PredicatesSet pS) { // < value
		return scan(path, TSbfr, pS, null, false, new GradeasID(value, 0, 0), true);
	}

	static int get_Inf_Float(String path, float value, DataStarBuffer TSbfr, PredicatesSet pS) { // < value
		return scan(path, TSbfr, pS, null, false, new GradeasID(value, 0, 0), true);
	}

	static int get_Inf_Double(String path, double value, DataStarBuffer TSbfr, PredicatesSet pS) { // < value
		return scan(path, TSbfr, pS, null, false, new GradeasID(value, 0, 0), true);
	}

	static int get_Inf_Short(String path, short value, DataStarBuffer TSbfr, PredicatesSet pS) { // < value
		return scan(path, TSbfr, pS, null, false, new GradeasID(value, 0, 0), true);
	}

	/**
	 * Same as the Inf group, but the high end includes value.
	 */
	static int get_Inf_Equal_Long(String path, long value, DataStarBuffer TSbfr, PredicatesSet pS) { // <= value
		return scan(path, TSbfr, pS, null, false, new GradeasID(value, 0, 0), false);
	}

	static int get_Inf_Equal_Int(String path, int value, DataStarBuffer TSbfr, PredicatesSet pS) { // <= value
		return scan(path, TSbfr, pS, null, false, new GradeasID(value, 0, 0), false);
	}

	static int get_Inf_Equal_Float(String path, float value, DataStarBuffer TSbfr, PredicatesSet pS) { // <= value
		return scan(path, TSbfr, pS, null, false, new GradeasID(value, 0, 0), false);
	}

	static int get_Inf_Equal_Double(String path, double value, DataStarBuffer TSbfr, PredicatesSet pS) { // <= value
		return scan(path, TSbfr, pS, null, false, new GradeasID(value, 0, 0), false);
	}

	static int get_Inf_Equal_Short(String path, short value, DataStarBuffer TSbfr, PredicatesSet pS) { // <= value
		return scan(path, TSbfr, pS, null, false, new GradeasID(value, 0, 0), false);
	}

	// Superior to value
	static int get_Sup_Long(String path, long value, DataStarBuffer TSbfr, PredicatesSet pS) {
		// Strict low end at value, open high end.
		return scan(path, TSbfr, pS, new GradeasID(value, 0, 0), true, null, false);
	}

	static int get_Sup_Int(String path, int value, DataStarBuffer TSbfr, PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(value, 0, 0), true, null, false);
	}

	static int get_Sup_Short(String path, short value, DataStarBuffer TSbfr, PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(value, 0, 0), true, null, false);
	}

	static int get_Sup_Double(String path, double value, DataStarBuffer TSbfr, PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(value, 0, 0), true, null, false);
	}

	static int get_Sup_Float(String path, float value, DataStarBuffer TSbfr, PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(value, 0, 0), true, null, false);
	}

	// superior or equal
	static int get_Sup_Equal_Long(String path, long value, DataStarBuffer TSbfr, PredicatesSet pS) {
		// Inclusive low end at value, open high end.
		return scan(path, TSbfr, pS, new GradeasID(value, 0, 0), false, null, false);
	}

	static int get_Sup_Equal_Int(String path, int value, DataStarBuffer TSbfr, PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(value, 0, 0), false, null, false);
	}

	static int get_Sup_Equal_Short(String path, short value, DataStarBuffer TSbfr, PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(value, 0, 0), false, null, false);
	}

	static int get_Sup_Equal_Double(String path, double value, DataStarBuffer TSbfr, PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(value, 0, 0), false, null, false);
	}

	static int get_Sup_Equal_Float(String path, float value, DataStarBuffer TSbfr, PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(value, 0, 0), false, null, false);
	}

	// < and >
	static int get_Inf_Sup_Long(String path, long val1, long val2, DataStarBuffer TSbfr, PredicatesSet pS) {
		// val1 is the exclusive low end and val2 the exclusive high end; for example, 3 and 8
		// select heads strictly between them.
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), true, new GradeasID(val2, 0, 0), true);
	}

	static int get_Inf_Sup_Int(String path, int val1, int val2, DataStarBuffer TSbfr, PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), true, new GradeasID(val2, 0, 0), true);
	}

	static int get_Inf_Sup_Short(String path, short val1, short val2, DataStarBuffer TSbfr, PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), true, new GradeasID(val2, 0, 0), true);
	}

	static int get_Inf_Sup_Float(String path, float val1, float val2, DataStarBuffer TSbfr, PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), true, new GradeasID(val2, 0, 0), true);
	}

	static int get_Inf_Sup_Double(String path, double val1, double val2, DataStarBuffer TSbfr, PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), true, new GradeasID(val2, 0, 0), true);
	}

	// <= and >

	static int get_Inf_Equal_Sup_Long(String path, long val1, long val2, DataStarBuffer TSbfr, PredicatesSet pS) {
		// Greater than val1 and at most val2.
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), true, new GradeasID(val2, 0, 0), false);
	}

	static int get_Inf_Equal_Sup_Int(String path, int val1, int val2, DataStarBuffer TSbfr, PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), true, new GradeasID(val2, 0, 0), false);
	}

	static int get_Inf_Equal_Sup_Short(String path, short val1, short val2, DataStarBuffer TSbfr,
			PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), true, new GradeasID(val2, 0, 0), false);
	}

	static int get_Inf_Equal_Sup_Float(String path, float val1, float val2, DataStarBuffer TSbfr,
			PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), true, new GradeasID(val2, 0, 0), false);
	}

	static int get_Inf_Equal_Sup_Double(String path, double val1, double val2, DataStarBuffer TSbfr,
			PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), true, new GradeasID(val2, 0, 0), false);
	}

	// < and >=
	static int get_Inf_Sup_Equal_Long(String path, long val1, long val2, DataStarBuffer TSbfr, PredicatesSet pS) {
		// At least val1 and less than val2.
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), false, new GradeasID(val2, 0, 0), true);
	}

	static int get_Inf_Sup_Equal_Int(String path, int val1, int val2, DataStarBuffer TSbfr, PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), false, new GradeasID(val2, 0, 0), true);
	}

	static int get_Inf_Sup_Equal_Short(String path, short val1, short val2, DataStarBuffer TSbfr,
			PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), false, new GradeasID(val2, 0, 0), true);
	}

	static int get_Inf_Sup_Equal_Float(String path, float val1, float val2, DataStarBuffer TSbfr,
			PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), false, new GradeasID(val2, 0, 0), true);
	}

	static int get_Inf_Sup_Equal_Double(String path, double val1, double val2, DataStarBuffer TSbfr,
			PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), false, new GradeasID(val2, 0, 0), true);
	}

	// <= && >=
	static int get_Inf_Equal_Sup_Equal_Long(String path, long val1, long val2, DataStarBuffer TSbfr,
			PredicatesSet pS) {
		// Both ends inclusive: from val1 through val2.
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), false, new GradeasID(val2, 0, 0), false);
	}

	static int get_Inf_Equal_Sup_Equal_Int(String path, int val1, int val2, DataStarBuffer TSbfr,
			PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), false, new GradeasID(val2, 0, 0), false);
	}

	static int get_Inf_Equal_Sup_Equal_Short(String path, short val1, short val2, DataStarBuffer TSbfr,
			PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), false, new GradeasID(val2, 0, 0), false);
	}

	static int get_Inf_Equal_Sup_Equal_Float(String path, float val1, float val2, DataStarBuffer TSbfr,
			PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), false, new GradeasID(val2, 0, 0), false);
	}

	static int get_Inf_Equal_Sup_Equal_Double(String path, double val1, double val2, DataStarBuffer TSbfr,
			PredicatesSet pS) {
		return scan(path, TSbfr, pS, new GradeasID(val1, 0, 0), false, new GradeasID(val2, 0, 0), false);
	}

	// Tables
	public static int get_table_Long(String path, GradeasID[] ids, DataStarBuffer TSbfr, PredicatesSet pS) {
		// Every table variant forwards to table; the type in the name changes nothing here.
		return table(path, ids, TSbfr, pS);
	}

	static int get_table_Int(String path, GradeasID[] ids, DataStarBuffer TSbfr, PredicatesSet pS) {
		return table(path, ids, TSbfr, pS);
	}

	static int get_table_Short(String path, GradeasID[] ids, DataStarBuffer TSbfr, PredicatesSet pS) {
		return table(path, ids, TSbfr, pS);
	}

	static int get_table_Float(String path, GradeasID[] ids, DataStarBuffer TSbfr, PredicatesSet pS) {
		return table(path, ids, TSbfr, pS);
	}

	static int get_table_Double(String path, GradeasID[] ids, DataStarBuffer TSbfr, PredicatesSet pS) {
		return table(path, ids, TSbfr, pS);
	}

	// GetAllStar
	public static int getAllDataStar(String path, DataStarBuffer TSbfr, PredicatesSet pS) {
		// Both ends open: every head in the segment.
		return scan(path, TSbfr, pS, null, false, null, false);
	}

	/**
	 * Stand-alone run: parses a query, takes the in-star query of ?v4, requires predicate 55, and
	 * fetches one head from one segment into a large buffer, printing the buffer size, the status
	 * and the first entry.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException {
		Query q = new Query(
				"select ?v0,?v4,?v6,?v7;?v0 34 ?v1;?v0 31 ?v2;?v0 32 ?v3;?v0 55 ?v4;?v4 9 ?v5;?v4 86 ?v6;?v7 80 ?v6;?v7 41 ?v8;");
		StarQuery sq = q.getInStarQueries().get("?v4");

		DataStarBuffer bfr3 = new DataStarBuffer(0, 1000000, q, sq);
		bfr3.setCurrentSegment(97265);
		// preds is the shared static set; the check in add reads it through the pS argument.
		preds.add(55);
		String dbName = "/home/alex/QDAG/bin_datasets/watdiv1b";
		TreeSet<GradeasID> idsSet = new TreeSet<>();

		idsSet.add(new GradeasID(56486427L, 0, 0));
		GradeasID[] ids = new GradeasID[idsSet.size()];
		idsSet.toArray(ids);

		System.out.println(bfr3.size());
		// -1 would mean the buffer refused the star, and 0 that the head is absent or lacks
		// predicate 55.
		int processingStat = get_table_Long(dbName + "/" + 97231, ids, bfr3, preds);
		System.out.println("Processing Stat:" + processingStat);
		System.out.println(bfr3.firstEntry().getValue());
	}

}
