/*
 * Command run on a worker that stores the carried integer as the worker's id.
 */
package com.jaldabex.pqdag.net.commands;

import com.jaldabex.pqdag.net.core.PqdagWorker;

public class IdSetCmd extends Commande<Integer> {

	private static final long serialVersionUID = 1L;

	public IdSetCmd(Integer content) {
		super(content);
	}

	@Override
	public void execute() {

		PqdagWorker worker = (PqdagWorker) cmdReceiver;
		worker.setId(content);
	}

}
