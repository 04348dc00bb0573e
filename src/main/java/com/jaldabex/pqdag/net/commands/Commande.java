/*
 * Base of every command sent between nodes. content travels serialized with the command, and
 * CmdReceiver sets the sender address and receiving node on arrival, before execute is called.
 */
package com.jaldabex.pqdag.net.commands;

import com.jaldabex.pqdag.net.core.PqdagNode;

import java.io.Serializable;

public abstract class Commande<T> implements Serializable {

	private static final long serialVersionUID = 1L;
	
	protected String cmdSenderAddr;
	protected transient PqdagNode cmdReceiver;
	
	protected T content;
	
	public Commande(T content) {
		
		this.content = content;
	}

	public void setCmdSenderAddr(String cmdSenderAddr) {
		this.cmdSenderAddr = cmdSenderAddr;
	}

	public void setCmdReceiver(PqdagNode cmdReceiver) {
		this.cmdReceiver = cmdReceiver;
	}

	public abstract void execute();
}
