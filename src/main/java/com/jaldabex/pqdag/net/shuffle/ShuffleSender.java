/*
 * Sends this worker's chunks according to its sending plan. start opens one connection per plan
 * entry, in plan order, and queues them. A single SendingTask then handles each connection in
 * turn: it waits for the receiver's go-ahead byte, produces the chunk for the target and writes it
 * in BUFFER_SIZE slices. After the task finishes or five minutes pass, the master is acknowledged.
 */
package com.jaldabex.pqdag.net.shuffle;

import com.jaldabex.pqdag.buffers.NetBuffer;
import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.net.ack.AckSender;
import com.jaldabex.pqdag.operators.Productor;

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
  private NetBuffer netBuffer;
  private ChunkProductor productor;
  private Productor chunkSource;

  public void start(SenderScheduling senderSch, NetBuffer netBuffer) {
    try {
      this.netBuffer = netBuffer;
      chunkSource = new Productor(netBuffer);
      List<Integer> sendingsPlan = senderSch.getSendingPlan();
      int recId = 0, size = sendingsPlan.size();
      // Worker ids are 1-based, hence recId - 1 when indexing WORKERS_ADDR; an IOException stops
      // opening further connections, but those already queued are still served.
      for (int i = 0; i < size; i++) {
        recId = sendingsPlan.get(i);
        channelsScheduling.put(
            new Channel(
                SocketChannel.open(
                    new InetSocketAddress(
                        Configuration.WORKERS_ADDR.get(recId - 1), Configuration.PORT_RECEIVING)),
                i + 1,
                recId));
      }
    } catch (InterruptedException | IOException e) {
      e.printStackTrace();
    }
    ExecutorService executorLauncher = Executors.newFixedThreadPool(1);
    for (int i = 0; i < 1; i++) executorLauncher.execute(new SendingTask());
    try {
      executorLauncher.shutdown();
      executorLauncher.awaitTermination(5, TimeUnit.MINUTES);
      AckSender.send(Configuration.MASTER_ADDR, 1);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  private class SendingTask implements Runnable {
    private ByteBuffer byteBuffer = ByteBuffer.allocateDirect(Configuration.BUFFER_SIZE);
    private ByteBuffer canISend = ByteBuffer.allocateDirect(1);

    @Override
    public void run() {
      Channel channel;
      byte[] chunkData = null;
      try {
        while (!channelsScheduling.isEmpty()) {
          channel = channelsScheduling.poll();
          if (channel == null) {
            break;
          }
          SocketChannel socketChannel = channel.getSocketChannel();

          // receive the request from the receiver
          socketChannel.read(
              canISend); // wait for the receiver's go-ahead byte
          canISend.flip();
          chunkData = chunkSource.productChunkFromDisk(channel.getTargetId());
          // A chunk missing or empty on disk is produced from the net buffer instead.
          if (chunkData == null || chunkData.length == 0) {
            chunkData = chunkSource.productChunk(channel.getTargetId());
          }
          int j = 0;
          // Same slicing as the receiver; the receiver reads exactly its expected chunk size, so a
          // shorter chunk leads to EOFException on its side.
          while (j < chunkData.length - Configuration.BUFFER_SIZE) {
            ensureSending(socketChannel, byteBuffer, chunkData, j, Configuration.BUFFER_SIZE);
            j += Configuration.BUFFER_SIZE;
          }
          ensureSending(socketChannel, byteBuffer, chunkData, j, chunkData.length - j);
          System.out.println("**** Sending chunkg to :" + channel.getTargetId() + " *****");
          canISend.clear();
          socketChannel.close();
        }
        // Runs only after every queued connection has been served.
        netBuffer.releaseRessources();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    private void ensureSending(ByteChannel socketChannel,
                               ByteBuffer byteBuffer,
                               byte[] data,
                               int offset, int size) throws IOException {

      // size must not exceed BUFFER_SIZE, or put throws BufferOverflowException.
      byteBuffer.put(data, offset, size);
      byteBuffer.flip();
      while (socketChannel.write(byteBuffer) > 0) ;
      byteBuffer.clear();
    }
  }
}
