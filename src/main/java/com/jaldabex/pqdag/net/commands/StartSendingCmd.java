package com.jaldabex.pqdag.net.commands;

import com.jaldabex.pqdag.net.core.PqdagWorker;
import com.jaldabex.pqdag.net.shuffle.SenderScheduling;

/**
 * Start sending commande, takes a SenderScheduling which describe the sending
 * communications to do.
 *
 */
public class StartSendingCmd extends Commande<SenderScheduling> {

	private static final long serialVersionUID = 1L;

	public StartSendingCmd(SenderScheduling content) {
		super(content);
	}

	@Override
	public void execute() {
		// The receiver must be a PqdagWorker; any other receiver makes this cast throw
		// ClassCastException.
		PqdagWorker worker = (PqdagWorker) cmdReceiver;
		worker.startSending(content);
	}
}
