package com.jaldabex.pqdag.net.shuffle;

public class Chunk {
	private int id;
	
	private byte[] dataBytes;
	
	private int chunkSize = 1024 * 1024 * 200;
	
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
