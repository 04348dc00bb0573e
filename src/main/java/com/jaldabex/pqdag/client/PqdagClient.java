/*
 * Sends a query to a master and prints the rows that workers send back. sendQuery ships the raw
 * query text and a plan id as a QueryAddCmd. startReceivingRes then accepts worker connections on
 * WRITER_RES_PORT, handing each to a ListeningResultTask that prints and counts every UTF string
 * read. cnxNbr counts open connections and ended is set when it falls to zero; accept then closes
 * the server socket, which ends the receiving loop and prints the elapsed time and row count.
 */
package com.jaldabex.pqdag.client;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.net.commands.CmdSender;
import com.jaldabex.pqdag.net.commands.QueryAddCmd;
import com.jaldabex.pqdag.net.utils.Utils;
import com.jaldabex.pqdag.structs.Pair;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

public class PqdagClient {

	
	// For listening to response
	private ServerSocket              serverSocket ;
	/**
	 * Raised per accepted socket and lowered when its task's stream ends, so it counts the
	 * connections still open.
	 */
	private AtomicInteger             cnxNbr           = new AtomicInteger(0);
	/**
	 * Rows received across every task.
	 */
	private AtomicInteger             resultNbr        = new AtomicInteger(0);
	private volatile boolean          ended;           // a connection has ended
	static   long startTime ;
	
	
	
	
	/**
	 * The listening socket is bound here, before main sends the query, so workers find it open; a
	 * bind failure is rethrown unchecked.
	 */
	public PqdagClient() {
		try {
			this.serverSocket       = new ServerSocket(Configuration.WRITER_RES_PORT);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		
	}
	
/**
 * The loop ends only through an IOException, normally the timeout accept rethrows after closing
 * the socket. Time is measured from when receiving starts, not from when the query was sent.
 */
public void startReceivingRes (){
    	
        try {
        	
        	startTime =System.currentTimeMillis() ;
            while(true) {
               
             Socket socket = accept();
             this.cnxNbr.incrementAndGet();
             Utils.executeRunnable(
            		 new ListeningResultTask(socket));
            }
        } catch (IOException e) {
        	long endTime   = System.currentTimeMillis();
        	long executionTime = endTime - startTime;
        	
        	System.out.println("Execution time: " + executionTime + " milliseconds");
        	
			System.out.println("Server Socket Closed");
			System.out.println("Nb result:" + resultNbr.get());
        }  
       
       
    }

	// The next worker's connection. Every worker connects before any of them sends its rows, so once a connection has
	// ended, a wait with no connection pending and none open means that all the rows are in: the server socket closes.
	private Socket accept() throws IOException {
		// The short timeout makes the end condition get checked every 100 ms while no connection
		// is waiting.
		this.serverSocket.setSoTimeout(100);
		while (true) {
			try {
				return this.serverSocket.accept();
			} catch (SocketTimeoutException e) {
				if (this.ended && this.cnxNbr.get() == 0) {
					this.serverSocket.close();
					throw e;
				}
			}
		}
	}

public void sendQuery(String masterAddr ,String queryFile ,int planId ) {
	try (Scanner s = new Scanner(new File(queryFile))) {
        String query    = s.useDelimiter("\\A").next();
		CmdSender.send(new QueryAddCmd(new Pair <String ,Integer>(query ,planId)) ,masterAddr);
	} catch (FileNotFoundException e) {
		throw new UncheckedIOException(e);
	}
}

public class ListeningResultTask implements Runnable {
	private Socket socket;
	
	public ListeningResultTask(Socket socket) {
		this.socket = socket;
		
	}
	
	@Override
	public void run() {
		try (DataInputStream in = new DataInputStream(
							new BufferedInputStream(this.socket.getInputStream()))) {
			
			// readUTF throws EOFException once the worker closes its side, which is the only way
			// out of this loop.
			while(true) {
				System.out.println(in.readUTF());
				resultNbr.incrementAndGet();
			}
		} catch (IOException e) {
			System.out.println("Socket closed:"+socket.getInetAddress().getHostAddress());
			// If it's the last connection open, the receiving may end
			try {
				// Whichever task closes the last open connection marks the receiving as ended.
				if (cnxNbr.decrementAndGet() == 0 ) {
					ended = true;
				
					socket.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
}
	    
	    public static void main(String args[]) throws IOException {
	    	PqdagClient pqdagClient = new PqdagClient();
	    	// Arguments are the master address, the query file and the plan id, in that order.
	    	pqdagClient.sendQuery(args[0], args[1], Integer.parseInt(args[2]));
	    	pqdagClient.startReceivingRes();

	    }
}
