/*
 * Runs in the background and turns messages posted by a receiving thread into status-bar
 * notifications or a forced logout. onStartCommand starts ReconnThread, RecThread and HbpThread
 * only while ConnectState.socketState is false. Only RecThread gets a NotifyHandler. The handler
 * reacts to three message codes: 1 posts an order notification that opens NotifiUrlActivity, 2
 * broadcasts a logout and stops the service, and 3 posts a plain message that opens ShowProfit.
 * State is shared with the threads and with MainActivity through static ConnectState fields.
 * onDestroy calls ConnectState.Dispose and clears isRec.
 */
package com.e5e.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.e5e.socket.ConnectState;
import com.e5e.socket.HbpThread;
import com.e5e.socket.RecThread;
import com.e5e.socket.ReconnThread;
import com.e5e.sw.NotifiUrlActivity;
import com.e5e.sw.R;
import com.e5e.sw.ShowProfit;

public class Wjservice extends Service {
	
	private ReconnThread reconnThr = null;
	private RecThread recThr = null;
	private HbpThread hbpThr = null;
	
	/**
	 * Fetched lazily in onStartCommand, so the handler depends on at least one start having passed
	 * the socketState check.
	 */
	private NotificationManager notificationManager = null;
	/**
	 * Both notification paths post under this one id, so each new notification replaces the one
	 * still showing.
	 */
	private int NOTIFYID = 100;
	/**
	 * Created in onStartCommand and reused by the logout case; it stays null if no start ever
	 * passed the socketState check.
	 */
	private Intent msgIntent = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dispose runs before isRec is cleared, in that order; both are static ConnectState
		// members shared with the worker threads.
		ConnectState.Dispose();
		ConnectState.isRec = false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		try {
			// Repeated startService calls while socketState is true start no new threads and only
			// return the restart mode.
			if (!ConnectState.socketState) {			
		        if (notificationManager == null) {
		            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		        }
		        
		        ConnectState.isRec = true;
		        // This action must match the filter MainActivity.regMsg registers, or the logout
		        // broadcast is never received.
		        msgIntent = new Intent("com.e5e.weijia.RECEIVER");
		        
		        reconnThr = new ReconnThread();
		        reconnThr.start();
		        // The handler binds to the looper of the thread that creates it, which for
		        // onStartCommand is the main thread, so handleMessage and its Toast run there.
		        recThr = new RecThread(new NotifyHandler());
		        recThr.start();
		        hbpThr = new HbpThread();
		        hbpThr.start();
		    }
		    
		} catch (Exception e) {			
			e.printStackTrace();
		}   
		
		// If the process is killed, the system restarts the service and delivers the last start
		// intent again.
		return START_REDELIVER_INTENT;
	}
	
	
	@SuppressLint("HandlerLeak")
	private class NotifyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			try {
				
				switch (msg.what) {
				case 1 :
					Notification notify = new Notification();
					notify.icon = R.drawable.weijia57;
					notify.tickerText = "您有新的订单";
					notify.when = System.currentTimeMillis();
					notify.defaults = Notification.DEFAULT_SOUND
							| Notification.DEFAULT_VIBRATE;
					notify.ledARGB = Color.GREEN;
					notify.ledOffMS = 0;
					notify.ledOnMS = 1;
					notify.flags |= Notification.FLAG_SHOW_LIGHTS;
					notify.flags |= Notification.FLAG_AUTO_CANCEL;

					//构建一个Intent  
					Intent noiIntent = new Intent(Wjservice.this, NotifiUrlActivity.class);
					// The link is msg.obj's text plus "&key=", the uid, "-" and the md5 of the
					// user name. For example, obj "a?id=7" with uid "12" gives "a?id=7&key=12-"
					// followed by that hash.
					String urlJup = msg.obj.toString() + "&key=" + ConnectState.uid + "-" + Helper.md5(ConnectState.user);
					noiIntent.putExtra("url", urlJup);
					//封装一个Intent  
					PendingIntent pdiIntent = PendingIntent.getActivity(
							Wjservice.this, 0, noiIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					// 设置通知的事件消息
					notify.setLatestEventInfo(Wjservice.this, "微家订单", "请注意查收", pdiIntent);
					notificationManager.notify(NOTIFYID, notify);
					
					break;
				case 2 :
					// 账号在别处登录，强制下线
					Toast.makeText(Wjservice.this, "您的帐号在另一地点登录，您已被迫下线", Toast.LENGTH_LONG).show();
					// MsgReceiver in MainActivity reads logout == 1 and loads the site's logout
					// page.
					msgIntent.putExtra("logout", 1);	
					sendBroadcast(msgIntent);
					// stopSelf leads to onDestroy, which disposes the connection state.
					stopSelf();					
					break;
				case 3 :
					//普通推送消息处理
					String mes = msg.obj.toString();
					String title = "你有新的消息";
					showPrompt(title, mes);
					break;
				}		
					
			} catch (Exception e) {
				e.printStackTrace();
			}  
		}
		
		/**
		 * Same notification setup as code 1, but the text goes to ShowProfit as the "mes" extra.
		 */
		private void showPrompt(String title, String mes) {
			Notification notify = new Notification();
			notify.icon = R.drawable.weijia57;
			notify.tickerText = title;
			notify.when = System.currentTimeMillis();
			notify.defaults = Notification.DEFAULT_SOUND
					| Notification.DEFAULT_VIBRATE;
			notify.ledARGB = Color.GREEN;
			notify.ledOffMS = 0;
			notify.ledOnMS = 1;
			notify.flags |= Notification.FLAG_SHOW_LIGHTS;
			notify.flags |= Notification.FLAG_AUTO_CANCEL;

			//构建一个Intent  
			Intent noiIntent = new Intent(Wjservice.this, ShowProfit.class);
			noiIntent.putExtra("mes", mes);
			//封装一个Intent  
			PendingIntent pdiIntent = PendingIntent.getActivity(
					Wjservice.this, 0, noiIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// 设置通知的事件消息
			notify.setLatestEventInfo(Wjservice.this, "微家提醒", mes, pdiIntent);
			notificationManager.notify(NOTIFYID, notify);
		}
		
	}
 
}
