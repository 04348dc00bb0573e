package com.jaldabex.pqdag.net.commands;

import com.jaldabex.pqdag.net.core.PqdagMaster;

public class QueryAddCmd extends Commande<String> {

	private static final long serialVersionUID = 1L;

	public QueryAddCmd(String content) {
		super(content);
	}

	@Override
	public void execute() {
		
		PqdagMaster master = (PqdagMaster) cmdReceiver;
		master.addQuery(content);
	}

}
