/*
 * Hosts the site in a WebView with a bottom bar of back, home and share buttons, and shows a
 * loading frame until the first page finishes. Page script reaches the "e5eapi" object to start or
 * stop Wjservice, open the QR scanner and set a menu flag. The scanner's result goes back into the
 * page or to NotifiUrlActivity, chosen by the qrcid value of the last onQRCode call. The
 * WebViewClient keeps same-site links in the view and hands the rest to other apps, and it shows
 * or hides the bar per URL. Back keys follow URL rules and need a second press to exit.
 * MsgReceiver handles the service's logout broadcast.
 */
package com.e5e.sw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.e5e.service.Wjservice;
import com.e5e.socket.ConnectState;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class MainActivity extends Activity{
	
	private ImageButton btnGoback = null;
	private ImageButton btnHome = null;
	private ImageButton btnShare = null;
	private LinearLayout linearLay = null;
	private WebView wView = null;
	private FrameLayout frameLayout;
	private WebSettings wSettings;
	// Stays 1 until the first onPageFinished, so the loading frame swap happens only around the
	// first page.
	private int loadstate = 1;
	
	// While false, the back key skips WebView history and takes the exit path. It is cleared on
	// webid=231 pages and set again by onPageStarted.
	private boolean islive = true;
	// 1 means the next back press that cannot go back only shows a toast; 0 means the next one is
	// passed on and closes the activity.
	private int goState = 1;
	private static final int SCANNING_REQUEST_CODE = 1;
	
	// "1" sends a scan result into the page and "0" opens it in NotifiUrlActivity; any other value
	// drops the result.
	private String qrcid = "0";
	private MsgReceiver msgReceiver;
	
	private String url = "http://m.portal.example";
	private static final String DNSSTR = "m.portal.example";
	private static final String SITESTR = "portal.example";
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	
	private boolean menuStatu = false;
	private IWXAPI wxApi = null;
	private String shareUrl = "";
	private String shareTitle = "";
	
	// The download listener is attached only if this is true when onCreate runs.
	private boolean dwFlag = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		goState = 1;
		btnGoback = (ImageButton) findViewById(R.id.main_footbar_back);
		btnHome = (ImageButton) findViewById(R.id.main_footbar_home);
		btnShare = (ImageButton) findViewById(R.id.main_footbar_fode);
		
		linearLay = (LinearLayout) findViewById(R.id.bottom_panel);
		btnGoback.setOnClickListener(new BtnGobackOnclick());
		btnHome.setOnClickListener(new BtnHomeOnclick());
		btnShare.setOnClickListener(new BtnShareOnclick());
		regWx();
		
		wView = (WebView) findViewById(R.id.wView);
		frameLayout = (FrameLayout) findViewById( R.id.mypic);    

		wSettings = wView.getSettings();
		// Network images stay blocked until the first onPageFinished unblocks them.
		wSettings.setBlockNetworkImage(true);
		wSettings.setJavaScriptEnabled(true);
		wSettings.setAllowFileAccess(true);
		if (dwFlag) {
			wView.setDownloadListener(new WvDownloadListener());
		}
		
		// The page title becomes both the title and the description of a later share.
		wView.setWebChromeClient(new WebChromeClient(){
            public void onReceivedTitle(WebView view, String title) {
            	MainActivity.this.shareTitle = title;
            }
        });
		
		wView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void onConnect(String uid, String user) {
				// uid and user are stored before the service starts because its handler builds
				// notification links from them. Nothing happens while socketState is true.
				if (!ConnectState.socketState) {
					ConnectState.uid = uid;
					ConnectState.user = user;
					try {
						Intent intent = new Intent(MainActivity.this, Wjservice.class);
						startService(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}	
				}
			}
			
			@JavascriptInterface
			public void onClose() {
				try {
					Intent intent = new Intent(MainActivity.this, Wjservice.class);
					stopService(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
			
			@JavascriptInterface
			public void onQRCode(String cid) {
				qrcid = cid;
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, MipcaActivityCapture.class);
				// CLEAR_TOP reuses an existing scanner activity instead of stacking a second one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, SCANNING_REQUEST_CODE);
			}
			
			@JavascriptInterface
			public void onBddw() {
			}
			
			@JavascriptInterface
			public void onMenushow(String statu) {
				// Any value other than "1" or "0" leaves the flag unchanged.
				if ("1".equals(statu)) {
					menuStatu = true;
				} else if ("0".equals(statu)) {
					menuStatu = false;
				}
			}
			
			public void onWxShare(String title, String url, String description, String flag) {	
				
				try {
					// 初始化一个WXWebpageObject对象  
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = url; 
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = title;  
					msg.description = description; 
					Bitmap thumb = BitmapFactory.decodeResource(getResources(),R.drawable.share);  
					msg.setThumbImage(thumb); 
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The current time in milliseconds serves as the request's transaction id.
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = msg;
					// "0" and "1" both choose the session scene and "2" stores 2 as given. Another
					// value keeps the default scene, and a null flag throws inside the try, so
					// nothing is sent.
					if (flag.equals("0")) { 
						req.scene = SendMessageToWX.Req.WXSceneSession;
					} else if (flag.equals("1")) {
						req.scene = SendMessageToWX.Req.WXSceneSession;
					} else if (flag.equals("2")) {
						req.scene = 2;
					}					
					//调用api接口发送数据到微信  
					wxApi.sendReq(req);  
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
		}, "e5eapi");   
		
		wView.setOnKeyListener(new View.OnKeyListener() {  // webview can go back
	        @Override  
	        public boolean onKey(View v, int keyCode, KeyEvent event) { 
	        	boolean bFlag = true;
	        	if (event.getAction() == KeyEvent.ACTION_DOWN) {  
	                if (keyCode == KeyEvent.KEYCODE_BACK) {  
	                	String curUrl = wView.getUrl();
	                	// indexOf > 0 ignores a match at position 0. On business, memberadmin or
	                	// login pages, back reloads the home URL when the URL has no "act" or does
	                	// contain "login", and consumes the key.
	                	if (curUrl.indexOf("app=app-business") > 0 || curUrl.indexOf("app-memberadmin") > 0 || curUrl.indexOf("app-login") > 0 ) {
	                		if (curUrl.indexOf("act") < 0 || curUrl.indexOf("login") > 0 ) {
	                			wView.loadUrl(url);
	                			return true;
	                		}
	                		
	                	} else {
	                		// A webid=231 page without partid clears islive, so the history check
	                		// below fails and the toast or exit path runs.
	                		if (curUrl.indexOf("partid") < 0 && curUrl.indexOf("webid=231") > 0) {
		                		islive = false;
		                	}
	                		
	                		// On webid=231 pages the view first steps one entry back before the
	                		// checks below.
	                		if (curUrl.indexOf("webid") > 0 && curUrl.indexOf("webid=231") > 0) {
	                			wView.goBackOrForward(-1);
	                		}
	                	} 
	                	
	                    // For example, with no history the first press shows the toast and sets
	                    // goState to 0. The second press returns false, so the activity's default
	                    // back handling closes it.
	                    if (wView.canGoBack() && islive) {
	                    	goState = 1;
	                    	wView.goBack();  
	                    } else {
	                    	if (goState == 1) {   // 第一次按返回键时提示
	                    		goState = 0;
	                    		Toast.makeText(getApplicationContext(), "再按一次，退出中国商务网", Toast.LENGTH_SHORT).show();
	                    	} else {
	                    		bFlag = false;
	                    	}
	                    }  
	                } else {
	                	bFlag = false;
	                }
	            } else {
	            	// Key-up events and keys other than back return false and reach the activity.
	            	bFlag = false;
	            }
	        	
	            return bFlag;  
	        }  
	    });
		
		wView.setWebViewClient(new WebViewClient() {   

			// On the DNSSTR host the bar shows only for webid pages other than webid=231.
			// Elsewhere it hides for webid, business, memberadmin and login pages and shows
			// otherwise.
			private void onFooterstate(String url) {
				if (url.indexOf(DNSSTR) > 0) {
					if (url.indexOf("webid") > 0) {
						if (url.indexOf("webid=231") > 0) {
							linearLay.setVisibility(View.GONE);
						} else {
							linearLay.setVisibility(View.VISIBLE);
						}
					} else {
						linearLay.setVisibility(View.GONE);
					}							
				} else {
					if (url.indexOf("webid") > 0) {
						linearLay.setVisibility(View.GONE);
					} else {
						if (url.indexOf("app=app-business") > 0
								|| url.indexOf("app-memberadmin") > 0
								|| url.indexOf("app-login") > 0
								) {
							linearLay.setVisibility(View.GONE);
						} else {
							linearLay.setVisibility(View.VISIBLE);
						}
					} 
					
					
				}	
				
			}
			
			@Override 
			 public boolean shouldOverrideUrlLoading(WebView view, String url) { 
				String host = Uri.parse(url).getHost();
				// The leading dot matches the exact site or a subdomain: ".m.portal.example" ends
				// with ".portal.example", but ".xportal.example" does not. tel: links always go to
				// another app.
				if (url.indexOf("tel:") < 0 && host != null && ("." + host).endsWith("." + SITESTR)) { // 站外链接交给浏览器
					view.loadUrl(url);   
				} else {  
					Intent intent = new Intent(Intent.ACTION_VIEW,  
							Uri.parse(url));  
					startActivity(intent);  
				}
			 
			 // Returning true means the WebView never loads a URL by itself; each load goes
			 // through the branch above.
			 return true;  
			 }  
			 @Override    
		    public void onPageStarted(WebView view, String url, Bitmap favicon)   
			 {  
				 super.onPageStarted(view, url, favicon);  
		         if (loadstate == 1) {
		        	 wView.setVisibility(View.GONE);
		        	 frameLayout.setVisibility(View.VISIBLE);
		         }
		         
		         // Reaching these pages restores normal back-history behavior and resets the exit
		         // confirmation.
		         if (url.indexOf("partid") > 0 || url.indexOf("app=app-business") > 0 || url.indexOf("app-memberadmin") > 0) {
		        	 islive = true;
		        	 goState = 1;
		         }
		         
		         onFooterstate(url);
		         // Sharing uses the URL from the latest page start, not from the finished page.
		         shareUrl = url;
			 }  
			 @Override  
			 public void onPageFinished(WebView view, String url)   
			 {  
				 super.onPageFinished(view, url);
				 
				 if (loadstate == 1) {
		        	 frameLayout.setVisibility(View.GONE);
		        	 wView.setVisibility(View.VISIBLE);
		         }
				 // After the first page, later loads keep the WebView visible and images
				 // unblocked.
				 loadstate = 0;
				 wSettings.setBlockNetworkImage(false);  
			 }  
			
		});
		wView.loadUrl(url);
		// The receiver is registered last and released in onDestroy.
		regMsg();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key is consumed, so no options menu opens from it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(msgReceiver);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case SCANNING_REQUEST_CODE:
            if (resultCode == RESULT_OK) {
                // The scanner returns its text under the "result" extra.
                Bundle bundle = data.getExtras();               
                String url = bundle.getString("result");
                if (qrcid.equals("1")) {
                	// The text is escaped because it is placed inside a single-quoted string of a
                	// javascript: URL.
                	wView.loadUrl("javascript:onUrl('" + escapeJs(url) + "')");
                } else if (qrcid.equals("0")) {
                	Intent intent = new Intent(MainActivity.this, NotifiUrlActivity.class);
                	intent.putExtra("url", url);
                	startActivity(intent);	
                }                
            }
        	
            break;
        }
    }
	
	// 转义文本以便放入单引号的JavaScript字符串
	private static String escapeJs(String text) {
		// Backslashes are escaped first so the backslashes added after them are not doubled. For
		// example, a'b becomes a\'b. % becomes \x25 so the percent-decoding of the javascript: URL
		// cannot turn something like %27 into a quote.
		if (text == null) {
			return null;
		}
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
				.replace("\r", "\\r").replace("%", "\\x25");
	}
	
	private void regMsg() {
		msgReceiver = new MsgReceiver();  
		IntentFilter intentFilter = new IntentFilter();  
	    intentFilter.addAction("com.e5e.weijia.RECEIVER");  
	    registerReceiver(msgReceiver, intentFilter); 
	}
	
	public class MsgReceiver extends BroadcastReceiver {	
		@Override
		public void onReceive(Context context, Intent intent) {
			int logout = intent.getIntExtra("logout", 0);
			// 1 is the value Wjservice puts in its forced-logout broadcast; a missing extra reads
			// as 0 and is ignored.
			if (logout == 1) {// 强制登出
				wView.loadUrl("http://portal.example/index.php?app=app-business&act=systemlogout");
			}	
		}
	};
	
	public class BtnGobackOnclick implements View.OnClickListener  {

		@Override
		public void onClick(View view) {
			// With history, a page with a webid other than webid=672 goes to the home URL, while
			// webid=672 and pages without webid step back. Without history the home URL loads.
			if (wView.canGoBack()) {  		
            	String curUrl = wView.getUrl();
            	if (curUrl.indexOf("webid") > 0) {
            		if (curUrl.indexOf("webid=672") < 0) {
            			wView.loadUrl(url);    
            		} else {
            			wView.goBack(); 
            		}                		
            	} else {
            		wView.goBack();  
            	} 
                
            } else {
            	wView.loadUrl(url);    
            }
			
		}
		
	}
	
	public class BtnHomeOnclick implements View.OnClickListener  {
		@Override
		public void onClick(View view) {		
			wView.loadUrl(url);
		}		
	}
	
	public class BtnShareOnclick implements View.OnClickListener  {

		@Override
		public void onClick(View view) {		
			share();
		}
		
	}
	
	
	private void share() {
		// The selected item's index, 0 to 2, becomes the flag string for onWxShare.
		final String[] shareItems = new String[] { "分享到微信好友", "分享到朋友圈", "微信收藏"};
		AlertDialog.Builder showShare = new AlertDialog.Builder(this)  
		.setTitle("微信分享")  
		.setIcon(R.drawable.wx)  
		.setItems(shareItems, new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int flag) { 
				onWxShare(shareTitle, shareUrl, shareTitle, String.valueOf(flag));   
			}  
		});  
		showShare.show();
	}
	
	private void regWx() {
		wxApi = WXAPIFactory.createWXAPI(this, APP_ID, true);
		wxApi.registerApp(APP_ID);
	}
	
	private void onWxShare(String title, String url, String description, String flag) {
		
		try {
			// 初始化一个WXWebpageObject对象  
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url; 
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;  
			msg.description = description; 
			Bitmap thumb = BitmapFactory.decodeResource(getResources(),R.drawable.share);  
			msg.setThumbImage(thumb); 
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			// "0" shares to a chat session, "1" to the timeline and "2" stores 2 as given. Other
			// values keep the default scene, and failures are only printed.
			if (flag.equals("0")) { 
				req.scene = SendMessageToWX.Req.WXSceneSession;
			} else if (flag.equals("1")) {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			} else if (flag.equals("2")) {
				req.scene = 2;
			}					
			//调用api接口发送数据到微信  
			wxApi.sendReq(req);  
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	

	
	private class WvDownloadListener implements DownloadListener {
		 @Override
		 public void onDownloadStart(String url, String userAgent,
		     String contentDisposition, String mimetype,
		     long contentLength) {
		
			 	// The home URL is opened in an outside viewer in place of the downloaded file's
			 	// URL.
			 	Uri uri = Uri.parse(MainActivity.this.url);
	            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	            startActivity(intent); 
		 }		 
	}
	

}
