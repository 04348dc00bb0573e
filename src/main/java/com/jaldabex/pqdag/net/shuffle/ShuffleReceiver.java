/*
 * Receives this worker's share of a shuffle. start binds the receiving port, acknowledges the
 * master, and tells the deserializer how many chunks to expect from each sender. It then accepts
 * connections until every entry of the receiving plan is matched, tagging each with its plan
 * position and expected chunk size. launchAllCnx runs a ReceivingTask that, for each queued
 * connection, sends a one-byte go-ahead, reads exactly the chunk size and passes the bytes to the
 * deserializer. A second acknowledgement reaches the master only after the deserializer has
 * finished.
 */
package com.jaldabex.pqdag.net.shuffle;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.net.ack.AckSender;
import com.jaldabex.pqdag.operators.Deserializer;

import java.io.EOFException;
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
import java.util.stream.Collectors;

/**
 * Receives the chunks scheduled for this worker.
 * <p>
 * A server socket accepts one connection per entry of the receiving plan, then a
 * receiving task takes the queued connections one at a time and reads a chunk from each.
 */
public class ShuffleReceiver {
  /**
   * Polled in the natural ordering of Channel rather than in accept order.
   */
  private BlockingQueue<Channel> connections = new PriorityBlockingQueue<>();;
  private ReceiverScheduling receiverScheduling;
  private Deserializer deserializer;

  public ShuffleReceiver(ReceiverScheduling receiverScheduling, Deserializer deserializer) {
    this.receiverScheduling = receiverScheduling;
    this.deserializer = deserializer;
  }

  public Deserializer getDeserializer() {
    return this.deserializer;
  }

  public void start() {
    try (ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();) {
      serverSocketChannel.bind(new InetSocketAddress(Configuration.PORT_RECEIVING));
      // First acknowledgement, sent once the port is bound so the master can tell senders to
      // connect.
      AckSender.send(Configuration.MASTER_ADDR, 1);
      List<Integer> receivingPlan = receiverScheduling.getReceivingPlan();
      // Number of cnx receiver will wait for
      receivingPlan
          .stream()
          .collect(Collectors.groupingBy(v -> v, Collectors.counting()))
          .forEach((senderId, nbrRec) -> deserializer.start(senderId, (int) (long) nbrRec));
      // Order potential cnx from the right sender
      Map<Integer, LinkedList<Integer>> mappedPlan = new HashMap<>();
      // push adds to the head and pollLast takes from the tail, so repeated connections from one
      // sender get plan positions in ascending order: for [3,1,3], sender 3 maps to [2,0], and its
      // first connection gets 0, its second 2.
      for (int i = 0; i < receivingPlan.size(); i++) {
        int sendId = receivingPlan.get(i);
        if (mappedPlan.get(sendId) == null) mappedPlan.put(sendId, new LinkedList<>());
        mappedPlan.get(sendId).push(i);
      }
      // Comment gérer le parallélisme ici
      for (int i = 0; i < receivingPlan.size(); ) {
        SocketChannel socketChannel = serverSocketChannel.accept();
        int workerId = Configuration.getWorkerId(socketChannel.getRemoteAddress().toString());
        LinkedList<Integer> pendingCnx = mappedPlan.get(workerId);
        if (pendingCnx == null || pendingCnx.isEmpty()) {
          // Connection not part of the receiving plan
          socketChannel.close();
          continue;
        }
        int cnxId = pendingCnx.pollLast();
        connections.add(
            new Channel(
                socketChannel, cnxId, workerId, receiverScheduling.getChunksSize().get(cnxId)));
        i++;
      }
      launchAllCnx();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void launchAllCnx() {
    ExecutorService executor = Executors.newFixedThreadPool(2);
    for (int i = 0; i < 1; i++) {
      executor.execute(new ReceivingTask());
    }
    executor.shutdown();
    try {
      // Waits at most five minutes for the task, then for the deserializer, before the second
      // acknowledgement.
      executor.awaitTermination(5, TimeUnit.MINUTES);
      deserializer.await();
      AckSender.send(Configuration.MASTER_ADDR, 1);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  private class ReceivingTask implements Runnable {
    private ByteBuffer buffer = ByteBuffer.allocateDirect(Configuration.BUFFER_SIZE);
    private ByteBuffer canISend = ByteBuffer.allocateDirect(1);

    @Override
    public void run() {
      try {
        SocketChannel socketChannel = null;
        Channel channel = null;
        int chunkLength, j;
        byte[] b = new byte[209715280];
        while (!connections.isEmpty()) {
          // Setting the limit to 0 also moves the position to 0, so no bytes from the previous
          // connection are reused.
          buffer.limit(0);
          j = 0;
          channel = connections.poll();
          if (channel == null) {
            break;
          }
          socketChannel = channel.getSocketChannel();
          b = new byte[channel.getChunkSize()];
          // telle the sender i am ready
          canISend.put((byte) 1);
          canISend.flip();
          socketChannel.write(canISend);
          canISend.clear();
          chunkLength = channel.getChunkSize();
          // Reads whole BUFFER_SIZE slices while more than one slice remains, then the rest; with
          // a chunk of 10 and a buffer of 4, slices are 4, 4 and 2, and a chunk exactly equal to
          // the buffer skips the loop.
          while (j < chunkLength - Configuration.BUFFER_SIZE) {
            ensure(Configuration.BUFFER_SIZE, socketChannel, buffer);
            buffer.get(b, j, Configuration.BUFFER_SIZE);
            j += Configuration.BUFFER_SIZE;
          }
          // A sender that closes early makes ensure throw EOFException, which ends this task.
          ensure(chunkLength - j, socketChannel, buffer);
          buffer.get(b, j, chunkLength - j);
          deserializer.addChunk(channel.getTargetId(), b);
          System.out.println("***** Chuk received from " + channel.getTargetId() + " ******");
          socketChannel.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    /**
     * Makes at least len unread bytes available: compact and flip keep the unread tail at the
     * front in read mode, then each pass appends a read after it and flips back. len must not
     * exceed the buffer capacity, since a full buffer cannot take more bytes.
     */
    public void ensure(int len, ByteChannel chan, ByteBuffer buf) throws IOException {
      if (buf.remaining() < len) {
        buf.compact();
        buf.flip();
        do {
          buf.position(buf.limit());
          buf.limit(buf.capacity());
          if (chan.read(buf) < 0) throw new EOFException("the sender closed before the end of the chunk");
          buf.flip();
        } while (buf.remaining() < len);
      }
    }
  }
}
