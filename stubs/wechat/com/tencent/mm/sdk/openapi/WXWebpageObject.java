// Stand-in for the WeChat SDK of this app's era (no registry serves it): only the members the app calls.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {

	public String webpageUrl;
}
