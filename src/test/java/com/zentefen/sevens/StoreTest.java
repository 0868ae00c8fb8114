/*
 * Checks the store WebView that StoreTestBase opens. It covers the home bill URL built from the
 * session key, package, device and machine id, and how engine calls and page links change the
 * loaded URL. It also covers the page's bridge commands, the popup and teach windows added as the
 * store layout's second child, and what the activity releases on destroy. Results are read from
 * the last loaded URL, the engine log, log tags, and Robolectric's records of dialogs, started
 * activities, receivers and bound services.
 */
package com.zentefen.sevens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.android.vending.billing.StubGooglePlay;
import com.zentefen.ToolBox.ZenteFenSMSReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The store page, its commands, the teach popup and the store's lifecycle. */
public class StoreTest extends StoreTestBase {

    private static final String PACKAGE = "com.zentefen.sevens.android";

    @Test
    public void opensTheBillPageWithSessionAndDevice() {
        assertTrue(GameInstance.getIsVisible());
        // A ProgressDialog is expected to be the latest dialog right after the store opens.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        String home = "http://www.portal.example/mobile/bill.php?game=2&drt=-1&go2Android=" + PACKAGE
                + "&PSKEY=KEY1&bundleID=" + PACKAGE + "&version=1.0&payment_version=5&deviceName="
                + GameInstance.DEVICE_STRING + "&rand=";
        assertTrue(lastUrl(), lastUrl().startsWith(home));
        // The home URL ends with the machine id and a trailing &, to which webViewLoadURL appends
        // its query, as in &item=3.
        assertTrue(lastUrl().endsWith("&machineid=" + game.getDeviceUUID() + "&"));

        webView().loadUrl("about:blank");
        // An empty query loads nothing, so the blank page set just before stays.
        onGLThread(() -> GameInstance.webViewLoadURL(""));
        assertEquals("about:blank", lastUrl());
        onGLThread(() -> GameInstance.webViewLoadURL("item=3"));
        assertTrue(lastUrl().startsWith(home) && lastUrl().endsWith("&item=3"));
        onGLThread(GameInstance::webviewGoHome);
        // webviewGoHome reloads home with nothing appended.
        assertTrue(lastUrl().startsWith(home) && lastUrl().endsWith("&"));
    }

    @Test
    public void pagePopupOpensAndClosesAndCallbackUrlsGoToThePortal() {
        // onCreateWindow receives the new window's WebViewTransport inside a Message; the client
        // must set its WebView and return true.
        WebView.WebViewTransport transport = webView().new WebViewTransport();
        Message created = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(webView()).getWebChromeClient().onCreateWindow(webView(), false, true, created));
        // The popup becomes the store's second child, and the popup's own second child is the
        // control that closes it.
        GSWebViewPopupLayout popup = (GSWebViewPopupLayout) store.getChildAt(1);
        assertNotNull(transport.getWebView());
        popup.getChildAt(1).performClick();
        assertEquals(1, store.getChildCount());

        // A URL starting with the package name is sent to the portal instead: the package becomes
        // the portal root, the query after ? is dropped, and &PSKEY and &rand are added. Other
        // URLs are left to the WebView.
        assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), PACKAGE + "/done.php?a=1"));
        assertTrue(lastUrl().startsWith("http://www.portal.example/done.php&PSKEY=KEY1&rand="));
        assertFalse(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "http://www.portal.example/x"));
    }

    @Test
    public void pageCommands() {
        page("{\"cmd\":\"browser\",\"url\":\"http://www.portal.example/a.php?x=1\"}");
        assertTrue(lastUrl().startsWith("http://www.portal.example/a.php?x=1&PSKEY=KEY1&rand="));

        // Surrounding spaces are trimmed before parsing; a non-number is logged under DebugLog
        // instead of being set.
        page("{\"cmd\":\"set_gmoney\",\"gmoney\":\" 1500 \"}");
        assertTrue(engineLog().contains("postNotificationMessage NotifyPurchaseSuccess"));
        assertTrue(engineLog().contains("setTMoney 1500"));
        page("{\"cmd\":\"set_gmoney\",\"gmoney\":\"lots\"}");
        assertTrue(ShadowLog.getLogsForTag("DebugLog").get(0).msg.endsWith("got numberformatexception in setmoney = lots"));

        page("{\"cmd\":\"smsapp\",\"phone\":\"1922\",\"body\":\"BUY 5\"}");
        Intent sms = shadowOf(game).getNextStartedActivity();
        assertEquals("smsto:1922", sms.getDataString());
        assertEquals("BUY 5", sms.getStringExtra("sms_body"));
        // checkActivities(true) makes starting an activity with no handler fail, so the second
        // smsapp shows the not-supported alert.
        shadowOf(game.getApplication()).checkActivities(true);
        page("{\"cmd\":\"smsapp\",\"phone\":\"1922\",\"body\":\"BUY 5\"}");
        AlertDialog notSupported = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(com.zentefen.sevens.android.R.string.zentefen_purchase_sms_not_support),
                shadowOf(notSupported).getMessage().toString());

        page("{\"cmd\":\"go_play\"}");
        assertTrue(engineLog().contains("goQuickPlay"));
        // go_play asks the engine for quick play and logs a lobby refresh flag of 2.
        assertEquals("setNeedRefreshLobby 2", ShadowLog.getLogsForTag("GameInstance").get(0).msg);

        game.savePurchaseData("signedData=a&signature=b");
        page("{\"cmd\":\"del_purchase\"}");
        assertNull(game.loadPurchaseData());
    }

    @Test
    public void teachPopupOpensAndCloses() {
        // The teach window opens as the store's second child, with its first child the WebView
        // loading the help page with game, PSKEY, bundleID and machine id.
        onGLThread(GameInstance::openTeachWindow);
        GSWebViewPopupLayout teach = (GSWebViewPopupLayout) store.getChildAt(1);
        String help = shadowOf((WebView) teach.getChildAt(0)).getLastLoadedUrl();
        assertTrue(help, help.startsWith("http://www.studio.example/app/bill_explanation/help_index.php?game=2&PSKEY=KEY1&bundleID=" + PACKAGE));
        assertTrue(help.endsWith("&machineid=" + game.getDeviceUUID()));
        onGLThread(GameInstance::closePopWindow);
        assertEquals(1, store.getChildCount());
    }

    @Test
    public void destroyReleasesWhatTheStoreBoundOrRegistered() {
        page("{\"cmd\":\"auto_fill_fetsms\",\"url\":\"http://www.portal.example/sms.php?code=\"}");
        // After destroy, the receiver registered by auto_fill_fetsms must be gone and no service
        // connection may remain bound.
        controller.pause().stop().destroy();
        for (ShadowApplication.Wrapper wrapper : shadowOf(game.getApplication()).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() instanceof ZenteFenSMSReceiver);
        }
        assertTrue(shadowOf(game.getApplication()).getBoundServiceConnections().isEmpty());

        // v3 setup fails, and the store falls back to v2: still nothing stays bound
        StubGooglePlay.makeV3BillingUnsupportedForTest();
        // A second activity is built while v3 is unsupported, and the same application is checked
        // after it is destroyed.
        ActivityController<GameInstance> fallback = Robolectric.buildActivity(GameInstance.class).setup();
        idle();
        fallback.pause().stop().destroy();
        assertTrue(shadowOf(game.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
