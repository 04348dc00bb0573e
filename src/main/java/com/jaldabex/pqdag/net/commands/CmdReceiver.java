/*
 * Receives commands on the RECEIVING_SYNC_CMD port and runs them one at a time. start launches two
 * tasks: one reads a single serialized Commande per connection, stamps it with the sender's IP and
 * this node, and queues it. The other takes commands from the queue and executes them in arrival
 * order, so a slow command never holds up accepting connections.
 */
package com.jaldabex.pqdag.net.commands;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.net.core.PqdagNode;
import com.jaldabex.pqdag.net.utils.Caster;
import com.jaldabex.pqdag.net.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CmdReceiver {

	private PqdagNode node;
	private ServerSocket serverSocket;
	/**
	 * Unbounded, so put never blocks and receiving never waits for handling.
	 */
	private BlockingQueue<Commande<?>> cmds;
	
	public CmdReceiver(PqdagNode node) {
		
		this.node = node;
		this.cmds = new LinkedBlockingQueue<>();
		
		try {
			
			this.serverSocket = new ServerSocket(Configuration.RECEIVING_SYNC_CMD);
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	
	public void start() {
		
		Utils.executeRunnables(new ReceivingTask(), new HundlingTask());
	}
	
	private class HundlingTask implements Runnable {

		@Override
		public void run() {
			
			try {
				
				while(true) {
				
					Commande<?> cmd = cmds.take();
				
					// a failed command is reported and the next ones still run
					try {
						cmd.execute();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		}
	}
	
	private class ReceivingTask implements Runnable {
		
		@Override
		public void run() {
	
			while (true) {
				
				// A failed connection is reported and the receiver keeps listening
				try (Socket socket = serverSocket.accept();
					 ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()))) {
					
					in.setObjectInputFilter(Utils.PEER_CLASSES);
					Commande<?> cmd = Caster.cast(in.readObject());
					// Commands rely on these two values being set before execute runs, since the
					// receiver is transient and the address is not filled in by the sender.
					cmd.setCmdSenderAddr(socket.getInetAddress().getHostAddress());
					cmd.setCmdReceiver(node);
					
					cmds.put(cmd);
				
				} catch (IOException | ClassNotFoundException | InterruptedException  e) {

					e.printStackTrace();
				}
			}
		}
	}

}
