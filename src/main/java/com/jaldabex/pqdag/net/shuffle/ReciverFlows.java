/*
 * Keeps a remaining chunk count for each sender key, together with the smallest such count.
 * addFlow records senders and lowers that minimum. Each updateFlows call subtracts the minimum
 * from every count, drops senders that reach zero and recomputes the minimum. Repeated rounds
 * empty the map, and then hasMoreFlows returns false.
 */
package com.jaldabex.pqdag.net.shuffle;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class ReciverFlows {

    Integer minChunkCount;
    TreeMap<Integer,Integer> flows;
    ReciverFlows(){
        this.minChunkCount = Integer.MAX_VALUE;
        this.flows = new TreeMap<>();
    }
    void updateFlows(){
        Integer tempMinChunkCount = Integer.MAX_VALUE;
        TreeMap<Integer,Integer> tempFlows = new TreeMap<>();
        for(Map.Entry<Integer,Integer> flow : flows.entrySet()){
            // For example, counts {1:3, 2:5} with minimum 3 become {2:2} with minimum 2. An
            // emptied map resets the minimum to Integer.MAX_VALUE.
            if(flow.getValue() - this.minChunkCount != 0){
                tempFlows.put(flow.getKey(), flow.getValue() - this.minChunkCount );
                if(flow.getValue() - this.minChunkCount < tempMinChunkCount) tempMinChunkCount  = flow.getValue() - this.minChunkCount;
            }
        }
        this.minChunkCount = tempMinChunkCount;
        this.flows = tempFlows;
    }

    void addFlow(Integer sender,Integer chunksCount){
        this.flows.put(sender, chunksCount);
        if(this.minChunkCount > chunksCount) this.minChunkCount = chunksCount;
    }

    Set<Integer> getSenders(){
        return this.flows.keySet();
    }

    boolean hasMoreFlows(){
        if(this.flows.size() == 0) return false;
        return true;
    }
	
}
