/*
 * Re-registers the device with the server through DeviceRegistrar whenever Firebase issues a new
 * token, the same call MainActivity.saveFcmToken makes at launch. Both outcomes are only logged.
 */
package com.evsavia.www;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    /**
     * Called when the InstanceID token is refreshed; sends the new token to the server.
     */
    @Override
    public void onTokenRefresh() {
        // The token is sent without a null check.
        String regid = FirebaseInstanceId.getInstance().getToken();
        Log.d("MyInstanceIDLS", "Refreshed token: " + regid);

        DeviceRegistrar.registerDevice(this, regid, new AsyncHttpResponseHandler(true) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                Log.d("MyInstanceIDLS", "onSuccess onTokenRefresh");

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                Log.d("MyInstanceIDLS", "onFailure onTokenRefresh");
            }
        });

    }
}
