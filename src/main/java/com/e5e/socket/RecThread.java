package com.e5e.socket;

import java.io.BufferedReader;
import java.io.IOException;

import android.os.Handler;

// Reads the server's lines "<what>|<text>" and hands each to the handler as what and obj.
public class RecThread extends Thread {

	private final Handler handler;

	public RecThread(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		while (ConnectState.isRec) {
			BufferedReader reader = ConnectState.reader;
			if (!ConnectState.socketState || reader == null) {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			try {
				String line = reader.readLine();
				if (line == null) {
					drop(reader);
					continue;
				}
				String[] part = line.split("\\|", 2);
				handler.obtainMessage(Integer.parseInt(part[0]), part.length > 1 ? part[1] : "").sendToTarget();
			} catch (NumberFormatException e) {
				// not a push: passed over
			} catch (IOException e) {
				drop(reader);
			}
		}
	}

	// drops the connection read from, not one made since
	private static void drop(BufferedReader reader) {
		synchronized (ConnectState.class) {
			if (reader == ConnectState.reader) {
				ConnectState.Dispose();
			}
		}
	}
}
