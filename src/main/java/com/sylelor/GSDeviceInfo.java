/*
 * Gathers device, app and install facts as strings or booleans, each getter reading through the
 * shared game instance's context. Most getters start from a default ("", "AndroidPhone" or false)
 * and return it when a step throws, so an empty string means unknown. The notification ID is the
 * one piece of stored state, written by setNotifyID and read by getNotifyID, while needUpdateGame
 * hands an update prompt to the UI thread.
 */
package com.sylelor;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.zentefen.ToolBox.Base64Coder;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.ZenteFenInstallReferrer;
import com.google.android.gcm.GCMRegistrar;

import java.net.URLEncoder;

public class GSDeviceInfo {

	public static final String SP_KEY_UUID          = "u";

	private static String sNotifyID ="";   
	
	/**
	 * Expects a String array with the message at index 0 and a URL at index 1; a wrong type or
	 * shorter array throws and no dialog is shown.
	 */
	private static void needUpdateGame(Object msgObject) {
		String message;
		String apkUrl;
		String teachUrl;
		try{
			String msgArray[] = (String[])msgObject;
			message = msgArray[0];
			apkUrl = msgArray[1];
			teachUrl = msgArray[1];
			
			// The dialog is created inside runOnUIThread, so it is built on the UI thread rather
			// than on the caller's thread.
			GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
				@Override
				public void run() {
					GSUpdateAPK.showNeedUpdateDialog(message, apkUrl, teachUrl, GSGameInstance.getSharedInstance().getContext());
				}
			});
		}catch(Exception e){
		}
	}

	private static String getCountry(){
		String retString = "";
		try{
			// Locale.toString joins language and country, e.g. "en_US", so the result is a locale
			// tag rather than a bare country code.
			retString = Resources.getSystem().getConfiguration().locale.toString();	
		}catch(Exception e){
		}
		
		return retString;		
	}

	private static String getGameVersion() {
		String retString = "";
		try{			
			Context context = GSGameInstance.getSharedInstance().getContext();
			String packageName = context.getPackageName();
			// Reads versionName from the installed package info; flags 0 asks for no extra data.
			retString = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		}catch(Exception e){
		}
		return retString;
	}

	private static String getBundleID() {
		String retString = "";
		try{			
			Context context = GSGameInstance.getSharedInstance().getContext();
			retString = context.getPackageName();
		}catch(Exception e){
		}
		return retString;
	}

	private static String getUUID(){
		String retString = "";
		try{			
			Context context = GSGameInstance.getSharedInstance().getContext();
			// The UUID is read from the SharedPreferences file named after the package, key "u",
			// and Base64-decoded with the map type set to true only for this decode. If the key is
			// missing, retString is already null when decoding runs, so an exception from the
			// decode returns null rather than the empty default.
			retString = context.getSharedPreferences(GSDeviceInfo.getBundleID(), 0).getString(GSDeviceInfo.SP_KEY_UUID, null);
			Base64Coder.setMapType(true);
			retString = Base64Coder.decodeString(retString);
			Base64Coder.setMapType(false);
		}catch(Exception e){
		}
		return retString;
	}

	private static String getDevice(){
		String retString = "AndroidPhone";
		try{			
			if(CodeUtility.isPad(GSGameInstance.getSharedInstance().getContext())){
				retString = "AndroidPad";
			}
		}catch(Exception e){
		}
		
		return retString;
	}

	private static String getDeviceVersion(){
		String retString = "";
		try{
			retString = android.os.Build.VERSION.RELEASE;
		}catch(Exception e){
		}
		return retString;
	}

	private static String getDeviceName(){
		String retString = "";
		try{
			// Joins manufacturer, model and OS release with spaces and URL-encodes the result, so
			// spaces become '+', e.g. "maker X1 9" gives "maker+X1+9".
			retString = URLEncoder.encode(String.format("%s %s %s", android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE), "UTF-8");
		}catch(Exception e){
		}
		return retString;
	}

	private static String getPushNotifyToken(){
		String retString = ""; 
		try{			
			Context context = GSGameInstance.getSharedInstance().getContext();
			retString = GCMRegistrar.getRegistrationId(context);
			// When the registration ID contains "|:", only the part after its first occurrence is
			// kept, e.g. "abc|:xyz" gives "xyz".
			if(retString.contains("|:")){
				int pos = retString.indexOf("|:");
				retString = retString.substring(pos+"|:".length(), retString.length() );
			}
		}catch(Exception e){
		}
		
		return retString;
	}

	private static String getEncToken(){
		String retString = ""; 
		try{			
			Context context = GSGameInstance.getSharedInstance().getContext();
			retString = ZenteFenInstallReferrer.getInstallReferrerValues(context).get("enc");
			// a referrer without "enc", or none at all, gives an empty token
			if(retString == null){
				retString = "";
			}
		}catch(Exception e){
		}
		
		return retString;
	}
	
	public static void setNotifyID(String key)
	{
		// Kept only in a static field, not persisted, so it is empty again after the process
		// restarts.
		sNotifyID = key;
	}
	
	/*
	 * Purpose : get notification ID
	 * param   : 
	 * return  : String - notification ID 
	 * */
	private static String getNotifyID(){
		return sNotifyID;
	}	

	/*
	 * Purpose : check internet is link or not for system
	 * param   : 
	 * return  : 
	 * */
	private static boolean checkInternetConnection() {
		boolean bRetu=false;
		// This lookup sits outside the try, so a missing game instance or context throws to the
		// caller here, unlike the steps below.
		ConnectivityManager cm=(ConnectivityManager)GSGameInstance.getSharedInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		try{
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			// Stops at the first network that is connected or connecting; null entries are
			// skipped, and an empty array leaves false, as does a null array, which throws inside
			// the try.
			for ( NetworkInfo ni : netInfo ) { 
				if ( ni != null && ni.isConnectedOrConnecting() )
				{
					bRetu=true;
					break;
				}
				else
				{
					bRetu=false;
				}
			}			
		} catch (Exception e) {}
		return bRetu;

	}	
	

	/**
	 * Purpose : Is Download From GooglePlay
	 * param   : 
	 * return  : Download From GooglePlay : true , not : false 
	 * */	
	private static boolean getIsDownloadFromGooglePlay() {
		boolean isGooglePlay=false;
		try{			
			// Any exception gives false, the same answer as an install not from Google Play.
			isGooglePlay = GSUpdateAPK.checkIsDownloadFromGooglePlay(GSGameInstance.getSharedInstance().getContext());
		}catch(Exception e){
		}

	    return isGooglePlay;
	}	

   /**
    * Purpose: get ANDROID_ID
    * param: N/A
    * return: String ANDROID_ID
    */
	private static String getAndroidID() {
	    String retString="";
	    try
	    {    
	        Context context = GSGameInstance.getSharedInstance().getContext();
	        retString = android.provider.Settings.Secure.getString(context.getContentResolver(),
	                android.provider.Settings.Secure.ANDROID_ID);
	    }
	    catch(Exception e){}
	       return retString;
	}
	
    /**
     * Purpose: get Device Mac Address 
     * param: N/A
     * return: String Mac Address
     */	
    private static String getMacAddress() {
        String retString = "";
        try {
            Context context = GSGameInstance.getSharedInstance().getContext();
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (null != wm) {
                try {
                    retString = wm.getConnectionInfo().getMacAddress();                    
                } catch (Exception ee) {
                    // A failure reading the connection info leaves null, which the fallback below
                    // takes.
                    retString = null;
                }
            }

            // "02:00:00:00:00:00" is the fixed value newer Android versions report instead of the
            // real address, and null means none was read, so the address is looked up another way,
            // falling back to empty.
            if (null == retString || retString.equals("02:00:00:00:00:00")) {
                retString = CodeUtility.getWifiMacAddress();
                if (null == retString) {
                    retString = "";
                }
            }
        } catch (Exception e) {}

        return retString;
    }
    
    /**
     * Purpose: get Device IMEI 
     * param: N/A
     * return: String IMEI
     */        
    private static String getIMEI() {
        String retString = "";               
        try {
            Context context = GSGameInstance.getSharedInstance().getContext();
            TelephonyManager tm = (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE));
            if (null != tm) {
                // getDeviceId can return null, and a missing phone permission throws
                // SecurityException; both end as an empty string.
                retString = tm.getDeviceId();
            }

            if (retString == null) {
                retString = "";
            }
        } catch (Exception e) {            
        }

        return retString;
    }	
}
