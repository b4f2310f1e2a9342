/*
 * Stand-in backend for tests and the local start, not the app's real server. A small JDK HTTP
 * server on 127.0.0.1 that computes every answer from the request over stubs/backend/catalogue.json
 * and serves the PNG files in stubs/backend/img/ (both read relative to user.dir, the project root).
 */
package com.zalsato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
	/** Shared across class loaders (e.g. Robolectric sandboxes), so the server starts once per JVM. */
	private static final String KEY = "com.zalsato.stubs.Backend.url";
	private static final int PAGE_SIZE = 10;
	private static final File DIR = new File(System.getProperty("user.dir"), "stubs/backend");
	private static JSONObject cat;
	private static String base;

	private Backend() {
	}

	/** Starts the server once on a free port and returns its base URL "http://127.0.0.1:PORT". */
	public static String start() {
		synchronized (System.getProperties()) {
			String url = System.getProperty(KEY);
			if (url != null) {
				return url;
			}
			try {
				cat = new JSONObject(new String(Files.readAllBytes(new File(DIR, "catalogue.json").toPath()), StandardCharsets.UTF_8));
				final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				base = "http://127.0.0.1:" + server.getAddress().getPort();
				server.createContext("/", ex -> answer(ex));
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stub-backend");
					t.setDaemon(true);
					return t;
				}));
				// The dispatcher thread inherits daemon status from the thread calling start().
				Thread starter = new Thread(server::start);
				starter.setDaemon(true);
				starter.start();
				starter.join();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			System.setProperty(KEY, base);
			return base;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		System.out.println(start());
		Thread.sleep(Long.MAX_VALUE);
	}

	private static void answer(HttpExchange ex) throws IOException {
		Object out;
		try {
			out = route(ex.getRequestURI().getPath(), params(ex));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		if (out == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] body = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static Object route(String path, Map<String, String> q) throws JSONException, IOException {
		switch (path) {
		case "/HomeServlet.shtml":
			return home();
		case "/SearchServlet.shtml":
			return search(q);
		case "/MhzjKindServlet.shtml":
			return kind(q);
		case "/BookDetailServlet.shtml":
			return detail(q.get("id"));
		case "/PicServlet.shtml":
			return pic(q.get("id"), q.get("bookId"));
		case "/NeiHanServlet.shtml":
			return jokes(q);
		default:
			File f = new File(DIR, path);
			return path.matches("/img/[a-z0-9]+\\.png") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		}
	}

	private static JSONArray home() throws JSONException {
		JSONArray hot = cat.getJSONArray("hot"), out = new JSONArray();
		for (int i = 0; i < hot.length(); i++) {
			JSONObject b = book(hot.getString(i));
			out.put(new JSONObject().put("id", listId(b)).put("name", b.getString("name")).put("image", img(b.getString("cover"))));
		}
		return out;
	}

	private static JSONArray search(Map<String, String> q) throws JSONException {
		String key = q.containsKey("key") ? q.get("key") : "";
		JSONArray books = cat.getJSONArray("books"), out = new JSONArray();
		int skip = (page(q) - 1) * PAGE_SIZE;
		for (int i = 0; i < books.length() && out.length() < PAGE_SIZE; i++) {
			JSONObject b = books.getJSONObject(i);
			if (b.getString("name").contains(key) && skip-- <= 0) {
				out.put(new JSONObject().put("bookId", listId(b)).put("name", b.getString("name"))
						.put("image", img(b.getString("cover"))).put("lastTime", b.getString("endTime")));
			}
		}
		return out;
	}

	private static JSONArray kind(Map<String, String> q) throws JSONException {
		String type = String.valueOf(q.get("type"));
		JSONArray kinds = cat.getJSONArray("kinds");
		boolean known = false;
		for (int i = 0; i < kinds.length(); i++) {
			known |= kinds.getString(i).equals(type);
		}
		if (!known) {
			return null;
		}
		JSONArray books = cat.getJSONArray("books"), out = new JSONArray();
		int skip = (page(q) - 1) * PAGE_SIZE;
		for (int i = 0; i < books.length() && out.length() < PAGE_SIZE; i++) {
			JSONObject b = books.getJSONObject(i);
			if (b.getString("kind").equals(type) && skip-- <= 0) {
				out.put(new JSONObject().put("bookId", listId(b)).put("name", b.getString("name")).put("image", img(b.getString("cover"))));
			}
		}
		return out;
	}

	private static JSONObject detail(String id) throws JSONException {
		JSONObject b = book(id);
		if (b == null) {
			return null;
		}
		JSONObject out = new JSONObject().put("bookId", String.valueOf(b.getInt("id"))).put("image", "/img/" + b.getString("cover") + ".png");
		for (String f : new String[] { "name", "content", "author", "status", "startTime", "endTime" }) {
			out.put(f, b.getString(f));
		}
		// Episode n (1-based, catalogue order) of book b has link b*100+n; the newest comes first
		// and is "new" while the book is still running.
		int count = b.getJSONArray("episodes").length();
		JSONArray list = new JSONArray();
		for (int n = count; n >= 1; n--) {
			list.put(new JSONObject().put("link", String.valueOf(b.getInt("id") * 100 + n)).put("num", "第" + n + "话")
					.put("status", n == count && "连载中".equals(b.getString("status")) ? "new" : ""));
		}
		return out.put("episodes", list);
	}

	/** The episode whose link is id, checked against bookId when that is sent (some callers omit it). */
	private static JSONObject pic(String id, String bookId) throws JSONException {
		int link;
		try {
			link = Integer.parseInt(id);
		} catch (NumberFormatException e) {
			return null;
		}
		JSONObject b = book(String.valueOf(link / 100));
		JSONArray pages = b == null ? null : b.getJSONArray("episodes").optJSONArray(link % 100 - 1);
		if (pages == null || link % 100 == 0 || bookId != null && book(bookId) != b) {
			return null;
		}
		JSONArray files = new JSONArray();
		for (int k = 0; k < pages.length(); k++) {
			files.put(img(pages.getString(k)));
		}
		return new JSONObject().put("bid", b.getInt("id")).put("cid", link).put("files", files);
	}

	private static JSONArray jokes(Map<String, String> q) throws JSONException {
		JSONArray all = q.get("id") == null ? null : cat.getJSONObject("jokes").optJSONArray(q.get("id")), out = new JSONArray();
		if (all == null) {
			return null;
		}
		for (int i = (page(q) - 1) * PAGE_SIZE; i < all.length() && out.length() < PAGE_SIZE; i++) {
			JSONObject j = all.getJSONObject(i);
			out.put(new JSONObject().put("id", j.getString("id")).put("name", j.getString("name"))
					.put("image", img(j.getString("image"))).put("detail", img(j.getString("detail"))));
		}
		return out;
	}

	/** The book whose id is id once slashes are dropped ("/12/" and "12" both name book 12). */
	private static JSONObject book(String id) throws JSONException {
		JSONArray books = cat.getJSONArray("books");
		for (int i = 0; id != null && i < books.length(); i++) {
			if (String.valueOf(books.getJSONObject(i).getInt("id")).equals(id.replace("/", ""))) {
				return books.getJSONObject(i);
			}
		}
		return null;
	}

	/** List entries name a book "/12/"; the detail's bookId and PicServlet's bid are the bare number. */
	private static String listId(JSONObject b) throws JSONException {
		return "/" + b.getInt("id") + "/";
	}

	private static String img(String file) {
		return base + "/img/" + file + ".png";
	}

	private static int page(Map<String, String> q) {
		try {
			return Math.max(1, Integer.parseInt(q.get("page")));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/** Query string and, for POST, the form body. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> m = new HashMap<String, String>();
		for (String part : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
			int i = part.indexOf('=');
			if (i > 0) {
				m.put(decode(part.substring(0, i)), decode(part.substring(i + 1)));
			}
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}
}
