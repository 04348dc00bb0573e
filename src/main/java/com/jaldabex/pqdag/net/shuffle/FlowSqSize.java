/*
 * Serializable, immutable pair of an int sq and a total size, which toString prints as "Sq:<sq>
 * ---> <size> o".
 */
package com.jaldabex.pqdag.net.shuffle;

import java.io.Serializable;

public class FlowSqSize implements Serializable{
    private static final long serialVersionUID = 1L;
    private int sq;
    private int totalSize;
    public FlowSqSize(int sq, int totalSize) {
        this.sq = sq;
        this.totalSize = totalSize;
    }
    public int getSq() {
        return sq;
    }
    public int getTotalSize() {
        return totalSize;
    }
    public String toString(){
        return  "Sq:"+this.sq+" ---> "+this.totalSize+" o";
    }
    
}
