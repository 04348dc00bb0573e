/*
 * Collects acknowledgements from peers over one server socket on the ACK_REC port, opened when the
 * class loads and shared by every call. receive hands Utils.executeCallable a task that accepts
 * ackRecNumber connections in turn and reads one byte from each, as AckSender writes it.
 */
package com.jaldabex.pqdag.net.ack;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.net.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

public class AckReceiver {

	private static ServerSocket serverSocket;
	
	static {
		
		try {
			
			serverSocket = new ServerSocket(Configuration.ACK_REC);
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}	
	}
	
	public static void receive(int ackRecNumber) {
		
		Callable<Boolean> receivingTask = () -> {
			
			for (int i = 0; i < ackRecNumber; i++) {
				
				try (Socket socket = serverSocket.accept();
					BufferedInputStream in = new BufferedInputStream(socket.getInputStream())) {
				
					// The byte's value is discarded and only the number of connections counts;
					// with ackRecNumber of 0 or less the task returns true at once.
					in.read();
				}
			}
			
			return true;
		};
		
		Utils.executeCallable(receivingTask);
	}
}
