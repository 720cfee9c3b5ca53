/*
 * Reads an HTTP request from a socket; the constructor stores the stream and listener and parses
 * at once, so building the object does all the work. GET requests only set the path and fill the
 * parameter map from the query string. POST requests read headers up to the blank line, read a
 * body of the declared length and pass it as text to XmlResponseParser, which reports to the
 * listener.
 */
package com.zentelor;

import com.b.a.a.api.ControlListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public final class HttpRequestReader {
	private InputStream input;
	private String path;
	private ControlListener listener;
	private Map params = new HashMap();

	public HttpRequestReader(Socket socket, ControlListener l)
			throws IOException {
		this.input = socket.getInputStream();
		this.listener = l;
		parseRequest();
	}

	/**
	 * This method parses an http request for either a "GET" or a "POST" request
	 * 
	 * @throws IOException
	 */
	private void parseRequest() throws IOException {
		DataInputStream bis = new DataInputStream(input);

		String requestLine = bis.readLine();
		String method = new StringTokenizer(requestLine).nextElement()
				.toString();

		// Cuts the target out of the request line: in "GET /x HTTP/1.1" the last '/' is at 11,
		// minus 5 gives the space at 6, so content is "/x".
		String content = requestLine
				.substring(requestLine.indexOf('/'), requestLine.lastIndexOf('/') - 5);
		if ("GET".equalsIgnoreCase(method)) {

			// Splitting on '?' separates path from query, so "/p?a=1" gives path "/p" and query
			// "a=1".
			if (content.split("\\?").length > 1) {
				path = content.split("\\?")[0];
				parseParams(content.split("\\?")[1]);
			} else {
				path = content;
			}

		} else if ("POST".equalsIgnoreCase(method)) {

			int cl = 0;
			path = content;

			byte[] bytes = new byte[0];
			int pos = 0;
			String line = "";
			int i = 0;

			// Header lines are read until the blank line that ends the header block, or until the
			// stream ends.
			while ((line = bis.readLine()) != null) {
				System.out.println(line);
				if (line.equals("")) {
					break;
				}

				// Only the spellings "content-length" and "Content-Length" are matched; the +2
				// skips the colon and space, so "Content-Length: 42" yields 42.
				if (line.indexOf("content-length") != -1) {
					cl = Integer.parseInt(line.substring(line.indexOf("content-length")
							+ "content-length".length() + 2));
				} else if (line.indexOf("Content-Length") != -1) {
					cl = Integer.parseInt(line.substring(line.indexOf("Content-Length")
							+ "Content-Length".length() + 2));
				}
			}

			if (cl < 0) {
				throw new IOException("Invalid content length: " + cl);
			}

			if (cl != 0) {

				ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(cl, 8192));
				byte[] buffer = new byte[8192];
				// Reads at most cl bytes in chunks of up to 8192; if the stream ends early, the
				// shorter body is kept.
				while (i < cl) {
					int n = bis.read(buffer, 0, Math.min(buffer.length, cl - i));
					if (n == -1) {
						break;
					}
					body.write(buffer, 0, n);
					i += n;
				}
				bytes = body.toByteArray();
				pos = bytes.length;
			}

			// With no body an empty string is passed, which parseResponse ignores; the bytes are
			// decoded with the platform default charset.
			XmlResponseParser.parseResponse(new String(bytes, 0, pos), listener);

			bis.close();
		}

	}

	private void parseParams(String tmp) {
		String[] pairs = tmp.split("&");
		for (int i = 0; i < pairs.length; i++) {
			// The limit of 2 keeps any further '=' inside the value, and a pair without '=' maps
			// to an empty string.
			String[] kv = pairs[i].split("=", 2);
			params.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
	}

}
