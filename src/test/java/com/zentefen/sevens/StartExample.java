package com.zentefen.sevens;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zentefen.sevens.Data.ProfileData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): builds GameInstance under Robolectric, does the engine's part once on a
 * thread of its own as the engine's GL thread would (session key, then GameInstance's entry points
 * setWebViewMargins, setIsVisible and initializeWeb) and prints the URL that the store loaded.
 * Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void openTheStore() throws InterruptedException {
        GameInstance game = Robolectric.buildActivity(GameInstance.class).setup().get();
        Thread engine = new Thread(() -> {
            ProfileData.setSessionKey("EXAMPLE-SESSION");
            GameInstance.setWebViewMargins(0, 0, 0, 0);
            GameInstance.setIsVisible(0);
            GameInstance.initializeWeb();
        }, "GLThread");
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("The store loaded: "
                + shadowOf((GSWebView) game.getPurchaseLayout().getChildAt(0)).getLastLoadedUrl());
    }
}
