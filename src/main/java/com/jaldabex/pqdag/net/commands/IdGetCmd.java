/*
 * Command a worker sends the master to register itself along with its set of segments.
 */
package com.jaldabex.pqdag.net.commands;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.net.core.PqdagMaster;

import java.util.TreeSet;

public class IdGetCmd extends Commande<TreeSet<Integer>> {

	private static final long serialVersionUID = 1L;

	public IdGetCmd(TreeSet<Integer> content) {
		super(content);
	}

	@Override
	public void execute() {

		PqdagMaster master = (PqdagMaster) cmdReceiver;

		// Once all segments have been received, the worker is only queued as unhandled and gets no
		// id reply.
		if (master.isAllSegsReceived()) {

			master.addUnhundledWorker(cmdSenderAddr, content);

		} else {

			int workerId = Configuration.getWorkerId(cmdSenderAddr);

			if (workerId == -1) {

				Configuration.WORKERS_ADDR.add(cmdSenderAddr);
				// The id is the list size after appending, e.g. 3 for the third address, and the
				// new address also joins the broadcast tree.
				workerId = Configuration.WORKERS_ADDR.size();
				
				master.getBroadcaster().addChild(cmdSenderAddr);
			}

			master.saveWorker(workerId);
			master.addSegments(workerId, content);

			CmdSender.send(new IdSetCmd(workerId), cmdSenderAddr);
		}
	}
}
