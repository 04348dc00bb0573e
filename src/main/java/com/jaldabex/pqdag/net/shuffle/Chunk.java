/*
 * Holds a chunk id with its raw bytes; chunkSize defaults to Configuration.DATA_SIZE and is not
 * tied to the length of dataBytes.
 */
package com.jaldabex.pqdag.net.shuffle;

import com.jaldabex.pqdag.conf.Configuration;

public class Chunk {
	private int id;
	
	private byte[] dataBytes;
	
	private int chunkSize = Configuration.DATA_SIZE;
	
	public Chunk(int id, byte[] dataBytes) {
		this.id = id;
		this.dataBytes = dataBytes;
	}
	
	public int getId() {
		return id;
	}

	public byte[] getDataBytes() {
		return dataBytes;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}
}
