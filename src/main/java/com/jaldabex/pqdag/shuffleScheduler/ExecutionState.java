/*
 * Keeps two views of one set of sender–receiver pairings: the single sender assigned to each
 * receiver, and the set of receivers each sender must serve. add updates both views and flags any
 * sender that ends up with more than one receiver. processFlow then removes a finished pair and
 * drops a sender once it has no receivers left.
 */
package com.jaldabex.pqdag.shuffleScheduler;

import java.util.TreeMap;
import java.util.TreeSet;

public class ExecutionState {
	
	TreeMap<Integer, Integer> receivingPlans;
	TreeMap<Integer, TreeSet<Integer>> sendingPlans;
	TreeSet<Integer> sendersWthConflit;	
	TreeSet<Integer> receiverProcessed;
	TreeSet<Integer> sendersProcessed;
  	
	public ExecutionState() {
		receivingPlans = new TreeMap<Integer, Integer>();
		sendingPlans = new TreeMap<Integer, TreeSet<Integer>>();
		sendersWthConflit = new TreeSet<Integer>();
		receiverProcessed = new TreeSet<Integer>();		
	}
	
	public void add(Integer receiver, Integer sender) {
		addSendingOrder(sender, receiver);
		addReceivingOrder(receiver, sender);
	}
	
	private void addReceivingOrder(Integer receiver, Integer sender) {
		// Each receiver holds exactly one sender, so a later add for the same receiver replaces
		// the earlier sender.
		receivingPlans.put(receiver, sender);
		
	}
	
	private void addSendingOrder(Integer sender, Integer receiver) {
		TreeSet<Integer> receivers; 
		
		if(!sendingPlans.containsKey(sender)) {
			receivers = new TreeSet<Integer>();
			sendingPlans.put(sender, receivers);
		}
		else {
			// This sender already has a receiver and is gaining another, so it is marked as
			// conflicting.
			sendersWthConflit.add(sender);
		}
		
		sendingPlans.get(sender).add(receiver);
		
	}
	
	public void processFlow(Integer sender, Integer receiver) {
		// The sender must already have a plan; for an unknown sender, get returns null and this
		// call throws.
		sendingPlans.get(sender).remove(receiver);
		if(sendingPlans.get(sender).size() == 0) {
			sendingPlans.remove(sender);
		}
	}
	

}
