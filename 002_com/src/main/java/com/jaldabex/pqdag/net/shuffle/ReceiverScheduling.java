package com.jaldabex.pqdag.net.shuffle;

import java.io.Serializable;
import java.util.ArrayList;

public class ReceiverScheduling implements Serializable{
    private static final long serialVersionUID = 1L;
    private Integer id;
    private  ArrayList<Integer> receivingPlan;
    private  Integer  currentReceivingOffset;
    public ReceiverScheduling(Integer id) {
        this.id = id;
        this.currentReceivingOffset = -1;
    }

    public ArrayList<Integer> getReceivingPlan() {
        return receivingPlan;
    }


    public boolean hasNextSender(){
        if(currentReceivingOffset < receivingPlan.size() - 1) return true;
        return false;
    }

    public Integer getNextSender(){
        currentReceivingOffset++;
        return receivingPlan.get(currentReceivingOffset);
    }

    public void setReceivingPlan(ArrayList<Integer> receivingPlan) {
        this.receivingPlan = receivingPlan;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
    
}
