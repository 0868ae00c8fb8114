/*
 * Sets up the launcher screen. onCreate makes a main-looper Handler whose callback forwards
 * messages to PurchaseLayout.handleMessage, builds GetHost and PurchaseLayout, starts the SDK
 * parts and queues the billing setup message. The engine's static entry points either post a
 * Runnable to the UI thread or send a ZenteFenMessages ordinal through that Handler, and MEASY
 * transaction results come back the same way. Lifecycle events and activity results are forwarded
 * to PurchaseLayout and the billing helper. The device UUID and pending purchase data live in the
 * SharedPreferences file named after the package.
 */
package com.zentefen.sevens;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sylelor.GSDeviceInfo;
import com.sylelor.GSFacebook;
import com.sylelor.GSGameInstance;
import com.sylelor.GSInstalledApp;
import com.sylelor.sdk.DataClient;
import com.walkgame.measy.client.MeasyClient;
import com.zentefen.ToolBox.Base64Coder;
import com.zentefen.purchaseV3.ZenteFenIabHelper;
import com.zentefen.sevens.Communication.GetHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * The game's launcher Activity: it starts the store (PurchaseLayout) and the SDK parts, and carries
 * the store's messages to PurchaseLayout.handleMessage on the main looper.
 */
public class GameInstance extends GSGameInstance implements MeasyClient.OnTrxFinishedListener {

    /**
     * Each constant's ordinal is used as Message.what, so inserting or reordering constants
     * changes the numbers the Handler sees and shifts what valueOf(int) returns.
     */
    public enum ZenteFenMessages {
        PURCHASE_PROGRESS_SHOW,
        PURCHASE_GOOGLE_IAB_SETUP,
        PURCHASE_GOOGLE_IAB_RESULT,
        PURCHASE_TRY_TO_CONSUME,
        PURCHASE_MEASY_RESULT,
        PURCHASE_JSCMD_BROWSER,
        PURCHASE_JSCMD_SET_MONEY,
        PURCHASE_JSCMD_SMSAPP,
        PURCHASE_JSCMD_GOOGLE_IAB,
        PURCHASE_NATIVE_GOOGLE_IAB,
        PURCHASE_JSCMD_MEASY,
        PURCHASE_JSCMD_DEL_PURCHASE,
        PURCHASE_JSCMD_CONSUME_PURCHASE,
        PURCHASE_JSCMD_GO_PLAY,
        PURCHASE_JSCMD_REQUEST_DRT,
        PURCHASE_JSCMD_AUTO_FETSMS,
        PURCHASE_CLOSE_POPWINDOW,
        PURCHASE_OPEN_TEACHWINDOW,
        PURCHASE_SKUDETAIL_REQUEST;

        /**
         * Maps a Message.what back to its constant by position; with 19 constants, a value outside
         * 0..18 throws ArrayIndexOutOfBoundsException.
         */
        public static ZenteFenMessages valueOf(int ordinal) {
            return values()[ordinal];
        }
    }

    /**
     * Key of the pending purchase data in the preferences file named after the package, the same
     * file that holds the device UUID.
     */
    private static final String SP_KEY_PURCHASE_DATA = "purchase_data";

    /**
     * URL-encoded Build.MODEL, set in onCreate: a model "X/1" becomes "X%2F1" and spaces become
     * "+". It stays "" until then.
     */
    public static String DEVICE_STRING = "";

    private static final String TAG = "GameInstance";

    private Handler mHandler;

    private GetHost mGetHost;

    private PurchaseLayout mPurchaseLayout;

    private String mDeviceUUID;

    /**
     * The cast throws ClassCastException if the shared GSGameInstance is some other subclass.
     */
    public static GameInstance getSharedInstance() {
        return (GameInstance) GSGameInstance.getSharedInstance();
    }

    // Goes to the engine, which is not here: it is written to the log, as ProfileData's calls are.
    public static void setNeedRefreshLobby(int needRefreshLobby) {
        Log.i(TAG, "setNeedRefreshLobby " + needRefreshLobby);
    }

    // The engine's calls into the store. The engine makes them through JNI on its GL thread, so each
    // is handed on to the UI thread.
    public static void setWebViewMargins(final float left, final float top, final float right,
            final float bottom) {
        getSharedInstance().runOnUIThread(new Runnable() {

            @Override
            public void run() {
                getSharedInstance().mPurchaseLayout.setWebViewMargins(left, top, right, bottom);
            }
        });
    }

    public static void setIsVisible(final int visible) {
        getSharedInstance().runOnUIThread(new Runnable() {

            @Override
            public void run() {
                getSharedInstance().mPurchaseLayout.setIsVisible(visible);
            }
        });
    }

    public static boolean getIsVisible() {
        // Unlike the setters, this is read on the calling thread because the value must be
        // returned at once. It needs onCreate to have built mPurchaseLayout.
        return getSharedInstance().mPurchaseLayout.getIsVisible();
    }

    public static void initializeWeb() {
        getSharedInstance().runOnUIThread(new Runnable() {

            @Override
            public void run() {
                getSharedInstance().mPurchaseLayout.initializeWeb();
            }
        });
    }

    public static void webviewGoHome() {
        getSharedInstance().runOnUIThread(new Runnable() {

            @Override
            public void run() {
                getSharedInstance().mPurchaseLayout.webviewGoHome();
            }
        });
    }

    public static void webViewLoadURL(final String weburl) {
        getSharedInstance().runOnUIThread(new Runnable() {

            @Override
            public void run() {
                getSharedInstance().mPurchaseLayout.webViewLoadURL(weburl);
            }
        });
    }

    public static void openTeachWindow() {
        sendToStore(ZenteFenMessages.PURCHASE_OPEN_TEACHWINDOW, null);
    }

    public static void closePopWindow() {
        sendToStore(ZenteFenMessages.PURCHASE_CLOSE_POPWINDOW, null);
    }

    // skuAndPayload: "sku,payload"
    public static void purchaseGoogleIAB(String skuAndPayload) {
        sendToStore(ZenteFenMessages.PURCHASE_NATIVE_GOOGLE_IAB, skuAndPayload);
    }

    // consumeJson: a JSON array of [purchase token, product id] pairs
    public static void tryToConsume(String consumeJson) {
        sendToStore(ZenteFenMessages.PURCHASE_TRY_TO_CONSUME, consumeJson);
    }

    /**
     * The array itself travels as Message.obj.
     */
    public static void requestSkuDetails(String[] skus) {
        sendToStore(ZenteFenMessages.PURCHASE_SKUDETAIL_REQUEST, skus);
    }

    /**
     * Message.what carries the constant's ordinal, and the main-looper Handler delivers it to
     * PurchaseLayout.handleMessage. A call made before onCreate has created the Handler throws
     * NullPointerException.
     */
    private static void sendToStore(ZenteFenMessages what, Object obj) {
        getSharedInstance().getHandler().obtainMessage(what.ordinal(), obj).sendToTarget();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If encoding fails, DEVICE_STRING keeps its previous value.
            DEVICE_STRING = URLEncoder.encode(Build.MODEL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        // made at start, so that GSDeviceInfo.getUUID finds it before the store opens
        getDeviceUUID();

        // The callback reads mPurchaseLayout only when a message is handled. This Handler and
        // onCreate both run on the main looper, so messages queued now are handled after onCreate
        // has assigned the layout below.
        mHandler = new Handler(getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                return mPurchaseLayout.handleMessage(msg);
            }
        });
        // GetHost's constructor also sets the static portal host that GetHost.getChangeUrl uses;
        // before that, URLs come back unchanged.
        mGetHost = new GetHost(this);
        mPurchaseLayout = new PurchaseLayout(this);
        setContentView(mPurchaseLayout);

        GSFacebook.setContext(this);
        GSInstalledApp.setMainContext(this);
        DataClient.getInstance().start(this);

        // Queued rather than run now, so billing setup starts only after onCreate returns with the
        // layout in place.
        mHandler.sendEmptyMessage(ZenteFenMessages.PURCHASE_GOOGLE_IAB_SETUP.ordinal());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPurchaseLayout.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The store is paused before the DataClient SDK.
        mPurchaseLayout.onPause();
        DataClient.getInstance().pause();
    }

    @Override
    protected void onDestroy() {
        // The store is torn down before the Activity's own teardown.
        mPurchaseLayout.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GSFacebook.onActivityResult(requestCode, resultCode, data);
        // The billing helper can be null; then only Facebook sees the result.
        ZenteFenIabHelper helper = mPurchaseLayout.getIabHelper();
        if (helper != null) {
            helper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onTrxFinished(boolean paid, String errorMessage) {
        // arg1 is 1 when paid and 0 otherwise, arg2 is unused and obj is the error message. The
        // main looper then hands the message to PurchaseLayout like the other store messages.
        mHandler.obtainMessage(ZenteFenMessages.PURCHASE_MEASY_RESULT.ordinal(), paid ? 1 : 0, 0,
                errorMessage).sendToTarget();
    }

    public PurchaseLayout getPurchaseLayout() {
        return mPurchaseLayout;
    }

    public Handler getHandler() {
        return mHandler;
    }

    // The GL thread is the engine's; here the runnable goes to the main looper.
    public void runOnGLThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    public GetHost getGetHost() {
        return mGetHost;
    }

    public void savePurchaseData(String purchaseData) {
        // commit writes synchronously, so loadPurchaseData sees the change as soon as this
        // returns.
        SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
        if (purchaseData == null) {
            // Null clears the entry, so loadPurchaseData returns null again.
            editor.remove(SP_KEY_PURCHASE_DATA);
        }
        else {
            editor.putString(SP_KEY_PURCHASE_DATA, purchaseData);
        }
        editor.commit();
    }

    public String loadPurchaseData() {
        // Null when nothing was saved, or after savePurchaseData(null).
        return getSharedPreferences(getPackageName(), MODE_PRIVATE).getString(SP_KEY_PURCHASE_DATA, null);
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Empty string when the package lookup fails.
            return "";
        }
    }

    // Made once and kept where GSDeviceInfo.getUUID reads it, encoded with Base64Coder's alternate map.
    public String getDeviceUUID() {
        if (mDeviceUUID == null) {
            SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            String stored = sp.getString(GSDeviceInfo.SP_KEY_UUID, null);
            // The alternate map must be active for both encoding and decoding so that the stored
            // text and its decoded form match. It is switched back afterwards so other Base64Coder
            // callers get the default map.
            Base64Coder.setMapType(true);
            if (stored == null) {
                stored = Base64Coder.encodeString(UUID.randomUUID().toString());
                // commit stores the new value before returning, so GSDeviceInfo reads the same one
                // and later launches reuse it instead of making a new UUID.
                sp.edit().putString(GSDeviceInfo.SP_KEY_UUID, stored).commit();
            }
            // Preferences keep the encoded text, while the field and the return value hold the
            // decoded string, computed once per instance.
            mDeviceUUID = Base64Coder.decodeString(stored);
            Base64Coder.setMapType(false);
        }
        return mDeviceUUID;
    }
}
