/*
 * Estimates the cost of a schedule by simulating it in discrete steps and returning how many steps
 * pass until every receiver has finished its plan. ExecutionState holds each receiver's current
 * sender, the senders' pending receivers and the set of conflicted senders. In each step,
 * processStep serves flows and updateStep then advances the receivers that were served. Progress
 * is printed to standard output.
 */
package com.jaldabex.pqdag.shuffleScheduler;

import com.jaldabex.pqdag.net.shuffle.ReceiverScheduling;
import com.jaldabex.pqdag.net.shuffle.SenderScheduling;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class SchedulingCostEstimator {

    private TreeMap<Integer, ReceiverScheduling> receivers;
    private TreeMap<Integer, SenderScheduling> senders;
    private TreeSet<Integer> finishedReceivers;
    /**
     * Counts simulated steps and is the value getCost returns.
     */
    int stepCount = 0;

    public SchedulingCostEstimator(TreeMap<Integer, ReceiverScheduling> receivers, TreeMap<Integer, SenderScheduling> senders) {
        this.receivers = receivers;
        this.senders = senders;
        finishedReceivers = new TreeSet<>();
    }

    public Integer getCost() {
        ExecutionState exStat = getFirstStat();
        // Receivers are marked finished only in updateStep, so the loop ends once each receiver
        // has been served to the end of its plan.
        while (finishedReceivers.size() < receivers.size()) {
            stepCount++;
            processStep(exStat);
            updateStep(exStat);
        }
        return stepCount;
    }

    private void updateStep(ExecutionState exState) {
        // A sender with a single pending receiver no longer competes, so it leaves the conflict
        // set and its remaining flow is served freely from the next step on.
        for (Iterator<Integer> it = exState.sendersWthConflit.iterator(); it.hasNext(); ) {
            Integer sender = it.next();
            if (exState.sendingPlans.get(sender).size() == 1)
                it.remove();
        }
        // Only receivers served in this step advance; the others keep their current sender and try
        // again in the next step.
        for (Integer receiver : exState.receiverProcessed) {
            if (receivers.get(receiver).hasNextSender()) {
                Integer nextSender = receivers.get(receiver).getNextSender();
                exState.add(receiver, nextSender);
            } else {
                exState.receivingPlans.remove(receiver);
                finishedReceivers.add(receiver);
                System.out.println(" receiver "+ receiver +" Finished at "+stepCount);
            }
        }
        exState.receiverProcessed.clear();
    }

    /**
     * Seeds the state with each receiver's first sender from its receiving plan.
     */
    ExecutionState getFirstStat() {
        ExecutionState exState = new ExecutionState();
        for (Map.Entry<Integer, ReceiverScheduling> receiver : receivers.entrySet()) {
            exState.add(receiver.getKey(), receiver.getValue().getNextSender());
        }
        return exState;
    }

    public void processStep(ExecutionState exStat) {
        // For each conflicted sender, the receiver named next in its sending plan is the only one
        // it may serve in this step.
        TreeMap<Integer, Integer> selectedFlows = getSelectedReceivers(exStat.sendersWthConflit);

        // A flow whose sender is outside the conflict set is always served. A conflicted sender
        // serves only its selected receiver, which is then dropped from that sender's pending set.
        for (Map.Entry<Integer, Integer> flow : exStat.receivingPlans.entrySet()) {
            if (!exStat.sendersWthConflit.contains(flow.getValue())) {
                System.out.println(flow.getKey()+" "+flow.getValue());
                exStat.processFlow(flow.getValue(), flow.getKey());
                exStat.receiverProcessed.add(flow.getKey());
            }
            if (exStat.sendersWthConflit.contains(flow.getValue()) &&  flow.getKey().equals(selectedFlows.get(flow.getValue()))) {
                System.out.println(flow.getKey()+" "+flow.getValue());
                exStat.processFlow(flow.getValue(), flow.getKey());
                exStat.receiverProcessed.add(flow.getKey());
                exStat.sendingPlans.get(flow.getValue()).remove(flow.getKey());
            }
        }
        System.out.println("--");
    }

    private TreeMap<Integer, Integer> getSelectedReceivers(TreeSet<Integer> sendersWthConflit) {
        TreeMap<Integer, Integer> SelectedFlows = new TreeMap<>();

        for (Integer sender : sendersWthConflit) {
            SelectedFlows.put(sender, senders.get(sender).getNextReceiver());
        }
        return SelectedFlows;
    }

    public TreeMap<Integer, ReceiverScheduling> getReceivers() {
        return receivers;
    }

    public void setReceivers(TreeMap<Integer, ReceiverScheduling> receivers) {
        this.receivers = receivers;
    }

    public TreeMap<Integer, SenderScheduling> getSenders() {
        return senders;
    }

    public void setSenders(TreeMap<Integer, SenderScheduling> senders) {
        this.senders = senders;
    }

}
