/*
 * Exercises analytics recording in GSDataClientNative and DataClient under a running GameInstance,
 * with a local DataServer as the receiving end. Entry points are called as the engine would,
 * private ones by reflection through EngineCall, and recorded events are read back from
 * DataClient.storeEvent. Sending runs on DataClient.sSendExecutor, so tests wait on it with an
 * empty task before they check disk, preferences or the server. The pause tests follow events as
 * they are packed into a numbered package on disk and in preferences, reloaded by a new
 * GameInstance, and removed once the server accepts them.
 */
package com.sylelor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.android.vending.billing.StubGooglePlay;
import com.sylelor.EngineCall;
import com.sylelor.dataserver.DataServer;
import com.zentefen.sevens.GameInstance;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Analytics events from GSDataClientNative, packed on pause, reloaded at start and sent. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Kept as a controller so tests can pause the activity; restart() replaces it with a new one.
     */
    private ActivityController<GameInstance> game;
    private DataServer server;

    @Before
    public void start() throws Exception {
        StubGooglePlay.resetForTest();
        server = new DataServer(0);
        restart();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A fresh GameInstance; once its own send is done, sends go to the local server. */
    private void restart() throws Exception {
        game = Robolectric.buildActivity(GameInstance.class).setup();
        // Waiting first means the URL change on the next line applies only to sends queued after
        // this point.
        sent();
        // Built from getPort() so the test does not depend on a fixed port.
        DataClient.getInstance().mServerUrl = new URL("http://127.0.0.1:" + server.getPort() + "/data");
    }

    private static void sent() throws Exception {
        // Blocks until the executor reaches this empty task; tests use it as a barrier after a
        // pause before checking results.
        DataClient.sSendExecutor.submit(() -> { }).get();
    }

    /** The engine's call of a private entry point. */
    private static void engine(String name, Object... args) throws Exception {
        EngineCall.call(GSDataClientNative.class, name, args);
    }

    private static List<Map<String, Object>> events() {
        // Copies the stored events into a list; tests index it 0, 1 in recording order, which
        // relies on the map's iteration order.
        return new ArrayList<>(DataClient.storeEvent.getEventMap().values());
    }

    private static Object base(Map<String, Object> event, String key) {
        // Shared fields such as event, account, time and package_id sit in a nested base map,
        // while event-specific fields are top-level.
        return ((Map<?, ?>) event.get("base")).get(key);
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return game.get().getSharedPreferences("SylelorSDK", 0);
    }

    @Test
    public void loginOpensSessionWhoseAccountGoesIntoLaterEvents() throws Exception {
        // The login creates a temporary session entry rather than a stored event; the next event,
        // a lost connection, copies the session's account into its base.
        engine("setLoginAccount", "amy");
        Map<String, Object> session = DataClient.storeEvent.getTemp("session");
        assertEquals("session", base(session, "event"));
        assertEquals("amy", base(session, "account"));
        assertTrue(base(session, "time") instanceof Long);
        GSDataClientNative.setLostConnection();
        assertEquals("amy", base(events().get(0), "account"));
    }

    @Test
    public void gameFinishClosesTheOpenGameWithItsRecord() throws Exception {
        engine("setRoomID", "room7");
        // Invalid JSON records nothing. The first valid finish closes the game opened by
        // setRoomID, and the second, {}, finds no open game and adds nothing, so exactly one event
        // remains.
        engine("setGameFinish", "not json");
        assertTrue(events().isEmpty());
        engine("setGameFinish", "{\"score\":12}");
        engine("setGameFinish", "{}");
        assertEquals(1, events().size());
        Map<String, Object> e = events().get(0);
        assertEquals("game_record", base(e, "event"));
        assertEquals("room7", e.get("room"));
        assertEquals(12, ((Map<?, ?>) e.get("record")).get("score"));
        assertTrue(e.get("end_time") instanceof Long);
        // The open game lives in the temp store until it is finished and is removed then.
        assertNull(DataClient.storeEvent.getTemp("game_record"));
    }

    @Test
    public void sceneStayIsRecordedInSeconds() throws Exception {
        // A scene end with no scene started, and a repeat end after the first, each add nothing.
        engine("setSceneEnd");
        engine("setSceneStartName", "lobby");
        // Sleeping one second gives a stay of at least 1; the upper bound of 3 leaves room for a
        // slow run.
        Thread.sleep(1000);
        engine("setSceneEnd");
        engine("setSceneEnd");
        assertEquals(1, events().size());
        assertEquals("scene", base(events().get(0), "event"));
        assertEquals("lobby", events().get(0).get("scene"));
        long stay = (Long) events().get(0).get("stay");
        assertTrue(stay + "", stay >= 1 && stay <= 3);
    }

    @Test
    public void purchaseFlagOneAndZeroAreRecordedOthersIgnored() {
        // Only 1 and 0 become purchase events, in call order; 2 and -1 are dropped.
        GSDataClientNative.setPurchaseFlag(1);
        GSDataClientNative.setPurchaseFlag(2);
        GSDataClientNative.setPurchaseFlag(-1);
        GSDataClientNative.setPurchaseFlag(0);
        assertEquals(2, events().size());
        assertEquals("purchase", base(events().get(0), "event"));
        assertEquals(1, events().get(0).get("result"));
        assertEquals(0, events().get(1).get("result"));
    }

    @Test
    public void lostConnectionIsRecorded() {
        GSDataClientNative.setLostConnection();
        assertEquals("lost_connection", base(events().get(0), "event"));
        // With no login, the base carries no account.
        assertNull(base(events().get(0), "account"));
    }

    @Test
    public void pauseKeepsPackageAndSessionRestartReloadsThemAndOkRemovesThem() throws Exception {
        engine("setLoginAccount", "amy");
        GSDataClientNative.setLostConnection();
        // Sends go to a path the server does not accept, so the packed events stay unsent.
        DataClient.getInstance().mServerUrl = new URL("http://127.0.0.1:" + server.getPort() + "/none");
        game.pause();
        sent();
        File dir = new File(game.get().getFilesDir(), "sdk_data/packageList");
        // Pause packs the event into package 0: a file named 0 under sdk_data/packageList, an
        // entry in the package map, the next id 1 in preferences, and the session with amy saved
        // alongside.
        assertArrayEquals(new String[] {"0"}, dir.list());
        assertTrue(DataClient.storeEvent.getPackageMap().containsKey(0L));
        assertEquals(1, prefs().getLong("packageID", 0));
        assertTrue(prefs().getString("session", "").contains("amy"));

        // The new GameInstance starts with no loose events but reloads the session and package 0;
        // restart() points sends at /data, so the next pause delivers the package.
        restart();
        assertTrue(events().isEmpty());
        assertEquals("amy", base(DataClient.storeEvent.getTemp("session"), "account"));
        assertTrue(DataClient.storeEvent.getPackageMap().containsKey(0L));
        game.pause();
        sent();
        // Once the server takes package 0, it is gone from both the map and the directory, and the
        // delivered event carries the reloaded account and package_id 0.
        assertTrue(DataClient.storeEvent.getPackageMap().isEmpty());
        assertEquals(0, dir.list().length);
        assertEquals(1, server.getEvents().size());
        JSONObject base = server.getEvents().get(0).getJSONObject("base");
        assertEquals("lost_connection", base.getString("event"));
        assertEquals("amy", base.getString("account"));
        assertEquals(0, base.getLong("package_id"));
    }

    @Test
    public void restartBetweenGameStartAndFinishStillClosesTheGame() throws Exception {
        // The game opened before the pause must survive the restart, so finishing it afterwards
        // still yields room3.
        engine("setRoomID", "room3");
        game.pause();
        sent();
        restart();
        engine("setGameFinish", "{\"score\":5}");
        assertEquals("room3", events().get(0).get("room"));
        assertEquals("game_record", base(events().get(0), "event"));
        // After the finish, no game_record key is left in preferences.
        assertFalse(prefs().contains("game_record"));
        game.pause();
        sent();
        assertEquals(5, server.getEvents().get(0).getJSONObject("record").getInt("score"));
    }
}
