package com.dalnonor.interaction;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.TreeMap;
import java.util.TreeSet;

import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.Pair;

/**
 * The hyperedge class is the implementation of the hyperedge of the pdag
 *
 */


public class HyperEdge implements Comparable {

    /** represents the mappings of the hyperedge as Grdeas ids */
    private ArrayList<GradeasID> mappings;

    private  Integer id = 0;
    /** represents the successors of the hyperedge */
    private ArrayList<HyperEdge> succesors;

    /**represents the predecessor of the hyperedge */
    private HyperEdge predecessor = null;

    /**
     * Shared by every instance; each constructor call takes the next value.
     */
    static int lastId = 0 ;


    private Integer sg = 0;


    /** ids of the receivers this hyperedge was already serialized for */
    private BitSet bitSet = new BitSet();
    public HyperEdge() {
        super();
        mappings = new ArrayList<GradeasID>();
        this.setSuccesors(new ArrayList<HyperEdge>());
        this.setId(generateNewID());
    }

    private boolean isSerialized = false;


    public boolean isSerialized() {
        return isSerialized;
    }

    public void setSerialized(boolean serialized) {
        isSerialized = serialized;
    }

    /**
     * 16 bytes hold the length, id, sg and count ints, then come the grades and 1 marker byte. An
     * inline predecessor adds its full size; a predecessor sent by id adds 4. With no grades: 17
     * bytes, or 21 with a predecessor by id.
     */
    public int getHyperEdgeSize(int recID){
        int netSize = 16 + this.mappings.stream().mapToInt(grades->grades.getGradeasSize()).sum() + 1;
        // This test must agree with the one in serialize. Otherwise the buffer size and the bytes
        // written differ.
        netSize += (this.predecessor != null && !( this.predecessor.isSerialized() && this.bitSet.get(recID))?this.predecessor.getHyperEdgeSize(recID):this.predecessor == null ? 0: 4);

        return netSize;
    }

    /**
     * The predecessor goes by id only when it was serialized for any receiver and this hyperedge
     * was already serialized for recID. Otherwise it is written inline, and the recursive call
     * marks it as well.
     */
    public byte[] serialize(int recID){
        int byteSize = getHyperEdgeSize(recID);
        // The default big-endian order matches the ByteBuffer reads in Deserializer.
        ByteBuffer buffer = ByteBuffer.allocate(byteSize);

        buffer.putInt(byteSize);
        buffer.putInt(id);
        buffer.putInt(sg);
        buffer.putInt(this.mappings.size());
        for(GradeasID gradeasID : this.mappings){
            buffer.put(gradeasID.serialize());
        }

        if (predecessor == null) {
            buffer.put((byte) 0); // Indicate no predecessor

        }else{
            if(!predecessor.isSerialized() || !this.bitSet.get(recID)){
                buffer.put((byte) 1);
                buffer.put(this.predecessor.serialize(recID));
            }else{
                buffer.put((byte) -1); // Indicate predecessor is already serialized
                buffer.putInt(this.predecessor.getId());
            }
        }
        // The flags are set only after writing, so the size taken above used the state from before
        // this call.
        isSerialized = true;
        this.bitSet.set(recID);
        return buffer.array();
    }


    public HyperEdge(ArrayList<GradeasID> g,ArrayList<HyperEdge> succ) {
        super();
        this.mappings = g;
        this.setSuccesors(succ);
        this.setId(generateNewID());
    }


    /**
     * Returns the value before the increment, so the first id is 0.
     */
    private static Integer generateNewID(){
        lastId++;
        return (new Integer(lastId-1));
    }

    public void addMapping(GradeasID value) {
        this.mappings.add(value);
    }

    public void addSuccessor(HyperEdge h){
        this.succesors.add(h);
    }

    @Override
    public HyperEdge clone() {
        // Only the mappings list is copied. The copy has a new id and no predecessor or
        // successors.
        HyperEdge newHyperEdge = new HyperEdge();
        newHyperEdge.mappings = (ArrayList<GradeasID>) this.mappings.clone();
        return newHyperEdge;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        HyperEdge other = (HyperEdge) obj;
        if (mappings == null) {
            if (other.mappings != null)
                return false;
        } else if (!mappings.equals(other.mappings))
            return false;
        return true;
    }

    @Override
    public String toString() {
        if(predecessor != null && !succesors.isEmpty())
            return new StringBuilder().append("\n[predecessor =").append(predecessor).append(", mappings=").append(mappings).append(", succesors=").append(succesors)
                    .append("]").toString();
        else{
            return new StringBuilder().append("  mappings=").append(mappings).append("]")
                    .append(" -> ")
                    .append(predecessor != null ? predecessor.toString() : "null").toString();

        }
    }

    /**
     * Prints the predecessors of this HyperEdge with certain positions and levels.
     *
     * @param positionsToPrint A map where the key is the level and the value is a TreeSet of positions to print at that level.
     * @param nblevels The number of levels to consider.
     * @return A string representation of the mappings at the specified positions and levels.
     */
    public String PrintPred(TreeMap<Integer, TreeSet<Integer>> positionsToPrint, int nblevels) {
        String output = "";
        HyperEdge he = this;

        // Loop through each level
        for (int i = nblevels - 1; i >= 0; i--) {
            // Check if the current level has positions to print
            if (positionsToPrint.containsKey(i)) {
                // For each position in the set of positions to print at this level
                for (Integer x : positionsToPrint.get(i)) {
                    // Add the mapping at the current position to the output string
                    output = he.mappings.get(x) + "|" + output;
                }
            }
            // Move to the predecessor hyperedge for the next level
            he = he.predecessor;
        }
        return output;
    }



    public ArrayList<GradeasID> getMappings() {
        return mappings;
    }


    public void setMappings(ArrayList<GradeasID> mappings) {
        this.mappings = mappings;
    }


    public HyperEdge getPredecessor() {
        return predecessor;
    }


    public void setPredecessor(HyperEdge predecessor) {
        this.predecessor = predecessor;
    }


    public ArrayList<HyperEdge> getSuccesors() {
        return succesors;
    }


    public void setSuccesors(ArrayList<HyperEdge> succesors) {
        this.succesors = succesors;
    }

    /**
     * Walks nbLevels-1-getT() predecessors, then returns mapping getU(). Returns null when the
     * chain is shorter.
     */
    public GradeasID getValue(String level, Pair<Integer, Integer> neededlevel, Integer nbLevels) {
        HyperEdge tmpEdge = this;
        for(int i = nbLevels-1 ; i > neededlevel.getT() ; i--){
            if(tmpEdge != null)
                tmpEdge = tmpEdge.getPredecessor();
        }
        if(tmpEdge != null)
            return tmpEdge.getMappings().get(neededlevel.getU());

        return null;
    }

    public Integer getId() {
        return id;
    }


    public void setId(Integer id) {
        this.id = id;
    }


    /**
     * Throws ClassCastException for anything that is not a HyperEdge.
     */
    @Override
    public int compareTo(Object o) {
        return id.compareTo(((HyperEdge) o).id);
    }


    public Integer getSg() {
        return sg;
    }


    public void setSg(Integer sg) {
        this.sg = sg;
    }

}
