/*
 * Buffers event maps under increasing IDs, packs them into byte packages keyed by package ID, and
 * keeps named temporary events that survive restarts through SharedPreferences. store adds events
 * to eventMap, and packingEventMap drains all of them into one package in packageMap. Callers then
 * read packages through getPackage or getPackageMap and drop them with removePackage. Each of the
 * three maps has its own ReentrantLock. getSP and storeSP load and save nextPackageID and the
 * temporary events in the "SylelorSDK" preferences file.
 */
package com.sylelor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 *         （公用類別）資料存取佇列。
 */
public class DataEventQueue {
	/**
	 * Used only to open the "SylelorSDK" SharedPreferences file.
	 */
	private Context qContext;
	/**
	 * Next package ID to try. getSP loads it, storeSP saves it, and setPackageID overwrites it;
	 * getNextPackageID steps past IDs already in packageMap.
	 */
	public long nextPackageID = 0;
	/**
	 * Next event ID to try; it is never saved, so each new instance starts again at 0.
	 */
	public long nextEventID = 0;
	
    // 資料存取的 Map 物件
    private Map<Long, Map<String,Object>> eventMap = new TreeMap<Long, Map<String,Object>>();							//待封包 Map
    /**
     * Finished packages keyed by package ID; as a TreeMap it iterates, and its getPackageMap
     * copies iterate, in ascending ID order.
     */
    private Map<Long, byte[]> packageMap = new TreeMap<Long, byte[]>();												//封包 Map
    /**
     * Temporary events keyed by name; a second storeTemp under the same name replaces the first.
     */
    private Map<String, Map<String,Object>> tempEventMap = new HashMap<String,Map<String,Object>>();					//暫存事件 Map
	
	// Reentrant locking -- 可重入鎖定
    private ReentrantLock lock_eventMap = new ReentrantLock();
    /**
     * packingEventMap holds lock_eventMap while storePackage takes lock_packageMap, so these two
     * locks are taken in that order.
     */
    private ReentrantLock lock_packageMap = new ReentrantLock();
    private ReentrantLock lock_tempEventMap = new ReentrantLock();

	//Constructor
    public DataEventQueue(Context context){
    	qContext =	context;
    }
    	
    /** 將 Event 儲存到 Map 物件
     * @param DataEvent
     */
    public void store(Map<String, Object> DataEvent) {
    	
		// Exceptions are swallowed and the event is dropped without notice; the catch unlocks only
		// when isLocked() reports the lock held.
		try {
	    	// The lock covers both choosing the ID and inserting, because getNextEventID probes
	    	// eventMap for a free key that must still be free at put.
	    	lock_eventMap.lock();
	    	
	    	//取得 ID
	        long id = getNextEventID();
	        
	        //資料加入 eventMAP
	        eventMap.put(id, DataEvent);
	        
	        lock_eventMap.unlock();
    	} catch (Exception e) {
    		if (lock_eventMap.isLocked()) {
    			lock_eventMap.unlock();
    		}
    	}
    }
    
    /** 將暫存 Event 儲存到 Map 物件
     * @param key
     * @param DataEvent
     */
    public void storeTemp(String key, Map<String, Object> DataEvent) {
    	
    	try {
    		lock_tempEventMap.lock();
    		
    		tempEventMap.put(key, DataEvent);
    		
    		lock_tempEventMap.unlock();
    	} catch (Exception e) {
    		if (lock_tempEventMap.isLocked()) {
    			lock_tempEventMap.unlock();
    		}
    	}
    }
    
    /** 將 Event 包 儲存到 Map 物件
     * @param key
     * @param byteEvent
     */
    private void storePackage(Long key, byte[] byteEvent) {
    	
		try {
	    	lock_packageMap.lock();
	    	
	        //資料加入 packageMap
	        packageMap.put(key, byteEvent);
	        
	        lock_packageMap.unlock();
    	} catch (Exception e) {
    		if (lock_packageMap.isLocked()) {
    			lock_packageMap.unlock();
    		}
    	}
    }
    
    /** 從 Map 物件中取出要發送的資料
     * @param key
     */
    public Map<String,Object> get(Long key) {
        
    	lock_eventMap.lock();
        Map<String,Object> returnMap = eventMap.get(key);
        lock_eventMap.unlock();
        
        return returnMap;
    }
    
    /** 從暫存 Map 物件中取出要發送的資料
     * @param key
     */
    public Map<String,Object> getTemp(String key) {
        
    	lock_tempEventMap.lock();
    	Map<String,Object> returnMap = tempEventMap.get(key);
    	lock_tempEventMap.unlock();
    	
    	return returnMap;
    }
    
    /** 從 Map 物件中取出要發送的 Package
     * @param key
     */
    public byte[] getPackage(Long key) {
    	
    	lock_packageMap.lock();
    	byte[] returnByte = packageMap.get(key);
    	lock_packageMap.unlock();
    	
    	return returnByte;
    }
    
    /** 從 Map 物件中刪除指定的資料
     * @param id
     */
    public void remove(Long id) {
    	
    	try {
	        lock_eventMap.lock();
	        eventMap.remove(id);
	        lock_eventMap.unlock();
    	} catch (Exception e) {
    		if (lock_eventMap.isLocked()) {
    			lock_eventMap.unlock();
    		}
    	}
    }
    
    /** 從暫存 Map 物件中刪除指定的資料
     * @param eventName
     */
    public void removeTemp(String eventName) {
    	
    	try {
    		lock_tempEventMap.lock();
    		tempEventMap.remove(eventName);
    		// The preferences entry of the same name goes too, so getSP will not bring the event
    		// back after a restart.
    		removeSPKey(eventName);
    		lock_tempEventMap.unlock();
    	} catch (Exception e) {
    		if (lock_tempEventMap.isLocked()) {
    			lock_tempEventMap.unlock();
    		}
    	}
    }
    
    /** 從 Map 物件中刪除指定的 Package
     * @param id
     */
    public void removePackage(Long id) {
    	
    	try {
    		lock_packageMap.lock();
    		packageMap.remove(id);
    		lock_packageMap.unlock();
    	} catch (Exception e) {
    		if (lock_packageMap.isLocked()) {
    			lock_packageMap.unlock();
    		}
    	}
    }
    
    /** 取得 Event Map 複本
     */
    public Map<Long, Map<String, Object>> getEventMap() {
        lock_eventMap.lock();
        // The copy is shallow: keys can be changed freely, but the inner event maps are the same
        // objects the queue holds.
        Map<Long, Map<String, Object>> returnMap = new TreeMap<Long, Map<String,Object>>();
        returnMap.putAll(eventMap);
        lock_eventMap.unlock();
        return returnMap;
    }
    
    /** 取得暫存 Event Map 複本
     */
    public Map<String, Map<String, Object>> getTempEventMap() {
    	lock_tempEventMap.lock();
    	Map<String, Map<String, Object>> returnMap = new HashMap<String, Map<String,Object>>();
    	returnMap.putAll(tempEventMap);
    	lock_tempEventMap.unlock();
    	return returnMap;
    }
    
    /** 取得 Package Map 複本
     */
    public Map<Long, byte[]> getPackageMap() {
        lock_packageMap.lock();
        Map<Long, byte[]> returnMap = new TreeMap<Long, byte[]>();
        returnMap.putAll(packageMap);
        lock_packageMap.unlock();
        return returnMap;
    }
    
    /** 取代 Event Map (僅在非空時)
     * @param EventMap
     */
    public void setEventMap(Map<Long, Map<String, Object>> EventMap) {
    	try {
    		// Null or empty input is ignored, so loading an empty source never clears what is
    		// queued. A non-empty map is adopted by reference, so later changes made through the
    		// caller's map change the queue.
    		if(EventMap != null && !EventMap.isEmpty()){
    			lock_eventMap.lock();
        		eventMap = EventMap;
        		lock_eventMap.unlock();
    		}
    	} catch (Exception e) {
    		if (lock_eventMap.isLocked()) {
    			lock_eventMap.unlock();
    		}
    	}
    }
    
    /** 取代暫存 Event Map (僅在非空時)
     * @param TempEventMap
     */
    public void setTempEventMap(Map<String, Map<String, Object>> TempEventMap) {
    	try {
    		if(TempEventMap != null && !TempEventMap.isEmpty()){
    			lock_tempEventMap.lock();
    			tempEventMap = TempEventMap;
    			lock_tempEventMap.unlock();
    		}
    	} catch (Exception e) {
    		if (lock_tempEventMap.isLocked()) {
    			lock_tempEventMap.unlock();
    		}
    	}
    }
    
    /** 取代 Package Map (僅在非空時)
     * @param PackageMap
     */
    public void setPackageMap(Map<Long, byte[]> PackageMap) {
    	try {
    		if(PackageMap != null && !PackageMap.isEmpty()){
    			lock_packageMap.lock();
    			packageMap = PackageMap;
    			lock_packageMap.unlock();
    		}
    	} catch (Exception e) {
    		if (lock_packageMap.isLocked()) {
    			lock_packageMap.unlock();
    		}
    	}
    }
    
    /** 設定下一個 Package ID
     * @param PackageID
     */
    public void setPackageID(Long PackageID) {
    	try {
    		// A null argument leaves the counter unchanged.
    		if(PackageID != null){
    			lock_packageMap.lock();
    			nextPackageID = PackageID;
    			lock_packageMap.unlock();
    		}
    	} catch (Exception e) {
    		if (lock_packageMap.isLocked()) {
    			lock_packageMap.unlock();
    		}
    	}
    }
    
    /** 將 Map 內的資料打包, 並進行 Base64 轉換
     */
    public void packingEventMap() {
    	
    	try {
    		DataClient.Log(Log.DEBUG, " packingEventMap  :  IN");
    		
    		// With no waiting events nothing happens, so no empty package is built and no package
    		// ID is consumed.
    		if(!eventMap.isEmpty()){
    			
    			DataClient.Log(Log.DEBUG, " eventMap !空 :  開始打包");
    			
    			//取得封包 ID
    			long id = getNextPackageID();
    			
    			//Format Event
    			List<String> jsonList = new ArrayList<String>();
    			
    			//Format JSONObject
    			lock_eventMap.lock();
    			// Events are visited in ascending event ID order, and each event's "base" map gets
    			// the same package_id. Example: events 0, 1 and 2 packed while nextPackageID is 7
    			// all carry package_id 7 and form package 7.
    			for (Map.Entry<Long, Map<String, Object>> m : eventMap.entrySet()) {
					
	    			//重新取得 EventMap
    				Map<String,Object> event = m.getValue();
	    			// Each event must hold a Map under "base". Otherwise the cast or put throws,
	    			// the catch below runs, and packing stops.
	    			Map<String, Object> base = (Map<String, Object>) event.get("base");	//取得 Base MAP
	    			
	    			// 此事件的 event 資訊
	    			base.put("package_id", id);							// 加入 tag
	    			event.put("base", base);				
	    			
	    			//原始 jsonEvent
					String jsonEvent = DataUtils.MapToJSONString(event);
					// jsonList.toString() later joins these objects as "[a, b, c]", which is the
					// text of a JSON array.
					jsonList.add(jsonEvent);
				}
    			
    			//將 JSONList 轉為 String
    			String jsonListString = jsonList.toString();
    			DataClient.Log(Log.DEBUG, "packingEventMap : "+ jsonListString);
    			
    			//進行 Base64
    			byte[] byteEvent = StringToBase64(jsonListString);
    			
    			//EventMap Byte[] 打包
    			storePackage(id, byteEvent);	//包
    			
    			//將 eventMAP 資料清空
    			eventMap = new TreeMap<Long, Map<String, Object>>();
    			
    			// The unlock comes only after eventMap is swapped for an empty map. An event
    			// stored during packing therefore waits for the next package instead of being
    			// cleared unsent.
    			lock_eventMap.unlock();
    			
    		}
    	} catch (Exception e) {
    		// On failure eventMap is left as it was, so its events stay queued for a later call.
    		// The package ID already taken is not handed out again.
    		if (lock_eventMap.isLocked()) {
    			lock_eventMap.unlock();
    		}
    	}
    }
    
    /** 從 SharedPreferences 取得 packageID 與 tempEventMap
     */
    public void getSP(){
    	
    	try {
    		SharedPreferences SP = getSharedPreferences();
    		
    		// With no saved value the counter starts at 0.
    		long tempPackage = SP.getLong("packageID", 0);
    		nextPackageID = tempPackage;
    		
    		DataClient.Log(Log.DEBUG, "GET SP temp nextPackageID ");
    		
    		// Only these two names are read back. A temporary event under any other name is
    		// written by storeSP but not restored here.
    		List<String> tempEventList = new ArrayList<String>();
    		tempEventList.add("session");
    		tempEventList.add("game_record");
    		
    		for(String eventName : tempEventList){
    			String tempJson = SP.getString(eventName, null);
    			
    			if(tempJson != null){
    				
    				DataClient.Log(Log.DEBUG, "GET SP temp : "+ eventName);
    				
    				Map<String, Object> tempEvent = DataUtils.JSONStringToMap(tempJson);
    				storeTemp(eventName, tempEvent);
    			}
    		}
    	} catch (Exception e) {
    		
    	}
    }
    
    /** 將 packageID 與 tempEventMap 存回 SharedPreferences
     */
    public void storeSP(){
    	
    	try {
    		SharedPreferences SP = getSharedPreferences();
    		// Each entry is committed separately, so if a later write throws, the entries
    		// committed before it stay saved.
    		SP.edit().putLong("packageID", nextPackageID).commit();
    		
    		//暫存 Event 存回
    		for (Map.Entry<String, Map<String, Object>> m : tempEventMap.entrySet()) {
    			String eventName = m.getKey();
    			Map<String, Object> eventMap = m.getValue();
    			
    			//Map<String, Object> to String
    			String tempEventString = DataUtils.MapToJSONString(eventMap);
    			
    			SP.edit().putString(eventName, tempEventString).commit();
    		}
    	} catch (Exception e) {
    		
    	}
    }
    
    /** 取得 SharedPreferences
     */
    private SharedPreferences getSharedPreferences() {
    	// Private mode makes the file readable only by this app; removeSPKey opens the same file
    	// by name.
    	SharedPreferences sp = qContext.getSharedPreferences("SylelorSDK", Context.MODE_PRIVATE);
    	return sp;
    }
    
    /** 刪除 SP 指定 Key 值
     * @param key
     */
    private void removeSPKey(String key) {
    	
    	try {
			SharedPreferences sp = qContext.getSharedPreferences("SylelorSDK", Context.MODE_PRIVATE);
			
			if(sp.contains(key)){
				
				DataClient.Log(Log.DEBUG, " sp.contains KEY  : "+ key);
				
				sp.edit().remove(key).commit();
			}
    	} catch (Exception e) {
    		
    	}
    }
    
    /** 取得 Event ID
     */
    private long getNextEventID() {
    	
        // From nextEventID the loop steps past IDs still in eventMap, and the counter moves one
        // past the result. Example: with nextEventID 3 and IDs 3 and 4 queued, 5 is returned and
        // nextEventID becomes 6. Once the counter exceeds Integer.MAX_VALUE it is reset to 1 and
        // this call returns 0.
        if (nextEventID <= Integer.MAX_VALUE) {
            long id = nextEventID;
            while (eventMap.get(id) != null) {
                id += 1;
            }
            nextEventID = id + 1;
            return id;
        }
        else {
            nextEventID = 1;
        }
        return 0;
    }
    
    /** 取得 Package ID
     */
    private long getNextPackageID() {
    	
        // Same scheme over packageMap, so IDs of packages reloaded through setPackageMap are
        // skipped even when the saved counter is lower.
        if (nextPackageID <= Integer.MAX_VALUE) {
            long id = nextPackageID;
            while (packageMap.get(id) != null) {
                id += 1;
            }
            nextPackageID = id + 1;
            return id;
        }
        else {
            nextPackageID = 1;
        }
        return 0;
    }
    
    //字串進行 GZIP 與 Base64 轉換
    private byte[] StringToBase64(String jsonString){
    	
		//GZIP
    	byte[] gzipByte = DataUtils.compress(jsonString);
		
		//Base64
		byte[] base64Byte = DataUtils.getBase64Encode(gzipByte);
		
		// These bytes are what storePackage keeps and what DataFileIO writes to package files.
		return base64Byte;
    }
}
