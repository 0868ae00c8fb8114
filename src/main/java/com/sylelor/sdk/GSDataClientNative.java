/*
 * Static entry points that forward login, game, scene, purchase and connection-loss events to the
 * DataClient singleton. Each swallows any exception, so nothing reaches the caller.
 */
package com.sylelor.sdk;

public class GSDataClientNative {
	
	//登入動作
	private static void setLoginAccount(String account) {
		try {
			DataClient.getInstance().setOnLogin(account);
		} catch (Exception e) {
		}

	}
	
	//一場遊戲開始時要執行的動作
	private static void setRoomID(String room) {
		try {
			DataClient.getInstance().gameStart(room);
		} catch (Exception e) {
		}
	}
	
	
	//遊戲結束時要執行的動作
	private static void setGameFinish(String recordJson) {
		try {
			DataClient.getInstance().gameFinish(recordJson);
		} catch (Exception e) {
		}

	}
	
	//進入新Scene要執行的動作
	//遊戲進入某個場景時，用場景Key值記錄
	private static void setSceneStartName(String key) {
		try {
			DataClient.getInstance().sceneStart(key);
		} catch (Exception e) {
		}

	}
	
	//場景離開時要執行的動作
	private static void setSceneEnd() {
		try {
			DataClient.getInstance().sceneEnd();
		} catch (Exception e) {
		}

	}

	//回報付費狀態
	public static void setPurchaseFlag(int flag){
		
		// Only 1 and 0 are handled; any other flag does nothing.
		switch (flag)
		{
		case 1: //付費成功
			try {
				DataClient.getInstance().purchase();
			} catch (Exception e) {
			}
			break;
		case 0: //付費失敗
			try {
				DataClient.getInstance().purchaseCancel();
			} catch (Exception e) {
			}
			break;
		}

	}
	
	//連線中斷的回應
	public static void setLostConnection() {
		try {
			DataClient.getInstance().lostConnection();
		} catch (Exception e) {
		}
	}
}
