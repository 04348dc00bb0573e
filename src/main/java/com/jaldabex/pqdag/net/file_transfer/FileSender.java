/*
 * Streams the bytes of an open file to a remote host over TCP, on the port given by
 * Configuration.RECEIVING_FILES. One direct buffer is reused: it is filled from the file channel,
 * written to the socket and cleared until end of file. Both channels are closed on exit, and I/O
 * errors are only printed.
 */
package com.jaldabex.pqdag.net.file_transfer;

import com.jaldabex.pqdag.conf.Configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

public class FileSender  {
	public static int bufferSize = 8*1024;
    public static void send(String target, FileInputStream fileStream) {
	    ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
		try (SocketChannel socketChannel = SocketChannel.open(new InetSocketAddress(target,Configuration.RECEIVING_FILES))){
			try(FileChannel fileChannel = fileStream.getChannel()){
				while (fileChannel.read(buffer) != -1) {
					// Flip limits the buffer to the bytes just read, so the write sends only
					// those.
					buffer.flip();
					socketChannel.write(buffer);
					buffer.clear();
				}
				System.out.println("##### 3 - Fin sending statistics file #####");
			}
		}catch(IOException e){
			e.printStackTrace();
		}
    }
}
