package com.jaldabex.pqdag.client;

import com.jaldabex.pqdag.net.utils.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public class PqdagClient {

	private ServerSocket serverSocket;
	private AtomicInteger cnxNbr;
	private AtomicInteger resultNbr;

	public PqdagClient() {
		throw new Error("Unresolved compilation problems: \n\tWRITER_RES_PORT cannot be resolved or is not a field\n\tThe method send(Commande<T>, String) in the type CmdSender is not applicable for the arguments (QueryAddCmd, String)\n\tThe constructor QueryAddCmd(Pair<String,Integer>) is undefined\n");
	}

	public void startReceivingRes() {
		Socket ss;
		try {
			while (true) {
				ss = serverSocket.accept();
				Utils.executeRunnuble(new ListeningResultTask(ss));
				cnxNbr.incrementAndGet();
			}
		} catch (IOException e) {
			// Program stop from other thread
			System.out.println("Server Socket Closed");
		}
		System.out.println("Nb result:"+resultNbr.get());
	}

	public void sendQuery(String queryPath, String serverName, int serverPort) {
		throw new Error("Unresolved compilation problems: \n\tThe method send(Commande<T>, String) in the type CmdSender is not applicable for the arguments (QueryAddCmd, String)\n\tThe constructor QueryAddCmd(Pair<String,Integer>) is undefined\n");
	}

	public class ListeningResultTask implements Runnable {

		private Socket socket;

		public ListeningResultTask(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));) {
				while (true) {
					{
						System.out.println(in.readUTF());
						resultNbr.incrementAndGet();
					}
				}
			
			} catch (IOException e) {
				System.out.println("Socket closed:" + socket.getInetAddress().getHostAddress());
				try {
					if (cnxNbr.decrementAndGet() == 0) {
						serverSocket.close();
						socket.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public static void main(String[] args) throws IOException {
		PqdagClient pqdagClient = new PqdagClient();
		pqdagClient.sendQuery(args[0], args[1], Integer.parseInt(args[2]));
		pqdagClient.startReceivingRes();
	}
}
