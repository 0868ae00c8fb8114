/*
 * Records scene names under counting keys and stamps start and end times in whole seconds.
 */
package com.sylelor.sdk;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 *         停留場景計算紀錄
 */
public class Scene{
	int count = 0;
	long startTime;						//開始停留場景的時間
	long endTime;						//結束停留場景的時間
	
    private	Map<String, Object> scene = new HashMap<String, Object>(); 
    
    // -----------------------------------------------------------------------------
    // 公用方法
    // ----------------------------------------------------------------------------- 
    
    //begin counting the scene time
    public void sceneStart(String s) throws IOException{
    	// Each start takes the next key, so scenes "a" then "b" go under "count1" and "count2"; a
    	// repeated name gets a new key.
    	count++;
        startTime = System.currentTimeMillis()/1000;
		String c = "count"+count;
		scene.put(c, s);
	}
	
	//stop the scene time
	public void sceneEnd() throws IOException{
		// Only endTime is set; startTime and the stored names stay as they are.
		endTime = System.currentTimeMillis()/1000;
	}
	
	public void isSceneRunning(){
	}
	
}
