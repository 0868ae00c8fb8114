/*
 * Sends one HTTP request through HttpURLConnection and turns the reply into a string. Any 2xx
 * status gives "OK"; otherwise the result is the body from the input or error stream, or the
 * message of an exception raised while reading the status.
 */
package com.sylelor.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 *         執行 HTTP 請求。
 */
public final class DataHttpRequest {
	
	//發送 Event - 單筆或多筆
	public String execute(URL url, String method, byte[] EventData) {
		
		return execute(url, method, EventData, null);
	}
	
	//發送 Event - 單筆或多筆
	public String execute(URL url, String method, byte[] EventData, Proxy proxy) {
		
		HttpURLConnection connection = openConnection(url, method, EventData, proxy);	//連接
		sendRequest(connection, url, method, EventData, proxy);							//發送
		
		return readResponse(connection);
	}

	// 連接
	private HttpURLConnection openConnection(URL url, String method,
			byte[] EventData, Proxy proxy) {
		
		HttpURLConnection result = null;
		
		try {
			if (proxy != null) {
				result = (HttpURLConnection) url.openConnection(proxy);
			} else {
				result = (HttpURLConnection) url.openConnection();
			}

			// Both timeouts are 15000 ms, that is 15 seconds; if opening throws, null is returned.
			result.setConnectTimeout(15000);
			result.setReadTimeout(15000);

		} catch (Exception e) {
		}
		
		return result;
	}
    
    // 發送 Event
    private void sendRequest(HttpURLConnection connection, URL url, String method, byte[] EventData, Proxy proxy) {
    	
    	OutputStream out = null;
    	
		try {
			//POST, GET
			connection.setRequestMethod(method);			
			
			//寫入
			if(EventData != null){
				// A body is written only when EventData is given; without it, connect() is called
				// with no output.
				connection.setDoOutput(true);
				out = connection.getOutputStream();
				out.write(EventData);
			}else{
				connection.connect();
			}
		} catch (Exception e) {
		} finally {
			DataUtils.closeQuietly(out);
		}

	}

	// 處理 Server 回應訊息
	private String readResponse(HttpURLConnection connection) {
		
		InputStream in;
		
		// For error statuses getInputStream throws an IOException, so the error stream is read
		// instead to keep the server's message.
		try {
			in = connection.getInputStream();
		} catch (IOException e) {
			
			in = connection.getErrorStream();
		}

		String receiveMessage = "";

		if (in != null) {
			try {
				receiveMessage = DataUtils.convertStreamToString(in);
			} finally {
				DataUtils.closeQuietly(in);
			}
		}

		try {
			// Example: a 204 reply returns "OK" whatever its body, and a 500 reply with body
			// "busy" returns "busy".
			if (isSuccessCode(connection.getResponseCode())) {
				
				receiveMessage = "OK";
			}
			
		} catch (IOException e) {
			
			receiveMessage = e.getMessage();
		}

		return receiveMessage;
	}

	// 判斷是否 Server Response 成功
	private boolean isSuccessCode(int statusCode) {
		
		boolean bResult;
		
		// Integer division maps 200 through 299 to 2; 302 gives 3 and counts as failure.
		if (statusCode / 100 == 2) {
			bResult = true;
		}else {
			bResult = false;
		}
		
		return bResult;
	}
}
