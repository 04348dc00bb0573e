/*
 * Describes the data sent from one sender to one receiver: a chunk count plus either a last-chunk
 * size or a list of per-chunk sizes, depending on the constructor used. getChunkSize consumes that
 * list from the front, so sizes are handed out in the order they were stored.
 */
package com.jaldabex.pqdag.net.shuffle;

import java.util.ArrayList;
import java.util.List;

public class Flow {
	private Integer sender;

	private Integer receiver;

	private Integer chunksCount;

	private float lastChunkSize;

	// chunks sizes
	private List<Integer> chunksSize;

	/**
	 * This constructor leaves chunksSize null, so getChunkSize and getChunksSize are only usable
	 * with the other two constructors.
	 */
	public Flow(Integer sender, Integer receiver, Integer chunksCount, float lastChunkSize) {
		this.sender = sender;
		this.receiver = receiver;
		this.chunksCount = chunksCount;
		this.lastChunkSize = lastChunkSize;
	}
	
	public Flow(Integer sender, Integer receiver, Integer chunksCount, List<Integer> chunksSize) {
		this.sender = sender;
		this.receiver = receiver;
		this.chunksCount = chunksCount;
		this.chunksSize = chunksSize;
	}

    /**
     * The size list starts empty here and is filled through the list returned by getChunksSize.
     */
    public Flow(Integer sender, Integer receiver, Integer chunksCount) {
        this.sender = sender;
        this.receiver = receiver;
        this.chunksCount = chunksCount;
        this.chunksSize = new ArrayList<>();
    }

	public Integer getSender() {
		return sender;
	}

	public void setSender(Integer sender) {
		this.sender = sender;
	}

	public Integer getReceiver() {
		return receiver;
	}

	public void setReceiver(Integer receiver) {
		this.receiver = receiver;
	}

	public Integer getChunksCount() {
		return chunksCount;
	}

	public void setChunksCount(Integer chunksCount) {
		this.chunksCount = chunksCount;
	}

	public float getLastChunkSize() {
		return lastChunkSize;
	}

	public void setLastChunkSize(float lastChunkSize) {
		this.lastChunkSize = lastChunkSize;
	}

	public List<Integer> getChunksSize() {
		return chunksSize;
	}

	/**
	 * This returns the first size and removes it: [100, 40] gives 100 and leaves [40]. An empty
	 * list throws IndexOutOfBoundsException.
	 */
	public int getChunkSize() {
		return chunksSize.remove(0);
	}
	
	@Override
	public String toString() {
		// chunksCount and lastChunkSize are not included in the text.
		return "Sender:" + sender + "--> receiver:" + receiver
				+ "  chunks size:" + chunksSize;
	}

}
