/*
 * Sends one text command, ended by CR LF, over a new TCP connection to a server on the loopback
 * address. The socket stays open so the caller can read the reply through getInputStream and then
 * close it.
 */
package com.quanetra.commons;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Class to handle executing a command on a locally-running server and read the results
 */
public class SocketExec {
    private static final String server = "127.0.0.1";
    private static int port = 6000;

	private Socket socket;

	public SocketExec() throws Exception {
	}

	public SocketExec(int p) throws Exception {
		// The port is static, so this changes it for every instance created afterwards.
		port = p;
	}

	public void runCommand(String command) throws IOException {
		// Each call opens a new socket and replaces the field. runCommand must run before
		// getInputStream, getSocket or close.
		socket = new Socket(server, port);
		String sOut = command + "\r\n";
		OutputStream out = socket.getOutputStream();
		out.write(sOut.getBytes());
		out.flush();
	}
	
	public InputStream getInputStream() throws IOException
	{
		return socket.getInputStream();
	}
	
	public Socket getSocket(){
		return socket;
	}

	public void close() throws IOException {
		socket.close();
	}

}
