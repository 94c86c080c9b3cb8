package com.e5e.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

// The connection to the portal's push server, shared by the service's threads.
// Protocol: one UTF-8 line a message; "login|<uid>|<user>" and "hbp" out, "<what>|<text>" in.
public class ConnectState {

	public static String host = "m.portal.example";
	public static int port = 9000;
	public static int reconnDelay = 3000;
	public static int hbpDelay = 30000;

	public static volatile boolean socketState = false;
	public static volatile boolean isRec = false;
	public static String uid = "";
	public static String user = "";

	static Socket socket = null;
	static volatile BufferedReader reader = null;
	static PrintWriter writer = null;

	// connects outside the lock, so that Dispose() never waits on a slow connect
	static void connect() throws IOException {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), 10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
			synchronized (ConnectState.class) {
				socket = s;
				reader = in;
				writer = out;
				socketState = true;
			}
		} catch (IOException e) {
			s.close();
			throw e;
		}
		if (!send("login|" + uid + "|" + user)) {
			Dispose();
		}
	}

	// false when the line could not be written: the connection is gone
	static synchronized boolean send(String line) {
		if (!socketState) {
			return false;
		}
		writer.print(line + "\n");
		writer.flush();
		return !writer.checkError();
	}

	public static synchronized void Dispose() {
		socketState = false;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
		reader = null;
	}
}
