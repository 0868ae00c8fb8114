package com.sylelor.sdk;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 *         Conversions and file helpers for the data client.
 */
final class DataUtils {
	
	//Map to a JSON string (nested Maps and Lists too)
	static String MapToJSONString(Map<String, Object> map) {
		return new JSONObject(map).toString();
	}
	
	//JSON string to a Map (nested objects back to Maps, arrays to Lists)
	static Map<String, Object> JSONStringToMap(String json) throws JSONException {
		return toMap(new JSONObject(json));
	}
	
	private static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(object.get(key)));
		}
		return map;
	}
	
	private static Object toValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toValue(array.get(i)));
			}
			return list;
		}
		if (value == JSONObject.NULL) {
			return null;
		}
		return value;
	}
	
	//gzip of the UTF-8 string (null on failure)
	static byte[] compress(String string) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(bytes);
			gzip.write(string.getBytes(Charset.forName("UTF-8")));
			gzip.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
	
	//Base64 without line breaks
	static byte[] getBase64Encode(byte[] bytes) {
		return Base64.encode(bytes, Base64.NO_WRAP);
	}
	
	//the whole file
	static byte[] readFileToByte(File file) throws IOException {
		byte[] bytes = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(bytes);
		} finally {
			in.close();
		}
		return bytes;
	}
	
	//writes the file
	static void writeBytesToFile(File file, byte[] bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}
	
	//closes, ignoring null and errors
	static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
		}
	}
	
	//the stream as a UTF-8 string (what was read so far on an error)
	static String convertStreamToString(InputStream in) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		} catch (IOException e) {
		}
		return new String(bytes.toByteArray(), Charset.forName("UTF-8"));
	}
}
