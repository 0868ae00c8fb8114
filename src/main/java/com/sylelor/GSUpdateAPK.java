/*
 * Update-prompt helpers. The first is an AlertDialog whose update and help buttons each open a URL
 * through an ACTION_VIEW intent. The second checks whether Google Play installed the app.
 */
package com.sylelor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zentefen.sevens.android.R;

public class GSUpdateAPK {

	/**
	 * The installer package name that counts as a Google Play install.
	 */
	private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

	/**
	 * A dialog with the message; its update button opens apkUrl and its help button opens teachUrl.
	 */
	public static void showNeedUpdateDialog(String message, final String apkUrl, final String teachUrl, final Context context) {
		new AlertDialog.Builder(context)
			.setTitle(R.string.sylelor_update_title)
			.setMessage(message)
			.setPositiveButton(R.string.sylelor_update_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openUrl(context, apkUrl);
				}
			})
			.setNeutralButton(R.string.sylelor_update_help_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openUrl(context, teachUrl);
				}
			})
			.show();
	}

	public static boolean checkIsDownloadFromGooglePlay(Context context) {
		// getInstallerPackageName gives null for an app installed by other means, such as a
		// sideloaded APK, and calling equals on the constant then returns false instead of
		// throwing.
		return GOOGLE_PLAY_PACKAGE.equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
	}

	private static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
