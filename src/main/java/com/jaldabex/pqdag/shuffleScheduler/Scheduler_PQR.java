/*
 * Builds a layered receive order for each receiver, then derives each sender's send order from
 * those orders. For each receiver, ReceiverFlows repeatedly takes the smallest remaining chunk
 * count. Each time, the current senders in ascending id order are repeated that many times, and
 * the block is placed at the front of the plan. Senders with the most chunks therefore lead, and
 * all senders interleave round-robin at the end. Plans are then inverted per sender and merged by
 * position.
 */
package com.jaldabex.pqdag.shuffleScheduler;

import com.jaldabex.pqdag.net.shuffle.Flow;
import com.jaldabex.pqdag.net.shuffle.ReceiverScheduling;
import com.jaldabex.pqdag.net.shuffle.Scheduler;
import com.jaldabex.pqdag.net.shuffle.SenderScheduling;
import com.jaldabex.pqdag.structs.Pair;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Scheduler_PQR extends Scheduler {

	public Scheduler_PQR(ArrayList<Flow> flows) {
		super(flows);
		
	}
	
	public Pair<ArrayList<SenderScheduling>,ArrayList<ReceiverScheduling>>  run() {
		ArrayList<SenderScheduling> senders = new ArrayList<SenderScheduling>();
		ArrayList<ReceiverScheduling> receivers = new ArrayList<ReceiverScheduling>();		
		TreeMap<Integer,TreeMap<Integer, Integer>> flowsGroupedByReceivers;
		
		ReceiverFlows recFlows;
		ArrayList<Integer> receivingPlan;
		ReceiverScheduling receiver;
		
		//STEP 1 
		flowsGroupedByReceivers = extract_GroupFlowsByReceivers();
		//STEP 2
		for(Map.Entry<Integer,TreeMap<Integer, Integer>> receiverFlows : flowsGroupedByReceivers.entrySet()) {
			recFlows =  new ReceiverFlows();
			receivingPlan = new ArrayList<Integer>();		
			for(Map.Entry<Integer,Integer> sendersChunks : receiverFlows.getValue().entrySet()) {
				// addFlow also keeps minChunkCount at the smallest count, which the first layer
				// uses.
				recFlows.addFlow(sendersChunks.getKey(), sendersChunks.getValue());
			}						
			// Each round removes every sender whose count equals the minimum, so there are at most
			// as many rounds as senders. Example: {1:1, 2:3} gives [1,2], then [2,2] is put in
			// front, yielding [2,2,1,2].
			while(recFlows.hasMoreFlows()) {
				scheduleFlows(receivingPlan,recFlows.getSenders(), recFlows.minChunkCount);
				recFlows.updateFlows();
			}
			receiver = new ReceiverScheduling(receiverFlows.getKey());
			receiver.setReceivingPlan(receivingPlan);
			receivers.add(receiver);			
		}			
		
		// Send orders are derived from the finished receive plans, so those plans must be complete
		// before this call.
		senders =  getSendersSchedunling(receivers);
		return  new Pair<ArrayList<SenderScheduling>,ArrayList<ReceiverScheduling>> (senders, receivers);
	}
	
	private ArrayList<SenderScheduling> getSendersSchedunling(ArrayList<ReceiverScheduling> receivers) {
		
		ArrayList<SenderScheduling> senders = new ArrayList<SenderScheduling>(); 
		SenderScheduling sender;
		TreeMap<Integer,TreeMap<Integer, TreeSet<Integer>>> sendingRequests = extractSendingRequests(receivers); 	
		for(Map.Entry<Integer,TreeMap<Integer, TreeSet<Integer>>> entry : sendingRequests.entrySet()) {
			sender = new SenderScheduling(entry.getKey());
			sender.setSendingPlan(getGlobalOrderForSender(entry.getKey(), entry.getValue()));
			senders.add(sender);
		}
		return  senders;
		
	}
	
	private TreeMap<Integer,TreeMap<Integer, TreeSet<Integer>>> extractSendingRequests(ArrayList<ReceiverScheduling> receivers) {
		Integer sender;
		TreeMap<Integer,TreeMap<Integer, TreeSet<Integer>>> sendingRequests = new TreeMap<Integer,TreeMap<Integer, TreeSet<Integer>>>(); 
		for(ReceiverScheduling receiver : receivers) {
			for(int position = 0; position < receiver.getReceivingPlan().size(); position++) {
				sender = receiver.getReceivingPlan().get(position);
				if(!sendingRequests.containsKey(sender)) {
					sendingRequests.put(sender, new TreeMap<Integer, TreeSet<Integer>>());
				}
				if(!sendingRequests.get(sender).containsKey(receiver.getId())) {
					sendingRequests.get(sender).put(receiver.getId(), new TreeSet<Integer>());
				}
				sendingRequests.get(sender).get(receiver.getId()).add(position);				
			}
		}
		return sendingRequests;
	}
	
	/**
	 * Repeatedly takes the smallest pending position across receivers, lowest receiver id on ties,
	 * and emits that receiver. It then re-queues the receiver under its next position until every
	 * request is consumed. receiversRequests is emptied in the process.
	 */
	private ArrayList<Integer> getGlobalOrderForSender(Integer sender, TreeMap<Integer, TreeSet<Integer>> receiversRequests) {
		ArrayList<Integer> globalOrder = new ArrayList<Integer>();
		TreeMap<Integer, TreeSet<Integer>> topKies = new TreeMap<Integer, TreeSet<Integer>>();
		
		for(Map.Entry<Integer, TreeSet<Integer>> entry : receiversRequests.entrySet()) {
			updateTopKies(topKies, entry.getValue().first(), entry.getKey());
		}
		
		while(!topKies.isEmpty()) { 
			Map.Entry<Integer, TreeSet<Integer>> topEntry = topKies.firstEntry();
			Integer topKey = topEntry.getKey();
			Integer topReceiver = topEntry.getValue().first();		
			
			// Removing the consumed position leaves the receiver's next request at the head of its
			// set.
			receiversRequests.get(topReceiver).remove(topKey);
			if(receiversRequests.get(topReceiver).isEmpty()) {
				receiversRequests.remove(topReceiver);
			}								
			
			topEntry.getValue().remove(topReceiver);
			if(topKies.get(topKey).isEmpty()) {
				topKies.remove(topKey);
			}
					
			if(receiversRequests.containsKey(topReceiver)) {
				Integer newTopKey = receiversRequests.get(topReceiver).first();
				updateTopKies(topKies, newTopKey, topReceiver);
			}			
			
			globalOrder.add(topReceiver);			
		}			
		
		return globalOrder;		
	}	
	
	private void updateTopKies(TreeMap<Integer, TreeSet<Integer>> topKies, Integer key, Integer value) {
		
		if(!topKies.containsKey(key)) {
			TreeSet<Integer> receivers = new TreeSet<Integer>();
			receivers.add(value);
			topKies.put(key, receivers);
		}
		else {
			topKies.get(key).add(value);
		}		
	}
	
	/**
	 * Example: senders {2,5} with chunkCount 2 give the block [2, 5, 2, 5].
	 */
	private void scheduleFlows(ArrayList<Integer> receivingPlan, Set<Integer> senders, Integer chunkCount){
		ArrayList<Integer> flows = new ArrayList<Integer>();
		for(int i=0; i<chunkCount; i++) {
			for(Integer sender: senders) {
				flows.add(sender);		
			}
		}
		// Inserting at index 0 places each later layer, which holds only senders with more
		// remaining chunks, ahead of earlier layers.
		receivingPlan.addAll(0, flows);
	}

	private TreeMap<Integer,TreeMap<Integer, Integer>> extract_GroupFlowsByReceivers() {		
		TreeMap<Integer,TreeMap<Integer, Integer>> flowsGroupedByReceivers = null;		
		if(flows == null) {
			return null;			
		}		
		flowsGroupedByReceivers = new TreeMap<Integer,TreeMap<Integer, Integer>>();	
		for(Flow flow : flows) {
			addFlows(flowsGroupedByReceivers, flow);
		}
		return flowsGroupedByReceivers;
	
	}
	
	private void addFlows(TreeMap<Integer,TreeMap<Integer, Integer>> flowsGroupedByReceivers, Flow flow) {
		if(!flowsGroupedByReceivers.containsKey(flow.getReceiver())){
			TreeMap<Integer, Integer> senders = new TreeMap<Integer, Integer>();
			flowsGroupedByReceivers.put(flow.getReceiver(), senders);
		}
		// If a receiver/sender pair repeats, only the first flow's chunk count is kept.
		if(!flowsGroupedByReceivers.get(flow.getReceiver()).containsKey(flow.getSender())) {
			flowsGroupedByReceivers.get(flow.getReceiver()).put(flow.getSender(), flow.getChunksCount());
		}
	}
	
	
}
