package com.jaldabex.pqdag.structs;

import com.jaldabex.pqdag.net.core.PqdagWorker;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A node of a result chain: it holds the mappings of one level and links to the edge of the level
 * before it. Edges sort by id, but equality looks only at the mappings.
 */
public class HyperEdge implements Comparable{
	
private Integer id;
private boolean isSerialized = false;
public void setIsCompted(boolean isCompted) {
	this.isCompted = isCompted;
}
public boolean isCompted() {
	return isCompted;
}
private int size;
private HyperEdge predecessor = null;
private ArrayList<GradeasID> mappings;
private ArrayList<HyperEdge> succesors;
static int lastId = 0;
private Integer sg = 0;
private BitSet bitSet = new BitSet();
private BitSet comptedBitSet = new BitSet();
private boolean isCompted = false;
public HyperEdge() {
	this.mappings = new ArrayList<GradeasID>();
	setSuccesors(new ArrayList<HyperEdge>());
	setId(generateNewID());
}
/**
 * Getters and setters
 */
public int getSize() {
	return this.size;
}

public boolean isSerialized() {
	return isSerialized;
}
public void setSerialized(boolean isSerialized) {
	this.isSerialized = isSerialized;
}

/**
 * Returns the serialized size of this hyper edge and its predecessors,
 * and marks it as computed for the given target.
 * The successors are not counted here.
 * @param targetId
 */
public int getHyperEdgeSize(int targetId) {
	int sum = 0;
	//marker byte + size, id, sg, mappings byte count and mappings count + the mappings themselves
	sum =  (20 + (mappings.stream().mapToInt(grades->grades.getGradeasSize()).sum())) + 1;
	//predecessor flag, plus the predecessor itself if there is one
	if(predecessor != null) {
		// This recursion also marks each predecessor as computed for targetId.
		sum += 1 + predecessor.getHyperEdgeSize(targetId);
	} else if(predecessor == null) {
		sum++;
	}
	isCompted = true;
	comptedBitSet.set(targetId);
	size = sum;
	return sum;
}

/**
 * Serialize this HyperEdge and its predecessors
 * @param targetId - the target id of the destination.
 */
public void serialize(int targetId, ByteBuffer buffer) {
	buffer.put((byte) 1);
	// The size written covers this edge and its whole predecessor chain. Calling getHyperEdgeSize
	// here also sets isCompted and the target bit in comptedBitSet.
	buffer.putInt(getHyperEdgeSize(targetId));
	buffer.putInt(id);
	buffer.putInt(sg);
	buffer.putInt(mappings.stream().mapToInt(v-> v.getGradeasSize()).sum());
	buffer.putInt(mappings.size());
	for(GradeasID gradeasID : mappings) {
		gradeasID.serialize(buffer);
	}
	//has predecessor ?
	if(predecessor != null) {
		buffer.put((byte)1);
		// The predecessor is nested inline after its flag byte, so the buffer must have room for
		// the full chain size.
		predecessor.serialize(targetId, buffer);
	} else if(predecessor == null) {
		buffer.put((byte)0);
	}
	this.isSerialized = true;
	// Records that this edge has been sent to targetId.
	bitSet.set(targetId);
}

/**
 * Constructor
 * @param mappings
 * @param successors
 */
public HyperEdge(ArrayList<GradeasID> mappings, ArrayList<HyperEdge> successors) {
	this.mappings = mappings;
	this.setSuccesors(successors);
	setId(generateNewID());
}

/**
 * Generates new ID, with the worker id in the upper byte
 * @return newID
 */
private static Integer generateNewID() {
	// The worker id fills the top byte and the counter fills the low 24 bits. For example, worker
	// 2 with lastId 5 gives 0x02000005. Ids stay distinct per worker only while lastId is below
	// 2^24.
	int workerId = PqdagWorker.id << 24;	
	int newId = lastId | workerId;
	lastId ++;
	return new Integer(newId);
}

// Add an element to the mapping
public void addMapping(GradeasID value){
	mappings.add(value);
}

public void addSuccessor(HyperEdge h) {
	succesors.add(h);
}


 // Clone this Hyperedge
@Override
public HyperEdge clone(){		
// The copy gets a fresh id and an empty successor list, and keeps no predecessor or sg. Its
// mapping elements are shared with this edge.
HyperEdge newHyperEdge = new HyperEdge();
		newHyperEdge.mappings= (ArrayList<GradeasID>) mappings.clone();		
		return newHyperEdge;
	}
	

public byte[] getBinaryPresentation(){
	return null;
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
	if(predecessor==null || succesors.isEmpty() )
		return new StringBuilder()
				.append("  mappings=").append(mappings)
				.append("]").toString();
	
	return new StringBuilder()
			.append("\n[predecessor =")
			.append(predecessor).append(", mappings=")
			.append(mappings).append(", succesors=")
			.append(succesors).append("]").toString();
}


/** used when we want to identify multiple poitions for each level
 */
public void PrintPred(TreeMap<Integer,TreeMap<Integer,Integer>> positionsToPrint,int nblevels, OutputString output){
	// Walks up one predecessor per level, starting at level nblevels-1. The chain must reach every
	// level that positionsToPrint names. Each entry maps a mapping index to an output column.
	HyperEdge he=this;
	
	for(int i=nblevels-1;i>=0;i--){
		if(positionsToPrint.containsKey(i)){
			for(Map.Entry<Integer, Integer> x:positionsToPrint.get(i).entrySet()){								
				output.addMapping(he.mappings.get(x.getKey()).toString(),x.getValue());
		}
		}
		he=he.predecessor;		
	}

}

public String PrintPred(TreeMap<Integer,TreeSet<Integer>> positionsToPrint,int nblevels){
	String output="";
	HyperEdge he=this;
	
	for(int i=nblevels-1;i>=0;i--){
		if(positionsToPrint.containsKey(i)){
			for(Integer x:positionsToPrint.get(i)){								
				// Each value is prepended, so lower levels come first. Level 0 {0} and level 1 {2}
				// give "m0|m2|".
				output=he.mappings.get(x)+"|"+output;
		}
		}
		he=he.predecessor;		
	}
	return output;
}

public ArrayList<GradeasID> getMappings() {
	return mappings;
}

/**
 * This edge's sg comes first and the root's comes last.
 */
public ArrayList<Integer> getFragments() {
	ArrayList<Integer> fgs = new ArrayList<Integer>();
	fgs.add(sg);
	if(predecessor != null) {
		fgs.addAll(predecessor.getFragments());
	}
	return fgs;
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

/** get the value of the identified slot that is at the required position
 * we move from bottom to top
 * @param var
 * @param neededlevel
 * @return
 */
public GradeasID getValue(String var,Pair<Integer, Integer> neededlevel, Integer nbLevels) {
	HyperEdge tmpEdge = this;
	// Steps up nbLevels - level times. With nbLevels 3 and level 1, that is two steps. Returns
	// null if the chain ends before the level is reached.
	for(int i=nbLevels;i>neededlevel.getT();i--){
		if(tmpEdge!=null) {
			tmpEdge=tmpEdge.getPredecessor();	
		}
	}
	if(tmpEdge != null) {
		return tmpEdge.getMappings().get(neededlevel.getU());		
	}
	return null;
}
public Integer getId() {
	return id;
}
public void setId(Integer id) {
	this.id = id;
}
@Override
public int compareTo(Object o) {
	return this.id.compareTo(((HyperEdge)o).id);
}
public Integer getSg() {
	return sg;
}
public void setSg(Integer sg) {
	this.sg = sg;
}
}
