package com.e5e.socket;

import java.io.IOException;

// Connects and logs in whenever the connection is down, while the service runs.
public class ReconnThread extends Thread {

	@Override
	public void run() {
		while (ConnectState.isRec) {
			if (!ConnectState.socketState) {
				try {
					ConnectState.connect();
				} catch (IOException e) {
					// not reached: tried again after the pause
				}
			}
			try {
				sleep(ConnectState.reconnDelay);
			} catch (InterruptedException e) {
				break;
			}
		}
		ConnectState.Dispose();
	}
}
