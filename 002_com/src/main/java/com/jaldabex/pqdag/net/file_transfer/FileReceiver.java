package com.jaldabex.pqdag.net.file_transfer;

import com.jaldabex.pqdag.conf.Configuration;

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
    private int bufferSize  = 8*1024;

    public FileReceiver(){
        try{
            this.serverSocketChannel = ServerSocketChannel.open();
            this.serverSocketChannel.bind(new InetSocketAddress(40000));
            this.buffer = ByteBuffer.allocateDirect(bufferSize);
        } catch (IOException e) {
	        e.printStackTrace();
        }
    }
    public void receive(int nbrReception){
        this.buffer.limit(0);
        try{
            for(int i = 0; i < nbrReception; i++){
                SocketChannel  socketChannel = this.serverSocketChannel.accept();
                FileOutputStream fileStream = new  FileOutputStream("log"+Configuration.getWorkerId(socketChannel.getRemoteAddress().toString()) +".txt");
                FileChannel fileChannel = fileStream.getChannel();
                while(this.ensure(bufferSize,socketChannel,this.buffer)){
                    fileChannel.write(this.buffer);
                }
                // write the last, partially filled buffer
                this.buffer.flip();
                fileChannel.write(this.buffer);
                this.buffer.limit(0);
                fileStream.close();
            }
    } catch (IOException e) {
	        e.printStackTrace();
	}
}

private boolean ensure(int len, ByteChannel chan, ByteBuffer buf) throws IOException {
	if (buf.remaining() < len) {
		buf.compact();
		buf.flip();
		do {
			buf.position(buf.limit());
			buf.limit(buf.capacity());
		if (chan.read(buf) <= 0)
			return false;
		buf.flip();
		} while (buf.remaining() < len);
	}
        return true;
}
}
