/*
 * Rebuilds hyperedges from a queue of byte chunks holding length-prefixed records that may
 * straddle chunk borders. restruct reassembles each record and passes it to deserialize, which
 * decodes id, segment, grades and an optional predecessor; every decoded hyperedge is kept by id
 * so later records can refer back to it, and top-level ones are listed in arrival order.
 */
package com.dalnonor.interaction;

import com.jaldabex.pqdag.structs.GradeasID;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

public class Deserializer {
	/**
	 * Every hyperedge decoded here, nested predecessors included, keyed by id; it is kept across
	 * restruct calls so a back-reference can name an earlier one.
	 */
	private Map<Integer, HyperEdge> hyperEdges;
	/**
	 * Only the records read directly by restruct, not their inline predecessors.
	 */
	private List<HyperEdge> receivedHE;
	
	public Deserializer(){
		this.hyperEdges= new HashMap<Integer,HyperEdge>();
		this.receivedHE= new ArrayList<HyperEdge>();
	}
	
	public void restruct(BlockingQueue<byte[]> chunks, int lastToRead){
		byte[] chunk= null;
		int offset= 0;
		// Bytes of a split record still to come from the next chunk; rest flags that bufferDes
		// already holds its first part.
		int remindBytes=0;
		boolean rest= false;
		ByteBuffer bufferDes= null;
		while((chunk= chunks.poll())!=null){
			// each chunk is read from its start, past the rest of a hyperedge begun in the previous one
			offset= 0;
			// if we have remind bytes from the last chunk
			if(rest){
				// add remind bytes to the bufferDes ans deserialize 
				bufferDes.put(chunk, 0, remindBytes);
				bufferDes.flip();
				this.receivedHE.add(deserialize(bufferDes));
				offset=remindBytes;
				rest= false;
			}
			// Keeps reading up to the chunk's end while more chunks wait; in the final chunk it
			// stops at lastToRead instead.
			while(offset< chunk.length && !chunks.isEmpty() || chunks.isEmpty() && offset< lastToRead ){
				System.out.println("offset:"+offset);
				// the length header may begin in this chunk and end in the next one
				ByteBuffer byteBuffer= ByteBuffer.allocate(4).put(chunk, offset, Math.min(4, chunk.length-offset));
				if(byteBuffer.hasRemaining()){
					byteBuffer.put(chunks.peek(), 0, byteBuffer.remaining());
				}
				byteBuffer.flip();
				// The length counts its own 4 header bytes, since deserialize reads them again
				// before the id.
				int length= byteBuffer.getInt();
				System.out.println("legth:"+length);
				// E.g. chunk length 100, offset 90, length 30: 10 bytes are copied now and the
				// other 20 (remindBytes) come from the start of the next chunk.
				if(offset+length> chunk.length){
					//add remning bytes to the byte buffer 
					bufferDes= ByteBuffer.allocateDirect(length);
					bufferDes.put(chunk, offset, chunk.length-offset);
					remindBytes=length- (chunk.length-offset);
					rest=true;
					break;
				}
				this.receivedHE.add(deserialize(ByteBuffer.wrap(chunk, offset, length)));
				offset+=length;
			}
		}
	}
		
	
	public HyperEdge deserialize(ByteBuffer buffer){
		HyperEdge hyperEdge= new HyperEdge();
		buffer.getInt();
		int id= buffer.getInt();
		int seg= buffer.getInt();
		int nbrGrades= buffer.getInt();
		List<GradeasID> mapps= new ArrayList<GradeasID>();
		
		System.out.println("Id:"+id+",Seg:"+seg);
		
		for(int i=0; i<nbrGrades; i++){
			buffer.getInt(); // the grade's size
			int inSg= buffer.getInt();
			int outSg= buffer.getInt();
			char type= buffer.getChar();
			Object value= null;
			String assocValue= null;
			switch (type){
				case 'l' :
					value= buffer.getLong();
					break;
				case 'i' :
					value= buffer.getInt();
					break;
				case 'S' :
					value= buffer.getShort();
					break;
				case 's' :
					value= buffer.getLong();
					int toRead= buffer.getInt();
					if(toRead!=0){
						byte[] valBytes= new byte[toRead];
						buffer.get(valBytes);
						assocValue= new String(valBytes);
					}
					break;
				case 'd' :
					value= buffer.getDouble();
					break;
				case 'f' :
					value= buffer.getFloat();
					break;
			}
			GradeasID gradeasID= new GradeasID(value.toString(), inSg, outSg, type);
			if(assocValue!=null){
				gradeasID.set_String_ID_Value(assocValue);
			}
			mapps.add(gradeasID);
		}
		hyperEdge.setId(id);
		hyperEdge.setMappings((ArrayList<GradeasID>) mapps);
		hyperEdge.setSg(seg);
		
		// 1 means the predecessor follows inline, -1 means an int id of one already decoded, and
		// any other value sets no predecessor.
		byte suiteInfo= buffer.get();
		if(suiteInfo==1){
			hyperEdge.setPredecessor(this.deserialize(buffer));
		}
		else if(suiteInfo==-1){
			hyperEdge.setPredecessor(this.hyperEdges.get(buffer.getInt()));
		}
		
		this.hyperEdges.put(id, hyperEdge);
		return hyperEdge;
	}
	
	public List<HyperEdge> getDeserializedHE(){
		return this.receivedHE;
	}
}
