package com.jaldabex.pqdag.net.shuffle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReceiverScheduling implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Thw id of the receiver */
	private Integer id;

	/** The ordred list of executors ids */
	private ArrayList<Integer> receivingPlan;

	/** Index of the current sender in the receiving plan */
	private Integer currentReceivingOffset;

	/** Chunks sizes */
	private List<Integer> chunksSize = new ArrayList<>();

	public ReceiverScheduling(Integer id) {
		this.id = id;
		// Starts at -1 so the first getNextSender advances to index 0.
		currentReceivingOffset = -1;
	}

	/**
	 * @return the chunks sizes
	 */
	public List<Integer> getChunksSize() {
		return chunksSize;
	}

	/**
	 * @param chunkSize the chunk size to add
	 */
	public void addChunkSize(int chunkSize) {
		this.chunksSize.add(chunkSize);
	}

	public ArrayList<Integer> getReceivingPlan() {
		return receivingPlan;
	}

	public boolean hasNextSender() {
		// receivingPlan must be set first; with an empty plan this is false, since -1 < -1 fails.
		return (currentReceivingOffset < receivingPlan.size() - 1) ? true : false;
	}

	public Integer getNextSender() {
		// Advances before reading, so call only after hasNextSender returns true, or get throws
		// past the end.
		currentReceivingOffset++;
		return receivingPlan.get(currentReceivingOffset);
	}

	public void setReceivingPlan(ArrayList<Integer> receivingPlan) {
		this.receivingPlan = receivingPlan;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
