/*
 * Produces byte chunks per target into blocking queues, one queue per target, filled by a task
 * started in the background. A run of the task makes one chunk for each listed target, in list
 * order. Consumers take chunks with getChunk, which blocks until one is ready. The shared counter
 * tracks chunks made but not yet taken: production pauses while it equals maxChunk, and each
 * getChunk decrement frees a slot.
 */
package com.jaldabex.pqdag.net.shuffle;

import com.jaldabex.pqdag.buffers.NetBuffer;
import com.jaldabex.pqdag.net.utils.Utils;
import com.jaldabex.pqdag.operators.Productor;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class ChunkProductor {
	private ConcurrentHashMap<Integer, LinkedBlockingQueue<byte[]>> chunks;
	
	private int maxChunk;
	
	private AtomicInteger chunkProducted;
	
	private List<Integer> targetsIds;
	
	public ChunkProductor(int maxChunk,List<Integer> targetsIds){
		this.chunks = new ConcurrentHashMap<>();
		this.chunkProducted = new AtomicInteger();
		this.maxChunk = maxChunk;
		this.targetsIds = targetsIds;
		// Queues are created up front, so getChunk can block on any listed target before
		// production starts; ids that are not in the list have no queue.
		targetsIds.forEach(targetId -> chunks.put(targetId, new LinkedBlockingQueue<>()));
	}
	
	public void start(NetBuffer netBuffer) {
		Utils.executeRunnables(new PorductingTask(netBuffer));
	}
	
	public class PorductingTask implements Runnable{
		
		private Productor productor;
		
		public PorductingTask(NetBuffer netBuffer) {
			this.productor = new Productor(netBuffer);
		}
		
		@Override
		public void run() {
			targetsIds.forEach((targetId) -> {
				try {
					// With maxChunk 2 and nothing taken yet, the third target waits here until a
					// getChunk call lowers the count.
					while(chunkProducted.get() == maxChunk) {
						 /** SUSPEND TASK **/
					};
					
					chunks.putIfAbsent(targetId, new LinkedBlockingQueue<>());

					byte[] chunk = productor.productChunk(targetId);
					if(targetId == 3) {
						System.out.println("Chunk size:"+chunk.length);
					}
					// An empty in-memory chunk falls back to reading the target's data from disk.
					if(chunk.length == 0) {
						chunk = productor.productChunkFromDisk(targetId);
					}
					
					chunks.get(targetId).put(chunk);
					chunkProducted.incrementAndGet();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			});
		}
	}
	
	public byte[] getChunk(int targetId) {
		byte[] chunk = null;
		try {
			chunk = chunks.get(targetId).take();
			// The counter is decremented only after a successful take; on interrupt, null is
			// returned and the count is left unchanged.
			chunkProducted.decrementAndGet();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return chunk;
	}
}
