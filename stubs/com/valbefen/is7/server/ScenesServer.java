/*
 * Stand-in for the scenes server, for runs and tests on this machine only: an HTTP server on a
 * free loopback port. It serves the files under its root folder (previews, icons), answers votes
 * under /vote/, and serves a scene's five frame parts under /parts/: the request is decrypted the
 * way DownloadTaskMultiple encrypts it, and part N of the JPEG files in frames/<scene id>/ comes
 * back as {"start":N,"framesdata":["data:image/jpeg;base64,...",...]}.
 */
package com.valbefen.is7.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valbefen.is7.util.PkcsCrypt;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ScenesServer {

	private static final int PARTS = 5;
	private static final int TAIL_LENGTH = 8;

	private final HttpServer mServer;
	private final File mRoot;
	private final String mKey;
	private final String mIvHex;
	private final Map<String, Integer> mVotes = new ConcurrentHashMap<String, Integer>();

	/** key and ivHex are the ones the app encrypts its part requests with. */
	public ScenesServer(File root, String key, String ivHex) throws IOException {
		mRoot = root;
		mKey = key;
		mIvHex = ivHex;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + path;
	}

	/** How many votes the server took for the name after /vote/. */
	public int votes(String name) {
		return mVotes.getOrDefault(name, 0);
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		try {
			if (path.startsWith("/vote/")) {
				mVotes.merge(path.substring("/vote/".length()), 1, Integer::sum);
				body = "{\"errorcode\":0}".getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/parts/")) {
				body = part(path.substring("/parts/".length()));
			} else {
				File file = new File(mRoot, path.substring(1));
				if (file.isFile()) {
					body = Files.readAllBytes(file.toPath());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	/** The request is the hex cipher text of {"id":..,"part":..} followed by the link's tail. */
	private byte[] part(String request) throws Exception {
		String hex = request.substring(0, request.length() - TAIL_LENGTH);
		JSONObject params = new JSONObject(new String(new PkcsCrypt(mKey, mIvHex).decrypt(hex), StandardCharsets.UTF_8));
		int part = Integer.parseInt(params.getString("part"));
		File[] frames = new File(new File(mRoot, "frames"), params.getString("id")).listFiles();
		if (frames == null || frames.length == 0 || part < 1 || part > PARTS) {
			return null;
		}
		Arrays.sort(frames);
		int perPart = (frames.length + PARTS - 1) / PARTS;
		int start = Math.min((part - 1) * perPart, frames.length);
		JSONArray framesData = new JSONArray();
		for (int i = start; i < Math.min(start + perPart, frames.length); i++) {
			framesData.put("data:image/jpeg;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(frames[i].toPath())));
		}
		return new JSONObject().put("start", start).put("framesdata", framesData).toString().getBytes(StandardCharsets.UTF_8);
	}
}
