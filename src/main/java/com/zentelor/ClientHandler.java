/*
 * Handles one client connection. Constructing HttpRequestReader parses the request and notifies
 * the listener, any exception is discarded, and the finally block closes the socket whether or not
 * parsing succeeded.
 */
package com.zentelor;

import com.b.a.a.api.ControlListener;

import java.net.Socket;

public final class ClientHandler implements Runnable {
	private ControlListener listener;
	private Socket socket;

	public ClientHandler(Socket socket, ControlListener l) {
		this.socket = socket;
		this.listener = l;
	}

	@Override
	public final void run() {
		try {
			new HttpRequestReader(socket, listener);
		} catch (Exception ioe) {

		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

}
