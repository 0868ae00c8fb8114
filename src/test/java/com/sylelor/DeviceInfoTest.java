/*
 * Runs GSDeviceInfo, GSInstalledApp and GSAppsFlyer under Robolectric against a GameInstance built
 * fresh before each test, and checks what they return. Each GSDeviceInfo method is reached by name
 * through EngineCall.call, and shared static state is reset in startGame. Device traits are
 * changed through Robolectric shadows between calls. The main looper is idled wherever work is
 * posted to it, such as broadcasts, dialogs and started activities.
 */
package com.sylelor;

import static com.sylelor.EngineCall.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.zentefen.sevens.GameInstance;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/** Device identity, internet and Google Play checks, update prompt, installed apps, AppsFlyer. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private static final String PKG = "com.zentefen.sevens.android";

    private GameInstance game;

    @Before
    public void startGame() {
        // These are static, so they are reset to keep an earlier test's notify ID ("N1") and
        // tracked AppsFlyer events from leaking into this one.
        GSDeviceInfo.setNotifyID("");
        AppsFlyerLib.getTrackedEvents().clear();
        // setup() runs onCreate through onResume, so the preferences, the device UUID and the SDK
        // contexts exist before each test.
        game = Robolectric.buildActivity(GameInstance.class).setup().get();
    }

    /**
     * Passes the GSDeviceInfo class, the method name and the arguments to EngineCall.call and
     * returns its result.
     */
    private static Object info(String name, Object... args) throws Exception {
        return call(GSDeviceInfo.class, name, args);
    }

    private static void idle() {
        // Runs everything queued on the main looper. It is needed after broadcasts, dialog
        // requests and button clicks, whose effects appear only once the queue runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void identityForTheGame() throws Exception {
        assertEquals(PKG, info("getBundleID"));
        assertEquals("1.0", info("getGameVersion"));
        // getUUID must agree with the value GameInstance made and stored in onCreate.
        assertEquals(game.getDeviceUUID(), info("getUUID"));
        assertEquals("AndroidPhone", info("getDevice"));
        // A large-screen qualifier switches the reported device kind from phone to pad.
        RuntimeEnvironment.setQualifiers("+large");
        assertEquals("AndroidPad", info("getDevice"));
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("X/1");
        ShadowBuild.setVersionRelease("9");
        // Manufacturer, model and release are joined by "+", with the model "X/1" URL-encoded as
        // "X%2F1".
        assertEquals("Acme+X%2F1+9", info("getDeviceName"));

        SharedPreferences gcm = game.getSharedPreferences("com.google.android.gcm", 0);
        // When the stored ID contains "|:", only the text after it is returned ("abc|:xyz" gives
        // "xyz"); otherwise the ID comes back whole.
        gcm.edit().putString("regId", "abc|:xyz").commit();
        assertEquals("xyz", info("getPushNotifyToken"));
        gcm.edit().putString("regId", "plain").commit();
        assertEquals("plain", info("getPushNotifyToken"));

        assertEquals("", info("getEncToken"));
        // The referrer's enc parameter is URL-decoded, so "a%2Bb%3D" becomes "a+b="; before the
        // broadcast the token is empty.
        game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(PKG)
                .putExtra("referrer", "utm_source=google&enc=a%2Bb%3D"));
        idle();
        assertEquals("a+b=", info("getEncToken"));
        WifiInfo wifi = ((WifiManager) game.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        // With no MAC address reported, getMacAddress still returns a non-null value.
        shadowOf(wifi).setMacAddress(null);
        assertNotNull(info("getMacAddress"));
        GSDeviceInfo.setNotifyID("N1");
        assertEquals("N1", info("getNotifyID"));
    }

    @Test
    public void internetAndGooglePlayChecks() throws Exception {
        ShadowConnectivityManager cm =
                shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE));
        // No mobile network plus disconnected Wi-Fi means no connection; a connected mobile
        // network alone is enough for true.
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, State.DISCONNECTED));
        assertEquals(false, info("checkInternetConnection"));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, State.CONNECTED));
        assertEquals(true, info("checkInternetConnection"));

        // Only the installer package com.android.vending counts as Google Play.
        game.getPackageManager().setInstallerPackageName(PKG, "com.other.store");
        assertEquals(false, info("getIsDownloadFromGooglePlay"));
        game.getPackageManager().setInstallerPackageName(PKG, "com.android.vending");
        assertEquals(true, info("getIsDownloadFromGooglePlay"));
    }

    @Test
    public void updatePromptOpensTheApk() throws Exception {
        // A one-element array has no URL, so no dialog appears.
        info("needUpdateGame", (Object) new String[] {"New version"});
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With [message, URL], a dialog shows the message, and its positive button opens the URL
        // with ACTION_VIEW.
        info("needUpdateGame", (Object) new String[] {"New version", "http://127.0.0.1/sevens.apk"});
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/sevens.apk", view.getDataString());
    }

    @Test
    public void installedAppsAsJsonArray() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = "com.other.app";
        shadowOf(game.getPackageManager()).installPackage(other);
        String apps = GSInstalledApp.getInstalledAppString();
        // Throws JSONException, failing the test, if the result is not a valid JSON array.
        new JSONArray(apps);
        assertTrue(apps, apps.contains("\"" + PKG + "\"") && apps.contains("\"com.other.app\""));

        // Without a context, the result is an empty string rather than an empty JSON array.
        GSInstalledApp.setMainContext(null);
        assertEquals("", GSInstalledApp.getInstalledAppString());
    }

    @Test
    public void appsFlyerTracking() throws Exception {
        call(GSAppsFlyer.class, "start", "DEVKEY");
        call(GSAppsFlyer.class, "setCustomUserID", "user1");
        call(GSAppsFlyer.class, "logEvent", "buy", new String[] {"item", "gold"}, new String[] {"sword", "30"});
        // Two keys but one value: this event is not recorded, which is why only one event is
        // expected below.
        call(GSAppsFlyer.class, "logEvent", "short", new String[] {"item", "gold"}, new String[] {"sword"});
        // Going to the background and back must log onActivityPause and onActivityResume with the
        // Activity's class name.
        call(GSAppsFlyer.class, "applicationDidEnterBackground");
        call(GSAppsFlyer.class, "applicationWillEnterForeground");

        assertEquals("DEVKEY", AppsFlyerLib.getAppsFlyerKey());
        assertEquals("user1", AppsFlyerLib.getCustomerUserId());
        List<AppsFlyerLib.TrackedEvent> events = AppsFlyerLib.getTrackedEvents();
        assertEquals(1, events.size());
        assertEquals("buy", events.get(0).name);
        assertEquals("sword", events.get(0).values.get("item"));
        assertEquals("30", events.get(0).values.get("gold"));
        // The AppsFlyer log must also show tracking started with the package and the developer
        // key.
        String log = ShadowLog.getLogsForTag("AppsFlyer").toString();
        assertTrue(log, log.contains("sendTracking " + PKG + " key=DEVKEY")
                && log.contains("onActivityPause " + GameInstance.class.getName())
                && log.contains("onActivityResume " + GameInstance.class.getName()));
    }
}
