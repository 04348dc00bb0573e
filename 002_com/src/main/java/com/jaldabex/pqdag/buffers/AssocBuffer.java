package com.jaldabex.pqdag.buffers;

import com.jaldabex.pqdag.structs.CompKeySgGd;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class AssocBuffer {
	public static int maxHyperEdge;
	private int hyperEdgesNbr; // the number of hyper edges in the buffer
	private int recId;
	private Map<Integer, Map<CompKeySgGd, List<HyperEdge>>> hyperEdges;
	private int remainBytesToFormDiskChunk;
	private FileOutputStream fileStream;
	private FileChannel writer; // the file writer
	private Pair<Integer, List<Integer>> diskChunksInfos;
	private int chunkEcrit;
	private boolean isDebChunk;

	public AssocBuffer(int size) {
		throw new Error("Unresolved compilation problems: \n\tASSBFR_SIZE cannot be resolved or is not a field\n\tThe method getGradeasSize() is undefined for the type GradeasID\n\tThe method getHyperEdgeSize(int) is undefined for the type HyperEdge\n\tThe method getGradeasSize() is undefined for the type GradeasID\n\tThe method getSize() is undefined for the type HyperEdge\n\tThe method serialize(int, ByteBuffer) is undefined for the type HyperEdge\n\tThe method serialize(ByteBuffer) is undefined for the type GradeasID\n");
	}
	
	public void add(Integer sg, Integer level, GradeasID head, HyperEdge edge) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void serializeBufferContent() {
		throw new Error("Unresolved compilation problems: \n\tThe method getGradeasSize() is undefined for the type GradeasID\n\tThe method getHyperEdgeSize(int) is undefined for the type HyperEdge\n\tThe method getGradeasSize() is undefined for the type GradeasID\n\tThe method getSize() is undefined for the type HyperEdge\n\tThe method serialize(int, ByteBuffer) is undefined for the type HyperEdge\n");
	}
	
	public void ToDisk(ByteArrayOutputStream stream, boolean isLast) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public int getHyperEdgesNbr() {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public Pair<Integer, List<Integer>> getDiskChunksInfos() { 
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public Map<Integer, Map<CompKeySgGd, List<HyperEdge>>> getHEdges() {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void initWriter() {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void releaseRessources() {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void hundleChunkChrunk(ByteArrayOutputStream stream) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void setChunkFin() {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	
	private void serialiseChunkPart(int chunk, Optional<GradeasID> head, ByteArrayOutputStream stream, int... indexes) {
		throw new Error("Unresolved compilation problem: \n\tThe method serialize(ByteBuffer) is undefined for the type GradeasID\n");
	}
}
