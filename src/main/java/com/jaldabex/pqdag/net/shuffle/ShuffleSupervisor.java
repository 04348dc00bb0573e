package com.jaldabex.pqdag.net.shuffle;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.net.ack.AckReceiver;
import com.jaldabex.pqdag.net.commands.CmdSender;
import com.jaldabex.pqdag.net.commands.StartReceivingCmd;
import com.jaldabex.pqdag.net.commands.StartSendingCmd;
import com.jaldabex.pqdag.net.core.PqdagMaster;
import com.jaldabex.pqdag.structs.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs on the master to coordinate one shuffle. Each worker reports its outgoing flows through
 * putShuffleInfo; start waits until every active worker has reported, builds sender and receiver
 * schedules, attaches chunk sizes to the receiving plans and dispatches them. Receiving plans go
 * out first and their acknowledgements are awaited before sending plans, so receivers are bound
 * before senders connect. State is reset at the end for the next shuffle.
 */
public class ShuffleSupervisor {
    private PqdagMaster master;
    private List<Flow> flows = new ArrayList<>();
    private AtomicInteger allShuffleInfosReceiver = new AtomicInteger(0);
    private int receiverNumber = 0;

    public ShuffleSupervisor(PqdagMaster master) {
        this.master = master;
    }

    /**
     * Adds one Flow per receiver in the report and counts the report once, whatever the number of
     * flows.
     */
    public void putShuffleInfo(Map<Integer, Pair<Integer, List<Integer>>> shuffleSendingInfo, int senderId) {
        shuffleSendingInfo.forEach((receId, chunksNumber) -> flows.add(new Flow(
                senderId,
                receId,
                chunksNumber.getT(),
                chunksNumber.getU())));
        allShuffleInfosReceiver.incrementAndGet();
    }

    public void start() {
        // Spins without sleeping until one report per active worker has arrived.
        while (allShuffleInfosReceiver.get() < master.getActiveWorkers().size()) {}
        System.out.println("### Receiving all flows ####");

        // Build the sending plan, each receiver will know each sender have to send;
        Pair<List<SenderScheduling>, List<ReceiverScheduling>> pair = new Scheduler_PQR(flows).run();
        List<ReceiverScheduling> recSched = pair.getU();
        recSched.forEach(rec -> {
            // For each plan position, appends the chunk size of the first flow matching that
            // sender and this receiver, so sizes line up with the positions ShuffleReceiver uses
            // as cnxId.
            for (int i = 0; i < rec.getReceivingPlan().size(); i++) {
                for (Flow flow : flows)
                    if (flow.getSender().equals(rec.getReceivingPlan().get(i))
                            && flow.getReceiver().equals(rec.getId())) {
                        rec.addChunkSize(flow.getChunkSize());
                        break;
                    }
            }
        });
        // Send reception plans
        pair.getU().forEach(rec -> CmdSender.send(
                new StartReceivingCmd(rec),
                Configuration.WORKERS_ADDR.get(rec.getId() - 1)));
        //wait for a set of ack Receivers
        AckReceiver.receive(pair.getU().size());
        // Send sending plans
        pair.getT().forEach(send -> CmdSender.send(new StartSendingCmd(send), Configuration.WORKERS_ADDR.get(send.getId() - 1)));
        // Waits for each receiver's second acknowledgement, sent after deserializing, and for each
        // sender's acknowledgement after sending.
        AckReceiver.receive(pair.getU().size() + pair.getT().size());
        flows.clear();
        allShuffleInfosReceiver.set(0);
    }

    public int getReceiverNumber() {
        return receiverNumber;
    }

}
