package com.sylelor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * The game's Activity as the SDK sees it: the shared instance that the engine's entry points use.
 */
public class GSGameInstance extends Activity {

	private static GSGameInstance sSharedInstance = null;

	public static GSGameInstance getSharedInstance() {
		return sSharedInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sSharedInstance = this;
	}

	public Context getContext() {
		return this;
	}

	public Activity getActivity() {
		return this;
	}

	public void runOnUIThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
