package com.jaldabex.pqdag.net.shuffle;

import com.jaldabex.pqdag.structs.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * run here returns two empty plans, so no transfer is scheduled.
 */
public class Scheduler{
    protected List<Flow> flows;

    public Scheduler(List<Flow> flows){
        // The list is kept, not copied.
        this.flows = flows;
    }

    /** the senders' and receivers' plans; a scheduler without a strategy plans no transfer */
    public Pair<? extends List<SenderScheduling>, ? extends List<ReceiverScheduling>> run() {
        return new Pair<>(new ArrayList<SenderScheduling>(), new ArrayList<ReceiverScheduling>());
    }
    
}
