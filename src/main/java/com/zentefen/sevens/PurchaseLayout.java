/*
 * Hosts a web store page in a WebView and connects it to native payment paths: Google Play in-app
 * billing (through ZenteFenIabHelper when its setup succeeded, otherwise through
 * ZenteFenBillingService), a MeasyClient transaction, a PayPal device reference token, and
 * auto-fill of an SMS verification code. Page JavaScript calls
 * GSPurchaseJSInterface.runOnAndroidJavaScript, which turns each command into a message on
 * GameInstance's shared handler. handleMessage then carries out the action. Results return through
 * the IAB listeners and PurchaseObserver as further messages, as callback URLs loaded into the
 * WebView, or as ProfileData notifications posted on the GL thread. An unfinished purchase is kept
 * with GameInstance.savePurchaseData and is re-sent when a freshly requested page finishes
 * loading. setWebViewMargins must run first, because it creates the WebView that most cases use.
 */
package com.zentefen.sevens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.DebugLog;
import com.zentefen.ToolBox.GameRandom;
import com.zentefen.ToolBox.ZenteFenSMSReceiver;
import com.zentefen.purchase.ZenteFenBillingService;
import com.zentefen.purchase.ZenteFenPurchaseConsts;
import com.zentefen.purchase.ZenteFenPurchaseObserver;
import com.zentefen.purchase.ZenteFenPurchaseResponseHandler;
import com.zentefen.purchaseV3.ZenteFenIabHelper;
import com.zentefen.purchaseV3.ZenteFenIabResult;
import com.zentefen.purchaseV3.ZenteFenInventory;
import com.zentefen.purchaseV3.ZenteFenPurchase;
import com.zentefen.purchaseV3.ZenteFenSkuDetails;
import com.zentefen.sevens.Communication.GetHost;
import com.zentefen.sevens.Data.ProfileData;
import com.zentefen.sevens.android.R;
import com.paypal.android.MECL.PayPal;
import com.paypal.android.MECL.PayPalListener;
import com.walkgame.measy.client.MeasyClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseLayout extends RelativeLayout implements
        DialogInterface.OnCancelListener, ZenteFenSMSReceiver.ZenteFenSMSReceiverObserver, PayPalListener {

    /**
     * Static, and overwritten by each instance's initialize, so popups are added to the most
     * recently built layout. The chrome client also reads its visibility to decide whether the
     * progress dialog may show.
     */
    private static RelativeLayout mContentView;

    private static final String TAG = "PurchaseActivity2";

    private static final boolean DEBUG_URL = false;
    
    private static final boolean DEBUG_LOG_OF_PURCHASE = false;
  
    private static final String PAYPAL_APPID = "YOUR_PAYPAL_APP_ID";

    private static final String PAYPAL_LANG = "zh_TW";

    private static final String MEASY_SERVICE_CODE = "YOUR_MEASY_SERVICE_CODE";

    private static final int PAYPAL_SERVER = 1;
  
    private static final String MEASY_ACCOUNT = "YOUR_MEASY_ACCOUNT";
  
    /**
     * Matches only when the whole SMS body contains a run of six or more digits with a whitespace
     * character on each side. Group 1 captures that run together with its whitespace. Because the
     * leading part is greedy, the last such run wins: "A 111111 B 222222 C" captures " 222222 ". A
     * code at the very start or end of the body has no whitespace on one side and does not match.
     */
    private static final Pattern FET_SMS_PATTERN = Pattern
            .compile("[\\s\\S]{0,}(\\s[0-9]{6,}\\s)[\\s\\S]{0,}");

    /**
     * Replaced with the inventory from each successful SKU-detail query; it stays null until the
     * first one succeeds.
     */
    public static ZenteFenInventory mZenteFenInventory = null;

    /**
     * Static so that the static generateGooglePurchaseData can read it. Only the IAB setup
     * listener sets it. It selects the newer or older billing path in handleMessage, sets payment
     * bit 1 in webViewLoadURL and chooses the purchase-data format.
     */
    private static boolean bIABV3Enable = false;

    /**
     * Null until PayPal delivers a token through receivedDeviceReferenceToken; while null,
     * request_drt callbacks carry an empty drt value.
     */
    private String mDeviceReferenceToken;

    /**
     * Set from the page for web-started purchases and cleared to "" for native ones. An empty
     * value makes the purchase listener and the IAB result case notify the game instead of loading
     * a URL. The Measy flow also stores its return URL here.
     */
    private String mGoogleBillingSuccessCallback = "";

    private String mGoogleBillingFailCallback = "";

    private ZenteFenIabHelper mHelper;

    /**
     * Only checkMeasyEnable sets it, and only to true; when set it adds bit 4 to payment_bits.
     */
    private boolean bMEASYEnable = false;

    private ZenteFenBillingService mBillingService;

    private MeasyClient mMeasyClient;

    private Context mContext;

    private ZenteFenSMSReceiver mSMSReceiver;

    /**
     * Stays null until recreateWebView runs, which only happens through setWebViewMargins.
     */
    private GSWebView mWebView = null;

    /**
     * Popup created for a page's window.open through onCreateWindow; mTeachWebViewPopupLayout is
     * the separate help popup. closePopupWebView removes either.
     */
    private GSWebViewPopupLayout mWebViewPopupLayout;

    private GSWebViewPopupLayout mTeachWebViewPopupLayout = null;

    private ProgressDialog mProgressDialog;

    private AlertDialog.Builder mAlertDialogBuilder;

    /**
     * Horizontal popup padding in pixels; vertical padding uses half of this value.
     */
    private int mWebViewPopupPadding;

    private String mWeburl;

    /**
     * URL prefix to which the extracted SMS code is appended before loading.
     */
    private String mFETSMSCallback;

    private PurchaseObserver mPurchaseObserver;

    /**
     * Set by each real load in webViewLoadURL and cleared on that page's first 100% progress, so
     * saved purchase data is re-sent once per requested page.
     */
    private boolean mIsFirstInWeb = false;

    /**
     * Lets a load with an empty suffix through only once, until webviewGoHome sets it again.
     */
    private boolean mIsFirstWebLoad = true;

    // 判斷付款請求是否可用
    ZenteFenIabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new ZenteFenIabHelper.OnIabPurchaseFinishedListener() {

        // On failure, the response code picks a localized message, as the branch comments note,
        // and a PURCHASE_GOOGLE_IAB_RESULT message with arg1 0 is posted so handleMessage loads
        // the fail callback. On success, the purchase is appended to the shared arrays and posted
        // with arg1 1. The game is then told on the GL thread: NotifyNativeSendPurchase when no
        // success callback exists (a natively started purchase), otherwise NotifyFinishPurchase.
        // Either notification carries "iapp_bill_try_to_consume " followed by
        // [[originalJson…],[signature…]].
        @Override
        public void onIabPurchaseFinished(ZenteFenIabResult result, ZenteFenPurchase purchase) {
            Log(Log.DEBUG, "Purchase finished: " + result + ", purchase: "
                    + purchase);
            if (result.isFailure()) {
                if (result.getResponse() == 4) {
                    // 商品不存在
                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0,
                            0, getContext().getString(R.string.zentefen_purchase_google_item_unavailable))
                            .sendToTarget();
                }
                else if (result.getResponse() == 1) {
                    // 付款取消
                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0,
                            0, getContext().getString(R.string.zentefen_purchase_google_cancel))
                            .sendToTarget();
                }
                else if (result.getResponse() == 3) {
                    // 無法連接到google play server端
                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0,
                            0, getContext().getString(R.string.zentefen_purchase_google_unavailable))
                            .sendToTarget();
                }
                else if (result.getResponse() == 7) {
                    // 有未消耗的ITEM
                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0,
                            0, getContext().getString(R.string.zentefen_purchase_has_unfinished)).sendToTarget();
                } else if (result.getResponse() == -1005) {
                    // 付款取消
                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0,
                            0, getContext().getString(R.string.zentefen_purchase_google_cancel))
                            .sendToTarget();
                }
                else {
                    // Any other failure code is shown using the helper's own result message.
                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0,
                            0, result.getMessage()).sendToTarget();
                }
            }
            else {
                // Appends to jAllPurchaseArray and jAllSignatureArray, which only initialize and
                // onConsumeMultiFinished reset, so the payload can also contain purchases recorded
                // earlier.
                final JSONArray jAllArray = storeAndPassJSONArray(purchase);
                GameInstance.getSharedInstance().getHandler().obtainMessage(
                        GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 1, 0,
                        purchase).sendToTarget();
                
                GameInstance.getSharedInstance().getHandler().obtainMessage(
                        GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 1, 0,
                        purchase).sendToTarget();
                
                // The notification is built inside runOnGLThread, so jAllArray is only serialized
                // when the runnable runs.
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                        
                    @Override
                    public void run() {
                        if(mGoogleBillingSuccessCallback.length() == 0 ){
                            ProfileData.postNotificationMessageWithValue("NotifyNativeSendPurchase", "iapp_bill_try_to_consume " + jAllArray.toString());
                        }else{
                            ProfileData.postNotificationMessageWithValue("NotifyFinishPurchase", "iapp_bill_try_to_consume " + jAllArray.toString());
                        }
                    }
                });
            }
        }
    };

    // Called when consumption is complete
    ZenteFenIabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new ZenteFenIabHelper.OnConsumeFinishedListener() {

        // Success tells the game through NotifyConsumeFinish. On failure, the purchase data is
        // sent back as NotifyFinishPurchase with the same "iapp_bill_try_to_consume" payload,
        // which lets the game start consumption again.
        @Override
        public void onConsumeFinished(ZenteFenPurchase purchase, ZenteFenIabResult result) {
            if (result.isSuccess()) {
                Log(Log.DEBUG, "Consume Success");
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {

                    @Override
                    public void run() {
                        ProfileData.postNotificationMessageWithValue("NotifyConsumeFinish", "PurchaseSuccess");
                    }
                });
            }
            else {
                Log(Log.DEBUG, "Consume Failed" + result);
                final JSONArray jAllArray = storeAndPassJSONArray(purchase);
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {

                    @Override
                    public void run() {
                        ProfileData.postNotificationMessageWithValue("NotifyFinishPurchase", "iapp_bill_try_to_consume " + jAllArray.toString());
                    }
                });
            }
        }
    };

    // Called when a batch consumption is complete
    ZenteFenIabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new ZenteFenIabHelper.OnConsumeMultiFinishedListener() {
        // Pairs purchases.get(i) with results.get(i), so both lists must be the same length. Each
        // success clears the saved purchase data. Each failure is appended to the freshly reset
        // shared arrays. Example: three purchases where the second and third fail give
        // [[p2,p3],[s2,s3]]. The game is notified only if at least one item failed.
        @Override
        public void onConsumeMultiFinished(List<ZenteFenPurchase> purchases,
                List<ZenteFenIabResult> results) {
            JSONArray jAllArray = new JSONArray();
            jAllPurchaseArray = new JSONArray();
            jAllSignatureArray = new JSONArray();
            for (int i = 0; i < purchases.size(); i++) {
                ZenteFenIabResult result = results.get(i);
                ZenteFenPurchase purchase = purchases.get(i);

                if (result.isSuccess()) {
                    Log(Log.DEBUG, purchase.getSku()
                            + "had consumed success");
                    // Clearing the saved purchase data stops it from being re-sent on the next
                    // page load.
                    GameInstance.getSharedInstance().savePurchaseData(null);
                }
                else {
                    // Failed entries store purchase.toString(), not getOriginalJson() as the other
                    // builders do.
                    jAllPurchaseArray.put(purchase.toString());
                    jAllSignatureArray.put(purchase.getSignature());
                    // The two shared arrays are added by reference only once, on the first
                    // failure. Later failures are appended to those same arrays, so they still
                    // appear in jAllArray.
                    if (jAllArray.length() == 0) {
                        jAllArray.put(jAllPurchaseArray);
                        jAllArray.put(jAllSignatureArray);
                    }
                }
            }

            if (jAllArray.length() > 0) {
                final JSONArray jAllArrayFinal = jAllArray;
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {

                    @Override
                    public void run() {
                        ProfileData.postNotificationMessageWithValue("NotifyFinishPurchase", "iapp_bill_try_to_consume " + jAllArrayFinal.toString());
                    }
                });
            }
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    ZenteFenIabHelper.QueryInventoryFinishedListener mGotInventoryListener = new ZenteFenIabHelper.QueryInventoryFinishedListener() {

        // Runs after a successful IAB setup. Every purchase still owned is reported as
        // NotifyHaveOldPurchase with the payload [[originalJson…],[signature…]], so the game can
        // finish or consume it. A failed query or an empty inventory is only logged.
        @Override
        public void onQueryInventoryFinished(ZenteFenIabResult result, ZenteFenInventory inventory) {
            if (result.isFailure()) {
                Log(Log.DEBUG, "failed to query inventory");
            }
            else {
                List<ZenteFenPurchase> allPurchase = inventory.getAllPurchases();

                // report purchases that are still owned
                if (inventory.getAllPurchases().size() != 0) {
                    JSONArray jAllArray = new JSONArray();
                    JSONArray jOriginalJsonArray = new JSONArray();
                    JSONArray jSignatureArray = new JSONArray();
                    for (int i = 0; i < allPurchase.size(); i++) {
                        ZenteFenPurchase purchase = allPurchase.get(i);
                        jOriginalJsonArray.put(purchase.getOriginalJson());
                        jSignatureArray.put(purchase.getSignature());
                    }
                    jAllArray.put(jOriginalJsonArray);
                    jAllArray.put(jSignatureArray);

                    final JSONArray jAllArrayFinal = jAllArray;
                    GameInstance.getSharedInstance().runOnGLThread(new Runnable() {

                        @Override
                        public void run() {
                            ProfileData.postNotificationMessageWithValue("NotifyHaveOldPurchase", "iapp_bill_try_to_consume " + jAllArrayFinal.toString());
                        }
                    });
                }
                else {
                    Log(Log.DEBUG, "all consume");
                }
            }
        }
    };

    // 儲存傳遞PurchaseData
    private JSONArray jAllPurchaseArray = new JSONArray();

    /**
     * Shared accumulators read by storeAndPassJSONArray and reset by initialize and by
     * onConsumeMultiFinished. The listeners above only touch them at call time, after these
     * initializers have run.
     */
    private JSONArray jAllSignatureArray = new JSONArray();

    /**
     * Every constructor defers to initialize, so inflating from XML and creating in code produce
     * the same state.
     */
    public PurchaseLayout(Context context) {
        super(context);
        initialize(context);
    }

    public PurchaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public PurchaseLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Inflates the web layout into this view, records the context and the static content view, and
     * builds the progress dialog and alert builder. It also registers the older-billing observer
     * with the response handler, resets the purchase arrays, checks whether Measy can be offered,
     * and finally hides the layout. The context must be an Activity, because PurchaseObserver
     * receives it through a cast.
     */
    private void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sylelor_cocos2d_web_layout, this);

        mContext = context;
        mContentView = this;

        // Converts 40 dp to pixels. At a density of 2.0 this gives 80, so popups get 80 px left
        // and right and 40 px top and bottom.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mWebViewPopupPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40, dm);

        mSMSReceiver = new ZenteFenSMSReceiver();

        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setMessage(context
                .getString(R.string.zentefen_purchase_loading_content));
        // Cancelling the dialog only dismisses it; onCancel does nothing further.
        mProgressDialog.setOnCancelListener(this);

        mAlertDialogBuilder = new AlertDialog.Builder(context);
        mAlertDialogBuilder.setCancelable(false);

        mPurchaseObserver = new PurchaseObserver((Activity) context,
                GameInstance.getSharedInstance().getHandler());
        mBillingService = new ZenteFenBillingService();
        mBillingService.setContext(context);
        // Registered here and removed in onDestroy. An instance that never reaches onDestroy stays
        // registered.
        ZenteFenPurchaseResponseHandler.register(mPurchaseObserver);

        jAllPurchaseArray = new JSONArray();
        jAllSignatureArray = new JSONArray();

        mDeviceReferenceToken = null;
        checkMeasyEnable();

        setVisibility(View.GONE);
    }

    /**
     * Enables the Measy option only when the SIM reports SIM_STATE_READY and the SDK level is
     * above GINGERBREAD_MR1, that is, 11 or higher. The flag is never cleared, so a later failed
     * check leaves an earlier true in place.
     */
    public void checkMeasyEnable() {
        TelephonyManager telMgr = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        Log(Log.ERROR, "Sim.State :"
                + (telMgr.getSimState() == TelephonyManager.SIM_STATE_READY ? "YES" : "NO"));
        Log(Log.ERROR, "Build.VERSION > 10 :"
                + (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ? "YES" : "NO"));
        if (telMgr.getSimState() == TelephonyManager.SIM_STATE_READY
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            bMEASYEnable = true;
    }

    /**
     * The argument works inverted: any positive value hides the layout, and zero or a negative
     * value shows it. For example, 1 gives GONE and 0 gives VISIBLE.
     */
    public void setIsVisible(int visible) {
        if (visible > 0) {
            setVisibility(View.GONE);
        }
        else {
            setVisibility(View.VISIBLE);
        }
    }

    public boolean getIsVisible() {
        return (getVisibility() == View.VISIBLE);
    }

    /**
     * The first call creates the WebView, so it must come before any handler case or page load
     * that uses mWebView. The float margins are truncated to int (12.7 becomes 12). Any open popup
     * is then closed, one per call.
     */
    public void setWebViewMargins(float left, float top, float right,
            float bottom) {
        if (mWebView == null) {
            recreateWebView();
        }

        // LayoutParams resolves to RelativeLayout's nested type, which matches the params addView
        // gave the WebView.
        LayoutParams params = (LayoutParams) mWebView.getLayoutParams();
        params.setMargins((int) left, (int) top, (int) right, (int) bottom);
        mWebView.setLayoutParams(params);

        closePopupWebView();
    }

    /**
     * Invokes WebView.onResume reflectively. Every exception is swallowed, including the one
     * raised when the WebView does not exist yet, so an early call does nothing.
     */
    @SuppressLint("NewApi")
    public void onResume() {
        try {
            Class.forName("android.webkit.WebView").getMethod("onResume")
                    .invoke(mWebView);
        } catch (Exception e) {
        }
    }

    /**
     * Mirrors onResume, reflectively pausing the WebView and ignoring any failure.
     */
    @SuppressLint("NewApi")
    public void onPause() {
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause")
                    .invoke(mWebView);
        } catch (Exception e) {
        }
    }

    /**
     * Releases in this order: the observer registration, the billing service binding, the Measy
     * client if one was created, and the SMS receiver (an unregistered receiver is ignored). The
     * IAB helper is disposed only when setup succeeded, and the field is then nulled so
     * getIabHelper returns null.
     */
    public void onDestroy() {
        ZenteFenPurchaseResponseHandler.unregister(mPurchaseObserver);
        mBillingService.unbind();
        if (mMeasyClient != null)
            mMeasyClient.release();
        unregisterSMSReciever();
        if (bIABV3Enable && mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Destroys the WebView when the layout leaves the window. mWebView keeps the destroyed
        // instance until recreateWebView replaces it.
        super.onDetachedFromWindow();
        if (mWebView != null)
            mWebView.destroy();
    }

    /**
     * Requires the WebView to exist, so setWebViewMargins must have run.
     */
    public void setUseWideViewPort(boolean useWideViewPort) {
        mWebView.getSettings().setUseWideViewPort(useWideViewPort);
    }

    /**
     * Maps msg.what back to a ZenteFenMessages constant and acts on the types this layout owns.
     * Other types fall through without action. It always returns true.
     */
    public boolean handleMessage(Message msg) {
        switch (GameInstance.ZenteFenMessages.valueOf(msg.what)) {
            case PURCHASE_PROGRESS_SHOW:
                // A non-zero arg1 shows the progress dialog and zero dismisses it; the chrome
                // client posts the zero form 500 ms after a page completes.
                if (msg.arg1 != 0) {
                    mProgressDialog.show();
                }
                else {
                    mProgressDialog.dismiss();
                }
                break;
            case PURCHASE_GOOGLE_IAB_SETUP: {
                Log(Log.DEBUG, "Creating IAB helper.");
                // A new helper is created each time this message arrives. bIABV3Enable follows
                // only the setup result, and the first query on success is for inventory that is
                // still owned.
                mHelper = new ZenteFenIabHelper(mContext, "");
                try {
                    mHelper.startSetup(new ZenteFenIabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(ZenteFenIabResult result) {
                            if (!result.isSuccess()) {
                                Log(Log.DEBUG, result.getResponse() + "!");
                                bIABV3Enable = false;
                            }
                            else {
                                Log(Log.DEBUG, "Setup sucessed");
                                try {
                                    // Every async helper call in this class is preceded by
                                    // flagEndAsync. An IllegalStateException from the inventory
                                    // query is ignored, and the flag is still set to true
                                    // afterwards.
                                    mHelper.flagEndAsync();
                                    mHelper.queryInventoryAsync(mGotInventoryListener);
                                } catch (IllegalStateException e) {

                                }

                                bIABV3Enable = true;
                            }
                        }
                    });
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            }
            // Turns a billing outcome into a callback URL. With arg1 0, msg.obj is a failure
            // message. In newer-billing mode the query follows the fail callback directly, with no
            // '?'; in older mode a '?' is inserted. Example: callback X and message "Item gone"
            // give Xsuccess=0&msg=Item+gone&rnd=N in newer mode. rnd is a random number from
            // GameRandom between zero and 50000.
            case PURCHASE_GOOGLE_IAB_RESULT: {

                String url;
                if (msg.arg1 == 0) {
                    String result = (String) msg.obj;
                    if (bIABV3Enable) {
                        url = String.format(Locale.ENGLISH,
                                "%ssuccess=0&msg=%s&rnd=%d",
                                mGoogleBillingFailCallback,
                                URLEncoder.encode(result),
                                GameRandom.getIntRandomZeroTo(50000));
                    }
                    else {
                        url = String.format(Locale.ENGLISH,
                                "%s?success=0&msg=%s&rnd=%d",
                                mGoogleBillingFailCallback,
                                URLEncoder.encode(result),
                                GameRandom.getIntRandomZeroTo(50000));
                    }
                }
                else {
                    // a String is already the purchase data (IABv2, or a saved purchase resent)
                    ZenteFenPurchase purchase = msg.obj instanceof ZenteFenPurchase ? (ZenteFenPurchase) msg.obj : null;
                    String result = purchase == null ? (String) msg.obj : generateGooglePurchaseData(
                            purchase.getOriginalJson(),
                            purchase.getSignature());
                    // The data is saved before anything is loaded, so if the page never receives
                    // it, the chrome client re-sends it on the next fresh page load. A native
                    // purchase, with an empty success callback, stops here after saving.
                    if (bIABV3Enable) {
                        // Save the callback result for reconnection
                        GameInstance.getSharedInstance().savePurchaseData(result);
                        
                        if(mGoogleBillingSuccessCallback.length() == 0 ){
                            break;
                        }
                        // IABv3 building format
                        url = String.format(Locale.ENGLISH,
                                "%s?%s&PSKEY=%s&rnd=%d&token=%s",
                                mGoogleBillingSuccessCallback,
                                result, ProfileData.getSessionKey(),
                                GameRandom.getIntRandomZeroTo(50000),
                                purchase == null ? "" : purchase.getToken());
                    }
                    else {
                        // IABv2 building format
                        url = String.format(Locale.ENGLISH,
                                "https://billing.example/app/android/%s&PSKEY=%s&rnd=%d",
                                result, ProfileData.getSessionKey(),
                                GameRandom.getIntRandomZeroTo(50000));
                    }
                }

                Log(Log.ERROR, url);
                // A URL is loaded only when both callbacks are non-empty. The native flow clears
                // both, so it only saves and notifies.
                if (mGoogleBillingFailCallback.length() > 0
                        && mGoogleBillingSuccessCallback.length() > 0) {
                    mWebView.loadUrl(url);
                }
                break;
            }
            // msg.obj is a JSON array of [token, sku] pairs. For example,
            // [["t1","s1"],["t2","s2"]] builds two minimal purchases that are consumed in one
            // batch, and the results go to mConsumeMultiFinishedListener. Malformed JSON or a busy
            // helper is printed and the request is dropped; an empty array consumes nothing.
            case PURCHASE_TRY_TO_CONSUME: {
                String ConsumeString = (String) msg.obj;
                try {
                    JSONArray jsonArray = new JSONArray(ConsumeString);

                    // Build the purchases which are to be consumed
                    List<ZenteFenPurchase> AllpurchaseList = new ArrayList<ZenteFenPurchase>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONArray jsonArrayinner = jsonArray.getJSONArray(i);
                        ZenteFenPurchase purchase = new ZenteFenPurchase("inapp", "", "");
                        purchase.setToken(jsonArrayinner.getString(0));
                        purchase.setSku(jsonArrayinner.getString(1));
                        AllpurchaseList.add(purchase);
                    }

                    if (AllpurchaseList.size() > 0) {
                        mHelper.flagEndAsync();
                        mHelper.consumeAsync(AllpurchaseList, mConsumeMultiFinishedListener);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                break;
            }
            // Handles the Measy outcome using the return URL that PURCHASE_JSCMD_MEASY stored in
            // mGoogleBillingSuccessCallback. Success (arg1 1) loads that URL unchanged. Any other
            // value appends &err_msg= with the encoded text of msg.obj, so the return URL must
            // already contain a query.
            case PURCHASE_MEASY_RESULT: {
                String url;
                if (msg.arg1 == 1) {
                    url = String.format(Locale.ENGLISH, "%s",
                            mGoogleBillingSuccessCallback);
                }
                else {
                    url = String.format(Locale.ENGLISH, "%s&err_msg=%s",
                            mGoogleBillingSuccessCallback, URLEncoder.encode(String.valueOf(msg.obj)));
                }

                Log(Log.ERROR, url);
                mWebView.loadUrl(url);
                break;
            }
            // The URL arrives already extended with the session key and a random value by the
            // JavaScript bridge.
            case PURCHASE_JSCMD_BROWSER: {
                mWebView.loadUrl((String) msg.obj);
                break;
            }
            case PURCHASE_JSCMD_SET_MONEY: {
                try {
                    // The amount is parsed here, on the handler side. The notification and
                    // setTMoney then run together on the GL thread, notification first. Text that
                    // is not a number is reported through DebugLog and the balance is left
                    // unchanged.
                    final long tmoney = Long.parseLong((String) msg.obj);
                    GameInstance.getSharedInstance().runOnGLThread(new Runnable() {

                        @Override
                        public void run() {
                        	ProfileData.postNotificationMessage("NotifyPurchaseSuccess");
                        	ProfileData.setTMoney(tmoney);
                        }
                    });
                } catch (NumberFormatException e1) {
                    DebugLog.sendDebugLog(
                        GameInstance.getSharedInstance().getPackageName(),
                        GameInstance.getSharedInstance().getVersionName(),
                        String.format("got numberformatexception in setmoney = %s",
                                msg.obj));
                }
                break;
            }
            case PURCHASE_JSCMD_SMSAPP: {
                try {
                    // Starts the SMS composer intent that the bridge built. When no app can handle
                    // it, an alert with a single OK button is shown instead.
                    getContext().startActivity((Intent) msg.obj);
                } catch (ActivityNotFoundException e) {
                    AlertDialog ad = mAlertDialogBuilder.create();
                    ad.setMessage(getContext().getString(
                            R.string.zentefen_purchase_sms_not_support));
                    ad.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getContext().getString(android.R.string.ok),
                            (Message) null);
                    ad.show();
                }
                break;
            }
            // Purchase started by the web page. The success and fail URLs from the page become the
            // callbacks first. A new purchase starts only when no unfinished purchase data is
            // saved. It uses the IAB helper with a fixed request code when setup succeeded,
            // otherwise the older billing service if billing is supported. If data is saved, an
            // alert explains that a purchase is unfinished and nothing is bought.
            case PURCHASE_JSCMD_GOOGLE_IAB: {
                // IABv3 建制部分
                AndroidPaymentParam param = (AndroidPaymentParam) msg.obj;
                mGoogleBillingSuccessCallback = param.mSuccessUrl;
                mGoogleBillingFailCallback = param.mFailUrl;

                // 檢查是否有未完成的訂單
                if (GameInstance.getSharedInstance().loadPurchaseData() == null) {
                    if (bIABV3Enable) {
                        try {
                            // 呼叫購買訂單
                            mHelper.flagEndAsync();
                            mHelper.launchPurchaseFlow((Activity) mContext,
                                    param.mProductId,
                                    53551106,
                                    mPurchaseFinishedListener,
                                    param.mPayload);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        if (mBillingService.checkBillingSupported())
                            mBillingService.requestPurchase(param.mProductId,
                                    param.mPayload);
                    }
                }
                else {
                    AlertDialog ad = mAlertDialogBuilder.create();
                    ad.setTitle(R.string.zentefen_purchase_message_title);
                    ad.setMessage(this.getContext().getString(R.string.zentefen_purchase_has_unfinished));
                    ad.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
                    ad.show();
                }
                break;
            }
            
            case PURCHASE_NATIVE_GOOGLE_IAB: {
                // IABv3
                String nativeInfo = (String) msg.obj;
                // msg.obj must be "productId,payload" with at least one comma, because param[1] is
                // read. The limit of -1 keeps an empty trailing payload: "sku1," splits into
                // ["sku1", ""].
                String[] param = nativeInfo.split(",", -1);
                
                // Empty callbacks mark the purchase as native, so the listener and the IAB result
                // case notify the game and load no URL.
                mGoogleBillingSuccessCallback = "";
                mGoogleBillingFailCallback = "";

                // 檢查是否有未完成的訂單
                if (GameInstance.getSharedInstance().loadPurchaseData() == null) {
                    if (bIABV3Enable) {
                        try {
                            // 呼叫購買訂單
                            mHelper.flagEndAsync();
                            mHelper.launchPurchaseFlow((Activity) mContext,
                                    param[0],
                                    53551106,
                                    mPurchaseFinishedListener,
                                    param[1]);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }  
                    }
                    else {
                        if (mBillingService.checkBillingSupported())
                            mBillingService.requestPurchase(param[0],
                                    param[1]);
                    }
                }
                else {
                    // Already have purchase data that is still unfinished
                    AlertDialog ad = mAlertDialogBuilder.create();
                    ad.setTitle(R.string.zentefen_purchase_message_title);
                    ad.setMessage(this.getContext().getString(R.string.zentefen_purchase_has_unfinished));
                    ad.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
                    ad.show();
                }
                break;
            }
            
            case PURCHASE_JSCMD_MEASY: {
                MeasyPaymentParam param = (MeasyPaymentParam) msg.obj;

                // The Measy return URL is kept in the success-callback field, which
                // PURCHASE_MEASY_RESULT later reads.
                mGoogleBillingSuccessCallback = param.mReturnUrl;

                // Only the value 1 selects production mode; any other integer runs the transaction
                // in non-production mode.
                boolean production = (param.mProduction == 1);
                mMeasyClient = new MeasyClient(MEASY_ACCOUNT,
                        param.mAppKey,
                        MEASY_SERVICE_CODE,
                        (Activity) mContext);

                // don't requires UI to draw any of the views.
                mMeasyClient.isRequireUI(false);
                // 執行購買動作
                mMeasyClient.executeTrx(param.mTrxNo, param.mPrice,
                        param.mProductName, production);
                break;
            }
            case PURCHASE_JSCMD_DEL_PURCHASE: {
                // Discards the saved purchase and stops SMS auto-fill, including its callback and
                // receiver registration.
                GameInstance.getSharedInstance().savePurchaseData(null);
                mFETSMSCallback = null;
                unregisterSMSReciever();
                break;
            }
            case PURCHASE_JSCMD_CONSUME_PURCHASE: {
                // The purchase holds only a token and a SKU, both from the page; the outcome
                // reaches mConsumeFinishedListener.
                ZenteFenPurchase purchase = (ZenteFenPurchase) msg.obj;
                try {
                    mHelper.flagEndAsync();
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            }
            case PURCHASE_JSCMD_GO_PLAY: {
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {

                    @Override
                    public void run() {
                        ProfileData.goQuickPlay();
                    }
                });
                break;
            }
            case PURCHASE_JSCMD_REQUEST_DRT: {
                String callback = (String) msg.obj;
                // Requests a PayPal token only when the host reports that DRT is needed and none
                // is held yet. The callback URL below is built right away from the current token,
                // so it carries an empty drt until receivedDeviceReferenceToken has stored one.
                // The drt query is appended directly after the callback.
                if (GameInstance.getSharedInstance().getGetHost()
                        .getNeedDrt() == 1 && mDeviceReferenceToken == null) {
                    PayPal.fetchDeviceReferenceTokenWithAppID(getContext(),
                            PAYPAL_APPID, PAYPAL_SERVER, this);
                    PayPal.getInstance().setLanguage(PAYPAL_LANG);
                }

                if (callback != null) {
                    String go2web = String.format(Locale.ENGLISH,
                            "%sdrt=%s&go2Android=%s&PSKEY=%s&bundleID=%s&version=%s&rand=%d",
                            callback,
                            mDeviceReferenceToken == null ? ""
                                    : mDeviceReferenceToken, getContext()
                                    .getPackageName(), ProfileData
                                    .getSessionKey(), getContext()
                                    .getPackageName(), GameInstance
                                    .getSharedInstance().getVersionName(),
                            GameRandom.getIntRandomZeroTo(50000));
                    mWebView.loadUrl(go2web);
                }

                break;
            }
            case PURCHASE_JSCMD_AUTO_FETSMS: {
                mFETSMSCallback = (String) msg.obj;
                mSMSReceiver.setSMSReceiverObserver(this);
                // Registering with the BROADCAST_SMS permission limits delivery to senders that
                // hold it. Matches reach onSMSReceived through the observer set just before.
                getContext().registerReceiver(mSMSReceiver,
                        ZenteFenSMSReceiver.INTENT_FILTER,
                        "android.permission.BROADCAST_SMS", null);
                break;
            }
            case PURCHASE_CLOSE_POPWINDOW: {
                closePopupWebView();
                break;
            }
            // An open help popup is closed first. Because closePopupWebView removes the help popup
            // before the other one, the null check that follows then lets a new help popup be
            // created. A window.open popup that is already open stays underneath.
            case PURCHASE_OPEN_TEACHWINDOW: {
                if (mTeachWebViewPopupLayout != null) {
                    closePopupWebView();
                }
                if (mTeachWebViewPopupLayout == null) {
                    String session = ProfileData.getSessionKey();
                    mTeachWebViewPopupLayout = new GSWebViewPopupLayout(
                            mWebView.getContext());
                    mTeachWebViewPopupLayout.setPadding(
                            mWebViewPopupPadding, mWebViewPopupPadding / 2,
                            mWebViewPopupPadding, mWebViewPopupPadding / 2);
                    String url = String.format(Locale.ENGLISH,"%s?game=%d&PSKEY=%s&bundleID=%s&version=%s&deviceName=%s&rand=%d&machineid=%s","http://www.studio.example/app/bill_explanation/help_index.php",2,session,getContext().getPackageName(),GameInstance.getSharedInstance().getVersionName(),GameInstance.DEVICE_STRING,GameRandom.getIntRandomZeroTo(50000),GameInstance.getSharedInstance().getDeviceUUID());
                    mTeachWebViewPopupLayout.setWebViewURL(
                            url, new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    closePopupWebView();
                                }
                            });
                    mContentView.addView(mTeachWebViewPopupLayout,
                            new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                    LayoutParams.MATCH_PARENT));
                    // Key swallowing stays off while a popup is shown; closePopupWebView turns it
                    // back on once no popup remains.
                    mWebView.setSwallowKey(false);
                }
                break;
            }

            case PURCHASE_SKUDETAIL_REQUEST: {
                // for query item iap information
                String[] details = (String[]) msg.obj;
                final List<String> skuList = Arrays.asList(details);

                try {

                    mHelper.queryInventoryAsync(true, skuList, new ZenteFenIabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(ZenteFenIabResult result, ZenteFenInventory inv) {
                            if (result.isFailure()) {

                            }
                            else { // query succeed, do something!
                                mZenteFenInventory = inv;
                                int size = skuList.size();
                                JSONArray jsonArray = new JSONArray();
                                for (int i = 0; i < size; i++) {
                                    try {
                                        String SkuId = skuList.get(i);
                                        ZenteFenSkuDetails skuDetailObject = inv.getSkuDetails(SkuId);
                                        if (skuDetailObject != null) {
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("ProductID", skuDetailObject.getSku()); // 商品ID
                                            jsonObject.put("Currency",  skuDetailObject.getCurrency()); // ISO貨幣代號
                                            jsonObject.put("AmountMicro", skuDetailObject.getAmountMicro());// 單位微（百萬分之一）的金額
                                            jsonObject.put("Price", skuDetailObject.getPrice());// 價錢
                                            jsonArray.put(jsonObject);
                                        }
                                    } catch (JSONException e) {
                                        break;
                                    }
                                }
                                if (jsonArray.length() > 0) {
                                    final String notifyJsonString = jsonArray.toString();
                                    GameInstance.getSharedInstance().runOnGLThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            ProfileData.postNotificationMessageWithValue("NotifySkuDetailFinish", notifyJsonString);
                                        }
                                    });
                                }
                            }
                        }
                    });
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                break;
            }
        }
        // Returning true for every type marks the message as handled, including types no case
        // matches.
        return true;
    }
    
    /**
     * Returns null before the IAB setup message has run and after onDestroy disposed the helper.
     */
    public ZenteFenIabHelper getIabHelper() {
        return mHelper;
    }
    
    /**
     * Put the retrieved object and the signatrue in the JsonArray
     * 
     * @param purchase
     */
    public JSONArray storeAndPassJSONArray(ZenteFenPurchase purchase) {
        jAllPurchaseArray.put(purchase.getOriginalJson());
        jAllSignatureArray.put(purchase.getSignature());

        JSONArray jAllArray = new JSONArray();
        jAllArray.put(jAllPurchaseArray);
        jAllArray.put(jAllSignatureArray);

        return jAllArray;
    }

    /**
     * The body is a JSON array of message objects. The first object whose "body" field yields a
     * verification code causes mFETSMSCallback plus that code to load, and the loop stops. Objects
     * without a code are skipped, and malformed JSON is ignored.
     */
    @Override
    public void onSMSReceived(String body) {
        try {
            JSONArray jsonArray = new JSONArray(body);
            String content;
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);

                if (jsonObject != null
                        && (content = getFetSMSVerifyCode(jsonObject
                                .optString("body"))) != null) {

                    mWebView.loadUrl(mFETSMSCallback + content);
                    break;
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Cancelling the progress dialog needs no extra action; the dialog has already been dismissed.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void couldNotFetchDeviceReferenceToken() {
        // A failed fetch leaves the token null, so later request_drt callbacks send an empty drt.
        mDeviceReferenceToken = null;
    }

    @Override
    public void receivedDeviceReferenceToken(String token) {
        mDeviceReferenceToken = token;
    }

    /**
     * Loads the store page with an empty suffix, which only happens while the first-load flag is
     * still set, and shows the progress dialog that the chrome client later dismisses.
     */
    public void initializeWeb() {
        webViewLoadURL("");
        mProgressDialog.show();
    }

    public void webviewGoHome() {
        // Resetting the flag lets the empty-suffix load in webViewLoadURL go through again.
        mIsFirstWebLoad = true;
        webViewLoadURL("");
    }

    /**
     * Replaces any existing WebView with a fresh GSWebView configured for the store. JavaScript
     * and multiple windows are enabled so that window.open reaches onCreateWindow. Caching is
     * disabled. The bridge is exposed to page scripts under the name "zentefen".
     */
    @SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
    private void recreateWebView() {
        if (mWebView != null) {
            removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }

        mWebView = new GSWebView(mContext);
        addView(mWebView);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new PurchaseWebViewClient());

        mWebView.setWebChromeClient(new PurchaseWebChromeClient());
        // for release purchase use
        mWebView.addJavascriptInterface(new GSPurchaseJSInterface(), "zentefen");

        // for release purchase use
        CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView, false);

        // Touch down or up asks for focus if the view lacks it, so page input fields can receive
        // keys. Returning false leaves normal touch handling to the WebView.
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    // payment_bits:
    // 1 for iabv3
    // 4 for measy
    // 8 tells the web page that the "使用說明" button is supported
    public void webViewLoadURL(String weburl) {
        // A load happens when the first-load flag is set or the suffix is non-empty; a later empty
        // suffix is ignored. payment_bits is nFlag + 8. nFlag only uses bits 1 and 4, so adding 8
        // equals setting bit 8: newer billing alone gives 9, with Measy it gives 13, and neither
        // gives 8.
        if (mIsFirstWebLoad || weburl.length() != 0) {
            mIsFirstWebLoad = false;
            // Marks this page so that the chrome client re-sends saved purchase data once it first
            // reaches 100%.
            mIsFirstInWeb = true;
            int nFlag = 0;

            if (bIABV3Enable) {
                nFlag |= 0x1;
            }

            if (bMEASYEnable) {
                nFlag |= 0x4;
            }
            
            String base = GetHost.getChangeUrl("http://www.portal.example/mobile/bill.php");
            
            String session = ProfileData.getSessionKey();
            String drt = "";
            // drt is "-1" when the host requires a device token and empty otherwise; the token
            // itself is delivered later through request_drt.
            if (GameInstance.getSharedInstance().getGetHost().getNeedDrt() == 1) {
                drt = "-1";
            }
            // The suffix comes after a final '&', so an empty suffix leaves the URL ending in '&'.
            // game is fixed at 2 and payment_version at 5. go2Android and bundleID both carry the
            // package name.
            String url = String
                    .format(Locale.ENGLISH,
                            "%s?game=%d&drt=%s&go2Android=%s&PSKEY=%s&bundleID=%s&version=%s&payment_version=%d&deviceName=%s&rand=%d&payment_bits=%d&machineid=%s&%s",
                            base, 2, drt, getContext().getPackageName(), session, getContext().getPackageName(),
                            GameInstance.getSharedInstance().getVersionName(), 5, GameInstance.DEVICE_STRING, GameRandom.getIntRandomZeroTo(50000),
                            nFlag + 8, GameInstance.getSharedInstance().getDeviceUUID(), weburl);

            Log(Log.ERROR, url);
            mWebView.clearView();
            mWebView.loadUrl(url);
        }
    }

    /**
     * Clears the observer before unregistering. unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered, which is why a repeated call here is harmless.
     */
    private void unregisterSMSReciever() {
        try {
            mSMSReceiver.setSMSReceiverObserver(null);
            getContext().unregisterReceiver(mSMSReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Closes at most one popup per call, the help popup before the window.open popup, and returns
     * whether anything was closed. Example with both open: the first call removes the help popup
     * and keeps key swallowing off, and the second removes the other popup and turns swallowing
     * back on.
     */
    private boolean closePopupWebView() {
        boolean bRet = true;
        if (mTeachWebViewPopupLayout != null) {
            mContentView.removeView(mTeachWebViewPopupLayout);
            mTeachWebViewPopupLayout = null;
            if (mWebViewPopupLayout == null)
                mWebView.setSwallowKey(true);
        }
        else if (mWebViewPopupLayout != null) {
            mContentView.removeView(mWebViewPopupLayout);
            mWebViewPopupLayout = null;
            mWebView.setSwallowKey(true);
        }
        else
            bRet = false;

        return bRet;
    }

    /**
     * Intercepts navigation to URLs that begin with the package name and rebuilds a portal
     * callback from them. Path segments after the first are joined with no separator: segments [a,
     * b, c.php] give "bc.php". The query and authority are dropped, and the session key and random
     * value follow directly. Returning true stops the WebView from loading the original URL; all
     * other URLs return false and load normally.
     */
    private final class PurchaseWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean bRet = false;
            // payment success callback use
            if (url.startsWith(PurchaseLayout.this.getContext().getPackageName())) {
                bRet = true;
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    List<String> params = uri.getPathSegments();
                    StringBuilder fullPath = new StringBuilder();
                    for (int i = 1; i < params.size(); i++)
                        fullPath.append(params.get(i));
                    String callback = String.format(Locale.ENGLISH,
                            "http://www.portal.example/%s&PSKEY=%s&rand=%d", fullPath.toString(),
                            ProfileData.getSessionKey(),
                            GameRandom.getIntRandomZeroTo(50000));
                    Log(Log.DEBUG, "callback = " + callback);
                    mWebView.loadUrl(callback);
                }

            }
            return bRet;
        }

    }

    private final class PurchaseWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // While the layout is hidden, progress only dismisses the dialog. The dialog never
            // appears for background loads, and saved data is not re-sent.
            if (mContentView != null
                    && mContentView.getVisibility() == View.GONE) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
            else {
                // At 100%, the dialog is dismissed now and again through a PURCHASE_PROGRESS_SHOW
                // message with arg1 0 after 500 ms, which also covers a show that happens in
                // between. On a freshly requested page, any saved purchase data is posted again as
                // a success result, so the page receives it.
                if (progress == 100) {
                    Handler handler = GameInstance.getSharedInstance()
                            .getHandler();
                    Message message = handler
                            .obtainMessage(
                                    GameInstance.ZenteFenMessages.PURCHASE_PROGRESS_SHOW
                                            .ordinal(), 0, 0);
                    handler.sendMessageDelayed(message, 500);

                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    if (mIsFirstInWeb) {
                        // 確認有沒有訂單存在
                        String transactionData = GameInstance.getSharedInstance().loadPurchaseData();
                        if (transactionData != null) {
                            GameInstance.getSharedInstance().getHandler().obtainMessage(
                                    GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 1,
                                    0, transactionData).sendToTarget();
                        }
                        mIsFirstInWeb = false;
                    }
                }
                else if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        }

        /**
         * Closes one existing popup, wraps the new window in a padded popup layout and adds it
         * over the content view. Sending resultMsg hands the new WebView to the engine, so the add
         * must happen first. Returning true confirms that a window was created.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                boolean isUserGesture, Message resultMsg) {
            closePopupWebView();
            mWebViewPopupLayout = new GSWebViewPopupLayout(view.getContext());
            mWebViewPopupLayout.setPadding(mWebViewPopupPadding,
                    mWebViewPopupPadding / 2, mWebViewPopupPadding,
                    mWebViewPopupPadding / 2);
            mWebViewPopupLayout.setWebViewTransport(
                    (WebView.WebViewTransport) resultMsg.obj, new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            closePopupWebView();
                        }
                    });
            mContentView.addView(mWebViewPopupLayout,
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));
            resultMsg.sendToTarget();
            mWebView.setSwallowKey(false);
            return true;
        }

        @Override
        public void onCloseWindow(WebView view) {
            // Reloads the store page only when the first-load flag is set; otherwise the empty
            // suffix makes this call do nothing.
            webViewLoadURL("");
        }
    }

    /**
     * In newer-billing mode, returns "signedData=…&signature=…" with both values URL-encoded. In
     * older mode, it reads the first order's developerPayload, drops everything up to and
     * including the first 'G', and uses the remainder as the prefix of
     * "?signedData=…&signature=…". Example: payload "12G/cb.php" gives "/cb.php?signedData=…". It
     * returns null when there are no orders, the payload is absent, or the JSON does not parse.
     */
    private static String generateGooglePurchaseData(String signedData,
            String signature) {
        String purchaseData = null;
        try {
            if (bIABV3Enable) {
                // IABv3 building format
                purchaseData = String.format("signedData=%s&signature=%s",
                        URLEncoder.encode(signedData),
                        URLEncoder.encode(signature));
            }
            else {
                // IABv2 building format
                JSONObject jsonObject = new JSONObject(signedData);
                String callback = null;
                JSONArray jsonArray = jsonObject.optJSONArray("orders");
                if (jsonArray.length() > 0 && (jsonObject = jsonArray.optJSONObject(0)) != null
                        && (callback = jsonObject.optString("developerPayload", null)) != null) {
                    int gIndex = callback.indexOf('G');
                    if (gIndex >= 0) {
                        try {
                            // A 'G' in the last position yields an empty string rather than an
                            // exception, so the callback then starts at '?'.
                            callback = callback.substring(gIndex + 1);
                        } catch (IndexOutOfBoundsException e) {
                        }
                    }

                    purchaseData = String.format("%s?signedData=%s&signature=%s",
                            callback, URLEncoder.encode(signedData),
                            URLEncoder.encode(signature));
                }
            }
        } catch (JSONException e) {
        }

        return purchaseData;
    }

    /**
     * Returns the trimmed digit run when the whole body matches FET_SMS_PATTERN, otherwise null.
     * Missing "body" fields arrive as "" and give null.
     */
    private static String getFetSMSVerifyCode(String body) {
        Matcher m = FET_SMS_PATTERN.matcher(body);
        String code = null;
        if (m.matches()) {
            code = m.group(1);
        }
        return code == null ? null : code.trim();
    }

    // google billing 內部OBSERVER
    private final class PurchaseObserver extends ZenteFenPurchaseObserver {
        /**
         * Receives older-billing callbacks registered in initialize. It turns request failures
         * into PURCHASE_GOOGLE_IAB_RESULT messages with arg1 0, and a signed purchase into saved
         * data plus an arg1 1 message.
         */
        public PurchaseObserver(Activity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
        }

        @Override
        public void onPurchaseStateChange(ZenteFenPurchaseConsts.PurchaseState purchaseState,
                String itemId, int quantity, long purchaseTime,
                String developerPayload) {

        }

        @Override
        public void onRequestPurchaseResponse(ZenteFenBillingService.RequestPurchase request,
                ZenteFenPurchaseConsts.ResponseCode responseCode) {
            // RESULT_OK posts nothing; each other code becomes a localized failure message.
            // Unlisted codes pass through as their enum name.
            switch (responseCode) {
                case RESULT_OK:
                    break;
                case RESULT_USER_CANCELED:
                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0,
                            0, PurchaseLayout.this.getContext().getString(R.string.zentefen_purchase_google_cancel))
                            .sendToTarget();
                    break;
                case RESULT_SERVICE_UNAVAILABLE:
                case RESULT_BILLING_UNAVAILABLE:
                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0,
                            0, PurchaseLayout.this.getContext().getString(R.string.zentefen_purchase_google_unavailable))
                            .sendToTarget();
                    break;
                case RESULT_ITEM_UNAVAILABLE:
                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0,
                            0, PurchaseLayout.this.getContext().getString(R.string.zentefen_purchase_google_item_unavailable))
                            .sendToTarget();
                    break;
                default:
                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0,
                            0, responseCode.name()).sendToTarget();
            }

        }

        @Override
        public void onRestoreTransactionsResponse(ZenteFenBillingService.RestoreTransactions request,
                ZenteFenPurchaseConsts.ResponseCode responseCode) {
        }

        @Override
        public void onPurchaseStateChange(String signedData, String signature) {
            // The data is saved before posting so that a page reload can re-send it. A null result
            // from generateGooglePurchaseData is saved and posted as it is.
            String purchaseData = generateGooglePurchaseData(signedData,
                    signature);
            GameInstance.getSharedInstance().savePurchaseData(purchaseData);
            GameInstance.getSharedInstance().getHandler().obtainMessage(
                    GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 1, 0,
                    purchaseData).sendToTarget();
        }
    }

    /**
     * Carries the fields of one measy_payment command from the JavaScript bridge to the handler as
     * msg.obj.
     */
    private static final class MeasyPaymentParam {
        public String mTrxNo;

        public String mProductName;

        public String mReturnUrl;

        public String mAppKey;

        public int mProduction;

        public double mPrice;

        public MeasyPaymentParam(String trxNo, String productName,
                String returnUrl, String appKey, int production, double price) {
            mTrxNo = trxNo;
            mProductName = productName;
            mReturnUrl = returnUrl;
            mAppKey = appKey;
            mProduction = production;
            mPrice = price;
        }
    }

    /**
     * Carries the fields of one android_payment command: callback URLs, product id and payload for
     * PURCHASE_JSCMD_GOOGLE_IAB.
     */
    private static final class AndroidPaymentParam {
        public String mSuccessUrl;

        public String mFailUrl;

        public String mProductId;

        public String mPayload;

        public AndroidPaymentParam(String successUrl, String failUrl,
                String productId, String payload) {
            mSuccessUrl = successUrl;
            mFailUrl = failUrl;
            mProductId = productId;
            mPayload = payload;
        }
    }

    // 網頁系統呼叫API部分
    final static class GSPurchaseJSInterface {
        private GSPurchaseJSInterface() {
        }

        /**
         * data is a JSON object whose "cmd" field selects the command and whose other fields carry
         * its arguments.
         */
        public void runOnAndroidJavaScript(String data) {
            try {
                JSONObject jData = new JSONObject(data);
                String cmd = jData.getString("cmd");
                if (cmd.equals("browser")) {

                    // The session key and random value are appended with '&', so the page must
                    // supply a URL that already has a query.
                    String url = jData.getString("url");
                    String session = ProfileData.getSessionKey();
                    url = String.format(Locale.ENGLISH,
                            "%s&PSKEY=%s&rand=%d", url, session,
                            GameRandom.getIntRandomZeroTo(50000));
                    GameInstance
                            .getSharedInstance()
                            .getHandler()
                            .obtainMessage(
                                    GameInstance.ZenteFenMessages.PURCHASE_JSCMD_BROWSER
                                            .ordinal(), url).sendToTarget();
                }
                else if (cmd.equals("set_gmoney")) {
                    // Sent as trimmed text; parsing and the handling of a bad number happen in the
                    // PURCHASE_JSCMD_SET_MONEY case.
                    String smoney = jData.getString("gmoney");
                    GameInstance
                            .getSharedInstance()
                            .getHandler()
                            .obtainMessage(
                                    GameInstance.ZenteFenMessages.PURCHASE_JSCMD_SET_MONEY
                                            .ordinal(), smoney.trim())
                            .sendToTarget();
                }
                else if (cmd.equals("smsapp")) {
                    String body = jData.getString("body");
                    String phone = jData.getString("phone");
                    // An ACTION_SENDTO intent with an smsto: URI, the message body as an extra and
                    // compose mode set. The handler starts it and falls back to an alert when no
                    // app can handle it.
                    Intent invokeSMSApp = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse(String.format(Locale.ENGLISH,
                                    "smsto:%s", phone)));
                    invokeSMSApp.putExtra("sms_body", body).putExtra(
                            "compose_mode", true);
                    GameInstance
                            .getSharedInstance()
                            .getHandler()
                            .obtainMessage(
                                    GameInstance.ZenteFenMessages.PURCHASE_JSCMD_SMSAPP
                                            .ordinal(), invokeSMSApp)
                            .sendToTarget();
                }
                else if (cmd.equals("android_payment")) {
                    String success = jData.getString("ret_url");
                    String fail = jData.getString("fail_url");
                    String productId = jData.getString("productId");
                    String productPayload = jData.getString("payload");
                    GameInstance
                            .getSharedInstance()
                            .getHandler()
                            .obtainMessage(
                                    GameInstance.ZenteFenMessages.PURCHASE_JSCMD_GOOGLE_IAB
                                            .ordinal(),
                                    new AndroidPaymentParam(success, fail, productId, productPayload))
                            .sendToTarget();
                }
                else if (cmd.equals("measy_payment")) {
                    String trxNo = jData.getString("trxNo");
                    String productName = jData.getString("productName");
                    String returnUrl = jData.getString("return_url");
                    String appKey = jData.getString("appKey");
                    int production = jData.getInt("production");
                    // price comes as a string field and is parsed to a double here, not read as a
                    // JSON number.
                    double price = Double.parseDouble(jData.getString("price"));
                    GameInstance
                            .getSharedInstance()
                            .getHandler()
                            .obtainMessage(
                                    GameInstance.ZenteFenMessages.PURCHASE_JSCMD_MEASY.ordinal(),
                                    new MeasyPaymentParam(trxNo, productName, returnUrl, appKey,
                                            production, price))
                            .sendToTarget();
                }
                else if (cmd.equals("del_purchase")) {
                    GameInstance.getSharedInstance().getHandler().sendEmptyMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_JSCMD_DEL_PURCHASE.ordinal());
                }
                else if (cmd.equals("consume_purchase")) {
                    // IABv3
                    Log(Log.ERROR, "consume_purchase");
                    String token = jData.getString("token");
                    String productId = jData.getString("productId");

                    // The purchase is built only from the page-supplied token and SKU, the two
                    // fields the consume call uses here.
                    ZenteFenPurchase purchase = new ZenteFenPurchase("inapp", "", "");
                    purchase.setSku(productId);
                    purchase.setToken(token);

                    GameInstance.getSharedInstance().getHandler()
                            .obtainMessage(
                                    GameInstance.ZenteFenMessages.PURCHASE_JSCMD_CONSUME_PURCHASE
                                            .ordinal(),
                                    purchase)
                            .sendToTarget();
                }
                else if (cmd.equals("request_drt")) {
                    String callback = jData.getString("return");
                    Handler handler = GameInstance.getSharedInstance().getHandler();
                    Message requestDrt = handler.obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_JSCMD_REQUEST_DRT.ordinal(),
                            callback);
                    // The progress dialog is shown at once, and the DRT request follows 500 ms
                    // later through a delayed message.
                    handler.sendMessage(handler
                            .obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_PROGRESS_SHOW
                                    .ordinal(), 1, 0));

                    handler.sendMessageDelayed(requestDrt, 500);
                }
                else if (cmd.equals("auto_fill_fetsms")) {
                    // url is the prefix to which an SMS code found later is appended.
                    String callback = jData.getString("url");
                    GameInstance
                            .getSharedInstance()
                            .getHandler()
                            .obtainMessage(
                                    GameInstance.ZenteFenMessages.PURCHASE_JSCMD_AUTO_FETSMS
                                            .ordinal(), callback)
                            .sendToTarget();
                }
                else if (cmd.equals("go_play")) {
                    // The lobby refresh flag is set on the GL thread, while the quick-play request
                    // goes through the handler to the PURCHASE_JSCMD_GO_PLAY case.
                    GameInstance.getSharedInstance().runOnGLThread(new Runnable() {

                        @Override
                        public void run() {
                            GameInstance.setNeedRefreshLobby(2);
                        }
                    });                    
                    GameInstance
                            .getSharedInstance()
                            .getHandler()
                            .sendEmptyMessage(
                                    GameInstance.ZenteFenMessages.PURCHASE_JSCMD_GO_PLAY
                                            .ordinal());
                }

            } catch (JSONException e) {
            }
        }
    }

    /**
     * The body is empty, so every Log call in this class, at any priority, produces no output.
     */
    private static void Log(int priority, String msg) {
    }
}
