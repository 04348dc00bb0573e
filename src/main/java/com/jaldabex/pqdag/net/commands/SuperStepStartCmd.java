/*
 * Command that, once executed, makes its receiver, cast to PqdagWorker, start the superstep
 * numbered by its content.
 */
package com.jaldabex.pqdag.net.commands;

import com.jaldabex.pqdag.net.core.PqdagWorker;

public class SuperStepStartCmd extends Commande<Integer> {
	private static final long serialVersionUID = 1L;

	public SuperStepStartCmd(Integer content) {
		super(content);
	}

	@Override
	public void execute() {
		// Throws ClassCastException if the receiver is not a PqdagWorker.
		PqdagWorker worker = (PqdagWorker) cmdReceiver;
		worker.startSuperStep(content);
	}
}
