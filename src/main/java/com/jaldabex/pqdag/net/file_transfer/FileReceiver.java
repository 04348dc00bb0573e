/*
 * Listens on the configured file port and accepts a given number of connections one after another.
 * Each connection's byte stream is written to a stats file named after the worker id derived from
 * the remote address. A single 8192-byte direct buffer is reused across connections, and ensure
 * refills it from the socket until it is full or the stream ends.
 */
package com.jaldabex.pqdag.net.file_transfer;

import com.jaldabex.pqdag.conf.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.FileChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class FileReceiver {
	private ServerSocketChannel serverSocketChannel;

	private ByteBuffer buffer;
	
	/**
	 * This value is both the buffer capacity and the fill threshold passed to ensure, so writes
	 * inside the loop happen in full 8192-byte blocks.
	 */
	private int bufferSize = 8192;

	public FileReceiver() {
		try {
			/** Init server socket */
			serverSocketChannel = ServerSocketChannel.open();
			serverSocketChannel.bind(new InetSocketAddress(Configuration.RECEIVING_FILES));
		
			buffer = ByteBuffer.allocateDirect(bufferSize);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param nbrReception
	 */
	public void receive(int nbrReception) {
		// A zero limit makes the buffer look empty, so the first ensure call compacts it and
		// starts reading.
		buffer.limit(0);
		try {
			for (int i = 0; i < nbrReception; i++) {
				SocketChannel socketChannel = serverSocketChannel.accept();

				File file = new File(
						Configuration.PQDAG_DEFAULT_PATH + "/data/" + Configuration.DB_DEFAULT + "/stats"
								+ Configuration.getWorkerId(socketChannel.getRemoteAddress().toString()) + ".txt");
				file.createNewFile();
				
				FileOutputStream fileStream = new FileOutputStream(file);
				FileChannel fileChannel = fileStream.getChannel();

				while (ensure(bufferSize, socketChannel, buffer)) {
					fileChannel.write(buffer);
				}
				// write the last bytes left in the buffer at end of stream
				buffer.flip();
				while (buffer.hasRemaining()) {
					fileChannel.write(buffer);
				}
				// The buffer is reset to empty so the next connection starts without leftover
				// bytes.
				buffer.limit(0);
				fileStream.close();
				socketChannel.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * compact then flip keeps any unread bytes at the front. Each pass reopens the space after
	 * them for reading and flips back. The method returns false when a read gives zero or end of
	 * stream, leaving position at the data's end.
	 */
	private boolean ensure(int len, ByteChannel chan, ByteBuffer buf) throws IOException {
		if (buf.remaining() >= len) {
			return true;
		}
		buf.compact();
		buf.flip();
		do {
			buf.position(buf.limit());
			buf.limit(buf.capacity());
			if (chan.read(buf) <= 0) {
				return false;
			}
			buf.flip();
		} while (buf.remaining() < len);
		return true;
	}
}
