/*
 * Runs the push service under Robolectric against a loopback ServerSocket that plays the push
 * server. Each test starts the service, accepts its connection and checks the login line. It then
 * pushes lines or drops the socket, and checks the notification, toast, page load or connection
 * state. setUp points the static ConnectState at this server and shortens its delays, so
 * reconnects and heartbeats arrive well inside the 5-second timeouts. The service's threads post
 * to the main looper, so checks poll through idleUntil, which also runs the looper's queued work.
 */
package com.e5e.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.e5e.socket.ConnectState;
import com.e5e.sw.MainActivity;
import com.e5e.sw.MainActivityTest;
import com.e5e.sw.NotifiUrlActivity;
import com.e5e.sw.R;
import com.e5e.sw.ShowProfit;

// The push service over a real socket to a server played by the test on this machine.
@RunWith(RobolectricTestRunner.class)
public class WjserviceTest {

	private ServerSocket server;
	private ServiceController<Wjservice> service;
	private Socket client;
	private BufferedReader in;

	@Before
	public void setUp() throws IOException {
		// Port 0 takes any free port; setUp then copies it into ConnectState.port.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// accept and reads fail after 5 s instead of hanging when the service never connects or
		// sends.
		server.setSoTimeout(5000);
		ConnectState.host = "127.0.0.1";
		ConnectState.port = server.getLocalPort();
		// 200 ms for both delays, so a reconnect or a heartbeat comes within a fraction of a
		// test's waits.
		ConnectState.reconnDelay = 200;
		ConnectState.hbpDelay = 200;
		ConnectState.uid = "42";
		ConnectState.user = "bob";
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.destroy();
		}
		server.close();
		Thread.sleep(600); // the service's threads see it stopped and end
	}

	private void accept() throws IOException {
		client = server.accept();
		client.setSoTimeout(5000);
		in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
		// Built from the uid 42 and user bob set in setUp, which connect sends first on every new
		// connection.
		assertEquals("login|42|bob", in.readLine());
	}

	private void push(String line) throws IOException {
		client.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private void startAndLogin() throws IOException {
		// Flags 0 and start id 1. The service must be started here because Robolectric does not
		// run a started service by itself.
		service = Robolectric.buildService(Wjservice.class).create().startCommand(0, 1);
		accept();
	}

	private static void idleUntil(Callable<Boolean> done) throws Exception {
		// Up to 50 rounds of 100 ms, about 5 s. Each round idles the main looper so that messages
		// the reader thread posted are handled; the final assert fails the test if the condition
		// never held.
		for (int i = 0; i < 50 && !done.call(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	private Notification notification() throws Exception {
		final NotificationManager manager = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		idleUntil(() -> shadowOf(manager).getNotification(100) != null);
		return shadowOf(manager).getNotification(100);
	}

	@Test
	public void orderPushNotifiesAndOpensTheOrder() throws Exception {
		startAndLogin();
		// The reader splits at the first '|', so the message is what 1 with the URL as its object.
		push("1|http://m.portal.example/order.php?id=9");
		Notification notify = notification();
		assertEquals("您有新的订单", notify.tickerText.toString());
		Intent open = shadowOf(notify.contentIntent).getSavedIntent();
		assertEquals(NotifiUrlActivity.class.getName(), open.getComponent().getClassName());
		// The opened URL is the pushed one plus a key made of the uid 42, a dash and 32 hex
		// digits.
		assertEquals("http://m.portal.example/order.php?id=9&key=42-9f9d51bc70ef21ca5c14f307980a29d8",
				open.getStringExtra("url"));
	}

	@Test
	public void messagePushNotifiesAndOpensShowProfit() throws Exception {
		startAndLogin();
		// With a split limit of 2 only the first '|' separates, so the second stays in the text
		// handed on as "mes".
		push("3|今日收益|12 元");
		Notification notify = notification();
		assertEquals("你有新的消息", notify.tickerText.toString());
		Intent open = shadowOf(notify.contentIntent).getSavedIntent();
		assertEquals(ShowProfit.class.getName(), open.getComponent().getClassName());
		assertEquals("今日收益|12 元", open.getStringExtra("mes"));
	}

	@Test
	public void loginElsewhereLogsOutAndStops() throws Exception {
		// Built first, so that a WebView exists to receive the logout URL when the push of what 2
		// arrives.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		startAndLogin();
		push("2|");
		idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		assertEquals("您的帐号在另一地点登录，您已被迫下线", ShadowToast.getTextOfLatestToast());
		assertEquals("http://portal.example/index.php?app=app-business&act=systemlogout",
				shadowOf((WebView) activity.findViewById(R.id.wView)).getLastLoadedUrl());
	}

	@Test
	public void pageBridgeStartsTheServiceWhenNotConnectedAndStopsIt() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Cleared so that the login line accept checks can read 42|bob only if onConnect stored
		// them.
		ConnectState.uid = "";
		ConnectState.user = "";
		MainActivityTest.js(activity, "onConnect", "42", "bob");
		assertEquals(Wjservice.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		// The activity's startService is only recorded by Robolectric, so the test starts the
		// service itself.
		startAndLogin();
		MainActivityTest.js(activity, "onConnect", "7", "amy");
		// While connected, a second onConnect starts nothing and keeps the uid from the first.
		assertNull(shadowOf(activity).getNextStartedService());
		assertEquals("42", ConnectState.uid);
		MainActivityTest.js(activity, "onClose");
		assertEquals(Wjservice.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void heartbeatsFlowAndADroppedConnectionIsMadeAgain() throws Exception {
		startAndLogin();
		// The first line after login is a heartbeat, due after hbpDelay of 200 ms.
		assertEquals("hbp", in.readLine());
		// Closing makes the service's readLine return null, so the connection is disposed; the
		// reconnect thread then connects and logs in again, which accept waits for.
		client.close();
		accept();
		assertTrue(ConnectState.socketState);
	}

	@Test
	public void stoppingTheServiceClosesTheConnection() throws Exception {
		startAndLogin();
		service.destroy();
		// Nulled so that tearDown does not destroy the service a second time.
		service = null;
		String line;
		// Heartbeats sent before the close may still be queued, so they are skipped; null then
		// means the service closed its end.
		do {
			line = in.readLine();
		} while ("hbp".equals(line));
		assertNull(line);
	}
}
