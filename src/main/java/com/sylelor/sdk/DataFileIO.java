/*
 * Mirrors the queue's packages on disk under rootPath/sdk_data/packageList, one file per package
 * named by its ID in decimal. fileGet reads every file back into DataClient.storeEvent through
 * setPackageMap. fileStore writes the packages that have no file yet, and checkFileRemove deletes
 * one package's file. fileMap links package IDs to their files and tells fileStore what is already
 * saved.
 */
package com.sylelor.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 *         （公用類別）封包檔案存取
 */
public class DataFileIO {
	
    // resource
	boolean fileOnCreate = false;
	/**
	 * An entry means the package already has a file, so fileStore skips it.
	 */
	Map<Long, File> fileMap = new HashMap<Long, File>();
    File packagePath;
    
	//Constructor
    public DataFileIO(String rootPath){

    	// Nothing is created here; the directory is made on the first fileStore.
    	packagePath = new File(rootPath,"sdk_data/packageList");
    }
    
    /** 在背景執行緒讀取封包檔案
     */
    public void fileGetOnCreate(){
    	
        try {
			// fileOnCreate is set once fileGet returns, whether or not loading succeeded, because
			// fileGet catches its own errors.
			Thread thread = new Thread(new Runnable() {

	            @Override
	            public void run() {
	            	
					fileGet();
					fileOnCreate = true;
	            }
	        });
			
	        thread.start();	  
	        
		} catch (Exception e) {
			
		}
    }
    
    /** for onPause 
     */
    public void fileStoreOnPause(){
    	
    	try {
			fileStore();
		} catch (Exception e) {
		}
    }

    /** 讀取目錄下的封包檔案, 存入封包 Map
     */    
    public void fileGet() {
    	
		DataClient.Log(Log.DEBUG, "-----------------------fileGet START");
		
		try {
			Map<Long,byte[]> packageMap = new TreeMap<Long, byte[]>();
			List<File> fileList = new ArrayList<File>();
			
			fileList = getFileHandles(packagePath);														//取得目錄下的所有檔名(封包ID)
			
			if(!fileList.isEmpty()){
				
				DataClient.Log(Log.DEBUG, "--package files--數量 "+ fileList.size());
				
				//轉為封包Map和檔案Map
				for (File file : fileList) {
					String fileName = file.getName();
					// A file name that is not a decimal number makes parseLong throw, which ends
					// the load. No packages reach setPackageMap, though fileMap keeps the files
					// read before it.
					long convertLongID = Long.parseLong(fileName);
					
					//將檔案轉為byte，在用封包Id做key值放入封包Map
					byte[] byteEvent = DataUtils.readFileToByte(file); //檔案轉為byte
					packageMap.put(convertLongID, byteEvent);			//加入Map
					//將檔案Id和檔案handle存入檔案Map
					fileMap.put(convertLongID, file);
				}
				
				//將封包Map存入 storeEvent
				DataClient.storeEvent.setPackageMap(packageMap);
			}else{
				DataClient.Log(Log.DEBUG, "packagePath is Empty!!");
			}
			
		} catch (Exception e) {
			DataClient.Log(Log.DEBUG, "fileGet ＥＲＲＯＲ"+ e.getMessage());
		}
		
		DataClient.Log(Log.DEBUG, "fileGet END-----------------------");
    }
 
	/** 將 Map 內尚未儲存為檔案的封包進行存檔
     */
	public void fileStore(){
		
		try {
			//取得跟目錄
			File packageDir = getDataCacheDirectory(packagePath);
			
			//封包存檔
			Map<Long, byte[]> packageMaps =  DataClient.storeEvent.getPackageMap();
			DataClient.Log(Log.DEBUG, "fileStore IN : --packageMAP--SIZE "+ packageMaps.size());
			
			//檢查各封包是否需要存檔
			for(Map.Entry<Long, byte[]> m : packageMaps.entrySet()) {

				//packageID (key)
				Long packageID = m.getKey();
				
				//資料在fileMap中查無相件的 package id，表示沒存檔
				File checkFile = fileMap.get(packageID);
				
				// Example: with packages 3 and 4 queued and only 3 in fileMap, only the file named
				// "4" is written.
				if(checkFile == null){
					
					DataClient.Log(Log.DEBUG, "new package to Store, ID :"+ packageID);
					
					//取出 byte
					byte[] packageByte = m.getValue();
					
					//取得路徑
					File cacheFile = getFilePath(packageDir,packageID);
					
					//寫入檔案
					DataUtils.writeBytesToFile(cacheFile,packageByte);
					
					//加入到fileMap
					fileMap.put(packageID,cacheFile);
				}
			}

		} catch (Exception e) {
		}
		
	}
	
	/** 刪除 Map 內對應 ID 的封包檔案
     */
	public void checkFileRemove(Long packageID){
		
		try {
			//對應 File
			File packageFile = fileMap.get(packageID);
			
			//若檔案存在且為檔案, 就刪除檔案
			if(packageFile!=null && packageFile.exists() && packageFile.isFile()) {
				packageFile.delete();
				// The entry is dropped only when a file was found, so an ID whose file is already
				// gone stays in fileMap.
				fileMap.remove(packageID);
			}
		} catch (Exception e) {
		}
	}
	
    /** 取得資料夾路徑內的所有檔案
     */
	private List<File> getFileHandles(File path){
		
		List<File> handleList = new ArrayList<File>();
		if(path.exists() && path.isDirectory()){
			handleList = getHandlesFromPath(path);
		}
		return handleList;
	}
	
    /** 取得資料夾路徑內的所有檔案實作
     */
	private List<File> getHandlesFromPath(File path){
		
		//加入所有的傳送檔
		List<File> handleList = new ArrayList<File>();
		File[] files = getFilesInDir(path);
		// listFiles gives null when the directory cannot be read, and an empty list is returned
		// then.
		if (files != null){
			handleList.addAll(Arrays.asList(files));
		}
		return handleList;
	}
    
    /** 取得特定路徑裡的所有"檔案"
     */
    private File[] getFilesInDir(File path){
    	
    	return path.listFiles(new FileFilter() {
    		@Override
    		public boolean accept(File file) {
    			// Subdirectories are left out, so only plain files count as packages.
    			return file.isFile();
    		}
    	});
    }
    
    /** 取得資料夾, 不存在時建立
     */
    private File getDataCacheDirectory(File path) {
    	
    	if (!path.exists()){
    		// mkdirs also creates the missing sdk_data parent.
    		path.mkdirs();
    	}
    	
    	return path;
    }
    
    /** 取得封包的緩存檔案路徑
     */
    private File getFilePath(File Dir, long packageID){
    	
    	//檔名
    	String fileName = Long.toString(packageID);
    	
    	//取得特定檔案名
    	File returnFilePath = new File(Dir, fileName);
    	
    	return returnFilePath;
    }
    
}
