/*
 * Serves canned HTTP answers from one in-process server: start() binds it once, and any later call
 * returns at once. Every request goes through handle, which picks an answer by path (and, for
 * statistics, also by Host), builds the whole body in memory and hands it to send. Zip bodies come
 * from a TreeMap, so entries are written in name order. The stream description, the streamzip
 * package and the patch all divide an app's www the same way, through files and mainPageFiles. Any
 * exception while answering becomes a 500 whose body is the exception's text, and the collected
 * and ranges lists are shared by the pool's threads.
 */
package io.dcloud.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the platform servers (app list, icons, packages, stream apps, update checks, statistics).
 * One HTTP server on 127.0.0.1:80; stubs/hosts points the servers' names here. Every answer is computed
 * from the data folder stubs/data and the request:
 * apps/&lt;appid&gt;/app.json (name, summary, version, sortindex; nextVersion with www-next/ for the web-app
 * update), apps/&lt;appid&gt;/icon.png, apps/&lt;appid&gt;/www/ (the app's files; *.html other than index.html are
 * pages, files under idle/ are idle resources, the rest belongs to the main page) and apk.json (version, desc
 * of this app's newest APK, served from the file named by -Dstub.apk, the resource APK by default).
 */
public class StubServer {
	public static final String STREAM_ROOT = "http://stream.example";
	public static final File DATA = new File(System.getProperty("stub.data", "stubs/data"));
	/** "host query" of each request that reached /collect/startup or the backup host, in order */
	public static final List<String> collected = Collections.synchronizedList(new ArrayList<String>());
	/** Range headers of the requests for stream files, in order */
	public static final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	private static HttpServer sServer;

	public static synchronized void start() throws IOException {
		if (sServer != null) {
			return;
		}
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		sServer.createContext("/", StubServer::handle);
		sServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		sServer.start();
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String host = ex.getRequestHeaders().getFirst("Host");
			if (path.equals("/collect/startup") || (host != null && host.startsWith("streamapp.backup.example"))) {
				collected.add(host + " " + ex.getRequestURI().getRawQuery());
				send(ex, appDir(q.get("appid")).isDirectory() ? 200 : 404, "text/plain", "ok".getBytes());
			} else if (path.equals("/apps/list")) {
				send(ex, 200, "application/json", appList().toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/resource/icon")) {
				sendFile(ex, new File(appDir(q.get("appid")), "icon.png"), null);
			} else if (path.equals("/resource/wgt")) {
				sendZip(ex, new File(appDir(q.get("appid")), "www"), "", null);
			} else if (path.equals("/resource/stream")) {
				File www = new File(appDir(q.get("appid")), "www");
				if (!www.isDirectory()) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					send(ex, 200, "application/json", appStreamJson(q.get("appid"), www).toString().getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.equals("/resource/streamzip")) {
				File www = new File(appDir(q.get("appid")), "www");
				sendZip(ex, www, "", mainPageFiles(www));
			} else if (path.startsWith("/apps/") && path.contains("/www/")) {
				String appid = path.substring("/apps/".length(), path.indexOf("/www/"));
				ranges.add(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
				sendFile(ex, new File(new File(appDir(appid), "www"), path.substring(path.indexOf("/www/") + 5)),
						ex.getRequestHeaders().getFirst("Range"));
			} else if (path.equals("/check/update")) {
				send(ex, 200, "application/json", checkUpdate(q).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/resource/apk/")) {
				sendFile(ex, new File(System.getProperty("stub.apk", "target/resources.ap_")), null);
			} else if (path.equals("/resource/update")) {
				File app = appDir(q.get("appid"));
				if ("wgt".equals(q.get("type"))) {
					sendZip(ex, new File(app, "www-next"), "", null);
				} else {
					sendWgtu(ex, app);
				}
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes());
		}
	}

	private static File appDir(String appid) {
		return new File(new File(DATA, "apps"), appid == null || appid.contains("..") ? "-" : appid);
	}

	private static JSONObject appInfo(File app) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(app, "app.json").toPath()), StandardCharsets.UTF_8));
	}

	private static JSONObject appList() throws Exception {
		JSONObject list = new JSONObject();
		File[] apps = new File(DATA, "apps").listFiles();
		for (File app : apps) {
			JSONObject info = appInfo(app);
			JSONObject item = new JSONObject();
			item.put("name", info.getString("name"));
			item.put("summary", info.getString("summary"));
			item.put("version", info.getString("version"));
			item.put("sortindex", info.getString("sortindex"));
			item.put("url", STREAM_ROOT + "/apps/" + app.getName() + "/www/index.html");
			long size = 0;
			for (String file : files(new File(app, "www"))) {
				size += new File(new File(app, "www"), file).length();
			}
			item.put("size", String.valueOf(size));
			list.put(app.getName(), item);
		}
		return list;
	}

	/** Relative paths of the files under dir, sorted */
	private static List<String> files(File dir) {
		List<String> result = new ArrayList<String>();
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					for (String sub : files(child)) {
						result.add(child.getName() + "/" + sub);
					}
				} else {
					result.add(child.getName());
				}
			}
		}
		Collections.sort(result);
		return result;
	}

	private static List<String> mainPageFiles(File www) {
		List<String> result = new ArrayList<String>();
		for (String file : files(www)) {
			if (!file.startsWith("idle/") && (!file.endsWith(".html") || file.equals("index.html"))) {
				result.add(file);
			}
		}
		return result;
	}

	private static JSONObject appStreamJson(String appid, File www) throws Exception {
		JSONObject json = new JSONObject();
		json.put("rooturl", STREAM_ROOT + "/apps/" + appid + "/www/");
		JSONObject index = new JSONObject();
		index.put("href", "index.html");
		JSONArray mainResources = new JSONArray();
		for (String file : mainPageFiles(www)) {
			if (!file.equals("index.html")) {
				mainResources.put(file);
			}
		}
		index.put("resources", mainResources);
		index.put("zip", STREAM_ROOT + "/resource/streamzip?appid=" + appid);
		json.put("index", index);
		JSONObject pages = new JSONObject();
		JSONArray idle = new JSONArray();
		for (String file : files(www)) {
			if (file.startsWith("idle/")) {
				idle.put(file);
			} else if (file.endsWith(".html") && !file.equals("index.html")) {
				JSONObject page = new JSONObject();
				page.put("href", file);
				page.put("resources", new JSONArray());
				pages.put(file.substring(0, file.length() - ".html".length()), page);
			}
		}
		json.put("pages", pages);
		json.put("idle", new JSONObject().put("resources", idle));
		return json;
	}

	private static JSONObject checkUpdate(Map<String, String> q) throws Exception {
		JSONObject answer = new JSONObject().put("status", 0).put("type", "").put("url", "");
		String version = q.get("version") == null ? "" : q.get("version");
		if ("native".equals(q.get("type"))) {
			JSONObject apk = new JSONObject(new String(Files.readAllBytes(new File(DATA, "apk.json").toPath()), StandardCharsets.UTF_8));
			if (apk.getString("version").compareTo(version) > 0) {
				answer.put("status", 1).put("desc", apk.getString("desc")).put("version", apk.getString("version"))
						.put("url", "http://stream.vendor-two.example/resource/apk/appstream-" + apk.getString("version") + ".apk");
			}
			return answer;
		}
		File app = appDir(q.get("appid"));
		if (!new File(app, "app.json").isFile()) {
			return answer;
		}
		JSONObject info = appInfo(app);
		String next = info.optString("nextVersion", "");
		if (new File(app, "www-next").isDirectory() && next.compareTo(version) > 0) {
			// a patch (wgtu) from the current version, the whole package (wgt) from anything older
			String type = version.equals(info.getString("version")) ? "wgtu" : "wgt";
			answer.put("status", 1).put("type", type).put("version", next)
					.put("url", STREAM_ROOT + "/resource/update?appid=" + app.getName() + "&type=" + type);
		}
		return answer;
	}

	/** The files of www-next that differ from www under www/, and update.xml removing those that went away */
	private static void sendWgtu(HttpExchange ex, File app) throws IOException {
		File www = new File(app, "www");
		File next = new File(app, "www-next");
		List<String> changed = new ArrayList<String>();
		for (String file : files(next)) {
			File old = new File(www, file);
			if (!old.isFile() || !java.util.Arrays.equals(Files.readAllBytes(old.toPath()), Files.readAllBytes(new File(next, file).toPath()))) {
				changed.add(file);
			}
		}
		StringBuilder xml = new StringBuilder("<update appid=\"" + app.getName() + "\"><remove>");
		List<String> nextFiles = files(next);
		for (String file : files(www)) {
			if (!nextFiles.contains(file)) {
				xml.append("<item path=\"").append(file).append("\"/>");
			}
		}
		xml.append("</remove></update>");
		Map<String, byte[]> entries = new TreeMap<String, byte[]>();
		for (String file : changed) {
			entries.put("www/" + file, Files.readAllBytes(new File(next, file).toPath()));
		}
		entries.put("update.xml", xml.toString().getBytes(StandardCharsets.UTF_8));
		send(ex, 200, "application/zip", zip(entries));
	}

	private static void sendZip(HttpExchange ex, File dir, String prefix, List<String> only) throws IOException {
		if (!dir.isDirectory()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		Map<String, byte[]> entries = new TreeMap<String, byte[]>();
		for (String file : only != null ? only : files(dir)) {
			entries.put(prefix + file, Files.readAllBytes(new File(dir, file).toPath()));
		}
		send(ex, 200, "application/zip", zip(entries));
	}

	private static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zos.putNextEntry(new ZipEntry(entry.getKey()));
				zos.write(entry.getValue());
				zos.closeEntry();
			}
		}
		return out.toByteArray();
	}

	/** The file, or the part that a "bytes=start-end" Range asks for (206) */
	private static void sendFile(HttpExchange ex, File file, String range) throws IOException {
		if (!file.isFile()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		if (range == null || !range.startsWith("bytes=")) {
			send(ex, 200, "application/octet-stream", data);
			return;
		}
		// Only a single "bytes=start-end" or "bytes=start-" range is read here. A suffix range
		// such as "bytes=-500", which HTTP defines as the last 500 bytes, makes parseInt("") throw
		// and is answered with a 500. A list of ranges, such as "bytes=0-1,5-6", fails the same
		// way, where an HTTP server would serve each part.
		String[] bounds = range.substring("bytes=".length()).split("-", -1);
		int start = Integer.parseInt(bounds[0]);
		int end = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
		if (start >= data.length || start > end) {
			ex.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
			send(ex, 416, "text/plain", new byte[0]);
			return;
		}
		ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
		send(ex, 206, "application/octet-stream", java.util.Arrays.copyOfRange(data, start, end + 1));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> result = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return result;
	}
}
