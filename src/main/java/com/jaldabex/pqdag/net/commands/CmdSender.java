/*
 * Sends commands on the RECEIVING_SYNC_CMD port with a fresh connection per target, closed after
 * one object, as CmdReceiver reads exactly one command per connection.
 */
package com.jaldabex.pqdag.net.commands;

import com.jaldabex.pqdag.conf.Configuration;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.List;

public class CmdSender {

	public static <T> void send(Commande<T> cmd, String target) {
		
		sendingTask(target, cmd);
	}
	
	public static <T> void send(Commande<T> cmd, List<String> targets) {
		
		// Targets are served one after another on the calling thread; a failed target is logged
		// and the rest are still tried.
		targets.forEach(target -> {
			sendingTask(target, cmd);
		});
	}
	
	private static <T> void sendingTask(String target, Commande<T> cmd) {
		
		try (Socket socket = new Socket(target, Configuration.RECEIVING_SYNC_CMD);
			 ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {

			out.writeObject(cmd);
			out.flush();
			
		} catch (IOException e) {

			e.printStackTrace();
		}
	}
}
