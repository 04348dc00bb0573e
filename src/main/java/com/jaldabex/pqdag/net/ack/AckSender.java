/*
 * Sends one acknowledgement on a new single-thread executor, whose shutdown lets its thread end
 * once the send is done.
 */
package com.jaldabex.pqdag.net.ack;

import com.jaldabex.pqdag.conf.Configuration;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AckSender {

	public static void send(String addr, int source) {

		Runnable sendingTask = () -> {

			try (Socket socket = new Socket(addr, Configuration.ACK_REC);
					BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream())) {

					// write(int) keeps only the low 8 bits, so a source of 258 arrives as 2.
					out.write(source);
					out.flush();

			} catch (IOException e) {

				e.printStackTrace();
			}
		};

		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(sendingTask);
		executor.shutdown();
	}
}
