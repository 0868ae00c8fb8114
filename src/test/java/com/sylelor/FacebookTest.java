/*
 * Drives GameInstance's Facebook sharing through GSFacebook and checks what reaches the Facebook
 * SDK's test hooks. Each test starts from a closed session, an empty feed record, a non-installed
 * Facebook app, no presented or completed dialog and a fresh GameInstance. A share is called, the
 * main looper is idled so queued work runs, and only then is the recorded feed or dialog read. The
 * Graph API path is checked for the permission it needs and for the field each share string lands
 * in. The feed dialog path is checked for web versus native, and for a native result coming back
 * through GameInstance.onActivityResult.
 */
package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.zentefen.sevens.GameInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** Facebook post through the Graph API and the feed dialog, through a started GameInstance. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /**
     * Order matters: the first test compares element i with feed key i, so the six strings map to
     * name, caption, description, link, picture and message in that order.
     */
    private static final String[] SHARE = {"Sevens", "Win", "I won", "http://l.example", "http://p.example/a.png", "Hi"};

    private GameInstance game;

    @Before
    public void start() {
        // Clears static state that an earlier test may have left; the take calls are made for
        // their emptying effect and their return values are dropped.
        Session.closeForTest();
        Request.takeFeedForTest();
        FacebookDialog.setAppInstalledForTest(false);
        FacebookDialog.takePresentedForTest();
        UiLifecycleHelper.takeCompletedForTest();
        game = Robolectric.buildActivity(GameInstance.class).setup().get();
    }

    private static List<Bundle> post(String... permissions) {
        if (permissions.length > 0) {
            Session.openForTest("u1", Arrays.asList(permissions));
        }
        GSFacebook.sharePostByFacebookConnection(SHARE);
        // Runs whatever the share queued on the main looper before the recorded feed is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return Request.takeFeedForTest();
    }

    @Test
    public void postsWithPublishActionsOnly() {
        // With no open session, and then with a session lacking publish_actions, nothing is
        // posted; only the third call, which adds it, yields exactly one feed bundle.
        assertTrue(post().isEmpty());
        assertTrue(post("user_friends").isEmpty());
        List<Bundle> feed = post("user_friends", "publish_actions");
        assertEquals(1, feed.size());
        String[] keys = {"name", "caption", "description", "link", "picture", "message"};
        for (int i = 0; i < 6; i++) {
            assertEquals(SHARE[i], feed.get(0).getString(keys[i]));
        }
    }

    @Test
    public void feedDialogIsWebWithoutAppElseNativeWithResult() throws Exception {
        Session.openForTest("u1", Arrays.asList("user_friends"));
        GSFacebook.sharePostByFacebookFeedDialog(SHARE);
        shadowOf(Looper.getMainLooper()).idle();
        WebDialog web = (WebDialog) ShadowDialog.getLatestDialog();
        assertTrue(web.isShowing());
        // The web dialog's text lists the parameters sorted by key, one per line, and leaves the
        // message out.
        assertEquals("caption: Win\ndescription: I won\nlink: http://l.example\nname: Sevens\npicture: http://p.example/a.png\n",
                ((TextView) web.findViewById(android.R.id.message)).getText().toString());

        FacebookDialog.setAppInstalledForTest(true);
        GSFacebook.sharePostByFacebookFeedDialog(SHARE);
        shadowOf(Looper.getMainLooper()).idle();
        FacebookDialog.PendingCall call = FacebookDialog.takePresentedForTest();
        assertEquals("Sevens", call.getRequestIntent().getStringExtra("name"));
        // Reflection reaches the protected onActivityResult from this other package; the pending
        // call's own request code is passed back with didComplete and postId, and the postId must
        // arrive in UiLifecycleHelper's completion record.
        Method result = GameInstance.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(game, call.getRequestCode(), Activity.RESULT_OK,
                new Intent().putExtra("didComplete", true).putExtra("postId", "u1_9"));
        assertEquals("u1_9", UiLifecycleHelper.takeCompletedForTest().getString("postId"));
    }
}
