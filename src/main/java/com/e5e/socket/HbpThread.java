package com.e5e.socket;

// Sends the heartbeat while connected; a failed write drops the connection.
public class HbpThread extends Thread {

	@Override
	public void run() {
		while (ConnectState.isRec) {
			try {
				sleep(ConnectState.hbpDelay);
			} catch (InterruptedException e) {
				return;
			}
			if (ConnectState.socketState && !ConnectState.send("hbp")) {
				ConnectState.Dispose();
			}
		}
	}
}
