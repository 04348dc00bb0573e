/*
 * Worker-side command: execute casts the receiving node to PqdagWorker and passes the whole
 * integer-to-set map to setWorkersSegments.
 */
package com.jaldabex.pqdag.net.commands;

import com.jaldabex.pqdag.net.core.PqdagWorker;

import java.util.TreeMap;
import java.util.TreeSet;

public class SegmentsSetCmd extends Commande<TreeMap<Integer, TreeSet<Integer>>> {

	private static final long serialVersionUID = 1L;

	public SegmentsSetCmd(TreeMap<Integer, TreeSet<Integer>> content) {
		super(content);
	}

	@Override
	public void execute() {
		
		PqdagWorker worker = (PqdagWorker) cmdReceiver;
		worker.setWorkersSegments(content);

	}

}
