/*
 * Sends a push registration ID to a server URL taken from string resources, together with the
 * store ID resource, the OS release and many device build fields. The post runs asynchronously
 * through one shared client, and the caller's handler receives the response, so success and
 * failure are handled outside this class.
 */
package com.evsavia.www;

import android.content.Context;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.evsavia.www.wirafightshop.R;

public class DeviceRegistrar {

	/**
	 * Static, so every registration call from any context reuses this one client instance.
	 */
	private static AsyncHttpClient httpClient = new AsyncHttpClient();

	public static void registerDevice(final Context ctx, String gcmDeviceRegistrationID, AsyncHttpResponseHandler httpResponseHandler){
		RequestParams requestParams = new RequestParams();
		requestParams.put("regid", gcmDeviceRegistrationID);
		requestParams.put("storeid", ctx.getString(R.string.storeid));

		requestParams.put("api", Build.VERSION.RELEASE);

		// Build fields go out under single-letter parameter names, so changing a key changes what
		// the receiving endpoint gets.
		requestParams.put("a", Build.BOARD);
		requestParams.put("b", Build.BOOTLOADER);
		requestParams.put("c", Build.BRAND);
		requestParams.put("d", Build.CPU_ABI);
		requestParams.put("e", Build.CPU_ABI2);
		requestParams.put("f", Build.DEVICE);
		requestParams.put("g", Build.DISPLAY);
		requestParams.put("h", Build.FINGERPRINT);
		requestParams.put("i", Build.HARDWARE);
		requestParams.put("j", Build.HOST);
		requestParams.put("k", Build.ID);
		requestParams.put("l", Build.MANUFACTURER);
		requestParams.put("m", Build.MODEL);
		requestParams.put("n", Build.PRODUCT);
		requestParams.put("o", Build.SERIAL);
		requestParams.put("p", Build.TYPE);
		requestParams.put("q", Build.USER);

		// Returns before any response arrives; the outcome reaches only httpResponseHandler.
		httpClient.post(ctx.getString(R.string.posturl),requestParams,httpResponseHandler);

	}

}
