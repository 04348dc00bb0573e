/*
 * Passes the flows to the base Scheduler and sets both strategy fields to "random"; it defines
 * nothing beyond this constructor.
 */
package com.jaldabex.pqdag.shuffleScheduler;

import com.jaldabex.pqdag.net.shuffle.Flow;
import com.jaldabex.pqdag.net.shuffle.Scheduler;

import java.util.ArrayList;

public class Scheduler_FIFO extends Scheduler {
	
	String sender_Strategy;
	String receiver_Strategy;

	public Scheduler_FIFO(ArrayList<Flow> flows){
		super(flows);
		sender_Strategy = "random";
		receiver_Strategy = "random";
		
	}
		
}
