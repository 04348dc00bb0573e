/*
 * Worker-side command: execute passes the carried ReceiverScheduling to
 * PqdagWorker.startReceiving, and the cast throws if the receiving node is not a worker.
 */
package com.jaldabex.pqdag.net.commands;

import com.jaldabex.pqdag.net.core.PqdagWorker;
import com.jaldabex.pqdag.net.shuffle.ReceiverScheduling;

public class StartReceivingCmd extends Commande<ReceiverScheduling> {

	private static final long serialVersionUID = 1L;

	public StartReceivingCmd(ReceiverScheduling content) {
		super(content);
	}

	@Override
	public void execute() {
		
		PqdagWorker worker = (PqdagWorker) cmdReceiver;
		worker.startReceiving(content);

	}

}
