/*
 * Master side of the broadcast tree. build fills a BroadcastTree rooted at the given address.
 * sendChildrenInfos tells every non-master node which children it has. send passes a query to the
 * root's children through Broadcaster.broadcast.
 */
package com.jaldabex.pqdag.net.broadcast;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.net.commands.BroadcastInitCmd;
import com.jaldabex.pqdag.net.commands.CmdSender;
import com.jaldabex.pqdag.query.Query;

import java.util.List;
import java.util.Map;

public class BroadcastMaster extends Broadcaster {

	private BroadcastTree treeStruct;
	
	public BroadcastMaster() {
		treeStruct = new BroadcastTree();
	}
	
	public void sendChildrenInfos() {
		treeStruct.getWorkersAddrss()
		.forEach(workerAddr->{
			// The master is skipped here because send uses its own children directly.
			if(!workerAddr.equals(Configuration.MASTER_ADDR)) {
				CmdSender.send(new BroadcastInitCmd(treeStruct.getChildren(workerAddr)), workerAddr);
			}
		});;
	}
	
	public void send(Query query) {
		super.broadcast(treeStruct.getChildren(Configuration.MASTER_ADDR), query);
	}
	
	public void build(String root, List<String> workersAddr) {
		treeStruct.setAdresses(root, workersAddr);
		treeStruct.build();
	}
	
	public void addChild (String child) {
		treeStruct.addChild(child);
	}
	
	public Map<String, List<String>> getTree(){
		return treeStruct.getWorkersTree();
	}
	
}
