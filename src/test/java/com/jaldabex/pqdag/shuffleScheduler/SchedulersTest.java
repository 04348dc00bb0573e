/*
 * Runs two shuffle schedulers on four flows between nodes 1 and 2. For each flow, it checks that
 * the receiver's plan and the sender's plan both hold its chunks exactly as many times as the flow
 * has, then compares SchedulingCostEstimator's cost with the expected value.
 */
package com.jaldabex.pqdag.shuffleScheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldabex.pqdag.net.shuffle.Flow;
import com.jaldabex.pqdag.net.shuffle.ReceiverScheduling;
import com.jaldabex.pqdag.net.shuffle.SenderScheduling;
import com.jaldabex.pqdag.structs.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class SchedulersTest {

	private static ArrayList<Flow> flows() {
		ArrayList<Flow> flows = new ArrayList<>();
		// The flows hold 7, 1, 1 and 2 chunks, 11 in all.
		flows.add(new Flow(1, 1, 7, 0));
		flows.add(new Flow(1, 2, 1, 0));
		flows.add(new Flow(2, 1, 1, 0));
		flows.add(new Flow(2, 2, 2, 0));
		return flows;
	}

	/** every chunk of every flow is planned once on each side; returns the cost */
	private static int checkAndCost(Pair<ArrayList<SenderScheduling>, ArrayList<ReceiverScheduling>> plan) {
		TreeMap<Integer, ReceiverScheduling> receivers = new TreeMap<>();
		TreeMap<Integer, SenderScheduling> senders = new TreeMap<>();
		// Both plans are indexed by node id so each flow can look up its receiver and its sender.
		plan.getU().forEach(r -> receivers.put(r.getId(), r));
		plan.getT().forEach(s -> senders.put(s.getId(), s));
		for (Flow f : flows()) {
			List<Integer> received = receivers.get(f.getReceiver()).getReceivingPlan();
			List<Integer> sent = senders.get(f.getSender()).getSendingPlan();
			// A receiver's plan lists the sender of each chunk it takes, and a sender's plan the
			// receiver of each chunk it sends, so counting that id gives the flow's chunk count.
			assertEquals(f.getChunksCount(), Collections.frequency(received, f.getSender()));
			assertEquals(f.getChunksCount(), Collections.frequency(sent, f.getReceiver()));
		}
		return new SchedulingCostEstimator(receivers, senders).getCost();
	}

	@Test
	void fifoReceiverSchedulesEveryChunk() {
		// the receivers' order is random: at least receiver 1's 8 chunks, at most all 11 in a row
		int cost = checkAndCost(new Scheduler_FIFO_Receiver(flows()).run());
		assertTrue(cost >= 8 && cost <= 11, "cost " + cost);
	}

	@Test
	void pqsrSchedulesEveryChunk() {
		assertEquals(9, checkAndCost(new Scheduler_PQSR(flows()).run()));
	}
}
