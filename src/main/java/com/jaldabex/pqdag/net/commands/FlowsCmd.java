/*
 * Command run on the master. It hands the carried flow map to the shuffle supervisor, tagged with
 * the worker id found from the sender's address.
 */
package com.jaldabex.pqdag.net.commands;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.net.core.PqdagMaster;
import com.jaldabex.pqdag.structs.Pair;

import java.util.List;
import java.util.Map;

public class FlowsCmd extends Commande<Map<Integer, Pair<Integer, List<Integer>>>> {

	private static final long serialVersionUID = 1L;

	public FlowsCmd(Map<Integer, Pair<Integer, List<Integer>>> content) {
		super(content);
	}

	@Override
	public void execute() {
		PqdagMaster master = (PqdagMaster) cmdReceiver;
		master.getShuffleSupervisor().putShuffleInfo(content, Configuration.getWorkerId(cmdSenderAddr));
	}

}
