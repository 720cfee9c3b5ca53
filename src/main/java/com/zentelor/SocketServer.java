/*
 * Listens on TCP port 8080 and hands each accepted connection to a ClientHandler on its own new
 * thread. If the port cannot be bound, the stack trace is printed and run returns; an I/O error or
 * interrupt inside the accept loop also ends it.
 */
package com.zentelor;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import com.b.a.a.api.ControlListener;

public final class SocketServer implements Runnable {

	private static int port = 8080;
	private ServerSocket serverSocket;
	private ControlListener listener;

	public SocketServer(ControlListener l) {

		this.listener = l;
	}

	@Override
	public final void run() {
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException ex) {
			ex.printStackTrace();
			return;
		}

		if (serverSocket != null) {
			try {
				// accept clients and handle each one on its own thread
				while (true) {
					Socket socket = serverSocket.accept();
					ClientHandler handler = new ClientHandler(socket, listener);
					new Thread(handler).start();
					// Waits 5 ms after starting each handler thread before accepting the next
					// connection.
					Thread.sleep(5);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
