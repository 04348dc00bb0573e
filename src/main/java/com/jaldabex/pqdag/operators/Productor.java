/*
 * Turns the hyperedges held in a NetBuffer into byte chunks for one recipient id, and also replays
 * length-prefixed chunks stored on disk. productChunk writes a sequence header, then a header for
 * each subgroup followed by that subgroup's edges. It removes each edge from the buffer once
 * written, so repeated calls drain it. A chunk ends as soon as its size reaches
 * Configuration.DATA_SIZE, and serialisationStatus lets the next call resume without repeating
 * headers already written.
 */
package com.jaldabex.pqdag.operators;

import com.jaldabex.pqdag.buffers.NetBuffer;
import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.structs.CompKeySgGd;
import com.jaldabex.pqdag.structs.CompKeyWorkerSq;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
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
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Collectors;

public class Productor {

	/**
	 * Per worker/sequence key, T says the sequence header has been written and U says the current
	 * subgroup's header has; (false,false) means the group starts over with its header.
	 */
	private Map<CompKeyWorkerSq, Pair<Boolean, Boolean>> serialisationStatus;
	/**
	 * One open stream and channel per disk id, kept so that each call continues where the last
	 * read stopped.
	 */
	private Map<Integer, Pair<FileInputStream, FileChannel>> readers;
	int i = 0;
	private NetBuffer netBuffer;

	public Productor(NetBuffer netBuffer) {
		this.netBuffer = netBuffer;
		this.serialisationStatus = new HashMap<>();
		this.readers = new HashMap<>();
	}

	public byte[] productChunk(int recId) {
		Map<CompKeyWorkerSq, Integer> sqHeSizes = this.netBuffer.getSqHeSizes();
		Map<CompKeyWorkerSq, Integer> sqHeNbr = this.netBuffer.getSqHeNbr();
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		Iterator<Entry<CompKeyWorkerSq, Map<CompKeySgGd, List<HyperEdge>>>> groupIterator;
		Iterator<Entry<CompKeySgGd, List<HyperEdge>>> subGroupIterator;
		Iterator<HyperEdge> hEdgesIterator;
		try {
			groupIterator = this.netBuffer.getHEdges().entrySet().stream()
					.filter(entry -> entry.getKey().getRecId() == recId).collect(Collectors.toList()).iterator();
			while (groupIterator.hasNext()) {
				Entry<CompKeyWorkerSq, Map<CompKeySgGd, List<HyperEdge>>> group = groupIterator.next();
				CompKeyWorkerSq wkSq = group.getKey();
				Map<CompKeySgGd, List<HyperEdge>> edges = group.getValue();
				// Verify if the header of this sequence is setted. Set it otherwise.
				if (serialisationStatus.get(wkSq) == null || !serialisationStatus.get(wkSq).getT()) {
					// The 16 bytes hold four ints: the sequence number, this key's values from
					// getSqHeSizes and getSqHeNbr, and the number of subgroups.
					serialiseChunkPart(16, Optional.empty(), outStream, wkSq.getSqNumber(),
							sqHeSizes.get(wkSq), sqHeNbr.get(wkSq), edges.size());
					serialisationStatus.put(wkSq, new Pair<>(true, false));
					// The size check comes after the write, so a chunk can pass DATA_SIZE by one
					// header or edge; e.g. with DATA_SIZE 1000 and 990 bytes written, a 40-byte
					// edge gives a 1030-byte chunk.
					if (outStream.size() >= Configuration.DATA_SIZE)
						return outStream.toByteArray();
				}
				subGroupIterator = edges.entrySet().iterator();
				while (subGroupIterator.hasNext()) {
					Entry<CompKeySgGd, List<HyperEdge>> subGroup = subGroupIterator.next();
					CompKeySgGd sgGd = subGroup.getKey();
					List<HyperEdge> hEdges = subGroup.getValue();
					// Verify if the header of this subgroup is setted. Set it otherwise.
					if (serialisationStatus.get(wkSq) == null || !serialisationStatus.get(wkSq).getU()) {
						// Two ints (edge count, subgroup id) take 8 bytes, followed by the
						// GradeasID's own bytes.
						serialiseChunkPart(8 + sgGd.getGradeasID().getGradeasSize(),
								Optional.of(sgGd.getGradeasID()), outStream, hEdges.size(), sgGd.getSgId());
						serialisationStatus.put(wkSq, new Pair<>(true, true));
						if (outStream.size() >= Configuration.DATA_SIZE)
							return outStream.toByteArray();
					}
					hEdgesIterator = subGroup.getValue().iterator();
					while (hEdgesIterator.hasNext()) {
						HyperEdge he = hEdgesIterator.next();
						ByteBuffer bufferHe = ByteBuffer.allocate(he.getSize());
						he.serialize(wkSq.getRecId(), bufferHe);
						outStream.write(bufferHe.array());
						// Removing the written edge is what lets the next call resume from the
						// following one.
						hEdgesIterator.remove();
						if (outStream.size() >= Configuration.DATA_SIZE) {
							i++;
							// The early return skips the cleanup at the ends of the loops, so if
							// this was the last edge, the subgroup, and possibly the whole group,
							// is cleared here instead.
							if (!hEdgesIterator.hasNext()) {
								serialisationStatus.put(wkSq, new Pair<>(true, false));
								this.netBuffer.getHEdges().get(wkSq).remove(sgGd);
								if (!subGroupIterator.hasNext()) {
									serialisationStatus.put(wkSq, new Pair<>(false, false));
									this.netBuffer.getHEdges().remove(wkSq);
								}
							}
							return outStream.toByteArray();
						}
					}
					// All edges of this sg are processed.
					subGroupIterator.remove();
					// Clearing U makes the next subgroup get its own header.
					serialisationStatus.put(wkSq, new Pair<>(true, false));
				}
				// All sg of this group are processed
				this.netBuffer.getHEdges().remove(wkSq);
				serialisationStatus.put(wkSq, new Pair<>(false, false));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return outStream.toByteArray();
	}

	/**
	 * Returns null when id has no file, when its channel is closed, or at end of file; the first
	 * end of file closes the channel, so later calls stop at the isOpen check.
	 */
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
			// a file read to its end, or that failed, is closed
			if (!sqLoader.isOpen()) {
				return null;
			}
			// check if the file has been read completely
			if(sqLoader.position() >= sqLoader.size()) {
				sqLoader.close();
				return null;
			}
			
			// Read the first int that corresponds to the size 
			ByteBuffer bufferHeader = ByteBuffer.allocateDirect(Integer.BYTES);
			sqLoader.read(bufferHeader);
			int firstRead = ((ByteBuffer) bufferHeader.flip()).getInt();
			
			// Each record is a 4-byte length followed by that many bytes.
			ByteBuffer buffChunk = ByteBuffer.allocate(firstRead);
			sqLoader.read(buffChunk);
			
			//Write as an output stream
			out.write(buffChunk.flip().array());
			
			return out.toByteArray();
		} catch (IOException e) {
			
			e.printStackTrace();
			if (sqLoader != null) {
				try {
					System.out.println("File Size:"+sqLoader.size());
					System.out.println("Reader position:"+sqLoader.position());
					// Closing after a failure makes every later call for this id return null.
					sqLoader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}
	}

	public static void main(String[] arg) {
		List<Integer> ints = new ArrayList<>(Arrays.asList(1,2));
		Iterator<Integer> intIt = ints.iterator();
		while(intIt.hasNext()) {
			intIt.next();
			intIt.remove();
		}
	}

	/**
	 * Writes the whole backing array, so bufferSize must equal four bytes per int plus the
	 * GradeasID's size; a larger size leaves trailing zero bytes and a smaller one overflows the
	 * buffer.
	 */
	private void serialiseChunkPart(int bufferSize, Optional<GradeasID> gradeasId, ByteArrayOutputStream outStream,
			int... intsToSerialise) {
		try {
			ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
			for (int intToSerialise : intsToSerialise) {
				buffer.putInt(intToSerialise);
			}
			if (gradeasId.isPresent())
				gradeasId.get().serialize(buffer);
			outStream.write(buffer.flip().array());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
