/*
 * Pairs a socket channel with a connection id, a target id and a chunk size. Ordering is by
 * connection id and then by target id, so sorted collections group channels by connection.
 */
package com.jaldabex.pqdag.net.shuffle;

import java.nio.channels.SocketChannel;

public class Channel implements Comparable<Channel>{
	private SocketChannel socketChannel;
	
	private int cnxId;
	
	private int targetId;
	
	private int chunkSize;
	
	/**
	 * With this constructor, chunkSize stays 0 until setChunkSize is called.
	 */
	public Channel(SocketChannel socketChannel, int cnxId, int targetId) {
		this.socketChannel = socketChannel;
		this.cnxId = cnxId;
		this.targetId = targetId;
	}
	
	public Channel(SocketChannel socketChannel, int cnxId, int targetId, int chunkSize) {
		this.socketChannel = socketChannel;
		this.cnxId = cnxId;
		this.targetId = targetId;
		this.chunkSize = chunkSize;
	}
	
	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}
	
	public int getChunkSize() {
		return chunkSize;
	}
	
	public void setCnxId(int cnxId) {
		this.cnxId = cnxId;
	}
	
	public SocketChannel getSocketChannel() {
		return socketChannel;
	}

	public int getCnxId() {
		return cnxId;
	}

	public int getTargetId() {
		return targetId;
	}
	
	/**
	 * This shifts cnxId and so changes the ordering; a channel inside a sorted set must be removed
	 * before this call and reinserted after it.
	 */
	public void addTo(int cnx) {
		cnxId += cnx;
	}
	
	@Override
	public int compareTo(Channel flux) {
		if(cnxId == flux.getCnxId()) {
			return Integer.compare(targetId, flux.getTargetId());
		}else if(cnxId > flux.getCnxId()) {
			return 1;
		}else {
			return -1;
		}
	}
}
