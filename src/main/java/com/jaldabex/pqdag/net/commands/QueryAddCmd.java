/*
 * Command run on the master that carries query text paired with a plan index; the one-string
 * constructor uses index 0.
 */
package com.jaldabex.pqdag.net.commands;

import com.jaldabex.pqdag.net.core.PqdagMaster;
import com.jaldabex.pqdag.structs.Pair;

public class QueryAddCmd extends Commande<Pair<String, Integer>> {

	private static final long serialVersionUID = 1L;

	public QueryAddCmd(Pair<String, Integer> content) {
		super(content);
	}

	public QueryAddCmd(String content) {
		this(new Pair<>(content, 0));
	}

	@Override
	public void execute() {
		try {
			PqdagMaster master = (PqdagMaster) cmdReceiver;
			// The sender address is queued before the query, so when processQuery takes a client
			// address for this query, one is already present.
			PqdagMaster.planId = content.getU();
			PqdagMaster.clients.put(cmdSenderAddr);
			master.addQuery(content.getT());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
