/*
 * Two manual checks that print their results. netBufferProductorTest builds two small hyperedge
 * trees, loads them into a NetBuffer, merges it and prints the length of each Productor chunk.
 * main times Java serialisation of a 40,000-element Integer list copied into a direct ByteBuffer
 * against writing the same values as raw ints, printing milliseconds for each.
 */
package com.dalnonor.interaction;

import com.jaldabex.pqdag.buffers.NetBuffer;
import com.jaldabex.pqdag.operators.Productor;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TestSerialisation {
	
	public static void netBufferProductorTest(String[] args) {
		
		HyperEdge h1 = new HyperEdge();
		HyperEdge h2 = new HyperEdge();
		HyperEdge h3 = new HyperEdge();
		HyperEdge h4 = new HyperEdge();
		HyperEdge h5 = new HyperEdge();
		HyperEdge h6 = new HyperEdge();

		// Each list is a new ArrayList, so the ArrayList casts in the setMappings calls below
		// succeed; a bare Arrays.asList result would throw ClassCastException there.
		List<GradeasID> gradessH1 = new ArrayList<>(Arrays.asList(new GradeasID(6,1,2),new GradeasID(2,1, 2)));
		List<GradeasID> gradessH2 = new ArrayList<GradeasID>(Arrays.asList(new GradeasID(3, 1,2),new GradeasID(4,1, 2)));

		List<GradeasID> gradessH3 = new ArrayList<GradeasID>(Arrays.asList(new GradeasID(5,1, 2),new GradeasID(6,1, 2)));

		List<GradeasID> gradessH4 = new ArrayList<GradeasID>(Arrays.asList(new GradeasID(7,1, 2),new GradeasID(8,1, 2)));

		List<GradeasID> gradessH5 = new ArrayList<GradeasID>(Arrays.asList(new GradeasID(9,1, 2),new GradeasID(10,1, 2)));
		List<GradeasID> gradessH6 = new ArrayList<GradeasID>(Arrays.asList(new GradeasID(11,1, 2),new GradeasID(12,1, 2)));
		

		h1.setId(1);
		h1.setMappings((ArrayList<GradeasID> ) gradessH1);
		h2.setId(2);
		h2.setMappings((ArrayList<GradeasID> ) gradessH2);
		h3.setId(3);
		h3.setMappings((ArrayList<GradeasID> ) gradessH3);
		h4.setId(4);
		h4.setMappings((ArrayList<GradeasID> ) gradessH4);
		h5.setId(5);
		h5.setMappings((ArrayList<GradeasID> ) gradessH5);
		h6.setId(6);
		h6.setMappings((ArrayList<GradeasID> ) gradessH6);
		
		//define predeccessors
		h2.setPredecessor(h1);
		h3.setPredecessor(h1);
		h5.setPredecessor(h4);
		h6.setPredecessor(h4);


		NetBuffer netBuffer = new NetBuffer();


		// Children h2, h3, h5 and h6 are added with second argument 4 and their parents h1 and h4
		// with 3. All six share GradeasID(6,1,2).
		netBuffer.add(0, 4,1, new GradeasID(6,1, 2),h2);
		netBuffer.add(0, 4,1, new GradeasID(6,1, 2),h3);
		netBuffer.add(0, 4,2, new GradeasID(6,1, 2),h5);
		netBuffer.add(0, 4,2, new GradeasID(6,1, 2),h6);

		netBuffer.add(0, 3,2, new GradeasID(6,1, 2),h1);
		netBuffer.add(0, 3,2, new GradeasID(6,1, 2),h4);

		// The merge runs before the Productor is built, so chunks come from the merged buffer;
		// MergeNeededException's message likewise requires this merge before group sizes are
		// computed.
		netBuffer.mergeAssociatedBuffers();
		System.out.println(netBuffer.getFlows());
		
		Productor productor = new Productor(netBuffer);
		// The same Productor is called again and again, each call printing the length of the array
		// it returns.
		System.out.println("Size Productor:"+productor.productChunkFromDisk(2).length);
		System.out.println("Size Productor:"+productor.productChunkFromDisk(2).length);
		System.out.println("Size Productor:"+productor.productChunkFromDisk(2).length);

		System.out.println("Size Productor:"+productor.productChunk(2).length);

		System.out.println("Size Productor:"+productor.productChunk(1).length);
		System.out.println("Size Productor:"+productor.productChunk(1).length);

	}

	public static void main(String[] s) {
		List<Integer> integers = new ArrayList<>();

		for(int i =0; i < 40000; i++) {
			integers.add(i);
		}

		long t = System.currentTimeMillis();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(bos);
			out.writeObject(integers);
			out.flush();
			byte[] serializedBytes = bos.toByteArray();
			// The direct buffer is sized to exactly the serialised bytes, so the timing covers
			// writeObject, the copy out of the byte stream and the put.
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(serializedBytes.length);
			byteBuffer.put(serializedBytes);

			System.out.println("Time for serializing is:" +(System.currentTimeMillis() - t));
		} catch (Exception e) {
			// serialization failures are ignored
		}

		t = System.currentTimeMillis();
		// 40,000 ints at four bytes each need 160,000 bytes, which fits in 300,000, so putInt
		// never overflows here.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(300000);
		for(int i =0; i < 40000; i++) {
			byteBuffer.putInt(i);
		}
		System.out.println("Time for serializing is:" +(System.currentTimeMillis() - t));


	}

}
