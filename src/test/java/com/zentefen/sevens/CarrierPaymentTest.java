/*
 * Checks three payment helpers reached through the store page's bridge commands. They are carrier
 * billing through MeasyClient, a PayPal device reference token added to the portal URL, and
 * filling a portal callback with a verify code read from an incoming SMS. Results are read from
 * the URL the store's WebView last loaded. The PayPal token is cleared before each test so that a
 * value set by one test does not carry into the next.
 */
package com.zentefen.sevens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.paypal.android.MECL.PayPal;
import com.walkgame.measy.client.MeasyClient;
import com.zentefen.ToolBox.ZenteFenSMSReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Measy carrier billing, PayPal device reference token and FET SMS verify code auto-fill. */
public class CarrierPaymentTest extends StoreTestBase {

    /**
     * The app's package name, which appears in portal URLs as both go2Android and bundleID.
     */
    private static final String PACKAGE = "com.zentefen.sevens.android";

    @Before
    public void resetStandIns() {
        PayPal.testSetDeviceReferenceToken(null);
    }

    @Test
    public void measyPaymentReportsToTheReturnUrl() {
        String pay = "{\"cmd\":\"measy_payment\",\"trxNo\":\"T1\",\"productName\":\"Gold\",\"return_url\":"
                + "\"http://www.portal.example/measy.php?t=T1\",\"appKey\":\"K\",\"production\":0,\"price\":\"30\"}";
        page(pay);
        // With no payment possible, the return URL gets err_msg set to MeasyClient's not-available
        // error.
        assertEquals("http://www.portal.example/measy.php?t=T1&err_msg=" + MeasyClient.ERROR_NOT_AVAILABLE, lastUrl());
        // A failed result's message is URL-encoded into err_msg: spaces become +, & becomes %26
        // and % becomes %25.
        game.onTrxFinished(false, "no credit & 50% off");
        idle();
        assertEquals("http://www.portal.example/measy.php?t=T1&err_msg=no+credit+%26+50%25+off", lastUrl());
        // Once the next transaction is set to pay, the return URL is loaded with no err_msg.
        MeasyClient.testPayNextTrx();
        page(pay);
        assertEquals("http://www.portal.example/measy.php?t=T1", lastUrl());
    }

    private String requestDrt() {
        page("{\"cmd\":\"request_drt\",\"return\":\"http://www.portal.example/drt.php?\"}");
        // Advances the main looper by 500 ms, so work posted with a delay up to that long runs
        // before the URL is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String start = "http://www.portal.example/drt.php?drt=";
        String rest = "&go2Android=" + PACKAGE + "&PSKEY=KEY1&bundleID=" + PACKAGE + "&version=1.0&rand=";
        assertTrue(lastUrl(), lastUrl().startsWith(start) && lastUrl().contains(rest));
        // Returns the text between drt= and &go2Android, which is the token the page received and
        // may be empty.
        return lastUrl().substring(start.length(), lastUrl().indexOf(rest));
    }

    @Test
    public void requestDrtAsksForATokenOnlyWhenThePortalNeedsOne() throws Exception {
        Field needDrt = game.getGetHost().getClass().getDeclaredField("mNeedDrt");
        needDrt.setAccessible(true);
        // mNeedDrt is private on the host object, so it is set through reflection.
        needDrt.setInt(game.getGetHost(), 0);
        PayPal.testSetDeviceReferenceToken("DRT9");
        // With the flag at 0, no token is added even though PayPal has one. With the flag at 1,
        // the first request still sends an empty token and the second sends DRT9, so the token
        // reaches the URL one request later.
        assertEquals("", requestDrt());
        assertEquals("", requestDrt());
        needDrt.setInt(game.getGetHost(), 1);
        assertEquals("", requestDrt());
        assertEquals("DRT9", requestDrt());
    }

    private void sms(String body) {
        // Builds one SMS PDU by hand with a fixed header and timestamp, then the body in UTF-16
        // big-endian preceded by its byte length; write keeps only the low 8 bits, so bodies up to
        // 127 characters fit.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        out.write(4);
        out.write(0x81);
        out.write(0x91);
        out.write(0x22);
        out.write(0x00);
        out.write(0x08);
        byte[] scts = {0x52, 0x10, 0x20, 0x31, 0x54, 0x00, 0x00};
        out.write(scts, 0, scts.length);
        byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(ud.length);
        out.write(ud, 0, ud.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {out.toByteArray()}).putExtra("format", "3gpp");
        // Sent with the permission that SMS_RECEIVED receivers require of senders, so a receiver
        // registered with it gets the broadcast.
        game.sendBroadcast(intent, "android.permission.BROADCAST_SMS");
        idle();
    }

    @Test
    public void fetSmsCodeFillsTheCallbackUntilDelPurchase() {
        page("{\"cmd\":\"auto_fill_fetsms\",\"url\":\"http://www.portal.example/sms.php?code=\"}");
        String home = lastUrl();
        // A five-digit code leaves the page where it was; a six-digit code is put after code= in
        // the callback URL.
        sms("FET code 12345 only");
        assertEquals(home, lastUrl());
        sms("Your FET code 123456 expires soon");
        assertEquals("http://www.portal.example/sms.php?code=123456", lastUrl());

        // del_purchase unregisters the SMS receiver, so none of the application's registered
        // receivers is a ZenteFenSMSReceiver afterwards.
        page("{\"cmd\":\"del_purchase\"}");
        for (ShadowApplication.Wrapper wrapper : shadowOf(game.getApplication()).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() instanceof ZenteFenSMSReceiver);
        }
    }
}
