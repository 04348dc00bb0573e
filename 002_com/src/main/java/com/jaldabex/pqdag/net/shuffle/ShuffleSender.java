package com.jaldabex.pqdag.net.shuffle;

import com.jaldabex.pqdag.conf.Configuration;
import com.dalnonor.interaction.NetBuffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ShuffleSender {
    private LinkedBlockingQueue<Channel> channelsScheduling = new LinkedBlockingQueue<>();
    private NetBuffer netBuffer = new NetBuffer();


    public void start(SenderScheduling senderSch) {
        try {
            List<Integer> sendingsPlan = senderSch.getSendingPlan();
            int size = sendingsPlan.size();
            for (int i = 0; i < size; i++) {
                int recId = sendingsPlan.get(i);
                channelsScheduling.put(new Channel(SocketChannel.open(new InetSocketAddress(Configuration.WORKERS_ADDR.get(recId - 1), 30003)), i + 1, recId));
            }
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }

        ExecutorService executorLauncher = Executors.newFixedThreadPool(2);
        for (int i = 0; i < 2; i++) {
            Runnable sendingTask = new SendingTask();
            executorLauncher.execute(sendingTask);
        }

        try {
            executorLauncher.shutdown();
            executorLauncher.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private class SendingTask implements Runnable {
        private ByteBuffer byteBuffer = ByteBuffer.allocateDirect(512000);
        private ByteBuffer canISend = ByteBuffer.allocateDirect(1);

        @Override
        public void run() {
            Channel channel;
            SocketChannel socketChannel = null;
            byte[] chunkData = null;
            try {
                while (!channelsScheduling.isEmpty()) {
                    channel = channelsScheduling.poll();
                    if (channel == null) {
                        break;
                    }
                    socketChannel = channel.getSocketChannel();

                    // receive the request from the receiver
                    while (socketChannel.read(canISend) > 0) ;
                    canISend.flip();

                    chunkData = netBuffer.getChunk(channel.getTargetId());
                    int j = 0;

                    while (j < 104345600) {
                        ensureSending(socketChannel, byteBuffer, chunkData, j, 512000);
                        j += 512000;
                    }
                    ensureSending(socketChannel, byteBuffer, chunkData, j, 104857600 - j);
                    System.out.println("**** Sending chunkg to :" + channel.getTargetId() + " *****");
                    canISend.clear();
                    socketChannel.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void ensureSending(ByteChannel socketChannel,
                                   ByteBuffer byteBuffer,
                                   byte[] data,
                                   int offset, int size) throws IOException {

            byteBuffer.put(data, offset, size);
            byteBuffer.flip();
            while (socketChannel.write(byteBuffer) > 0) ;
            byteBuffer.clear();
        }
    }
}
