package com.jaldabex.pqdag.net.shuffle;

import java.util.List;

public class Scheduler{
    protected List<Flow> flows;

    public Scheduler(List<Flow> flows){
        this.flows = flows;
    }
    
}
