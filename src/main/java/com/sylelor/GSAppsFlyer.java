/*
 * Forwards tracking calls to the AppsFlyer SDK: start sets the dev key and reports the launch,
 * events go out as key/value maps, and pause/resume pass the shared game activity. Every call
 * swallows any exception, so SDK failures never reach the caller.
 */
package com.sylelor;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class GSAppsFlyer {
	private static void start(String devKey){
		try{
			AppsFlyerLib.setAppsFlyerKey(devKey);
			AppsFlyerLib.sendTracking(GSGameInstance.getSharedInstance().getContext());
		}catch(Exception e){
		}
	}
	private static void setCustomUserID(String userID){
		try{
			AppsFlyerLib.setCustomerUserId(userID);
		}catch(Exception e){
		}
	}
	
	private static void logEvent(String eventName, String[] key, String[] value){
		
		try{
			
			Map<String, Object> eventsValueMap = new HashMap<String, Object>();
			// Pairs key[i] with value[i]; a value array shorter than key throws, and the catch
			// below then drops the whole event.
			for(int i=0; i<key.length; i++){
				eventsValueMap.put(key[i], value[i]);
			}
			AppsFlyerLib.trackEvent(GSGameInstance.getSharedInstance().getContext(), eventName, eventsValueMap);
		}catch(Exception e){
		}
	}
	private static void applicationDidEnterBackground(){
		try{
			AppsFlyerLib.onActivityPause(GSGameInstance.getSharedInstance().getActivity());
		}catch(Exception e){
		}
	}
	private static void applicationWillEnterForeground(){
		try{
			AppsFlyerLib.onActivityResume(GSGameInstance.getSharedInstance().getActivity());
		}catch(Exception e){
		}
	}
}
