/*
 * Hosts the shop site in a WebView and connects it to native features. onCreate sets up the
 * WebView, the Facebook and Google sign-in clients and an FCM token receiver, then loads the start
 * URL. AppWebViewClient intercepts navigations: messenger, chat and store links go to other apps,
 * share links open the system share sheet, and Facebook or Google login pages start native
 * sign-in, whose tokens are posted back into the WebView. JsBridge, exposed to page script as
 * "AndroidApp", toggles pull-to-refresh, opens external browsers and sets nativeReady so back
 * presses go to the page. Sign-in and file-chooser results return through onActivityResult.
 */
package com.evsavia.www;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evsavia.www.wirafightshop.R;

import cz.msebera.android.httpclient.Header;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends AppCompatActivity {

    /**
     * URL that failed to load, saved by onReceivedError; pull-to-refresh and JsBridge.reload load
     * it again while the bundled error page is showing.
     */
    String errorUrl;
    AlertDialog exitDialog;
    SwipeRefreshLayout swipeRefresh;
    private ActionBar actionBar;
    CookieManager cookieManager;
    CallbackManager callbackManager;
    AtomicInteger requestCounter = new AtomicInteger();
    private WebView webView;
    Context context = this;
    NetworkChecker network = new NetworkChecker(this);
    /**
     * Cleared by getStartUrl and set again in onPageFinished; onPageStarted brings the progress
     * bar to the front only while it is true.
     */
    boolean firstLoad = true;
    boolean pendingShare = false;
    GoogleSignInClient googleSignInClient;
    private ProgressBar progressBar;
    private WebView popupWebView;
    private BroadcastReceiver tokenReceiver;
    private String appVersion = "";
    private boolean receiverRegistered;

    /**
     * Pending file-chooser reply on API 21 and up, set in onShowFileChooser and answered once in
     * onActivityResult under request code 100, then cleared.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Single-Uri upload callback read below API 21 under request code 1188.
     */
    private ValueCallback<Uri> fileUploadCallback;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    /**
     * Set by JsBridge.initNative and reset on every page start, so each new page must announce
     * itself before onBackPressed hands the back key to its script.
     */
    boolean nativeReady = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 2601 is the request code that loginWithGoogle starts the sign-in intent with.
        if (requestCode == 2601) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }

        // On API 21 and up the chooser uses request code 100 and a multi-Uri callback; older
        // versions use 1188 and a single Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 100) {
                if (filePathCallback == null) {
                    return;
                }
                // parseResult gives null for a cancelled pick, which tells the WebView the chooser
                // was dismissed; clearing the field lets the next chooser register.
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                filePathCallback = null;
            }
        } else {
            if (requestCode == 1188) {
                if (fileUploadCallback == null) return;
                Uri result = null;
                // A cancelled pick or a missing intent delivers null to the page.
                if (data != null && resultCode == RESULT_OK) {
                    result = data.getData();
                }
                fileUploadCallback.onReceiveValue(result);
                fileUploadCallback = null;
            }
        }

        // Every result also passes through Facebook's CallbackManager so a pending Facebook login
        // can finish and reach the callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Posts the Google ID token as form data to the login endpoint, or to the account-creation
     * endpoint when the WebView is on create_account.php, so the site signs the user in on its
     * side. getResult throws ApiException for a failed or cancelled sign-in; that is only logged
     * and the WebView stays on its page.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {

        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            final String idToken = account.getIdToken();

            String url = "https://www.shopapp.example/m/login.php?action1=process&google=1";

            if (webView.getUrl().contains("create_account.php")) {
                url = "https://www.shopapp.example/m/create_account.php?action=process&google=1";
            }
            String postData = "token=" + idToken;
            webView.postUrl(url, postData.getBytes());

        } catch (ApiException e) {
            Log.w("ShopApp", "signInResult:failed code=" + e.getStatusCode());
            Log.w("ShopApp", "signInResult:failed message=" + e.getLocalizedMessage());

            Log.w("ShopApp", "signInResult:failed message=" + e.getStatusMessage());
        }
    }

    private void registerTokenReceiver() {
        // onCreate and onResume both call this; the flag prevents a second registration, and
        // onPause unregisters and clears it.
        if (!receiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("registrationComplete"));
            receiverRegistered = true;
        }
    }

    /**
     * A launch intent with a "url" extra, as sent by onCreateWindow, opens that page; otherwise
     * the base URL resource is used with "?device=android" appended. It also clears firstLoad.
     */
    private String getStartUrl() {
        firstLoad = false;
        Log.i("ShopApp", "getIntent()" + getIntent());
        String startUrl;
        if (getIntent().getExtras() != null && getIntent().getExtras().get("url") != null) {
            startUrl = getIntent().getExtras().getString("url");
        } else {
            startUrl = getString(R.string.url) + "?device=android";
        }
        return startUrl;
    }

    private void saveFcmToken() {
        Log.d("ShopApp", "saveFCMToken()");
        String regid = FirebaseInstanceId.getInstance().getToken();
        Log.d("ShopApp", "regid==" + regid);
        // A null token means none has been issued yet; nothing is sent then, and the refresh
        // service in this package registers tokens when they change.
        if (regid != null) {
            DeviceRegistrar.registerDevice(this, regid, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.d("ShopApp", "onSuccess saveFCMToken");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                    Log.d("ShopApp", "onFailure saveFCMToken");
                }
            });
        }
    }

    private void loginWithFacebook() {
        // The outcome arrives through onActivityResult and the CallbackManager, which fires the
        // FacebookCallback from onCreate that posts the access token.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    private void loginWithGoogle() {
        // Signing out first makes the sign-in intent show the account picker again instead of
        // reusing the last account.
        googleSignInClient.signOut();
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 2601);
    }

    private void shareUrl() {
        // Strips the mobile path and app marker, e.g. ".../m/product_info.php?id=5&device=android"
        // is shared as ".../product_info.php?id=5".
        String shareUrl = webView.getUrl().replace("/m/", "/").replace("&device=android", "");

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        startActivity(Intent.createChooser(sendIntent, "Share to"));
    }

    /**
     * Runs from the action bar's home button: blanks and hides any popup WebView, hides the action
     * bar again and brings the main WebView back to the front.
     */
    private void closePopup() {
        if (popupWebView != null) {
            popupWebView.loadUrl("about:blank");
            popupWebView.setVisibility(View.GONE);
            popupWebView = null;
        }

        if (actionBar != null) {
            actionBar.hide();
        }
        webView.bringToFront();

    }

    private class AppWebViewClient extends WebViewClient {

        /**
         * Runs for every finished page, so it also stops the spinner started by pull-to-refresh.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (!firstLoad) {
                firstLoad = true;
            }
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            findViewById(R.id.webView).setVisibility(View.VISIBLE);

            // Flushes cookies to storage so site login sessions survive a restart of the app.
            CookieSyncManager.getInstance().sync();
            Log.i("ShopApp", "URL ONPAGEFINISHED:===" + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            if (firstLoad) {
                progressBar.bringToFront();
            } else {
                progressBar.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.VISIBLE);

            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

            // The new page's script must call AndroidApp.initNative again before back presses are
            // handed to it.
            nativeReady = false;

            Log.i("ShopApp", "URL ONPAGESTART:===" + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("ShopApp", "onReceivedError:===" + errorCode);
            Log.d("ShopApp", "onReceivedError:===" + description);

            // The failing URL is kept so a retry can load it; the bundled error page then replaces
            // the content.
            errorUrl = failingUrl;
            webView.loadUrl("file:///android_asset/html/error.html");
        }

        /**
         * Returning true means the app handled the URL itself. Checks run in order and the first
         * substring match wins, e.g. a facebook.com link containing "/sharer" reaches
         * handleShareUrl before the Facebook login check. When offline, only a toast appears and
         * true is returned, so nothing loads.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handle = true;

            if (network.hasActiveConnection()) {

                Log.d("ShopApp", "shouldOverrideUrlLoading==" + url);

                if (url.contains("m.me/shopapp")) {
                    // m.me links are rewritten to a fb-messenger user URI built from a fixed id.
                    Uri uri = ContentUris.withAppendedId(Uri.parse("fb-messenger://user/"), Long.parseLong("10000000000"));
                    Intent onPlatformIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startPlatformActivity(onPlatformIntent);
                } else if (url.contains("fb-messenger://")) {
                    Intent onPlatformIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startPlatformActivity(onPlatformIntent);
                } else if (url.contains("whatsapp://")) {
                    Intent onPlatformIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startPlatformActivity(onPlatformIntent);
                } else if (url.contains("market://")) {
                    Intent onPlatformIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startPlatformActivity(onPlatformIntent);
                } else if (url.contains("app:extshare")) {
                    shareUrl();
                } else if (handleShareUrl(url)) {
                    Log.i("ShopApp", "shouldOverrideUrlLoading(TRUE)");

                } else if ((url.contains("facebook.com") && url.contains("login.php")) || (url.contains("facebook.com") && url.contains("dialog/oauth"))) {
                    Log.i("ShopApp", "is FB login(TRUE)");
                    loginWithFacebook();
                } else if (url.contains("google.com") && url.contains("oauth2")) {
                    Log.i("ShopApp", "is Google login(TRUE)");
                    loginWithGoogle();
                } else if (url.contains("product_info.php") && !url.contains("device=android")) {
                    Log.i("ShopApp", "URL not contains android:" + url);
                    // Marks product pages as app requests, e.g. "product_info.php?id=5" becomes
                    // "product_info.php?id=5&device=android"; the "&" assumes the URL already has
                    // a query string.
                    view.loadUrl(url + "&device=android");
                } else {

                    // All other URLs load in this same WebView.
                    handle = false;
                    Log.i("ShopApp", "URL IS:" + url);
                    view.loadUrl(url);
                }
            } else {
                Toast.makeText(getApplicationContext(), "No Internet Connection !", Toast.LENGTH_SHORT).show();
            }
            return handle;
        }
    }

    /** Opens a messenger, chat or store link in its app; without the app installed, the link is dropped. */
    private void startPlatformActivity(Intent onPlatformIntent) {
        try {
            startActivity(onPlatformIntent);
        } catch (ActivityNotFoundException e) {
            Log.w("ShopApp", "No app opens " + onPlatformIntent.getData());
        }
    }

    /**
     * Any URL containing "/sharer" shares the current page rather than the link inside the sharer
     * URL; the decoded text is only logged.
     */
    private boolean handleShareUrl(String url) {

        if (url.contains("/sharer")) {
            try {
                String decode = URLDecoder.decode(url, "UTF-8");
                Log.i("ShopApp", "after decode=" + decode);
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.i("ShopApp", "Error:  Unsupported encoding exception on " + e);
            }

            shareUrl();
            return true;
        }
        return false;

    }

    /**
     * Called from JsBridge.newtab; a Custom Tab opens the page over the app.
     */
    public void openNewTab(String url) {

        CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
        intent.launchUrl(this, Uri.parse(url));

    }

    /**
     * Called from JsBridge.newbrowser; the BROWSABLE category limits the choice to apps that can
     * open web links.
     */
    public void openInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    public void showExitDialog(){
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         // Not cancelable, so the user must pick a button; "Cancel" only closes the dialog, "Exit"
         // finishes the activity.
         builder.setCancelable(false);
         builder.setIcon(R.mipmap.icon);
         builder.setTitle("Exit");
         builder.setMessage("Are you sure you want to exit?");
         builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.finish();
            }
        });
        exitDialog = builder.create();
        exitDialog.show();
    }

    @Override
    public void onBackPressed() {

        // When the page has called initNative (API 19 and up), back goes to its Native.goBack();
        // the result arrives as a JSON string, so a script returning false gives "false" and shows
        // the exit dialog. Otherwise WebView history is used, and the exit dialog appears when
        // there is none.
        boolean disabled = true;
        if(nativeReady && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            disabled = false;
            webView.evaluateJavascript("Native.goBack()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.d("ShopApp", "onreceivevalue"+value);
                    if(value.equals("false")){
                        showExitDialog();
                    }
                }
            });
        }

        if(disabled) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                showExitDialog();
            }
        }
    }

    /**
     * Methods exposed to page script as "AndroidApp". They run on a WebView thread, not the UI
     * thread, so view changes are posted with runOnUiThread.
     */
    public class JsBridge {
        Context context;

        JsBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void newbrowser(String url){
            openInBrowser(url);
        }

        @JavascriptInterface
        public void newtab(String url){
            openNewTab(url);
        }

        @JavascriptInterface
        public void disablePTR(){

            Log.i("ShopApp", "js:disablePTR");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setEnabled(false);
                }
            });
        }

        @JavascriptInterface
        public void enablePTR(){
            Log.i("ShopApp", "js:enablePTR ");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setEnabled(true);
                }
            });

        }

        @JavascriptInterface
        public void reload(){

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Used by the bundled error page to retry the URL that failed.
                    webView.loadUrl(errorUrl);
                }
            });

        }

        @JavascriptInterface
        public void initNative() {
            Log.d("ShopApp", "initNative: ");
            // Only writes the flag; onPageStarted resets it on the next navigation.
            nativeReady = true;
        }

    }

    private class AppChromeClient extends WebChromeClient {

        /**
         * For window.open or target=_blank, the WebView gets a throwaway popup. When the popup
         * starts its first page, a new MainActivity opens with that URL as its "url" extra, read
         * by getStartUrl, and the popup is destroyed. setWebView must come before sendToTarget so
         * the transport carries the popup.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {

            final WebView popup = new WebView(context);
            popup.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                    Intent i = new Intent(context, MainActivity.class);
                    i.putExtra("url", url);
                    startActivity(i);
                    popup.destroy();

                }
            });
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popup);
            resultMsg.sendToTarget();
            return true;

        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> newFilePathCallback, final FileChooserParams fileChooserParams){
            // Double check that we don't have any existing callbacks
            Log.i("ShopApp", "onShowFileChooser");
            // The WebView expects one reply per chooser, so an unanswered earlier request is
            // cancelled with null before the new one is stored.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
            filePathCallback = newFilePathCallback;

            Intent intent = fileChooserParams.createIntent();

            try {
                startActivityForResult(intent, 100);
            } catch (ActivityNotFoundException e) {
                // With no app that can pick files, the callback is dropped and false tells the
                // WebView that no chooser was shown.
                filePathCallback = null;
                return false;
            }
            return true;


        }


    }


    @Override
    public void onStart() {
        super.onStart();
        // Pull-to-refresh is enabled only at scrollY 0, so scrolling up inside a page does not
        // trigger a refresh.
        webView.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (webView.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });
        Log.i("ShopApp", "onStart");

    }

    @Override
    public void onStop() {

        swipeRefresh.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);

        super.onStop();
        Log.i("ShopApp", "onStop");
    }




    /**
     * Order matters: views and the start URL come first, then WebView settings, login clients, the
     * JS bridge and clients, the token receiver, and only then the first load.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The action bar starts hidden with a transparent background and a close icon as its
            // home indicator; closePopup hides it again.
            actionBar.setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_black);
        }

        swipeRefresh = findViewById(R.id.swipe_container);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                Log.d("ShopApp", webView.getUrl());

                // Reloading the error page would only show it again, so the saved failing URL is
                // loaded instead.
                if (webView.getUrl().contains("android_asset/html/error.html")) {
                    webView.loadUrl(errorUrl);
                } else {
                    webView.reload();
                }

            }
        });
        swipeRefresh.setRefreshing(false);

        progressBar = findViewById(R.id.progressBar1);

        String startUrl = getStartUrl();
        Log.i("ShopApp", "load first time::" + startUrl);

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        String ua = webSettings.getUserAgentString();
        appVersion = "2.0";
        // The suffix " ShopAppAndroid/2.0" is appended to the default user agent so the server can
        // tell the app apart from a browser.
        webSettings.setUserAgentString(ua + " ShopAppAndroid/" + appVersion);

        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult) {

                Log.i("ShopApp", "loginResult");
                String accessToken = loginResult.getAccessToken().getToken();
                String url = "https://fb.shopapp.example/callback_login_app.php";

                String postData = "accessToken=" + accessToken;
                // Sends the Facebook access token as form data so the site finishes the login
                // inside the WebView.
                webView.postUrl(url, postData.getBytes());
            }

            @Override
            public void onCancel() {
                Log.i("ShopApp", "user cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.i("ShopApp", "FacebookException");
            }
        });

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }


        // Added before the first load, so the start page can already see the "AndroidApp" object.
        webView.addJavascriptInterface(new JsBridge(this), "AndroidApp");

        webView.setWebViewClient(new AppWebViewClient());
        webView.setWebChromeClient(new AppChromeClient());
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }


        // Only logs whether the "sentTokenToServer" preference is set when a
        // "registrationComplete" broadcast arrives.
        tokenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
                if (sentToken) {
                    Log.i("ShopApp", "Token sent");
                } else {
                    Log.i("ShopApp", "Token not send");
                }
            }
        };

        registerTokenReceiver();

        // When offline at launch, nothing loads and no token is sent.
        if (network.hasActiveConnection()) {
            webView.loadUrl(startUrl);
            saveFcmToken();
        }

    }



    @Override
    protected void onDestroy() {

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("ShopApp", "ITEM: " + item);
        switch (item.getItemId()) {

            // The home-as-up arrow closes the popup instead of navigating up.
            case android.R.id.home:
                Log.i("ShopApp", "HOME CLICKED");
                closePopup();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        Log.i("ShopApp", "onPause.");
        // Unregistered while paused; clearing the flag lets onResume register the receiver again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        receiverRegistered = false;
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        Log.i("ShopApp", "onResume.");
        webView.onResume();
        super.onResume();
        registerTokenReceiver();



    }


}
