/*
 * Worker-side command: execute passes the pair's two values, an Integer and a set of Integers, to
 * PqdagWorker.addWorkersSegments.
 */
package com.jaldabex.pqdag.net.commands;

import com.jaldabex.pqdag.net.core.PqdagWorker;
import com.jaldabex.pqdag.structs.Pair;

import java.util.TreeSet;

public class SegAddCmd extends Commande<Pair<Integer, TreeSet<Integer>>> {

	private static final long serialVersionUID = 1L;

	public SegAddCmd(Pair<Integer, TreeSet<Integer>> content) {
		super(content);
	}

	@Override
	public void execute() {

		PqdagWorker worker = (PqdagWorker) cmdReceiver;
		worker.addWorkersSegments(content.getT(), content.getU());

	}
}
