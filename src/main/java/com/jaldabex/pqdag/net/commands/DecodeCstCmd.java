/*
 * Worker-side command: execute decodes the given map with PqdagWorker.decodeCst and replies to the
 * master with a SetDecodeCstCmd carrying the result.
 */
package com.jaldabex.pqdag.net.commands;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.net.core.PqdagWorker;
import com.jaldabex.pqdag.structs.GradeasID;

import java.util.TreeMap;
import java.util.TreeSet;

public class DecodeCstCmd extends Commande<TreeMap<String, TreeSet<Integer>>> {

	private static final long serialVersionUID = -2930555243183395923L;

	public DecodeCstCmd(TreeMap<String, TreeSet<Integer>> content) {
		super(content);
	}

	@Override
	public void execute() {
		
		PqdagWorker worker = (PqdagWorker) cmdReceiver;
				
		TreeMap<String, GradeasID> cstDecoded = worker.decodeCst(content);
		
		CmdSender.send(new SetDecodeCstCmd(cstDecoded), Configuration.MASTER_ADDR);
	
	}

}
