/*
 * Shared setup for the store tests. Each test gets a fresh GameInstance with session key KEY1 and
 * the store opened by the three calls the engine makes, run on a separate thread named GLThread.
 * Helpers then act as the page, the engine or the message handler. Each helper idles the main
 * looper so posted work has run before the test reads the WebView's last URL or the ProfileData
 * log lines.
 */
package com.zentefen.sevens;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.StubGooglePlay;
import com.zentefen.sevens.Data.ProfileData;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Starts GameInstance and opens the store as the engine does; talks to the page's JavaScript bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestBase {

    protected ActivityController<GameInstance> controller;
    protected GameInstance game;
    protected PurchaseLayout store;

    @Before
    public void startGame() {
        // Resets StubGooglePlay's static state so products and flags from an earlier test do not
        // carry over.
        StubGooglePlay.resetForTest();
        // Set before setup so the home URL carries PSKEY=KEY1.
        ProfileData.setSessionKey("KEY1");
        controller = Robolectric.buildActivity(GameInstance.class).setup();
        game = controller.get();
        store = game.getPurchaseLayout();
        onGLThread(() -> {
            GameInstance.setWebViewMargins(0, 0, 0, 0);
            GameInstance.setIsVisible(0);
            GameInstance.initializeWeb();
        });
    }

    /** The engine calls GameInstance's entry points on its own thread, the GL thread. */
    protected static void onGLThread(Runnable calls) {
        Throwable[] thrown = new Throwable[1];
        Thread thread = new Thread(calls, "GLThread");
        // An exception on this thread would otherwise only be printed; it is caught here and
        // rethrown after the join, so the test fails.
        thread.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        thread.start();
        try {
            // join gives a happens-before edge, so the write to thrown is visible to the check
            // below.
            thread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
        // Runs what the GL-thread calls posted to the main thread.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected GSWebView webView() {
        return (GSWebView) store.getChildAt(0);
    }

    protected String lastUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The page calls the bridge with a command. */
    protected void page(String json) {
        ((PurchaseLayout.GSPurchaseJSInterface) shadowOf(webView()).getJavascriptInterface("zentefen"))
                .runOnAndroidJavaScript(json);
        idle();
    }

    protected void send(GameInstance.ZenteFenMessages what, int arg1, Object obj) {
        // The message's what is the enum's ordinal, so the handler's codes follow the enum's
        // declaration order.
        game.getHandler().obtainMessage(what.ordinal(), arg1, 0, obj).sendToTarget();
        idle();
    }

    /** What went to the engine's scenes (ProfileData's log lines). */
    protected static List<String> engineLog() {
        List<String> lines = new ArrayList<String>();
        // Only lines tagged ProfileData count, kept in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ProfileData")) {
            lines.add(item.msg);
        }
        return lines;
    }
}
