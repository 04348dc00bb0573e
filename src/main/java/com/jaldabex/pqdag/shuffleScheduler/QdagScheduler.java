/*
 * Plans flows for a shuffle by grouping the inherited flows by chunk count, largest first, and by
 * tracking a timeline for each side. For senders and for receivers, a timeline maps a position to
 * the set of ids whose work ends there. extractWeights must run first: it seeds position 0 with
 * every sender and receiver. addFlow then moves one sender and one receiver from their current
 * position forward by the flow's chunk count.
 */
package com.jaldabex.pqdag.shuffleScheduler;

import com.jaldabex.pqdag.net.shuffle.Flow;
import com.jaldabex.pqdag.net.shuffle.Scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class QdagScheduler extends Scheduler {
    /**
     * Position -> sender ids whose queued chunks end at that position; receiversEnds does the same
     * for receivers.
     */
    TreeMap<Integer, TreeSet<Integer>> sendersEnds;
    TreeMap<Integer, TreeSet<Integer>> receiversEnds;
    /**
     * <chunks: list(flows)>
     * order flows by chunks.size in descending order
     * */
    TreeMap<Integer, ArrayList<Flow>> flowsWeight;


    public QdagScheduler(ArrayList<Flow> flows) {
        super(flows);
        this.flowsWeight = new TreeMap<>(Collections.reverseOrder());
        this.sendersEnds = new TreeMap<>();
        this.receiversEnds = new TreeMap<>();
    }

    /**
     * Each call appends every flow again to its chunk-count group, while the id sets at position 0
     * absorb repeats.
     */
    void extractWeights() {
        this.sendersEnds.put(0, new TreeSet<>());
        this.receiversEnds.put(0, new TreeSet<>());
        for (Flow flow : this.flows) {
            if (!this.flowsWeight.containsKey(flow.getChunksCount())) {
                ArrayList<Flow> flowsArry = new ArrayList<>();
                this.flowsWeight.put(flow.getChunksCount(), flowsArry);
            }
            this.flowsWeight.get(flow.getChunksCount()).add(flow);
            this.sendersEnds.get(0).add(flow.getSender());
            this.receiversEnds.get(0).add(flow.getReceiver());
        }


    }

    Flow getNextFlow() {
        for (Map.Entry entry : this.flowsWeight.entrySet()) {

        }

        return null;
    }

    /**
     * The entry for currentPosition must exist in both maps, or get returns null and the remove
     * throws. Example: sender 1 at position 0 with 3 chunks leaves position 0 (dropped once empty)
     * and joins the set at position 3; the receiver moves the same way.
     */
    void addFlow(Integer sender, Integer receiver, Integer chunckCount, Integer currentPosition){
        //sender line
        this.sendersEnds.get(currentPosition).remove(sender); //remove the sender from senderEnds at currentPosition
        //delete "position" when no sender at this position
        if(this.sendersEnds.get(currentPosition).isEmpty()){
            this.sendersEnds.remove(currentPosition);
        }
        //add sender to position +chunkCount
        if(!this.sendersEnds.containsKey(currentPosition+chunckCount)){
            this.sendersEnds.put(currentPosition+chunckCount, new TreeSet<>());
        }
        this.sendersEnds.get(currentPosition+chunckCount).add(sender);
        //receiver line
        this.receiversEnds.get(currentPosition).remove(receiver); //remove the receiver from receiversEnds at currentPosition
        //delete "position" when no receiver at this position
        if(this.receiversEnds.get(currentPosition).isEmpty()){
            this.receiversEnds.remove(currentPosition);
        }
        //add receiver to position +chunkCount
        if(!this.receiversEnds.containsKey(currentPosition+chunckCount)){
            this.receiversEnds.put(currentPosition+chunckCount, new TreeSet<>());
        }
        this.receiversEnds.get(currentPosition+chunckCount).add(receiver);

    }

    public static void main(String[] args) {
        Flow flow1 = new Flow(1, 2, 3, 0);
        Flow flow2 = new Flow(1, 3, 3, 0);
        Flow flow3 = new Flow(2, 1, 2, 0);
        Flow flow4 = new Flow(2, 3, 1, 0);
        Flow flow5 = new Flow(3, 1, 2, 0);
        Flow flow6 = new Flow(3, 2, 1, 0);

        ArrayList<Flow> flows = new ArrayList<>();
        flows.add(flow1);
        flows.add(flow2);
        flows.add(flow3);
        flows.add(flow4);
        flows.add(flow5);
        flows.add(flow6);


        QdagScheduler qs = new QdagScheduler(flows);

        // Seeds position 0 before printing, so the printed map holds a single position-0 entry.
        qs.extractWeights();

        System.out.println("Hello ...  " + qs.sendersEnds);
    }

}
