/*
 * Rebuilds hyperedges from byte chunks sent by other senders and hands them to the per-subquery
 * buffers of a ParallelPlanEvaluator. addChunk queues each chunk under its sender, and start
 * submits a DeserialisationTask to a single-thread executor. The task takes counter chunks from
 * that sender's queue, blocking until they arrive, and parses them group by group. A group whose
 * target buffer is full is copied as raw bytes to that buffer's channel instead of being parsed.
 * The hyperEdges map keeps each decoded hyperedge by id so back-references resolve to the same
 * object, and await waits for queued tasks and replaces the executor for the next round.
 */
package com.jaldabex.pqdag.operators;

import com.jaldabex.pqdag.evaluators.ParallelPlanEvaluator;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Deserializer {

	    /**
	     * One FIFO queue of raw chunks per sender id, consumed by the task in arrival order.
	     */
	    private ConcurrentHashMap<Integer, LinkedBlockingQueue<byte[]>> chunks = new ConcurrentHashMap<>();
	    private Map<Integer, HyperEdge> hyperEdges = new HashMap<>();
	    private List<HyperEdge> receivedHE=new ArrayList<>();
	    /**
	     * One worker thread, so tasks from several start calls run one after another in submission
	     * order.
	     */
	    private ExecutorService executorService = Executors.newFixedThreadPool(1);
	    private ParallelPlanEvaluator handler; // The handler to process deserialized HyperEdges

	    public Deserializer(ParallelPlanEvaluator parallelPlanEvaluator) {
	       this.handler=parallelPlanEvaluator;
	    }
	    
		public synchronized void addChunk(int senderId, byte[] chunk) {
			try {
				chunks.putIfAbsent(senderId, new LinkedBlockingQueue<>());
				chunks.get(senderId).put(chunk);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	    
	    /**
	     * Creating the queue here as well lets the task find it even when no chunk has arrived yet
	     * for this sender.
	     */
	    public  void start(int senderId, int counter) {
	    	
	    	chunks.putIfAbsent(senderId, new LinkedBlockingQueue<byte[]>());
	        executorService.execute(new DeserialisationTask(senderId,counter));
	        
	    }
	    
	    
		 /**
		  * Each group starts with four ints: subquery number, total group size in bytes including
		  * these 16 bytes, hyperedge count and subgroup count. Each subgroup then adds two ints
		  * (edge count, segment id) and a GradeasID, followed by its hyperedges.
		  */
		 public  class DeserialisationTask implements Runnable{
		        private int senderId;
		        private int counter;
		        public DeserialisationTask(int senderId,int c){
		        	this.senderId=senderId;
		        	this.counter=c;
		        }
		        
		        
				@Override
				public void run() {
					try {
						boolean isFirst=true;
						int read=0;
						int groupRead=0;

						byte[] chunk =chunks.get(senderId).take();	
						
					
						int hEdgesNumber=0;
						int groupNumber=0;
						int globalSize=0;
						
						ByteBuffer buffer =ByteBuffer.wrap(chunk);
						// i counts consumed chunks, and the loop ends when it reaches counter;
						// each later take advances it by one.
						for(int i=0;i<counter;) {

							if(buffer.remaining()<=0 ) {

								i++;
								if(i==counter) break;
								chunk =chunks.get(senderId).take();	
								buffer=ByteBuffer.wrap(chunk);
								groupRead=0;
							}
							
							int sqNumber=buffer.getInt();
							globalSize=buffer.getInt();

							
							
							// Buffer already full: spill the whole group to disk
							while( handler.getBfr(sqNumber).isFull() ) {

								// The subquery number is written to the channel once, ahead of the
								// first spilled bytes.
								if(!handler.getBfr(sqNumber).isHeadWrited()) {
									handler.getBfr(sqNumber).getChannel().write((ByteBuffer)ByteBuffer.allocateDirect(4)
											.putInt(sqNumber).flip()
											);

									handler.getBfr(sqNumber).setHeadWrited(true);
								}
								
								// Records the group's hyperedge count as held on disk.
								int HE_number=buffer.getInt();

								handler.getBfr(sqNumber).incrementHeNumberInDisk(HE_number);

								int spilledGroupCount=buffer.getInt();
								int toRead=0;
								// globalSize includes the 16 header bytes already read, so only
								// the rest is copied. For a 116-byte group, 100 bytes go to the
								// channel, possibly spread over several chunks.
								globalSize-=16;
								 loop:	while(toRead<globalSize) {
									 int rest=globalSize-toRead;
									 
									  if(rest>=buffer.remaining()) {
										  toRead+=buffer.remaining();
										  handler.getBfr(sqNumber).getChannel().write(buffer);
										
										 if(toRead<globalSize) {
											chunk =chunks.get(senderId).take();

											i++;
											
											buffer =ByteBuffer.wrap(chunk);

										  }
									  }else {
									
										  // Lowering the limit makes write copy exactly rest
										  // bytes. Restoring it leaves the remainder of the chunk
										  // for the next group.
										  int currentLimit=buffer.limit();
										  buffer.limit(buffer.position()+rest);
						
										  handler.getBfr(sqNumber).getChannel().write(buffer);
										  buffer.limit(currentLimit);
										  break loop;
									  }
									  
									 
									  
									
								
								}
								
								  // Reads the next group's subquery number and size, taking a
								  // fresh chunk when this one is drained. If the final chunk is
								  // drained, the task ends; otherwise the while condition checks
								  // the new group's buffer.
								  if( i<counter-1&& buffer.remaining()<=0 ) {

										chunk =chunks.get(senderId).take();	
										i++;
										buffer=ByteBuffer.wrap(chunk);
										sqNumber=buffer.getInt();
										globalSize=buffer.getInt();
									}else if(i<counter &&buffer.remaining()>0) {
										sqNumber=buffer.getInt();
										globalSize=buffer.getInt();
									}else if(i==counter-1 &&buffer.remaining()<=0) {
										return;
									}
								 groupRead=0;
							
								  
							
							}
							
							 hEdgesNumber=buffer.getInt();
							 groupNumber=buffer.getInt();
		            		 // groupRead counts the bytes of the current group consumed so far,
		            		 // starting with its 16 header bytes, so a spill can copy exactly the
		            		 // unread rest.
		            		 groupRead=16;
							 
		  					 // Chunks are switched only between records, so each GradeasID and
		  					 // hyperedge record must lie within one chunk.
		  					 if(buffer.position()>= chunk.length) {
									i++;
									chunk =chunks.get(senderId).take();	
									buffer=ByteBuffer.wrap(chunk);
								
		  					 } 
		  					 
							for(int j=0;j<groupNumber ;j++) {
								int subGrpEdges=buffer.getInt();
								int sgId=buffer.getInt();									

								GradeasID gradeasID=deserializeGradeasId(buffer);
								
								
								 groupRead+=8+gradeasID.getGradeasSize();
							
								 
								 if(buffer.position()>= chunk.length) {
										i++;
										chunk =chunks.get(senderId).take();	
										buffer=ByteBuffer.wrap(chunk);
									
									} 
								 boolean isFull =false;
									for(int k=0;k<subGrpEdges ;k++) {
										 // Buffer became full mid-group: write a header for the rest and spill it to disk
										 if(handler.getBfr(sqNumber).isFull()) {
											 // The unread part of the subgroup is written with its
											 // own header: edge count subGrpEdges-k, segment id
											 // and GradeasID. hEdgesNumber drops by one per edge
											 // kept in memory, so if 4 edges of a 10-edge group
											 // were added, 6 is recorded on disk.
											 isFull=true;
												if(!handler.getBfr(sqNumber).isHeadWrited()) {
													handler.getBfr(sqNumber).getChannel().write((ByteBuffer)ByteBuffer.allocateDirect(4)
															.putInt(sqNumber).flip()
															);

													handler.getBfr(sqNumber).setHeadWrited(true);
												}
													ByteBuffer bufferHeader=ByteBuffer.allocateDirect(8+gradeasID.getGradeasSize());
													
													bufferHeader.putInt(subGrpEdges-k);
													bufferHeader.putInt(sgId);
													handler.getBfr(sqNumber).incrementHeNumberInDisk(hEdgesNumber);
													gradeasID.serialize(bufferHeader);
													
													bufferHeader.flip();
													handler.getBfr(sqNumber).getChannel().write(bufferHeader);
	
													 // Copies the rest of the group, including any later
													 // subgroups, unparsed to the channel. It then leaves
													 // the edge loop here and the subgroup loop through
													 // isFull.
													 loop:	while(groupRead<globalSize) {
														 int rest=globalSize-groupRead;

														  if(rest>buffer.remaining()) {
															  groupRead+=buffer.remaining();
															  handler.getBfr(sqNumber).getChannel().write(buffer);
															  i++;
															  chunk =chunks.get(senderId).take();	

															  buffer =ByteBuffer.wrap(chunk);

														  }else {
															  int currentLim=buffer.limit();
															  buffer.limit(buffer.position()+(globalSize-groupRead));
															  handler.getBfr(sqNumber).getChannel().write(buffer);
															  buffer.limit(currentLim);
															  groupRead=0;
															  break loop;
														  }														
													
													}
								            	
													 groupRead=0;
				
											 break;
										 }
										 int pos=buffer.position();
										 HyperEdge he=deserialize(buffer);
										  // The buffer receives the shared hyperEdges map the
										  // first time it gets an edge.
										  if(handler.getBfr(sqNumber).getAlreadyHe()==null)
												handler.getBfr(sqNumber).setHeAlreadySerialized(hyperEdges);
										groupRead+=buffer.position()-pos;

										  handler.getBfr(sqNumber).add(sgId,gradeasID,he);
										  hEdgesNumber--;
										 if(buffer.position()>= chunk.length ) {
											    i++;
												if(i==counter)break;
												 chunk =chunks.get(senderId).take();	
												  buffer =ByteBuffer.wrap(chunk);
										  } 
									}
									
									if(isFull) {
										break;
									}
							
							}
							
						}
					} catch (InterruptedException | IOException e) {
						e.printStackTrace();
					}
					
						
				
				
					
				}
				 
				 
			 }	
		




	    /**
	     * Reads a hyper edge from the buffer; a leading -1 byte refers to
	     * an already deserialized hyper edge by its id.
	     */
	    public HyperEdge deserialize(ByteBuffer buffer) {
	    
	    	 // -1 marks a hyperedge already deserialized, referenced by id
	    	 boolean exist=buffer.get()==-1;

	    	if(exist) {

	    		int ID=buffer.getInt();
	    		HyperEdge h=hyperEdges.get(ID);
	    		if(h==null) {
	    			System.out.println("Error:"+ID);
	    		}
	    		return h;
	    	}else {
		    	HyperEdge hyperEdge=new HyperEdge();

		    	// A full record then holds size, id, segment, variable count and GradeasID count
		    	// as ints, followed by the GradeasIDs and a predecessor tag byte.
		    	int size=buffer.getInt();
		    	int id=buffer.getInt();
		    	int seg=buffer.getInt();
		        int nbrVar = buffer.getInt();
		        int nbrGrades = buffer.getInt();

		        List<GradeasID> mapps = new ArrayList<>();
		        for (int i = 0; i < nbrGrades; i++) {

		            mapps.add(deserializeGradeasId(buffer));
		        }
		        hyperEdge.setId(id);
		        hyperEdge.setMappings((ArrayList<GradeasID>) mapps);
		        hyperEdge.setSg(seg);
		        // Tag 1 means the predecessor follows inline and is read recursively, 0 means
		        // none, and -1 means an int id of a hyperedge already decoded.
		        byte suiteInfo=buffer.get();
		        
		        if(suiteInfo==1) {
		        	hyperEdge.setPredecessor(deserialize(buffer));
		        }else if(suiteInfo== 0) {
		        	hyperEdge.setPredecessor(null);;

		        }else if(suiteInfo== -1) {
		        	HyperEdge he=hyperEdges.get(buffer.getInt());
		        	if(he==null)System.exit(0);
		        	
		        	hyperEdge.setPredecessor(he);;
		        
		        }
		        
		       
		        // The edge is cached after its predecessor, so a chain decoded inline registers
		        // every hyperedge in it for later -1 references.
		        hyperEdges.put(id, hyperEdge);

		        return hyperEdge;
	    	}
	    
	    }
	    
	    
	    /**
	     * Reads the value size and the in-segment and out-segment ints, a two-byte type char, then
	     * the value itself. Type 's' carries a long plus a length-prefixed byte string.
	     */
	    public GradeasID deserializeGradeasId(ByteBuffer buffer) {
	    	

	    	 int valSize=buffer.getInt();

		     int inSg =buffer.getInt();
		     int outSg=buffer.getInt();
	       
			char type=buffer.getChar();
	      

	        	Object value = null;

			String assocValue=null;
	        switch (type) {
	        case 'l':
	            	value=buffer.getLong();

	            break;
	            
	        case 'd':
           	value=buffer.getDouble();

	            break;
	            
	        case 'S':
           	value=buffer.getShort();

	            break;
	        case 'i':
	            	value=buffer.getInt();

	            break;
	        case 's': 
	        	value=buffer.getLong();
	        	int toRead=buffer.getInt();

	        	if(toRead!=0) {
	        		// The length is checked against the remaining bytes first, so a negative or
	        		// oversized length throws BufferUnderflowException before any allocation.
	        		if(toRead<0 || toRead>buffer.remaining()) {
	        			throw new BufferUnderflowException();
	        		}
		        	byte[] valBytes= new byte[toRead];
		        	buffer.get(valBytes);
		    		// Decoded with the platform default charset.
		    		assocValue=new String(valBytes);

	        	}

	        	break;
	        case 'f':
	        	value=buffer.getFloat();

	        	break;
	        default:
	           
	        }
	        // The value is stored as text, so an int 42 becomes "42" whatever its type code.
	        GradeasID gradeasID=new GradeasID(value.toString() ,inSg,outSg,type);
	        if(assocValue!=null)
	        	gradeasID.set_String_ID_Value(assocValue);
	        return gradeasID;
	    }
	    
	    
	    public  List<HyperEdge> getDeserializedHE() {
	        return receivedHE;
	    }

	    /**
	     * Shows LinkedBlockingQueue's FIFO order: it prints 1 then 2 and leaves 3 queued.
	     */
	    public static void main(String[] args) throws IOException, InterruptedException {
	  
	    	LinkedBlockingQueue<Integer> q=new LinkedBlockingQueue<>();
	    	q.put(1);
	    	q.put(2);
	    	q.put(3);
	    	
	    	System.out.println(q.take());
	    	System.out.println(q.take());
	    	
		}
	    
	    
		/**
		 * Blocks until submitted tasks finish or five minutes pass. It then installs a fresh
		 * executor, because a shut-down executor accepts no more tasks.
		 */
		public void await() {

			executorService.shutdown();
		    try {
				executorService.awaitTermination(5, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		    executorService=Executors.newFixedThreadPool(1);

		}


		public ParallelPlanEvaluator getHandler() {
			return handler;
		}


		public void setHandler(ParallelPlanEvaluator handler) {
			this.handler = handler;
		}
		



}
