/*
 * Receives queries pushed down the broadcast tree. The constructor starts a listener on the
 * inherited server socket that reads Query objects from each connection and hands each one to the
 * worker. It then acknowledges the query to the master with the worker's id and forwards it to the
 * children set by setChildsAddr, if any.
 */
package com.jaldabex.pqdag.net.broadcast;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.net.ack.AckSender;
import com.jaldabex.pqdag.net.core.PqdagWorker;
import com.jaldabex.pqdag.net.utils.Utils;
import com.jaldabex.pqdag.query.Query;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.util.List;

public class BroadcastWorker extends Broadcaster {

	private PqdagWorker worker;
	private List<String> childsAddrs;
	
	public BroadcastWorker(PqdagWorker worker) {

		this.worker = worker;
		
		Utils.executeRunnable(new BroadcasterListener());
	}

	public void setChildsAddr(List<String> childsAddrs) {

		this.childsAddrs = childsAddrs;
	}

	private class BroadcasterListener implements Runnable {

		@Override
		public void run() {

			// a broken connection is reported and the next one is awaited
			while (true) {
				try (Socket socket = serverSocket.accept();
					ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()))) {

					in.setObjectInputFilter(Utils.PEER_CLASSES);
					// One connection carries many queries, which matches Broadcaster's cached
					// per-target streams; this loop ends only when a read throws, for instance at
					// end of stream when the sender closes.
					while (true) {
						Query query = (Query) in.readObject();
						
						worker.setQuery(query);
						AckSender.send(Configuration.MASTER_ADDR, worker.getId());

						if (childsAddrs != null)
							broadcast(childsAddrs, query);
					}

				} catch (IOException | ClassNotFoundException e) {

					e.printStackTrace();
				}
			}
		}

	}
}
