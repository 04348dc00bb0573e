package com.jaldabex.pqdag.shuffleScheduler;

import com.jaldabex.pqdag.net.shuffle.Flow;
import com.jaldabex.pqdag.net.shuffle.Scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class QdagScheduler extends Scheduler {

	TreeMap<Integer, ArrayList<Flow>> flowsWeight;
	TreeMap<Integer, TreeSet<Integer>>	sendersEnds;	
	TreeMap<Integer, TreeSet<Integer>> receiversEnds;
	
	
	public QdagScheduler(ArrayList<Flow> flows) {
		super(flows);
		flowsWeight = new TreeMap<Integer, ArrayList<Flow>>(Collections.reverseOrder());
		sendersEnds = new TreeMap<Integer, TreeSet<Integer>>();
		receiversEnds = new TreeMap<Integer, TreeSet<Integer>>();
	}
		
	void  extractWeights() {
		
		sendersEnds.put(0,new TreeSet<Integer>());
		receiversEnds.put(0, new TreeSet<Integer>());
		
		for(Flow flow : flows) {
			if(!flowsWeight.containsKey(flow.getChunksCount())) {
				ArrayList<Flow> flowsArry = new ArrayList<Flow>();
				flowsWeight.put(flow.getChunksCount(), flowsArry);
			}
			
			
			
			flowsWeight.get(flow.getChunksCount()).add(flow);
			sendersEnds.get(0).add(flow.getSender());
			receiversEnds.get(0).add(flow.getReceiver());
		}
			
	}
	
	Flow getNextFlow() {
		
		for(Map.Entry<Integer, ArrayList<Flow>> entry : flowsWeight.entrySet()) {
			
		}
		
		return null;
		
	}
	
	
	
	void addFlow(Integer sender, Integer receiver, Integer chunckCount, Integer currentPosition) {
		sendersEnds.get(currentPosition).remove(sender);
		if(sendersEnds.get(currentPosition).isEmpty())
			sendersEnds.remove(currentPosition);
		if(!sendersEnds.containsKey(currentPosition + chunckCount))
			sendersEnds.put(currentPosition + chunckCount, new TreeSet<Integer>());
		
		sendersEnds.get(currentPosition + chunckCount).add(sender);
		
		
		receiversEnds.get(currentPosition).remove(receiver);
		if(receiversEnds.get(currentPosition).isEmpty())
			receiversEnds.remove(currentPosition);
		if(!receiversEnds.containsKey(currentPosition + chunckCount))
			receiversEnds.put(currentPosition + chunckCount, new TreeSet<Integer>());
		
		receiversEnds.get(currentPosition + chunckCount).add(receiver);
		
		
	}


	public static void main(String[] args) {

		
		
		Flow flow1 = new Flow(1,2,3,0f);
		
		Flow flow2 = new Flow(1,3,3,0f);
		
		Flow flow3 = new Flow(2,1,2,0f);
		
		Flow flow4 = new Flow(2,3,1,0f);
		
		Flow flow5 = new Flow(3,1,2,0f);
		
		Flow flow6 = new Flow(3,2,1,0f);
		
		 ArrayList<Flow> flows = new ArrayList<>();
		 
		 flows.add(flow1);
		 flows.add(flow2);
		 flows.add(flow3);
		 flows.add(flow4);
		 flows.add(flow5);
		 flows.add(flow6);
		
		QdagScheduler qs = new QdagScheduler(flows);		
		qs.extractWeights();
		
		
		System.out.println("Hello ...  "+qs.receiversEnds);
	}

}
