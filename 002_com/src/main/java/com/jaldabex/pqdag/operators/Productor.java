package com.jaldabex.pqdag.operators;

import com.jaldabex.pqdag.buffers.NetBuffer;
import com.jaldabex.pqdag.structs.CompKeyWorkerSq;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class Productor{
	private NetBuffer netBuffer;
	private Map<CompKeyWorkerSq, Pair<Boolean, Boolean> > serialisationStatus;
	private Map<Integer, Pair<FileInputStream, FileChannel> > readers;
	int i = 0;
	
	public Productor(NetBuffer netBuffer){
		this.netBuffer = netBuffer;
		this.serialisationStatus = new HashMap<>();
		this.readers = new HashMap<>();
	}
	
	public byte[] productChunk(int id){
		throw new Error("Unresolved compilation problems: \n\tThe method getSqHeSizes() is undefined for the type NetBuffer\n\tThe method getSqHeNbr() is undefined for the type NetBuffer\n\tThe method getHEdges() is undefined for the type NetBuffer\n\tThe method getGradeasSize() is undefined for the type GradeasID\n\tThe method getSize() is undefined for the type HyperEdge\n\tThe method serialize(int, ByteBuffer) is undefined for the type HyperEdge\n\tThe method getHEdges() is undefined for the type NetBuffer\n\tThe method getHEdges() is undefined for the type NetBuffer\n\tThe method getHEdges() is undefined for the type NetBuffer\n");
	}
	
	public byte[] productChunkFromDisk(int id){
		FileChannel sqLoader = null;
		try {
			//Open a byte array output stream
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			if (this.readers.get(id) == null) {
				File file = new File(String.valueOf(id) + ".txt");
				// no need of load anything cause this query results doesn't exist
				if (!file.exists()) {
					return null;
				}
				FileInputStream in = new FileInputStream(file);
				this.readers.put(id, new Pair<>(in, in.getChannel()));
			}
			
			
			sqLoader = this.readers.get(id).getU();
			// check if the file has been read completely
			if(sqLoader.position() >= sqLoader.size()) {
				return null;
			}
			
			// Read the first int that corresponds to the size 
			ByteBuffer bufferHeader = ByteBuffer.allocateDirect(Integer.BYTES);
			sqLoader.read(bufferHeader);
			int firstRead = ((ByteBuffer) bufferHeader.flip()).getInt();
			
			ByteBuffer buffChunk = ByteBuffer.allocate(firstRead);
			sqLoader.read(buffChunk);
			
			//Write as an output stream
			out.write((byte[]) buffChunk.flip().array());
			
			byte[] byteArray = out.toByteArray();
			
			return byteArray;
		} catch (IOException e) {
			
			e.printStackTrace();
			if (sqLoader != null) {
				try {
					System.out.println("File Size:"+sqLoader.size());
					System.out.println("Reader position:"+sqLoader.position());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}
	}
	

	
	private void serialiseChunkPart(int id, Optional<GradeasID> gradeas, ByteArrayOutputStream out, int... infos) {
		throw new Error("Unresolved compilation problem: \n\tThe method serialize(ByteBuffer) is undefined for the type GradeasID\n");
	}
	
	public static void main(String[] arg) {
		List<Integer> ints = new ArrayList<>(Arrays.asList(1,2));
		Iterator<Integer> intIt = ints.iterator();
		while(intIt.hasNext()) {
			intIt.remove();
		}
	}
}
