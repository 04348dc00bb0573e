/*
 * Buffers serialized hyperedges per segment in a deque of 100 MiB byte arrays, with a write offset
 * for each segment's last chunk. add appends a record and splits it across two chunks when it does
 * not fit. A consumer reads the chunks through getChunks and uses getWriteOffsetOf to know how
 * much of the last chunk is filled. The segment key is also the receiver id passed to
 * HyperEdge.serialize, so a predecessor already sent to that segment is written as an id
 * reference.
 */
package com.dalnonor.interaction;

import com.jaldabex.pqdag.structs.GradeasID;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class NetBuffer {
    /** serialized hyperedges buffered per segment, in fixed-size chunks */
    private Map<Integer, BlockingDeque<byte[]>> chunks = new HashMap<Integer, BlockingDeque<byte[]>>();

    private int workerId;

    // write offset in the current chunk of each segment

    private Map<Integer,Integer> writeOffset = new HashMap<>();

    private byte[] chunk;


    public NetBuffer() {
        chunk   = new byte[100 * 1024 * 1024];
        for(int i = 0; i < chunk.length; i++) {
            chunk[i] = (byte) i;
        }
    }
    public NetBuffer(int workerId){
        this.workerId = workerId;
    }

    public void add(Integer segment,GradeasID id,HyperEdge he){
        if(chunks.get(segment) == null){
            chunks.put(segment,new LinkedBlockingDeque<byte[]>());
        }
        // A new chunk is opened when the segment has none yet or its last chunk is exactly full.
        // Its offset entry is created here, so it exists before the reads below.
        if(chunks.get(segment).isEmpty() || writeOffset.get(segment) == 100 * 1024 * 1024 ){
            chunks.get(segment).add(new byte[100 * 1024 * 1024 ]);
            writeOffset.put(segment,0);
        }
        byte[] array;
        array = he.serialize(segment);

        // Example: at offset 104857590, only 10 bytes remain. A 30-byte record takes the else
        // branch: 10 bytes go into the current chunk, 20 go into a new chunk, and the offset
        // becomes 20.
        if(array.length <= (100 * 1024 * 1024-writeOffset.get(segment))){
            System.out.println(he.getHyperEdgeSize(segment));
            System.out.println(array.length);
            System.arraycopy(array, 0, chunks.get(segment).peekLast(), writeOffset.get(segment), array.length);
            writeOffset.replace(segment,writeOffset.get(segment)+array.length);

        }else{
            // split the serialized hyperedge between the current chunk and a new one
            int rest = (100 * 1024 * 1024)-writeOffset.get(segment);
            System.arraycopy(array, 0, chunks.get(segment).peekLast(), writeOffset.get(segment), rest);
            chunks.get(segment).add(new byte[100 * 1024 * 1024 ]);
            writeOffset.replace(segment,0);
            System.arraycopy(array,rest,chunks.get(segment).peekLast(),writeOffset.get(segment),array.length-rest);
            writeOffset.replace(segment,array.length-rest);
        }
    }

    /**
     * Only worker ids 3 and 4 get the fixed entries; every other worker gets an empty map.
     */
    public Map<Integer, Integer> getShuffleInfos(){
        Map<Integer,Integer> sendingInfos = new HashMap<>();
        if(workerId == 3 || workerId == 4) {
            sendingInfos.put(1, 4);
            sendingInfos.put(2, 2);
        }
        return sendingInfos;
    }

    /**
     * Unboxing throws NullPointerException for a receiver that add has never been called with.
     */
    public int getWriteOffsetOf(int rec){
        return writeOffset.get(rec);
    }

    public byte[] getChunk(int recId){
        return chunk;
    }

    public BlockingQueue<byte[]> getChunks(int recId){
        return chunks.get(recId);
    }

}
