/*
 * Shows a splash layout, then either offers Retry or Exit when no network is active, or opens
 * MainActivity after a 1.5-second delay. A view intent's data is passed on as a "url" extra;
 * otherwise any incoming extras are copied over. The delayed start runs on a handler owned by this
 * activity, and onDestroy clears it so a destroyed splash never opens the main screen.
 */
package com.evsavia.www;

import io.fabric.sdk.android.Fabric;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.evsavia.www.wirafightshop.R;

public class SplashActivity extends Activity {

    // Set the duration of the splash screen
    private static final int SPLASH_DELAY_MS = 1500;

    AlertDialog dialog;
    private final Handler splashHandler = new Handler();
    public static Activity currentActivity;
    /**
     * Built during field initialization but first used in onCreate, by which time the activity
     * context is attached and getSystemService works.
     */
    NetworkChecker networkChecker =  new NetworkChecker(this);

    public void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back cannot dismiss it, so Retry or Exit are the only ways off the blank splash.
        builder.setCancelable(false);
        builder.setTitle("No Internet Connection");
        builder.setMessage("Check your network setting and try again.");
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Restarting reruns onCreate, which checks the network again.
                recreate();
            }
        });
        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        dialog=builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash);


        currentActivity = this;

        if (!networkChecker.hasActiveConnection()) {
            showNoInternetDialog();
        }else {
            final Intent mainIntent = new Intent(this, MainActivity.class);
            Intent intent = getIntent();
            // For view intents, getData is tried first and getDataString is the fallback; if both
            // are null, no url extra is set.
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                if (intent.getData() != null) {
                    mainIntent.putExtra("url", intent.getData().toString());
                } else if (intent.getDataString() != null) {
                    mainIntent.putExtra("url", getIntent().getDataString());
                }
            } else if (getIntent().getExtras() != null) {
                // Other launches pass their extras through unchanged.
                mainIntent.putExtras(getIntent().getExtras());
            }


            splashHandler.postDelayed(new Runnable(){
                @Override
                public void run() {
                /* Start the main activity. */
                    startActivity(mainIntent);

                    /* Finish splash activity so user cant go back to it. */
                    finish();
                }
            }, SPLASH_DELAY_MS);
            Log.i("Evsavia","FINISH THIS");
            Log.i("Evsavia","START NEW ");
        }
    }


    @Override
    protected void onDestroy() {
        // Back or a finish during the delay must not open the main activity afterwards.
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void recreate()
    {
        super.recreate();
    }



}
