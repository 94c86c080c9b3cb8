// Stand-in for the WeChat SDK of this app's era (no registry serves it): only the members the app calls.
// sendReq hands the request to the WeChat app (package com.tencent.mm) as an Intent.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return appId.equals(id);
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mm")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra("appId", appId)
						.putExtra("transaction", req.transaction)
						.putExtra("title", req.message.title)
						.putExtra("description", req.message.description)
						.putExtra("url", req.message.mediaObject.webpageUrl)
						.putExtra("thumb", req.message.thumbData)
						.putExtra("scene", req.scene);
				try {
					context.startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					return false;
				}
			}
		};
	}
}
