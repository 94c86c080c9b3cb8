package com.e5e.sw;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.webkit.WebView;

// Starts the app here, Robolectric being the device, and prints what MainActivity shows (see README).
// Not one of the tests: surefire runs it only when named, mvn -B -q test -Dtest=StartApp
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView web = activity.findViewById(R.id.wView);
		String url = shadowOf(web).getLastLoadedUrl();
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null); // the page loads, as the network would
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		System.out.println("MainActivity shows in its WebView " + url
				+ "; footer bar " + (activity.findViewById(R.id.bottom_panel).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
	}
}
