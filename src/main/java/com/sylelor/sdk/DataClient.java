package com.sylelor.sdk;

import android.content.Context;
import android.util.Log;

import com.zentefen.sevens.android.R;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 *         Game analytics: records the engine's events into the queue, keeps them on pause and
 *         sends the packages to the data server.
 */
public class DataClient {
	
	public static DataEventQueue storeEvent;
	
	private static final DataClient sInstance = new DataClient();
	
	// Sending runs on this one daemon thread, one send after another.
	static final ExecutorService sSendExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "DataClient");
			thread.setDaemon(true);
			return thread;
		}
	});
	
	private DataFileIO mFileIO;
	private Scene mScene = new Scene();
	private String mSceneName;
	// Read from the setting sylelor_data_server_url at start.
	URL mServerUrl;
	
	public static DataClient getInstance() {
		return sInstance;
	}
	
	//at the game's onCreate
	public void start(Context context) {
		try {
			mServerUrl = new URL(context.getString(R.string.sylelor_data_server_url));
		} catch (IOException e) {
			Log(Log.ERROR, "bad data server URL: " + e.getMessage());
		}
		storeEvent = new DataEventQueue(context);
		mFileIO = new DataFileIO(context.getFilesDir().getPath());
		storeEvent.getSP();
		mFileIO.fileGetOnCreate();
		send();
	}
	
	//at the game's onPause
	public void pause() {
		storeEvent.packingEventMap();
		storeEvent.storeSP();
		mFileIO.fileStoreOnPause();
		send();
	}
	
	void setOnLogin(String account) {
		Map<String, Object> event = newEvent("session");
		((Map<String, Object>) event.get("base")).put("account", account);
		storeEvent.storeTemp("session", event);
	}
	
	void gameStart(String room) {
		Map<String, Object> event = newEvent("game_record");
		event.put("room", room);
		storeEvent.storeTemp("game_record", event);
	}
	
	void gameFinish(String recordJson) throws Exception {
		Map<String, Object> event = storeEvent.getTemp("game_record");
		event.put("record", DataUtils.JSONStringToMap(recordJson));
		event.put("end_time", System.currentTimeMillis() / 1000);
		storeEvent.store(event);
		storeEvent.removeTemp("game_record");
	}
	
	void sceneStart(String key) throws IOException {
		mScene.sceneStart(key);
		mSceneName = key;
	}
	
	void sceneEnd() throws IOException {
		// An end without a start records nothing.
		if (mSceneName == null) {
			return;
		}
		mScene.sceneEnd();
		Map<String, Object> event = newEvent("scene");
		event.put("scene", mSceneName);
		event.put("stay", mScene.endTime - mScene.startTime);
		storeEvent.store(event);
		mSceneName = null;
	}
	
	void purchase() {
		storePurchase(1);
	}
	
	void purchaseCancel() {
		storePurchase(0);
	}
	
	void lostConnection() {
		storeEvent.store(newEvent("lost_connection"));
	}
	
	private void storePurchase(int result) {
		Map<String, Object> event = newEvent("purchase");
		event.put("result", result);
		storeEvent.store(event);
	}
	
	// An event with its "base": name, time in seconds and, while a session is open, its account.
	private Map<String, Object> newEvent(String name) {
		Map<String, Object> base = new HashMap<String, Object>();
		base.put("event", name);
		base.put("time", System.currentTimeMillis() / 1000);
		Map<String, Object> session = storeEvent.getTemp("session");
		if (session != null) {
			base.put("account", ((Map<String, Object>) session.get("base")).get("account"));
		}
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("base", base);
		return event;
	}
	
	// POSTs each package once the package files are loaded; "OK" removes the package and its file.
	private void send() {
		sSendExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					while (!mFileIO.fileOnCreate) {
						Thread.sleep(50);
					}
					for (Map.Entry<Long, byte[]> m : storeEvent.getPackageMap().entrySet()) {
						String result = new DataHttpRequest().execute(mServerUrl, "POST", m.getValue());
						Log(Log.DEBUG, "send package " + m.getKey() + " : " + result);
						if ("OK".equals(result)) {
							storeEvent.removePackage(m.getKey());
							mFileIO.checkFileRemove(m.getKey());
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}
	
	static void Log(int priority, String msg) {
	}
}
