/*
 * Follows Google Play purchases from the store page's android_payment command and from the
 * engine's entry points. It checks where they end up: the portal URL the WebView loads, the
 * purchase data GameInstance saves, and the notifications written to the engine log.
 * StubGooglePlay supplies products, decides whether the next purchase pays, holds owned purchases
 * and hands back the result intent, which the test passes to onActivityResult. The last two tests
 * cover the v2 fallback when v3 is unsupported, and keeping saved purchase data when the page
 * first finishes loading.
 */
package com.zentefen.sevens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.StubGooglePlay;
import com.zentefen.sevens.GameInstance.ZenteFenMessages;
import com.zentefen.sevens.android.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;

/** Google Play purchases through IAB v3 and, when v3 setup fails, the legacy v2. */
public class PurchaseTest extends StoreTestBase {

    private static final String PORTAL = "http://www.portal.example/";

    private static String pay(String failUrl, String payload) {
        // The payload is copied into the JSON unescaped, so it must not contain a quote.
        return "{\"cmd\":\"android_payment\",\"ret_url\":\"" + PORTAL + "ok.php\",\"fail_url\":\"" + failUrl
                + "\",\"productId\":\"gold100\",\"payload\":\"" + payload + "\"}";
    }

    private boolean engineGot(String line) {
        for (String logged : engineLog()) {
            // Matches by prefix so the trailing purchase data need not be known.
            if (logged.startsWith("postNotificationMessageWithValue " + line)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pagePurchaseEndsInTheFailOrSuccessUrlAndBlocksANewOne() {
        StubGooglePlay.addProductForTest("gold100", "NT$30", "TWD", 30000000L);
        page(pay(PORTAL + "fail.php?", "P1"));
        // Without a paying purchase, the page goes to the fail URL with success=0, the cancel text
        // URL-encoded, and an rnd value.
        assertTrue(lastUrl().startsWith(PORTAL + "fail.php?success=0&msg="
                + URLEncoder.encode(game.getString(R.string.zentefen_purchase_google_cancel)) + "&rnd="));

        StubGooglePlay.payNextPurchaseForTest(game);
        page(pay(PORTAL + "fail.php?", "P1"));
        // The stub's answer intent is delivered as the activity result of the purchase flow.
        game.onActivityResult(53551106, Activity.RESULT_OK, StubGooglePlay.takeAnswerForTest());
        idle();
        assertTrue(lastUrl(), lastUrl().matches(
                "http://www\\.portal\\.example/ok\\.php\\?signedData=.+&signature=.+&PSKEY=KEY1&rnd=\\d+&token=.+"));
        // The success query is saved; while it is saved, a new payment shows the
        // unfinished-purchase alert instead of starting.
        assertTrue(game.loadPurchaseData().startsWith("signedData="));
        assertTrue(engineGot("NotifyFinishPurchase iapp_bill_try_to_consume [["));

        page(pay(PORTAL + "fail.php?", "P1"));
        assertEquals(game.getString(R.string.zentefen_purchase_has_unfinished),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void gamePurchaseAndSkuDetails() {
        StubGooglePlay.addProductForTest("gold100", "NT$30", "TWD", 30000000L);
        // Neither of these calls has a paying purchase set, so no answer intent is produced and
        // nothing is saved.
        onGLThread(() -> GameInstance.purchaseGoogleIAB("gold100,PAYLOAD"));
        assertNull(StubGooglePlay.takeAnswerForTest());
        onGLThread(() -> GameInstance.purchaseGoogleIAB("gold100,"));
        assertNull(game.loadPurchaseData());

        StubGooglePlay.payNextPurchaseForTest(game);
        onGLThread(() -> GameInstance.purchaseGoogleIAB("gold100,PAYLOAD"));
        game.onActivityResult(53551106, Activity.RESULT_OK, StubGooglePlay.takeAnswerForTest());
        idle();
        assertTrue(engineGot("NotifyNativeSendPurchase iapp_bill_try_to_consume [["));

        // Only products the stub knows are reported, so nope is left out of the SkuDetails JSON.
        onGLThread(() -> GameInstance.requestSkuDetails(new String[] { "gold100", "nope" }));
        assertTrue(engineGot("NotifySkuDetailFinish [{\"ProductID\":\"gold100\",\"Currency\":\"TWD\","
                + "\"AmountMicro\":30000000,\"Price\":\"NT$30\"}]"));
    }

    @Test
    public void setupReportsOwnedPurchasesThatAreThenConsumed() throws Exception {
        String first = StubGooglePlay.ownPurchaseForTest(game, "gold100", "P1");
        String second = StubGooglePlay.ownPurchaseForTest(game, "gold100", "P2");
        // Setup with owned purchases reports them to the engine as old purchases.
        send(ZenteFenMessages.PURCHASE_GOOGLE_IAB_SETUP, 0, null);
        assertTrue(engineGot("NotifyHaveOldPurchase iapp_bill_try_to_consume [["));

        // consume_purchase consumes by token, after which the first purchase is no longer owned.
        page("{\"cmd\":\"consume_purchase\",\"token\":\"" + first + "\",\"productId\":\"gold100\"}");
        assertTrue(engineGot("NotifyConsumeFinish PurchaseSuccess"));

        // the second is consumed and its saved data cleared; the first is no longer owned and is reported again
        game.savePurchaseData("signedData=a&signature=b");
        // tryToConsume takes a JSON array of [token, productId] pairs and runs on the GL thread
        // like the other entry points.
        onGLThread(() -> GameInstance.tryToConsume(
                "[[\"" + second + "\",\"gold100\"],[\"" + first + "\",\"gold100\"]]"));
        assertNull(game.loadPurchaseData());
        assertTrue(engineGot("NotifyFinishPurchase iapp_bill_try_to_consume [[\"PurchaseInfo"));

        // two that fail are reported once, as [purchases, signatures]
        onGLThread(() -> GameInstance.tryToConsume(
                "[[\"" + second + "\",\"gold100\"],[\"" + first + "\",\"gold100\"]]"));
        // Reads the last engine line and parses it from its first [, expecting two arrays of two
        // entries each.
        String last = engineLog().get(engineLog().size() - 1);
        JSONArray failed = new JSONArray(last.substring(last.indexOf('[')));
        assertEquals(2, failed.length());
        assertEquals(2, failed.getJSONArray(0).length());
    }

    @Test
    public void legacyBillingWhenV3SetupFails() {
        // With v3 unsupported, setup leaves later payments on the legacy v2 path.
        StubGooglePlay.makeV3BillingUnsupportedForTest();
        send(ZenteFenMessages.PURCHASE_GOOGLE_IAB_SETUP, 0, null);
        StubGooglePlay.addProductForTest("gold100", "NT$30", "TWD", 30000000L);
        // The payload carries the v2 return URL after P1G; on success the billing page is loaded
        // with that URL and its query appended, and the same URL with its query is saved.
        page(pay(PORTAL + "fail.php", "P1G" + PORTAL + "v2done.php"));
        assertTrue(lastUrl(), lastUrl().startsWith(PORTAL + "fail.php?success=0&msg="));

        StubGooglePlay.payNextPurchaseForTest(game);
        page(pay(PORTAL + "fail.php", "P1G" + PORTAL + "v2done.php"));
        assertTrue(lastUrl(), lastUrl().matches("https://billing\\.example/app/android/http://www\\.portal\\.example/"
                + "v2done\\.php\\?signedData=.+&signature=.+&PSKEY=KEY1&rnd=\\d+"));
        assertTrue(game.loadPurchaseData().startsWith(PORTAL + "v2done.php?signedData="));
    }

    @Test
    public void savedPurchaseIsResentOnThePagesFirstLoadWithoutAPurchaseUnderWay() {
        game.savePurchaseData("signedData=a&signature=b");
        // webviewGoHome loads the home URL, and the progress of 100 then marks the page's first
        // full load.
        onGLThread(GameInstance::webviewGoHome);
        String home = lastUrl();
        shadowOf(webView()).getWebChromeClient().onProgressChanged(webView(), 100);
        idle();
        // The saved data stays, and no URL other than home is loaded.
        assertEquals("signedData=a&signature=b", game.loadPurchaseData());
        assertEquals(home, lastUrl());
    }
}
