/*
 * Arranges broadcast addresses as a binary tree kept in level order, where node i's children sit
 * at 2i+1 and 2i+2. setAdresses puts the root at index 0 ahead of the workers and must run first,
 * since build and addChild both read that list. build fills the parent-to-children map, and
 * addChild later attaches a new address under the parent its position implies.
 */
package com.jaldabex.pqdag.net.broadcast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BroadcastTree {

	private List<String> workersAddrss;
	private Map<String, List<String>> workersTree;
	
	public BroadcastTree() {
		
		this.workersTree = new HashMap<>();
	}
	
	public void build() {
		
		int fanOut = 2;
		
		// With [R, A, B, C], R takes A and B, A takes C, and the loop stops once j reaches the
		// end, so B and C get no entry and getChildren returns null for them.
		for (int i = 0, j = 1, debIter = j; i < workersAddrss.size(); i++, debIter = j) {
			
			List<String> subWorkers = new ArrayList<>();	
					
			for (; j < workersAddrss.size() && j < debIter + fanOut; j++) {
				
				subWorkers.add(workersAddrss.get(j));
			}
			
			workersTree.put(workersAddrss.get(i), subWorkers);
			
			if( j == workersAddrss.size()) {
				break;
			}
			
		}
		
	}
	
	public void setAdresses(String root, List<String> workersAddrss) {
		
		this.workersAddrss = new ArrayList<>(workersAddrss);
		this.workersAddrss.add(0, root);
		System.out.println(this.workersAddrss);
		
	}
	
	public List<String> getWorkersAddrss() {

		return workersAddrss;
	}

	public Map<String, List<String>> getWorkersTree() {

		return workersTree;
	}
	
	public List<String> getChildren(String workerAddr) {
		
		return this.workersTree.get(workerAddr);
	}
	
	public static void main(String[] args) {
				
	}

	public void addChild(String child) {

		int sum = 0;
		int level = 0;
		
		// Number of levels of a binary tree needed to hold the current nodes
		while(sum < workersAddrss.size()) {
			sum += Math.pow(2, level);
			level++;
		}
		
		System.out.println("Nbr level:" + level);
		
		if (sum == workersAddrss.size()) {
			System.out.println(sum - Math.pow(2, (level - 1)));
			String target = workersAddrss.get((int)(sum - Math.pow(2, (level - 1))));
			 
			if (this.workersTree.get(target) == null) {
				this.workersTree.put(target, new ArrayList<>());
			}
			
			this.workersTree.get(target).add(child);
		}else {
			// With 5 nodes the loop stops at sum 7 and level 3, so lastLevelOccup is 4 - 2 = 2 and
			// the index is 5 - 2 - (2 - 1) = 2, the parent (5 - 1) / 2 of the new node at index 5.
			int lastLevelOccup = (int) (Math.pow(2, level - 1) - (sum - workersAddrss.size()));
			String target = workersAddrss.get((int) (workersAddrss.size() - lastLevelOccup - (Math.pow(2, level - 2) -lastLevelOccup / 2)));
			System.out.println(target);
			if (this.workersTree.get(target) == null) {
				this.workersTree.put(target, new ArrayList<>());
			}
						
			this.workersTree.get(target).add(child);
		}
		
		this.workersAddrss.add(child);
		
	}
}
