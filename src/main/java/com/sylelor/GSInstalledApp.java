/*
 * Lists the package names of all installed applications as a JSON array string, e.g.
 * ["com.example.a","com.example.b"], using a context that setMainContext must set first; until
 * then an empty string is returned.
 */
package com.sylelor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

import org.json.JSONArray;

public class GSInstalledApp {
    
    private static Context sContext = null;
    
    public static void setMainContext(Context mainContext) {
        sContext = mainContext;
    }    
    
    public static String getInstalledAppString() {
        String returnString = "";
        if(sContext != null) {
            PackageManager packageManager = sContext.getPackageManager();
            // GET_META_DATA also loads each app's meta-data, though only packageName is read.
            List<ApplicationInfo> packageList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        
            JSONArray array = new JSONArray();
            for(ApplicationInfo ai : packageList) {
                array.put(ai.packageName);
            }
            returnString= array.toString();
        }
        
        return returnString;
    }
}
