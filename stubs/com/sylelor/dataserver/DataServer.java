/*
 * Stand-in for the Sylelor analytics data server: a small working replacement on 127.0.0.1 that
 * takes the packages DataClient POSTs (Base64 of a gzipped JSON array of events), keeps the
 * events, prints one line per event and answers 200; a body it cannot decode gets 400.
 */
package com.sylelor.dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class DataServer {

	// The port of sylelor_data_server_url in src/main/res/values/settings.xml.
	public static final int DEFAULT_PORT = 8765;

	private final HttpServer mServer;
	private final List<JSONObject> mEvents = new ArrayList<JSONObject>();

	// Starts listening on 127.0.0.1:port/data (port 0: a free port, see getPort).
	public DataServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/data", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				int status = 200;
				try {
					List<JSONObject> events = decode(exchange.getRequestBody().readAllBytes());
					synchronized (mEvents) {
						mEvents.addAll(events);
					}
					for (JSONObject event : events) {
						System.out.println("event " + event);
					}
				} catch (Exception e) {
					status = 400;
				}
				exchange.sendResponseHeaders(status, -1);
				exchange.close();
			}
		});
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	// A copy of the events kept so far, in the order they came.
	public List<JSONObject> getEvents() {
		synchronized (mEvents) {
			return new ArrayList<JSONObject>(mEvents);
		}
	}

	public void stop() {
		mServer.stop(0);
	}

	// Base64 -> gunzip -> JSON array of event objects.
	private static List<JSONObject> decode(byte[] body) throws Exception {
		byte[] gzip = Base64.getDecoder().decode(body);
		byte[] json = new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes();
		JSONArray array = new JSONArray(new String(json, StandardCharsets.UTF_8));
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			events.add(array.getJSONObject(i));
		}
		return events;
	}

	// Arguments: [port], default DEFAULT_PORT.
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		DataServer server = new DataServer(port);
		System.out.println("DataServer listening on http://127.0.0.1:" + server.getPort() + "/data");
	}
}
