/*
 * Master-side reply to DecodeCstCmd: execute hands the decoded map to PqdagMaster.setCstDecoded,
 * together with the id Configuration.getWorkerId gives the sender's address, which is -1 for an
 * unknown address.
 */
package com.jaldabex.pqdag.net.commands;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.net.core.PqdagMaster;
import com.jaldabex.pqdag.structs.GradeasID;

import java.util.TreeMap;

public class SetDecodeCstCmd extends Commande<TreeMap<String, GradeasID>>{

	private static final long serialVersionUID = -4392964375101443260L;

	public SetDecodeCstCmd(TreeMap<String, GradeasID> content) {
		super(content);
	}

	@Override
	public void execute() {
		
		PqdagMaster pqdagMaster = (PqdagMaster) cmdReceiver;
		pqdagMaster.setCstDecoded(content, Configuration.getWorkerId(cmdSenderAddr));
		
	}

}
