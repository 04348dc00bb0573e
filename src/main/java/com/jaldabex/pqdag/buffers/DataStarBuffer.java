package com.jaldabex.pqdag.buffers;

import com.jaldabex.pqdag.operators.DataExtractor;
import com.jaldabex.pqdag.operators.DataStarExtractor;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.StarQuery;
import com.jaldabex.pqdag.structs.DataStar;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.Pair;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stars are grouped by segment id. realSize counts stars, not segments, and size() returns it.
 */
public class DataStarBuffer extends TreeMap<Integer, TreeSet<DataStar>> {
	private static final long serialVersionUID = 1L;
	public static final float MAX_ALLOCATION = 1.0f;
	public static final float PART_PROCESS = 0.7f;
	private int id; // the id of the bufferTable.
	private int currentSegment;
	private int limit = 0; // max size allocated for the buffer.
	private int realSize = 0; // the current size of the buffer table.
	private boolean cnstsMode;
	private GradeasID lastHead;
	private TreeMap<Integer, TreeSet<String>> cnstArcs; // a Map of constant
														// arcs
	private StarQuery starQuery; // the star query that we want process.
	private Query query; // the actual query
	private DataExtractor tStore; // the Extractor that use for Extract the data

	float partProcess = 0.7f;

	float MaxAllocation = 1.0f;

	/**
	 * Per segment, counts how many times the head changed between consecutive added stars.
	 */
	private TreeMap<Integer, Integer> logSegmts;
	/*
	 * - limit is max size of bufferTable. - realSize is the current size. -
	 * cnstArcs maps each arc with constants to its constant nodes.
	 */

	public DataStarBuffer(int id,int limit,Query query,StarQuery starQuery) {
		this.limit = limit;
		this.query = query;
		this.starQuery = starQuery;
		this.id = id;
		this.logSegmts = new TreeMap<Integer,Integer>();

	}

	public DataStarBuffer(int limit, Query query, StarQuery starQuery, DataExtractor ts) {

		this.limit = limit;
		this.query = query;
		this.starQuery = starQuery;
		this.tStore = ts;
		this.cnstsMode = true;
		logSegmts = new TreeMap<>();
	}

	/**
	 * Every constant node of an arc must appear in the star's set for that arc. Out stars are
	 * compared using the arc's range, in stars using its domain. A null cnstArcs accepts every
	 * star.
	 */
	public boolean satisfyConstantArcs(DataStar d) {
		if (getCnstArcs() != null) {
			for (Map.Entry<Integer, TreeSet<String>> entr : getCnstArcs().entrySet()) {
				for (String cnsNode : entr.getValue()) {
					if (starQuery.isOut()) {
						if (!d.arcs.get(entr.getKey())
								.contains(new GradeasID(cnsNode, 0, 0, query.getArcRange(entr.getKey())))) {
							return false;
						}

					} else {
						if (!d.arcs.get(entr.getKey())
								.contains(new GradeasID(cnsNode, 0, 0, query.getArcDomain(entr.getKey())))) {
							return false;
						}
					}
				}
			}
			return true;
		}
		return true;
	}

	Boolean is_Full() {
		if (this.realSize >= limit) {
			return true;
		}
		return false;
	}

	/*
	 * This method we use to add a dataStar to the buffer table. if there is
	 * constants arcs in the query, it verify that the data star verify these
	 * constants. Than it will add the dataStar if there is enough space in the
	 * buffer table - or return -1 otherwise.
	 */
	public int add(DataStar star) {
		// The heads are compared by reference, so a new GradeasID instance counts as a new head.
		if (lastHead == null || star.head != lastHead) {
			// The head is logged before the constant and capacity checks, so rejected stars still
			// count.
			addLog(star);
		}
		lastHead = star.head;
		// if there is incoming arc we inverse the gradeasIDs to out arcs.
		if (!starQuery.isOut()) {
			// Inverted before the constant check, which reads d.arcs.
			star.inverseSgs();
		}

		// if star data satisfy the constants arcs.
		if (satisfyConstantArcs(star)) {
			// Verify if the bufferTable can add the dataStar.
			if (this.realSize < limit * MaxAllocation) {

				// if True we verify if the element is already exists or new.
				if (this.containsKey(currentSegment)) {
					// add the element.
					if (!this.get(currentSegment).contains(star)) {
						// Stars already present under the set's ordering are ignored and do not
						// grow realSize.
						this.get(currentSegment).add(star);
						this.realSize++;
					}
				} else {
					TreeSet<DataStar> stars = new TreeSet<>();
					stars.add(star);
					this.put(currentSegment, stars);
					this.realSize++;
				}
				// In constants mode, an accepted head is removed from the store for this segment.
				if (this.cnstsMode) // remove the star's head from the tStore
					this.tStore.removeId(currentSegment, star.getHead());
				return 1;
			} else // no space left in the buffer table
			{
				// -1 means the star was not stored. 1 is also returned when the constants filter
				// the star out, so 1 does not imply it was stored.
				return -1;
			}
		} else {
			return 1;
		}
	}

	private void addLog(DataStar star) {
		if (logSegmts.containsKey(currentSegment)) {
			int newValue = logSegmts.get(currentSegment) + 1;
			logSegmts.put(currentSegment, newValue);
		} else {
			logSegmts.put(currentSegment, 1);
		}
	}

	public Boolean can_Add() {
		if (this.realSize < limit * MaxAllocation) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * this method we use to check the ability of the bufferTable to process the
	 * actual data for Join Operation. it's based on the size of the
	 * bufferTable. we verify if the filled part of the bufferTable reaches the
	 * partition limit of the bufferTable.
	 */

	public Boolean is_Processable() {
		// Example: limit 10 with 7 stars gives 0.7, which is processable. With limit 0, any star
		// gives Infinity (true) and no stars gives NaN (false).
		float part = (float) this.realSize / (float) this.limit;
		if (part >= this.partProcess) {
			return true;
		}
		return false;
	}

	public int size() {
		return realSize;
	}

	/*
	 * This method we get the first element of the Queue. it is a wrapper of
	 * first method of a TreeSet.
	 */

	public Pair<Integer,DataStar> getFirstElement() {

		if (this.size() > 0) {
			return new Pair<Integer,DataStar>(this.firstEntry().getKey(),this.firstEntry().getValue().first());
		}
		return null;

	}

	/*
	 * This method for remove the first element of a buffer, used when we
	 * process an element and we want to remove it.
	 */

	public void removeFirstElement() {
		if (this.realSize > 0) {
			// Stars are taken from the lowest segment, and an emptied segment is removed so
			// firstEntry always has a star.
			firstEntry().getValue().pollFirst();
			if (firstEntry().getValue().size() == 0)
				remove(firstEntry().getKey());
			realSize--;
		}
	}

	public Boolean isProcessable() {
		float part = (float) this.size() / (float) this.limit;
		if (part >= PART_PROCESS) {
			return true;
		}
		return false;
	}

	/* // Getters and Setters */

	public TreeMap<Integer, TreeSet<String>> getCnstArcs() {
		return cnstArcs;
	}

	public StarQuery getStarQuery() {
		return starQuery;
	}

	public TreeMap<Integer, Integer> getLogSegmts() {
		return logSegmts;
	}

	public void setLogSegmts(TreeMap<Integer, Integer> logSegmts) {
		this.logSegmts = logSegmts;
	}

	public int getSize() {
		return this.realSize;
	}

	public int getId() {
		return id;
	}

	public Boolean canAdd() {
		if (this.realSize < limit * MAX_ALLOCATION) {
			return true;
		}
		return false;
	}

	public void setStarQuery(StarQuery starQuery) {
		this.starQuery = starQuery;
	}

	public void setCnstArcs(TreeMap<Integer, TreeSet<String>> cnstArcs) {
		this.cnstArcs = cnstArcs;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Clearing lastHead makes the first star of the new segment count as a head change.
	 */
	public void setCurrentSegment(int currentSegment) {
		this.lastHead = null;
		this.currentSegment = currentSegment;
	}

	public void setTripleStore(DataStarExtractor ts) {
		this.tStore = ts;
		this.cnstsMode = true;
	}

	@Override
	public boolean isEmpty() {
		if (this.size() == 0)
			return true;
		return false;
	}

	/**
	 * Resets realSize as well, but logSegmts is kept.
	 */
	@Override
	public void clear() {
		super.clear();
		this.realSize = 0;
	}

	@Override
	public String toString() {
		String str = "";
		for (Map.Entry<Integer, TreeSet<DataStar>> dataStarsOfSg : this.entrySet()) {
			str = str.concat("\n ==>" + dataStarsOfSg.getKey());
			for (DataStar dataStar : dataStarsOfSg.getValue()) {
				str = str.concat("\n" + dataStar.toString());
			}
		}
		return str;
	}

	public void setCurrentSegment(Integer currentSegment) {
		lastHead=null;
		this.currentSegment = currentSegment;
	}

	public Integer getCurrentSegment(Integer currentSegment) {
		return this.currentSegment;
	}

	public void settripleStore(DataExtractor ts) {
		this.tStore = ts;
		this.cnstsMode = true;
	}

	public int getLimit() {
		return this.limit;
	}

	public int getFreeSpaceSize() {
		return this.limit - this.realSize;
	}

}
