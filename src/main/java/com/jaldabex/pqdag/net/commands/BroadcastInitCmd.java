/*
 * Command a worker receives to learn its children in the broadcast tree. execute stores the
 * address list in the worker's BroadcastWorker, so later queries are forwarded to those children.
 */
package com.jaldabex.pqdag.net.commands;

import com.jaldabex.pqdag.net.broadcast.BroadcastWorker;
import com.jaldabex.pqdag.net.core.PqdagWorker;

import java.util.List;

public class BroadcastInitCmd extends Commande<List<String>> {

	private static final long serialVersionUID = 1L;

	public BroadcastInitCmd(List<String> content) {
		super(content);
	}

	@Override
	public void execute() {
         
		System.out.println("aPPEL:" + cmdSenderAddr);
		
		PqdagWorker worker = (PqdagWorker) cmdReceiver;
		BroadcastWorker broadcasterWorker = (BroadcastWorker) worker.getBroadcaster();
		
		broadcasterWorker.setChildsAddr(content);
	}

}
