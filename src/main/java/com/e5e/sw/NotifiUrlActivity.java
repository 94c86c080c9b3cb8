/*
 * Shows the page named by the "url" extra in a WebView and keeps every link inside that same view.
 * The overlay frame is hidden as soon as any page starts loading.
 */
package com.e5e.sw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

@SuppressLint("SetJavaScriptEnabled")
public class NotifiUrlActivity extends Activity {

	private WebView wView = null;
	private FrameLayout frameLayout;
	private WebSettings wSettings;
	private String url = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifi_url);
		
		Intent recIntent = getIntent();
		 if (recIntent != null) {
			 String par = recIntent.getStringExtra("url");
			 // Without the extra, url stays an empty string and that is what gets loaded.
			 if (par != null) { 
				 url = par;
			 }
			 
			wView = (WebView) findViewById(R.id.nuWebview);	
			frameLayout = (FrameLayout) findViewById( R.id.mypic);    
			wSettings = wView.getSettings();
			wSettings.setJavaScriptEnabled(true);
			wSettings.setAllowFileAccess(true);
			// Plugins are turned on for pages opened from notifications and scan results.
			wSettings.setPluginState(WebSettings.PluginState.ON);
			wView.setWebChromeClient(new WebChromeClient());
			wView.setWebViewClient(new WebViewClient() {
				
				@Override 
				 public boolean shouldOverrideUrlLoading(WebView view, String url) { 
					// Loading the link here and returning true keeps navigation out of other apps.
					view.loadUrl(url);   
				 return true;  
				 }  
				 @Override    
			    public void onPageStarted(WebView view, String url, Bitmap favicon)   
				 {  
					 super.onPageStarted(view, url, favicon);
			         // The frame is hidden at page start, not at finish, so the WebView appears
			         // while the page still loads.
			         frameLayout.setVisibility(View.GONE); 
				 }  
				 @Override  
				 public void onPageFinished(WebView view, String url)   
				 {  
					 super.onPageFinished(view, url);
				 }  
				
			});
			
			wView.loadUrl(url);
		 }	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notifi_url, menu);
		return true;
	}

}
