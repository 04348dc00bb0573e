/*
 * Tracks one receiver's remaining chunk count per sender and the smallest of those counts. Each
 * updateFlows call subtracts that minimum from every sender, drops senders that reach zero and
 * recomputes the minimum. Repeated calls therefore peel off equal layers until hasMoreFlows
 * reports nothing left.
 */
package com.jaldabex.pqdag.shuffleScheduler;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class ReceiverFlows {
	Integer minChunkCount;
	TreeMap<Integer, Integer> flows;
	ReceiverFlows() {
		minChunkCount = Integer.MAX_VALUE;
		flows = new TreeMap<Integer, Integer>();
	}
	/**
	 * Example: flows {1:3, 2:5} with min 3 become {2:2} with min 2, and the next call gives {}
	 * with min MAX_VALUE.
	 */
	void updateFlows() {
		Integer tempMinChunkCount =  Integer.MAX_VALUE;
		TreeMap<Integer,Integer> tempFlows = new TreeMap<Integer, Integer>();		
		for(Map.Entry<Integer, Integer> flow : flows.entrySet()) {
			if(flow.getValue() - minChunkCount != 0) {
				tempFlows.put(flow.getKey(), flow.getValue() - minChunkCount);
				if(flow.getValue() - minChunkCount <  tempMinChunkCount)
					tempMinChunkCount = flow.getValue() - minChunkCount;
			}			
		}
		minChunkCount = tempMinChunkCount;
		flows = tempFlows;		
	}
	void addFlow(Integer sender, Integer chunksCount) {
		// Re-adding a sender overwrites its count, but minChunkCount keeps any smaller value seen
		// earlier.
		flows.put(sender, chunksCount);
		if(minChunkCount > chunksCount)
			minChunkCount = chunksCount;
	}
	Set<Integer> getSenders(){
		return flows.keySet();
	}
	boolean hasMoreFlows() {
		if(flows.size() == 0)
			return false;
		return true;
	}
}
