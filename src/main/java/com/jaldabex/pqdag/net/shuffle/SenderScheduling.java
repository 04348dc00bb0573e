/*
 * Holds one sender's ordered list of receiver ids and a cursor that walks that list one receiver
 * at a time.
 */
package com.jaldabex.pqdag.net.shuffle;

import java.io.Serializable;
import java.util.ArrayList;

public class SenderScheduling implements Serializable {

    private static final long serialVersionUID = -1722465895642638504L;
    private ArrayList<Integer> sendingPlan;
    private Integer id;
    /**
     * Index of the receiver returned last. The value -1 means none has been returned yet, so the
     * first getNextReceiver call reads index 0.
     */
    private Integer currentSendingOffset;

    public SenderScheduling(Integer id) {
        this.id = id;
        this.currentSendingOffset = -1;
    }

    /**
     * The sending plan must be set before this is called. It returns true while at least one entry
     * lies past the cursor.
     */
    public boolean hasNextReceiver() {
        if (currentSendingOffset < sendingPlan.size() - 1) {
            return true;
        }
        return false;
    }

    /**
     * The cursor advances before the read, so callers should check hasNextReceiver first. Calling
     * past the last entry makes the list lookup throw.
     */
    public Integer getNextReceiver() {
        this.currentSendingOffset += 1;
        return sendingPlan.get(currentSendingOffset);
    }


    public ArrayList<Integer> getSendingPlan() {
        return sendingPlan;
    }

    public void setSendingPlan(ArrayList<Integer> sendingPlan) {
        this.sendingPlan = sendingPlan;
    }


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getCurrentSendingOffset() {
        return currentSendingOffset;
    }

    public void setCurrentSendingOffset(Integer currentSendingOffset) {
        this.currentSendingOffset = currentSendingOffset;
    }
}
