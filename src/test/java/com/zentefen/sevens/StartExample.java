package com.zentefen.sevens;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zentefen.sevens.Data.ProfileData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): builds GameInstance under Robolectric, does the engine's part once
 * (session key, store margins, show, initializeWeb) and prints the URL that the store loaded.
 * Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void openTheStore() {
        GameInstance game = Robolectric.buildActivity(GameInstance.class).setup().get();
        ProfileData.setSessionKey("EXAMPLE-SESSION");
        PurchaseLayout store = game.getPurchaseLayout();
        store.setWebViewMargins(0, 0, 0, 0);
        store.setIsVisible(0);
        store.initializeWeb();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("The store loaded: " + shadowOf((GSWebView) store.getChildAt(0)).getLastLoadedUrl());
    }
}
