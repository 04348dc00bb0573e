/*
 * Runs the receiver-side FIFO scheduler on four hand-made flows and prints each receiver's
 * receiving plan and each sender's sending plan. It then prints the cost that
 * SchedulingCostEstimator computes from those plans. The scheduler returns a pair whose first
 * element lists sender schedules and whose second lists receiver schedules. The helper methods
 * build fixed plans for three senders and three receivers, and they turn the result lists into
 * maps keyed by id.
 */
package com.jaldabex.pqdag.shuffleScheduler;

import com.jaldabex.pqdag.net.shuffle.Flow;
import com.jaldabex.pqdag.net.shuffle.ReceiverScheduling;
import com.jaldabex.pqdag.net.shuffle.SenderScheduling;
import com.jaldabex.pqdag.structs.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

public class Test_Scheduler_FIFO {

    public static void main(String[] args) {

        Flow flow1 = new Flow(1, 1, 7, 0);
        Flow flow2 = new Flow(1, 2, 1, 0);
        Flow flow3 = new Flow(2, 1, 1, 0);
        Flow flow4 = new Flow(2, 2, 2, 0);

        ArrayList<Flow> flows = new ArrayList<>();
        flows.add(flow1);
        flows.add(flow2);
        flows.add(flow3);
        flows.add(flow4);

        Scheduler_FIFO_Receiver sfr = new Scheduler_FIFO_Receiver(flows);

        // getT holds the sender schedules and getU the receiver schedules, matching the Pair's
        // type order.
        Pair<ArrayList<SenderScheduling>, ArrayList<ReceiverScheduling>> scheduling = sfr.run();

        ArrayList<ReceiverScheduling> receivers = scheduling.getU();
        ArrayList<SenderScheduling> senders = scheduling.getT();
        // The estimator receives id-keyed TreeMaps, so it sees nodes in ascending id order
        // whatever order run returned them in.
        SchedulingCostEstimator schdCostEst = new SchedulingCostEstimator(sortReceiversUsingId(receivers), sortSendersUsingId(senders));

        for (ReceiverScheduling receiver : receivers) {
            System.out.println("R " + receiver.getId() + " " + receiver.getReceivingPlan());
        }

        for (SenderScheduling sender : senders) {
            System.out.println("S " + sender.getId() + " " + sender.getSendingPlan());
        }

        System.out.println("cost: " + schdCostEst.getCost());
    }

    /**
     * Builds receivers 1 to 3, each given a fixed four-entry list of integers as its receiving
     * plan.
     */
    private static ArrayList<ReceiverScheduling> genReceivers() {
        ArrayList<ReceiverScheduling> receivers = new ArrayList<>();

        ReceiverScheduling R1 = new ReceiverScheduling(1);
        Integer[] R1_affectedSenders = {2, 2, 3, 3};
        R1.setReceivingPlan(new ArrayList<>(Arrays.asList(R1_affectedSenders)));
        receivers.add(R1);

        ReceiverScheduling R2 = new ReceiverScheduling(2);
        Integer[] R2_affectedSenders = {3, 1, 1, 1};
        R2.setReceivingPlan(new ArrayList<>(Arrays.asList(R2_affectedSenders)));
        receivers.add(R2);

        ReceiverScheduling R3 = new ReceiverScheduling(3);
        Integer[] R3_affectedSenders = {1, 1, 1, 2};
        R3.setReceivingPlan(new ArrayList<>(Arrays.asList(R3_affectedSenders)));
        receivers.add(R3);

        return receivers;
    }

    /**
     * Builds senders 1 to 3 with fixed plans of six, three and three integers.
     */
    private static ArrayList<SenderScheduling> genSenders() {
        ArrayList<SenderScheduling> senders = new ArrayList<>();

        SenderScheduling S1 = new SenderScheduling(1);
        Integer[] S1_affectedReceivers = {3, 2, 3, 2, 3, 2};
        S1.setSendingPlan(new ArrayList<>(Arrays.asList(S1_affectedReceivers)));
        senders.add(S1);

        SenderScheduling S2 = new SenderScheduling(2);
        Integer[] S2_affectedReceivers = {1, 1, 3};
        S2.setSendingPlan(new ArrayList<>(Arrays.asList(S2_affectedReceivers)));
        senders.add(S2);

        SenderScheduling S3 = new SenderScheduling(3);
        Integer[] S3_affectedReceivers = {2, 1, 1};
        S3.setSendingPlan(new ArrayList<>(Arrays.asList(S3_affectedReceivers)));
        senders.add(S3);

        return senders;
    }

    /**
     * Keys each schedule by its id; if two share an id, the later one in the list replaces the
     * earlier.
     */
    private static TreeMap<Integer, SenderScheduling> sortSendersUsingId(ArrayList<SenderScheduling> senders) {
        TreeMap<Integer, SenderScheduling> sortedSenders = new TreeMap<>();

        for (SenderScheduling sender : senders) {
            sortedSenders.put(sender.getId(), sender);
        }

        return sortedSenders;
    }

    private static TreeMap<Integer, ReceiverScheduling> sortReceiversUsingId(ArrayList<ReceiverScheduling> receivers) {
        TreeMap<Integer, ReceiverScheduling> sortedReceivers = new TreeMap<>();

        for (ReceiverScheduling sender : receivers) {
            sortedReceivers.put(sender.getId(), sender);
        }

        return sortedReceivers;
    }
    
}
