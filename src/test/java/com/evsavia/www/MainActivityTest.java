/*
 * Checks MainActivity's WebView behaviour: routing of links, share, back, progress, error page,
 * popups, file upload and social logins. setUp builds a fresh MainActivity for every test, opened
 * on PRODUCT. The tests then call its WebViewClient, WebChromeClient and the "AndroidApp"
 * JavaScript object directly, as the WebView and the page would. Started intents, loaded
 * addresses, dialogs and views are read back through Robolectric shadows. Each test starts from
 * Robolectric's reset state, so a dialog, toast or log from one test is never seen by another.
 */
package com.evsavia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsavia.www.wirafightshop.R;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Passed as the "url" extra. linksOfflineOnlyToast shows it is loaded exactly as given,
     * device=android included.
     */
    private static final String PRODUCT = "https://www.shopapp.example/m/product_info.php?products_id=5&device=android";

    private MainActivity main;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private ShadowActivity shadowMain;

    @Before
    public void setUp() {
        // Host.start() comes before the activity is built, so what it prepares is in place when
        // onCreate runs.
        Host.start();
        main = Host.main(new Intent().putExtra("url", PRODUCT));
        webView = Host.webView(main);
        shadowWebView = shadowOf(webView);
        shadowMain = shadowOf(main);
    }

    private boolean follow(String url) {
        // Calling the client directly loads nothing by itself. A true result means the client
        // handled the link, and getLastLoadedUrl shows only what the client itself loaded.
        return shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private MainActivity.JsBridge bridge() {
        // The object MainActivity registered under "AndroidApp". Calling its methods here stands
        // in for the page's script, but on the test thread.
        return (MainActivity.JsBridge) shadowWebView.getJavascriptInterface("AndroidApp");
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // AlertDialog buttons deliver their listener through a message to the main looper, so the
        // click only takes effect after idle().
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void linksRouteToAppsOrLoadInTheWebView() {
        // The messenger web link is not loaded but opened as the fixed app address asserted on the
        // next line.
        assertTrue(follow("https://m.me/shopapp"));
        assertEquals("fb-messenger://user/10000000000", shadowMain.getNextStartedActivity().getDataString());
        // Links with an app scheme go out unchanged as ACTION_VIEW intents.
        for (String link : new String[] {"fb-messenger://user/42", "whatsapp://send?text=hi", "market://details?id=x"}) {
            assertTrue(follow(link));
            Intent started = shadowMain.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(link, started.getDataString());
        }

        // Handled with true, yet the client loads the shop link itself with &device=android
        // appended: products_id=9 becomes products_id=9&device=android.
        assertTrue(follow("https://www.shopapp.example/m/product_info.php?products_id=9"));
        assertEquals("https://www.shopapp.example/m/product_info.php?products_id=9&device=android", shadowWebView.getLastLoadedUrl());
        // A shop page that already differs from a product link returns false, and the last loaded
        // address shows the client also called loadUrl for it.
        assertFalse(follow("https://www.shopapp.example/m/cart.php"));
        assertEquals("https://www.shopapp.example/m/cart.php", shadowWebView.getLastLoadedUrl());

        // From here startActivity throws ActivityNotFoundException, since nothing in the test
        // package manager resolves the intent. The link is still reported handled and nothing
        // loads, so the failure never reaches the caller.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(follow("whatsapp://send?text=hi"));
        assertEquals("https://www.shopapp.example/m/cart.php", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void linksOfflineOnlyToast() {
        // Offline, even a plain shop page is swallowed. There is only the toast, the loaded
        // address stays PRODUCT and no activity starts.
        Host.goOffline();
        assertTrue(follow("https://www.shopapp.example/m/cart.php"));
        assertEquals("No Internet Connection !", ShadowToast.getTextOfLatestToast());
        assertEquals(PRODUCT, shadowWebView.getLastLoadedUrl());
        assertNull(shadowMain.getNextStartedActivity());
    }

    @Test
    public void shareLinksOfferThePageAddress() {
        // The app's own share scheme and a sharer link both end in the same chooser.
        for (String link : new String[] {"app:extshare", "https://www.facebook.com/sharer/sharer.php?u=x"}) {
            assertTrue(follow(link));
            Intent chooser = shadowMain.getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Share to", chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            // The text shared is the current page's address without its m/ path segment and
            // without &device=android. So PRODUCT's products_id=5 page is shared from the shop
            // root.
            assertEquals("https://www.shopapp.example/product_info.php?products_id=5", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void javascriptBridgeOpensPagesAndSwitchesPullToRefresh() {
        // newbrowser opens the address outside the app as a browsable VIEW intent.
        bridge().newbrowser("https://www.shopapp.example/terms.html");
        Intent browser = shadowMain.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://www.shopapp.example/terms.html", browser.getDataString());

        bridge().newtab("https://www.shopapp.example/help.html");
        Intent tab = shadowMain.getNextStartedActivity();
        assertEquals("https://www.shopapp.example/help.html", tab.getDataString());
        // The session extra is how a custom tabs intent shows itself, so its presence tells this
        // apart from newbrowser's plain VIEW.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        // disablePTR and enablePTR only switch the swipe container's enabled state.
        bridge().disablePTR();
        assertFalse(swipe.isEnabled());
        bridge().enablePTR();
        assertTrue(swipe.isEnabled());
    }

    @Test
    public void backAsksThePageOnceItCalledInitNative() {
        // After initNative, back is first offered to the page by evaluating Native.goBack(). The
        // answer arrives in the callback as a string.
        bridge().initNative();
        main.onBackPressed();
        assertEquals("Native.goBack()", shadowWebView.getLastEvaluatedJavascript());
        // "true" means the page dealt with back itself, so no exit dialog appears.
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // "false" brings up the exit dialog, and its negative button is the one that finishes the
        // activity.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backGoesBackInHistoryElseAsksToExit() {
        // Without initNative, back goes through the WebView's own history whenever it can go back.
        shadowWebView.setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowWebView.setCanGoBack(false);
        main.onBackPressed();
        // With no history the exit dialog appears. The positive button keeps the activity open and
        // does not go back either, as the unchanged goBack count shows.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(main.isFinishing());
        assertEquals(1, shadowWebView.getGoBackInvocations());
    }

    @Test
    public void pageLoadShowsProgressAndPullReloads() {
        View progress = main.findViewById(R.id.progressBar1);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        WebViewClient client = shadowWebView.getWebViewClient();
        client.onPageStarted(webView, PRODUCT, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Refreshing is switched on first, so the next assertion proves onPageFinished turns it
        // off.
        swipe.setRefreshing(true);
        client.onPageFinished(webView, PRODUCT);
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(swipe.isRefreshing());

        // The layout has no getter for its listener, so it is read from the support library's
        // private mListener field. If that field were renamed, getField would fail.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipe, "mListener");
        pull.onRefresh();
        // A pull on an ordinary page is a single WebView.reload().
        assertEquals(1, shadowWebView.getReloadInvocations());
    }

    @Test
    public void loadErrorShowsErrorPageThatRetriesTheFailedAddress() {
        String failing = "https://www.shopapp.example/m/account.php";
        // A load error replaces the page with the bundled error page and remembers the failing
        // address. The page's reload() call loads that address again.
        shadowWebView.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", failing);
        assertEquals("file:///android_asset/html/error.html", shadowWebView.getLastLoadedUrl());
        bridge().reload();
        assertEquals(failing, shadowWebView.getLastLoadedUrl());

        // With the error page as the current address, a pull loads the remembered address instead
        // of calling reload(), so the reload count stays 0.
        webView.loadUrl("file:///android_asset/html/error.html");
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(main.findViewById(R.id.swipe_container), "mListener");
        pull.onRefresh();
        assertEquals(failing, shadowWebView.getLastLoadedUrl());
        assertEquals(0, shadowWebView.getReloadInvocations());
    }

    @Test
    public void popupWindowOpensItsAddressInANewScreen() {
        // Plays the WebView's part in a popup. The client must put a new WebView into this
        // transport and return true, or transport.getWebView() is null.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowWebView.getWebChromeClient().onCreateWindow(webView, false, true, message));
        WebView popup = transport.getWebView();
        String page = "https://www.shopapp.example/m/size_chart.php";
        // The popup's own client opens whatever it starts loading in a new MainActivity. That
        // activity is built below and loads the address unchanged.
        shadowOf(popup).getWebViewClient().onPageStarted(popup, page, null);

        Intent started = shadowMain.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(page, Host.loadedUrl(Host.main(started)));
    }

    @Test
    @Config(shadows = WebViewFileResult.class)
    public void fileUploadHandsTheChosenFilesToThePage() {
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        WebChromeClient chrome = shadowWebView.getWebChromeClient();
        // The first chooser starts a picker for result code 100. The second, asked while the first
        // is pending, answers the first callback with null, so only one callback waits at a time.
        assertTrue(chrome.onShowFileChooser(webView, first::add, new Chooser()));
        assertEquals(100, shadowMain.getNextStartedActivityForResult().requestCode);
        assertTrue(chrome.onShowFileChooser(webView, second::add, new Chooser()));
        assertNull(first.get(0));

        Uri photo = Uri.parse("content://media/photo/1");
        // The result goes to the most recent callback. RESULT_OK with the photo's URI is parsed
        // into a one-element array.
        main.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, second.get(0)[0]);

        List<Uri[]> cancelled = new ArrayList<>();
        chrome.onShowFileChooser(webView, cancelled::add, new Chooser());
        // A cancel with no data parses to null, so the callback still receives a value.
        main.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertNull(cancelled.get(0));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // When no picker activity exists, starting it fails and onShowFileChooser returns false,
        // leaving the request unhandled.
        assertFalse(chrome.onShowFileChooser(webView, value -> { }, new Chooser()));
    }

    private static boolean logged(String start) {
        // True if any message logged under the ShopApp tag in this test starts with the given
        // text.
        return ShadowLog.getLogsForTag("ShopApp").stream().anyMatch(log -> log.msg.startsWith(start));
    }

    @Test
    public void facebookLoginLinksStartFacebookLogin() {
        // Both the mobile login page and the OAuth dialog link are diverted to the SDK's
        // FacebookActivity instead of being loaded.
        for (String link : new String[] {"https://m.facebook.com/login.php?next=x", "https://www.facebook.com/v3.2/dialog/oauth?client_id=1"}) {
            assertTrue(follow(link));
            ShadowActivity.IntentForResult login = shadowMain.getNextStartedActivityForResult();
            assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
            assertEquals(64206, login.requestCode);
        }
        // A cancelled result with the same request code reaches the login callback, which logs
        // "user cancel".
        main.onActivityResult(64206, Activity.RESULT_CANCELED, null);
        assertTrue(logged("user cancel"));
    }

    @Test
    public void googleLoginLinkStartsGoogleSignInAndLogsFailure() {
        // The OAuth link starts the Google sign-in activity for result code 2601.
        assertTrue(follow("https://accounts.google.com/o/oauth2/auth?client_id=1"));
        ShadowActivity.IntentForResult signIn = shadowMain.getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(2601, signIn.requestCode);
        // A cancel with no data is reported as a failed sign-in, and its status code is logged
        // after "signInResult:failed code=".
        main.onActivityResult(2601, Activity.RESULT_CANCELED, null);
        assertTrue(logged("signInResult:failed code="));
    }

    /** The WebView provider's reading of a chooser result, which Robolectric leaves unsupported. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class WebViewFileResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only the intent's single data URI is read. RESULT_OK with a photo URI gives a
            // one-element array; a cancel, null data or no URI gives null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    /** What the WebView hands a page's file input to onShowFileChooser. */
    private static class Chooser extends WebChromeClient.FileChooserParams {
        /**
         * Fixed answers of a single-file image input without capture. onShowFileChooser receives
         * them as the page's request.
         */
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }
}
