/*
 * Stores hyper-edges in memory, grouped first by (recId, sqNbr) and then by (sgId, gradeasId).
 * Once MAX_HYPER_EDGES edges are held, every further edge goes to a per-recId AssocBuffer instead.
 * Each add is also written to a log file and counted per recId and sgId. mergeAssociatedBuffers
 * must run before the per-sequence sizes and counts are filled. getChunksNbrInMemory and getFlows
 * cut each recId's bytes into chunks at Configuration.DATA_SIZE and report the chunk count and
 * chunk sizes.
 */
package com.jaldabex.pqdag.buffers;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.operators.DictionaryWrapper;
import com.jaldabex.pqdag.structs.CompKeySgGd;
import com.jaldabex.pqdag.structs.CompKeyWorkerSq;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;
import com.zennovia.exceptions.MergeNeededException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NetBuffer {
	public static final int MAX_HYPER_EDGES = Configuration.NETBFR_SIZE;
	/**
	 * Counts only edges held in the in-memory map; it stops growing at MAX_HYPER_EDGES, so the
	 * overflow test in add stays true until releaseRessources.
	 */
	private int hyperEdgesNbr = 0;

	/**
	 * Byte size per sequence, filled only by computeSqHeNbrAndSizes after the merge.
	 */
	private Map<CompKeyWorkerSq, Integer> sqHeSizes; // Sequence id size
	private Map<CompKeyWorkerSq, Integer> sqHeNbr;

	private Map<CompKeyWorkerSq, Map<CompKeySgGd, List<HyperEdge>>> hyperEdges;
	private Map<Integer, AssocBuffer> assocBuffers;
	private boolean isAssocBuffersMerged = false;
	/**
	 * Counts every added edge, whether it is held in memory or sent to an AssocBuffer.
	 */
	private int totalHyperEdgesNumber;

	/**
	 * recId -> sgId -> number of add calls, with both levels sorted by key.
	 */
	private TreeMap<Integer, TreeMap<Integer, Integer>> logNetBfr = new TreeMap<>();

	private PrintWriter printWriter;

	public NetBuffer() {
		this.assocBuffers = new HashMap<>();
		this.hyperEdges = new TreeMap<>();
		this.assocBuffers = new HashMap<>();
		this.sqHeSizes = new HashMap<>();
		this.sqHeNbr = new HashMap<>();
		// The log file is resolved against the working directory, and PrintWriter truncates any
		// earlier contents.
		File f = new File("logNetBuffer.txt");

		try {
			f.createNewFile();
			this.printWriter = new PrintWriter(f);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void add(Integer recId, Integer sqNbr, Integer sgId, GradeasID gradeasId, HyperEdge he) {
		printWriter.println("Rec:" + recId + ",sqNbr:" + sqNbr + ",sgId:" + sgId + ",gradId:" + gradeasId + ",He:" + he);
		printWriter.flush();
		logging(recId, sgId);
		DictionaryWrapper
				.getValues(DataBase.getDBName(), he.getSg().toString(), new HashSet<>(he.getMappings()));

		this.totalHyperEdgesNumber++;

		// With MAX_HYPER_EDGES = 2, edges one and two go to the map and every later edge goes to
		// its recId's AssocBuffer.
		if (hyperEdgesNbr == MAX_HYPER_EDGES) {
			if (this.assocBuffers.get(recId) == null) {
				this.assocBuffers.put(recId, new AssocBuffer(recId));
			}
			this.assocBuffers.get(recId).add(sqNbr, sgId, gradeasId, he);
		} else {
			CompKeyWorkerSq compKeyWorkerSq = new CompKeyWorkerSq(recId, sqNbr);
			CompKeySgGd compKeySgGd = new CompKeySgGd(sgId, gradeasId);

			this.hyperEdges.putIfAbsent(compKeyWorkerSq, new HashMap<>());
			this.hyperEdges.get(compKeyWorkerSq).putIfAbsent(compKeySgGd, new ArrayList<>());
			this.hyperEdges.get(compKeyWorkerSq).get(compKeySgGd).add(he);
			hyperEdgesNbr++;
		}
	}

    /**
     * Increments the count for this recId and sgId pair, creating the inner map and starting at 1
     * the first time.
     */
    private void logging(Integer recId, Integer sgId) {
		if (!logNetBfr.containsKey(recId)){
			logNetBfr.put(recId, new TreeMap<>());
		}
		if (!logNetBfr.get(recId).containsKey(sgId)) {
			logNetBfr.get(recId).put(sgId, 1);
		}
		else {
			logNetBfr.get(recId).put(sgId, logNetBfr.get(recId).get(sgId) + 1);
		}
	}

	public void mergeAssociatedBuffers() {
		this.assocBuffers.forEach((recId, assocNetBuffer) -> {
			// Each AssocBuffer is marked finished before its edges are read, then its groups are
			// appended to any existing lists under the same keys.
			assocNetBuffer.setChunkFin();
			assocNetBuffer.getHEdges().forEach((sqNbr, edges) -> {
				CompKeyWorkerSq cWorkerSq = new CompKeyWorkerSq(recId, sqNbr);
				this.hyperEdges.putIfAbsent(cWorkerSq, new HashMap<>());

				edges.forEach((compSgGd, hEdges) -> {
					this.hyperEdges.get(cWorkerSq).putIfAbsent(compSgGd, new ArrayList<>());
					this.hyperEdges.get(cWorkerSq).get(compSgGd).addAll(hEdges);
				});
			});
		});

		try {
			// The flag is set before the computation because computeSqHeNbrAndSizes throws
			// MergeNeededException while it is false.
			this.isAssocBuffersMerged = true;
			this.computeSqHeNbrAndSizes();
		} catch (MergeNeededException e) {
			e.printStackTrace();
		}
	}

	private void computeSqHeNbrAndSizes() throws MergeNeededException {
		if (this.isAssocBuffersMerged) {
			this.hyperEdges.forEach((wkSq, groups) -> {
				// Each sequence starts at 16 bytes. Each group adds 8 plus its GradeasID size plus
				// its edges' sizes for that recId, e.g. one group of size 4 with two 10-byte edges
				// gives 16+8+4+20 = 48 and a count of 2.
				this.sqHeSizes.put(wkSq, 16);
				this.sqHeNbr.put(wkSq, 0);
				groups.forEach((segGd, hEdges) -> {
					this.sqHeSizes.compute(wkSq, (key, sum) -> sum += (8 + segGd.getGradeasID().getGradeasSize()
							+ hEdges.stream().mapToInt(he -> he.getHyperEdgeSize(wkSq.getRecId())).sum()));
					this.sqHeNbr.compute(wkSq, (k, v) -> v += hEdges.size());
				});
			});
		} else {
			throw new MergeNeededException();
		}
	}

	public Map<Integer, Pair<Integer, List<Integer>>> getFlows() {
		// Starts from the in-memory chunks; disk chunks reported by each AssocBuffer are then
		// added on top.
		Map<Integer, Pair<Integer, List<Integer>>> flows = this.getChunksNbrInMemory();

		this.assocBuffers.forEach((wkId, assoBuffer) -> {
			if (assoBuffer.getDiskChunksInfos().getT() > 0) {
				flows.putIfAbsent(wkId, new Pair<>(0, new ArrayList<>()));
				flows.get(wkId).setT(flows.get(wkId).getT() + assoBuffer.getDiskChunksInfos().getT());
				// Sorts the AssocBuffer's own list in place. Inserting each size at index 0 then
				// leaves them descending ahead of the memory chunks, e.g. [30,10,20] becomes
				// [30,20,10, ...].
				Collections.sort(assoBuffer.getDiskChunksInfos().getU());

				for (int chunkSize : assoBuffer.getDiskChunksInfos().getU()) {
					flows.get(wkId).getU().add(0, chunkSize);
				}
			}
		});

		return flows;
	}

	public Map<Integer, Pair<Integer, List<Integer>>> getChunksNbrInMemory() {
		Map<Integer, List<CompKeyWorkerSq>> workerGroupperSq = this.groupWkSqByRecId();
		Map<Integer, Pair<Integer, List<Integer>>> flows = new HashMap<>();
		// One-element array so the lambdas can update the running byte total.
		final int[] holderSize = new int[1];

		// chunks are cut once they reach 200 MiB
		workerGroupperSq.forEach((recId, wksqs) -> {
			wksqs.forEach((wkSq) -> {
				Map<CompKeySgGd, List<HyperEdge>> groups = this.hyperEdges.get(wkSq);
				flows.putIfAbsent(recId, new Pair<>(0, new ArrayList<>()));
				holderSize[0] += 16;
				// A chunk closes as soon as the total reaches DATA_SIZE, and its recorded size
				// includes the item that crossed it: with DATA_SIZE 100, a total of 90 plus a
				// 15-byte edge records 105.
				if(holderSize[0] >= Configuration.DATA_SIZE){
					this.handleChunkSize(flows, holderSize, recId);
				}


				groups.forEach((segGd, hEdges) -> {
					holderSize[0] += (8 + segGd.getGradeasID().getGradeasSize());
					if(holderSize[0] >= Configuration.DATA_SIZE){
						this.handleChunkSize(flows, holderSize, recId);
					}

					hEdges.forEach((he) -> {
						holderSize[0] += he.getSize();
						if(holderSize[0] >= Configuration.DATA_SIZE){
							this.handleChunkSize(flows, holderSize, recId);
						}
					});
				});
			});

			// Any remainder becomes a final smaller chunk, and the reset to 0 keeps the next recId
			// from inheriting bytes.
			if(holderSize[0] != 0){
				this.handleChunkSize(flows, holderSize, recId);
			}

		});

		return flows;
	}

	private void handleChunkSize(Map<Integer, Pair<Integer, List<Integer>>> flows, final int[] holderSize,
			int recId) {
		flows.get(recId).setT(flows.get(recId).getT() + 1);
		flows.get(recId).getU().add(holderSize[0]);
		holderSize[0] = 0;
	}

	private Map<Integer, List<CompKeyWorkerSq>> groupWkSqByRecId() {
		Map<Integer, List<CompKeyWorkerSq>> workerGroupperSq = new HashMap<>();
		// Sequences keep the TreeMap key order within each recId's list.
		this.hyperEdges.forEach((wkSq, groups) -> {
			workerGroupperSq.putIfAbsent(wkSq.getRecId(), new ArrayList<>());
			workerGroupperSq.get(wkSq.getRecId()).add(wkSq);
		});
		return workerGroupperSq;
	}

	private int getrecId(int segment) {
		return segment;
	}



	/**
	 * Returns the live map, so changes by the caller affect this buffer.
	 */
	public Map<CompKeyWorkerSq, Map<CompKeySgGd, List<HyperEdge>>> getHEdges() {
		return hyperEdges;
	}
	
	public AssocBuffer getAssocNetBuffer(int recId) {
		return assocBuffers.get(recId);
	}

	public Map<CompKeyWorkerSq, Integer> getSqHeSizes() {
		return sqHeSizes;
	}

	public Map<CompKeyWorkerSq, Integer> getSqHeNbr() {
		return sqHeNbr;
	}

	public boolean isAssocBuffersMerged() {
		return isAssocBuffersMerged;
	}

	public int getTotalHyperEdgesNumber() {
		return totalHyperEdgesNumber;
	}

	/**
	 * The per-recId log counts and the log writer are kept; everything else returns to the
	 * constructed state.
	 */
	public void releaseRessources() {
		this.assocBuffers.forEach((k,v)->v.releaseRessources());
		this.sqHeSizes.clear();
		this.assocBuffers.clear();
		this.hyperEdges.clear();
		this.sqHeNbr.clear();
		this.isAssocBuffersMerged = false;
		this.hyperEdgesNbr = 0;
		this.totalHyperEdgesNumber = 0;
	}

	public TreeMap<Integer, TreeMap<Integer, Integer>> getlogs(){
		return logNetBfr;
	}
}
