package com.jaldabex.pqdag.net.shuffle;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.net.ack.AckSender;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Receives the chunks scheduled for this worker.
 * <p>
 * A server socket accepts one connection per entry of the receiving plan, then two
 * receiving tasks take the queued connections one at a time and read a chunk from each.
 */
public class ShuffleReceiver {
    private BlockingQueue<Channel> connections = new PriorityBlockingQueue<>();
    private ReceiverScheduling receiverScheduling;


    public ShuffleReceiver(ReceiverScheduling receiverScheduling) {
        this.receiverScheduling = receiverScheduling;
    }

    public void start() {

        try (ServerSocketChannel serverSocketChannel = ServerSocketChannel.open()) {
            serverSocketChannel.bind(new InetSocketAddress(30003));

            /**
             * get all sending request and assign each one to channel
             */
            List<Integer> receivingPlan = receiverScheduling.getReceivingPlan();
            Map<Integer, LinkedList<Integer>> mappedPlan = new HashMap<>();
            for (int i = 0; i < receivingPlan.size(); i++) {
                int sendId = receivingPlan.get(i);
                if (mappedPlan.get(sendId) == null) {
                    mappedPlan.put(sendId, new LinkedList<>());
                }
                mappedPlan.get(sendId).push(i);
            }

            int accepted = 0;
            while (accepted < receivingPlan.size()) {
                SocketChannel socketChannel = serverSocketChannel.accept();
                int workerId = Configuration.getWorkerId(socketChannel.getRemoteAddress().toString());
                LinkedList<Integer> positions = mappedPlan.get(workerId);
                if (positions == null || positions.isEmpty()) {
                    socketChannel.close();
                    continue;
                }
                connections.add(new Channel(socketChannel, positions.pollLast(), workerId));
                accepted++;
            }
            launchAllCnx();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void launchAllCnx() {
        ExecutorService executor = Executors.newFixedThreadPool(2);

        for (int i = 0; i < 2; i++) {
            Runnable receivingTask = new ReceivingTask();
            executor.execute(receivingTask);
        }
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.MINUTES);
            AckSender.send(Configuration.MASTER_ADDR, 1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private class ReceivingTask implements Runnable {
        private ByteBuffer buffer = ByteBuffer.allocateDirect(512000);
        private ByteBuffer canISend = ByteBuffer.allocateDirect(1);

        @Override
        public void run() {
            try {
                SocketChannel socketChannel = null;
                Channel channel = null;
                byte[] data = new byte[104857600];
                while (!connections.isEmpty()) {
                    buffer.limit(0);
                    int j = 0;

                    channel = connections.poll();
                    if (channel == null) {
                        break;
                    }
                    socketChannel = channel.getSocketChannel();
                    // telle the sender i am ready
                    canISend.put((byte) 1);
                    canISend.flip();
                    socketChannel.write(canISend);
                    canISend.clear();

                    while (j < 104345600) {
                        ensure(512000, socketChannel, buffer);
                        buffer.get(data, j, 512000);
                        j += 512000;
                    }
                    ensure(104857600 - j, socketChannel, buffer);
                    buffer.get(data, j, 104857600 - j);
                    System.out.println("***** Chuk received from " + channel.getTargetId() + " ******");
                    socketChannel.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void ensure(int len, ByteChannel chan, ByteBuffer buf) throws IOException {
            if (buf.remaining() < len) {
                buf.compact();
                buf.flip();
                do {
                    buf.position(buf.limit());
                    buf.limit(buf.capacity());
                    chan.read(buf);
                    buf.flip();
                } while (buf.remaining() < len);
            }
        }
    }
}
