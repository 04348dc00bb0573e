/*
 * Groups hyper edges in memory by sequence number and then by segment and gradeas key, and spills
 * them to a per-record file named after recId once the buffer holds maxHyperEdge edges.
 * Serialization writes a section header per sequence number, a key header per group, and then each
 * edge. The bytes go to the file in chunks. Each chunk starts with a 4-byte size slot that is
 * back-filled once the running byte count passes Configuration.DATA_SIZE. The count and sizes of
 * finished chunks are kept in diskChunksInfos, and setChunkFin closes the last open chunk.
 */
package com.jaldabex.pqdag.buffers;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.structs.CompKeySgGd;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

public class AssocBuffer {

	public static final int maxHyperEdge = Configuration.ASSBFR_SIZE;
	private int hyperEdgesNbr; // the number of hyper edges in the buffer
	private int recId;
	//HashMap <siquence_number , HashMap<Pair<SgId,GdAsId> , hyperedge> >
	private Map<Integer, Map<CompKeySgGd, List<HyperEdge>>> hyperEdges;
	private int remainBytesToFormDiskChunk =0;
	

	private FileOutputStream fileStream;
	private FileChannel writer; // the file writer
	// le premier élement est le nombre de chunks écrits et le second, c'est la liste
	// des tailles des chunks dans l'ordre d'écriture
	private Pair<Integer, List<Integer>> diskChunksInfos = new Pair<>(0, new ArrayList<Integer>());
	/**
	 * Bytes written into the current disk chunk so far, not counting its 4-byte size slot; reset
	 * to zero when a chunk is closed in ToDisk.
	 */
	private int chunkEcrit = 0;
	/**
	 * True when the next write opens a new chunk, so ToDisk must first reserve the zero size slot.
	 */
	private boolean isDebChunk = true;

	public AssocBuffer(int recId) {
		this.recId = recId;
		this.hyperEdgesNbr = 0;
		this.diskChunksInfos = new Pair<>(0, new ArrayList<Integer>());
		// The reversed comparator makes iteration run from the highest sequence number down; keys
		// 1, 3, 2 come out as 3, 2, 1.
		hyperEdges = new TreeMap<Integer, Map<CompKeySgGd, List<HyperEdge>>>((u,v) -> Integer.compare(v, u));
		initWriter();
	}

	public void add(Integer sqNbr, Integer segId, GradeasID gradeasId, HyperEdge he) {

		CompKeySgGd compKeySgGd = new CompKeySgGd(segId, gradeasId);
		// The spill happens before inserting, so the buffer holds at most maxHyperEdge edges, and
		// the incoming edge lands in the freshly cleared map.
		if (hyperEdgesNbr == maxHyperEdge) {
			//write the buffer content out as new chunks
			serializeBufferContent();
			//wraping up
			hyperEdges.clear();
			hyperEdgesNbr=0;
		}

		hyperEdges.putIfAbsent(sqNbr, new HashMap<CompKeySgGd,List<HyperEdge>>());
		hyperEdges.get(sqNbr).putIfAbsent(compKeySgGd, new ArrayList<HyperEdge>());
		hyperEdges.get(sqNbr).get(compKeySgGd).add(he);
		this.hyperEdgesNbr++;
		
	}
	

	private void serializeBufferContent() {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		 
		// Two counters in an array so the lambdas can update them: total section bytes, starting
		// from the 16-byte header, and the number of edges in the section.
		int[] sizes = { 16, 0 };
		hyperEdges.forEach((sqNbr, group) -> {
			sizes[0] = 16;//qnd  cette section s'execute de nveaux , mm s'il y a des section precédantes deja traité: la tailler d'une section commence je rmise a zero
			sizes[1] = 0;
			group.forEach((gdSegComp, hEdges) -> {
				// 8 bytes cover the edge count and segment id ints that precede the gradeas id in
				// the key header.
				sizes[0] += 8 + gdSegComp.getGradeasID().getGradeasSize();// 8 pour le seg id
				hEdges.forEach(he -> {
					sizes[0] += he.getHyperEdgeSize(recId);
					sizes[1]++;
				});
			});
			// serialize the first part of the chunk

			serialiseChunkPart(16, Optional.<GradeasID>empty(), outStream, sqNbr, sizes[0], sizes[1], group.size());
			// write to file
			handleChunk(outStream);

			// The key headers and edges follow their section header, and each piece is handed to
			// handleChunk right away, so the chunk boundary can fall inside a group.
			group.forEach((sgGd, hEdges) -> {
				serialiseChunkPart(8 + sgGd.getGradeasID().getGradeasSize(), Optional.of(sgGd.getGradeasID()), outStream,
						hEdges.size(), sgGd.getSgId());
				handleChunk(outStream);
				hEdges.forEach(he -> {
					try {
						ByteBuffer buffHe = ByteBuffer.allocate(he.getSize());
						he.serialize(recId, buffHe);
						outStream.write(buffHe.array());
						handleChunk(outStream);
					} catch (IOException e) {
						e.printStackTrace();
					}
				});
			});
		});
		handleChunk(outStream);
	}


	/**
	 * Appends the staged bytes to the file channel and empties the stream. Closing a chunk moves
	 * back chunkEcrit + 4 bytes to overwrite the size slot, then returns to the end. For example,
	 * after 20 chunk bytes past the slot, pos - 24 is the slot.
	 */
	public void ToDisk(ByteArrayOutputStream outStream, boolean isFinChunk) {
		try {
			byte[] chunk = outStream.toByteArray();
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(chunk.length);
			if (isFinChunk) {
				diskChunksInfos.getU().add(chunkEcrit);
				diskChunksInfos.setT(diskChunksInfos.getT() + 1);
				writer.write((ByteBuffer)byteBuffer.put(chunk).flip());
				long pos = writer.position();
				writer.position(pos - chunkEcrit - 4);
				writer.write((ByteBuffer)ByteBuffer.allocate(4).putInt(chunkEcrit).flip());
				writer.position(pos);
				chunkEcrit =0;
				isDebChunk =true;
			} else if(isDebChunk) {
				writer.write((ByteBuffer)ByteBuffer.allocate(4).putInt(0).flip());
				writer.write((ByteBuffer)byteBuffer.put(chunk).flip());
				isDebChunk=false;
			} else {
				writer.write((ByteBuffer)byteBuffer.put(chunk).flip());
			}
			outStream.reset();
		} catch (IOException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}

	}


	public int getHyperEdgesNbr() {
		return hyperEdgesNbr;
	}

	public Pair<Integer, List<Integer>> getDiskChunksInfos() {
		return diskChunksInfos;
	}

	public Map<Integer, Map<CompKeySgGd, List<HyperEdge>>> getHEdges() {
		return this.hyperEdges;
	}

	/**
	 * Creates or truncates recId + ".txt"; an IOException is only printed, leaving writer unset.
	 */
	private void initWriter() {
		
		try {
			File file=new File(recId+".txt");
			file.createNewFile();
			fileStream = new FileOutputStream(file);

			writer = fileStream.getChannel();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops the spilled file and opens a fresh empty one under the same name, so the buffer can be
	 * reused.
	 */
	public void releaseRessources() {
		try {
			fileStream.close();
			writer.close();
			new File(recId+".txt").delete();
			initWriter();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Counts the staged bytes first, so the piece that pushes the total past DATA_SIZE is written
	 * as the end of the current chunk.
	 */
	private void handleChunk(ByteArrayOutputStream outStream) {
		chunkEcrit += outStream.size();
		if(chunkEcrit > Configuration.DATA_SIZE)
			ToDisk(outStream, true);
		else 
			ToDisk(outStream, false);		
	}
	
	/**
	 * Records and back-fills the size of a chunk left open by the last serialization; does nothing
	 * when no bytes are pending.
	 */
	public void setChunkFin() {
		try {
			if(chunkEcrit >0) {
				diskChunksInfos.getU().add(chunkEcrit);
				diskChunksInfos.setT(diskChunksInfos.getT() + 1);
				long pos = writer.position();
				writer.position(pos - chunkEcrit - 4);
				writer.write((ByteBuffer)ByteBuffer.allocate(4).putInt(chunkEcrit).flip());
				
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The whole bufferSize array is written, so exactly bufferSize bytes go out whatever the ints
	 * and gradeas id filled.
	 */
	private void serialiseChunkPart(int bufferSize, Optional<GradeasID> gradeasId, ByteArrayOutputStream outStream, int... intsToSerialise) {
		try {
			ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
			for (int intToSerialise : intsToSerialise) {
				buffer.putInt(intToSerialise);
			}

			if (gradeasId.isPresent()) {
				gradeasId.get().serialize(buffer);
			}
			outStream.write(buffer.flip().array());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
