package com.jaldabex.pqdag.operators;

import com.jaldabex.pqdag.evaluators.ParallelPlanEvaluator;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;

import java.io.IOException;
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
	
		private ConcurrentHashMap<Integer, LinkedBlockingQueue<byte[]>> chunks = new ConcurrentHashMap<>();
		private Map<Integer, HyperEdge> hyperEdges = new HashMap<>();
		private List<HyperEdge> receivedHE = new ArrayList<>();
		private ExecutorService executorService = Executors.newFixedThreadPool(1);
		private ParallelPlanEvaluator handler;
		
		public Deserializer(ParallelPlanEvaluator handler) {
			this.handler = handler ; 
		}
		
		public synchronized void addChunk(int senderId, byte[] chunk) {
			try {
				chunks.putIfAbsent(senderId, new LinkedBlockingQueue<>());
				chunks.get(senderId).put(chunk);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		public void start(int senderId, int counter) {
			chunks.putIfAbsent(senderId, new LinkedBlockingQueue<>());
			System.out.println("Baby");
			executorService.execute(new DeserialisationTask(senderId, counter));
		}
		
		public class DeserialisationTask implements Runnable{
			private int senderId;
			private int counter;
			
			public DeserialisationTask(int senderId, int counter) {
				this.senderId  = senderId;
				this.counter = counter;
			}
			
			
			@Override
			public void run() {
				
				throw new Error("Unresolved compilation problems: \n\tThe method getBfr(int) is undefined for the type ParallelPlanEvaluator\n\tThe method getBfr(int) is undefined for the type ParallelPlanEvaluator\n\tThe method getBfr(int) is undefined for the type ParallelPlanEvaluator\n\tThe method getBfr(int) is undefined for the type ParallelPlanEvaluator\n\tThe method getBfr(int) is undefined for the type ParallelPlanEvaluator\n\tThe method getBfr(int) is undefined for the type ParallelPlanEvaluator\n\tThe method getBfr(int) is undefined for the type ParallelPlanEvaluator\n\tThe method getGradeasSize() is undefined for the type GradeasID\n\tThe method getBfr(int) is undefined for the type ParallelPlanEvaluator\n\tThe method getBfr(int) is undefined for the type ParallelPlanEvaluator\n\tThe method getBfr(int) is undefined for the type ParallelPlanEvaluator\n\tThe method getBfr(int) is undefined for the type ParallelPlanEvaluator\n\tThe method getGradeasSize() is undefined for the type GradeasID\n\tThe method getBfr(int) is undefined for the type ParallelPlanEvaluator\n\tThe method serialize(ByteBuffer) is undefined for the type GradeasID\n\tThe method getBfr(int) is undefined for the type ParallelPlanEvaluator\n\tThe method getBfr(int) is undefined for the type ParallelPlanEvaluator\n\tThe method getBfr(int) is undefined for the type ParallelPlanEvaluator\n\tThe method getBfr(int) is undefined for the type ParallelPlanEvaluator\n\tThe method getBfr(int) is undefined for the type ParallelPlanEvaluator\n\tThe method getBfr(int) is undefined for the type ParallelPlanEvaluator\n");
			}
		}
		
		
		/**
		 * Reads a hyper edge from the buffer; a leading -1 byte refers to
		 * an already deserialized hyper edge by its id.
		 */
		public HyperEdge deserialize(ByteBuffer buffer) {
			boolean exist = buffer.get() == -1? true : false;
			if(exist){
				int ID = buffer.getInt();
				HyperEdge h = hyperEdges.get(ID);
				if(h == null){
					System.out.println("Error:" + ID);
				}
				return h;
			}
			
			HyperEdge hyperEdge = new HyperEdge();
			buffer.getInt(); //toutes les octets
			int id = buffer.getInt();
			int seg = buffer.getInt();
			buffer.getInt();
			int nbrGrades = buffer.getInt();
			List<GradeasID> mapps = new ArrayList<>();

			for (int i = 0; i < nbrGrades; i++) {
				mapps.add(deserializeGradeasId(buffer));
			}
			hyperEdge.setId(id);
			hyperEdge.setMappings((ArrayList<GradeasID>)  mapps);
			hyperEdge.setSg(seg);


			byte suiteInfo = buffer.get();
			if(suiteInfo == 1){
				hyperEdge.setPredecessor(deserialize(buffer));
			}else if (suiteInfo == 0){

				hyperEdge.setPredecessor(null);
			}else if (suiteInfo == -1){
				HyperEdge he = hyperEdges.get(buffer.getInt());
				if(he == null){
					System.exit(0);
				}
				hyperEdge.setPredecessor(he);
			}

			hyperEdges.put(id, hyperEdge);
			return hyperEdge;
		}

		public GradeasID deserializeGradeasId(ByteBuffer buffer){
			buffer.getInt();
			int sgin = buffer.getInt();
			int sgout = buffer.getInt();
			char type = buffer.getChar();
			Object value = null;
			String assocValue=null;
			switch (type){
				case 'i' : {
					value = buffer.getInt();
					break;
				}
				case 'l' : {
					value = buffer.getLong();
					break;
				}
				case 'd' : {
					value = buffer.getDouble();
					break;
				}
				case 'f' : {
					value = buffer.getFloat();
					break;
				}
				case 's' : {
					value = buffer.getLong();
					int toRead = buffer.getInt();
					if(toRead != 0) {
						byte[] valBytes = new byte[toRead];
						buffer.get(valBytes);
						assocValue = new String(valBytes);
					}
					break;
				}
				case 'S' : {
					value = buffer.getShort();
					break;
				}
				default: break;
			}
			GradeasID gradeasID = new GradeasID(value.toString(), sgin, sgout, type);
			if(assocValue != null)
				gradeasID.set_String_ID_Value(assocValue);
			return gradeasID;
		}

		public List<HyperEdge> getDeserializedHE(){return receivedHE;}
		
		
		public static void main(String args[]) throws IOException, InterruptedException {
			LinkedBlockingQueue<Integer> q = new LinkedBlockingQueue<>();
			q.put(1);
			q.put(2);
			q.put(3);
			System.out.println(q.take());
			System.out.println(q.take());
		}


		public void await() {
			System.out.println("Await khatyi");
			executorService.shutdown();
			try {
				executorService.awaitTermination(5, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			executorService = Executors.newFixedThreadPool(1);
		}

		public ParallelPlanEvaluator getHandler() { 
			return handler;
		}

		public void setHandler(ParallelPlanEvaluator handler) {
			this.handler = handler;
		}
		

}
