/*
 * Drives MainActivity and its two helper activities under Robolectric. Nothing is loaded over a
 * network, so tests call the WebViewClient and WebChromeClient callbacks themselves as a page load
 * would. They then check the last loaded URL, view visibility, started intents and toasts. setUp
 * builds a fresh activity for each test and keeps its WebView, the WebView's shadow and the
 * client. js and HOME are also used by the service and scanner tests, which call page-bridge
 * methods the same way.
 */
package com.e5e.sw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The URL the activity loads at launch, as the first test checks.
	 */
	static final String HOME = "http://m.portal.example";

	private MainActivity activity;
	private WebView web;
	private ShadowWebView shadowWeb;
	private WebViewClient client;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		web = activity.findViewById(R.id.wView);
		shadowWeb = shadowOf(web);
		client = shadowWeb.getWebViewClient();
	}

	// calls a method of the page bridge as a page's script would
	public static void js(MainActivity activity, String name, String... args) throws Exception {
		// The object the activity registered on its WebView under the name e5eapi.
		Object api = shadowOf((WebView) activity.findViewById(R.id.wView)).getJavascriptInterface("e5eapi");
		// Every argument is typed String, so getMethod finds only a bridge method taking that many
		// String parameters; a wrong count throws NoSuchMethodException.
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method method = api.getClass().getMethod(name, types);
		// Lets invoke reach the method even when the bridge's class itself is not public.
		method.setAccessible(true);
		// Cast to Object[] so the strings are passed as the separate arguments, not as one array
		// argument.
		method.invoke(api, (Object[]) args);
	}

	private boolean pressBack() {
		// the WebView's own key handling, which hands the key to its listener, is not in Robolectric's WebView
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
		// Only ACTION_DOWN is sent; the result is true when the listener handled the key and false
		// when it let it pass.
		return keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * loadUrl records the URL on the shadow, and onPageStarted lets the activity take it as the
	 * current page.
	 */
	private void visit(String url) {
		web.loadUrl(url);
		client.onPageStarted(web, url, null);
	}

	@Test
	public void launchShowsHomeBehindLoadingFrameUntilFirstPageFinishes() {
		View frame = activity.findViewById(R.id.mypic);
		assertEquals(HOME, shadowWeb.getLastLoadedUrl());
		// Fired by hand because the shadow WebView loads nothing.
		client.onPageStarted(web, HOME, null);
		assertEquals(View.VISIBLE, frame.getVisibility());
		assertEquals(View.GONE, web.getVisibility());
		// Network images stay blocked until the first page finishes, and the next asserts show
		// them allowed again.
		assertTrue(web.getSettings().getBlockNetworkImage());
		client.onPageFinished(web, HOME);
		assertEquals(View.GONE, frame.getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertFalse(web.getSettings().getBlockNetworkImage());
	}

	@Test
	public void portalLinkLoadsInWebViewTelAndOutsideLinksLeave() {
		// true means the activity handled the link itself, here by loading it into the same
		// WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, HOME + "/news"));
		assertEquals(HOME + "/news", shadowWeb.getLastLoadedUrl());
		// A tel: link is handed to another app as ACTION_VIEW with the same URI.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:01012345678"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:01012345678", dial.getDataString());
		// The portal host without the m. prefix also loads in the WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://portal.example/index.php?app=app-login"));
		assertEquals("http://portal.example/index.php?app=app-login", shadowWeb.getLastLoadedUrl());
		// The portal name appears only in this URL's path, and the link still leaves: the last
		// loaded URL is unchanged and an outside view intent is started.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/portal.example"));
		assertEquals("http://portal.example/index.php?app=app-login", shadowWeb.getLastLoadedUrl());
		assertEquals("http://other.example/portal.example", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void footerFollowsThePageUrl() {
		View footer = activity.findViewById(R.id.bottom_panel);
		// URLs the footer must show on and URLs it must hide on, checked one by one by
		// onPageStarted.
		String[] shown = { HOME + "/index.php?webid=5", "http://portal.example/index.php?app=news" };
		String[] hidden = { HOME, HOME + "/index.php?webid=231", "http://portal.example/index.php?webid=5",
				"http://portal.example/index.php?app=app-business" };
		for (String url : shown) {
			client.onPageStarted(web, url, null);
			// The URL is the assert message, so a failure names the page that broke.
			assertEquals(url, View.VISIBLE, footer.getVisibility());
		}
		for (String url : hidden) {
			client.onPageStarted(web, url, null);
			assertEquals(url, View.GONE, footer.getVisibility());
		}
	}

	@Test
	public void footerBackFollowsWebidAndHomeLoadsHome() {
		View back = activity.findViewById(R.id.main_footbar_back);
		shadowWeb.setCanGoBack(true);
		// On webid=672 with history, Back goes back; on webid=5 it loads HOME instead, and the
		// goBack count stays 1.
		visit(HOME + "/index.php?webid=672");
		back.performClick();
		assertEquals(1, shadowWeb.getGoBackInvocations());
		visit(HOME + "/index.php?webid=5");
		back.performClick();
		assertEquals(HOME, shadowWeb.getLastLoadedUrl());
		assertEquals(1, shadowWeb.getGoBackInvocations());
		// With no history, Back loads HOME.
		shadowWeb.setCanGoBack(false);
		visit(HOME + "/page");
		back.performClick();
		assertEquals(HOME, shadowWeb.getLastLoadedUrl());

		visit(HOME + "/page");
		activity.findViewById(R.id.main_footbar_home).performClick();
		assertEquals(HOME, shadowWeb.getLastLoadedUrl());
	}

	@Test
	public void backKeyGoesBackThenAsksBeforeLeaving() {
		// With history, the key goes back; on the login page it loads HOME; with no history, the
		// first press shows the toast and is handled.
		shadowWeb.setCanGoBack(true);
		visit(HOME + "/page");
		assertTrue(pressBack());
		assertEquals(1, shadowWeb.getGoBackInvocations());

		visit("http://portal.example/index.php?app=app-login");
		assertTrue(pressBack());
		assertEquals(HOME, shadowWeb.getLastLoadedUrl());

		shadowWeb.setCanGoBack(false);
		assertTrue(pressBack());
		assertEquals("再按一次，退出中国商务网", ShadowToast.getTextOfLatestToast());
		// The second press returns false, so the key passes on to the activity's default handling.
		assertFalse(pressBack());
	}

	@Test
	public void shareItemSendsPageToWeChatInItsScene() {
		// The title received here becomes the shared title asserted below.
		shadowWeb.getWebChromeClient().onReceivedTitle(web, "Offer");
		client.onPageStarted(web, HOME + "/offer", null);
		activity.findViewById(R.id.main_footbar_fode).performClick();
		// Item 1 is the second entry in the share dialog, and the request carries scene 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Read from the application's shadow, not the activity's.
		Intent sent = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("com.tencent.mm", sent.getPackage());
		assertEquals("Offer", sent.getStringExtra("title"));
		assertEquals(HOME + "/offer", sent.getStringExtra("url"));
		assertEquals(1, sent.getIntExtra("scene", -1));
		// The thumbnail is sent as image bytes, which must not be empty.
		assertTrue(sent.getByteArrayExtra("thumb").length > 0);
	}

	@Test
	public void menuShowSetsTheMenuFlag() throws Exception {
		// Read by reflection because the flag is a private field with no getter.
		Field flag = MainActivity.class.getDeclaredField("menuStatu");
		flag.setAccessible(true);
		// The argument "1" sets the flag and "0" clears it.
		js(activity, "onMenushow", "1");
		assertTrue(flag.getBoolean(activity));
		js(activity, "onMenushow", "0");
		assertFalse(flag.getBoolean(activity));
	}

	@Test
	public void menusInflate() {
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
		NotifiUrlActivity notifi = Robolectric.buildActivity(NotifiUrlActivity.class).setup().get();
		assertTrue(notifi.onCreateOptionsMenu(new RoboMenu(notifi)));
	}

	@Test
	public void notifiUrlActivityShowsItsUrl() {
		Intent intent = new Intent().putExtra("url", HOME + "/order?id=7");
		NotifiUrlActivity notifi = Robolectric.buildActivity(NotifiUrlActivity.class, intent).setup().get();
		assertEquals(HOME + "/order?id=7", shadowOf((WebView) notifi.findViewById(R.id.nuWebview)).getLastLoadedUrl());
	}

	@Test
	public void showProfitShowsTheMessageOrNothing() {
		Intent intent = new Intent().putExtra("mes", "今日收益 12 元");
		ShowProfit shown = Robolectric.buildActivity(ShowProfit.class, intent).setup().get();
		assertEquals("今日收益 12 元", ((android.widget.TextView) shown.findViewById(R.id.tvProfit)).getText().toString());
		// Started without a "mes" extra, the text view shows an empty string.
		ShowProfit empty = Robolectric.buildActivity(ShowProfit.class).setup().get();
		assertEquals("", ((android.widget.TextView) empty.findViewById(R.id.tvProfit)).getText().toString());
	}
}
