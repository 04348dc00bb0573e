/*
 * Sends an object to a list of addresses over cached connections. Each target gets one socket and
 * ObjectOutputStream on BROADCAST_PORT, created on first use and kept in sockets, so later
 * broadcasts reuse the stream that the peer's listener keeps reading. The constructor also binds
 * the server socket that subclasses accept on.
 */
package com.jaldabex.pqdag.net.broadcast;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.structs.Pair;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Broadcaster {

	protected ServerSocket serverSocket;
	protected Map<String, Pair<Socket, ObjectOutputStream>> sockets;

	public Broadcaster() {

		this.sockets = new HashMap<>();

		try {

			this.serverSocket = new ServerSocket(Configuration.BROADCAST_PORT);

		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	public void broadcast(List<String> targets, Object obj) {

		targets.forEach(target -> {

			try {

				Socket socket = null;
				ObjectOutputStream out = null;

				Pair<Socket, ObjectOutputStream> pair = sockets.get(target);
				if (pair == null) {

					socket = new Socket(target, Configuration.BROADCAST_PORT);
					out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));

					sockets.put(target, new Pair<Socket, ObjectOutputStream>(socket, out));

				} else {

					socket = pair.getT();
					out = pair.getU();
				}

				// The stream is never reset, so an object already written on it is sent again only
				// as a back-reference to its first state.
				out.writeObject(obj);
				out.flush();

			} catch (IOException e) {

				e.printStackTrace();
				// a broken connection is dropped: the next broadcast to this target opens a new one
				Pair<Socket, ObjectOutputStream> broken = sockets.remove(target);
				if (broken != null) {
					try {
						broken.getT().close();
					} catch (IOException ignored) {
					}
				}
			}
		});

	}

}
