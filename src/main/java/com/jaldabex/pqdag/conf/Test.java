/*
 * Prints, step by step, the binary form of packing a worker number into an int's upper bits above
 * an id.
 */
package com.jaldabex.pqdag.conf;

import java.io.IOException;

public class Test {

	public static void tester(){
		int id = 10000000;
		int worker_id = 127;
		System.out.println("10000  = " + Integer.toBinaryString(id));
		System.out.println("96 = " + Integer.toBinaryString(worker_id));

		// 127 << 24 is 2130706432, filling bits 24 to 30; the id 10000000 stays below 2^24, so the
		// OR below adds without overlap, giving 2140706432.
		worker_id = worker_id << 24 ;
		System.out.println("96 = " + Integer.toBinaryString(worker_id));

		System.out.println("96 = " + Integer.toBinaryString(id | worker_id));
		int sid = id | worker_id;
		System.out.println( sid );
	}
	
	public static void main(String[] args) throws IOException {
		tester();
	}

}
