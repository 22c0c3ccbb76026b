/*
 * Stand-in for the cloud server that the app reaches through com.lanbera.http.function.FunctionAchieve
 * (the endpoints of com.example.http.UrlCfg). Written from the app's callers only; it listens on the
 * loopback address alone.
 *
 * Start: java -cp <classes>:<gson.jar> stubs.cloud.CloudServer <port> <data folder> [<apk file>]
 * or in-process: new CloudServer(port, dataFolder, apkOrNull).start() ... stop().
 *
 * Data folder:
 *   devices.properties   SN=userName   the devices the cloud knows and their owner (given; addDevice
 *                                       writes it too)
 *   passwords.properties userName=password, set by the first-password request (may be given)
 *   bound.properties     SN=phone id of the bound phone
 *   tokens.properties    token=userName, one per login
 *   files/<user>/<name>.zip  uploaded records (upload time = the file's modification time; a query's
 *                            beginTime/endTime are days in China time, GMT+8)
 *   files/<user>.log     WriteLog lines
 *   reports/<id>.json    shared reports, served at /report/<id>
 * The update check offers the APK file given at start when the version in its name
 * (e.g. SIS-20_2.1.0.apk) is newer than the app's; with no APK there is no update.
 *
 * Replies are JSON {status, error, ...}: 0 ok; 1 no update / not bound; 201 wrong password; 202 unknown
 * user; 203 unknown SN; 204 first password refused; 205 no password set yet; 211 not logged in;
 * 212 token not valid; 230 file exists; 400 bad request. Login replies carry the headers token, apiKey,
 * secret. Downloads answer HTTP 404 / 401 instead of a file when they cannot serve one.
 */
package stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer implements HttpHandler {

	private final int port;
	private final File data;
	private final File apk;
	private HttpServer server;
	private ExecutorService executor;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final SecureRandom random = new SecureRandom();

	private final Properties devices = new Properties();
	private final Properties passwords = new Properties();
	private final Properties bound = new Properties();
	private final Properties tokens = new Properties();

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: CloudServer <port> <data folder> [<apk file>]");
			System.exit(2);
		}
		CloudServer s = new CloudServer(Integer.parseInt(args[0]), new File(args[1]),
				args.length > 2 ? new File(args[2]) : null);
		s.start();
		System.out.println("cloud stand-in on 127.0.0.1:" + s.getPort() + ", data in " + args[1]);
	}

	public CloudServer(int port, File data, File apk) {
		this.port = port;
		this.data = data;
		this.apk = apk;
	}

	public synchronized void start() throws IOException {
		data.mkdirs();
		load(devices, "devices.properties");
		load(passwords, "passwords.properties");
		load(bound, "bound.properties");
		load(tokens, "tokens.properties");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		executor = Executors.newFixedThreadPool(4);
		server.setExecutor(executor);
		server.start();
	}

	public synchronized void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Makes a device known to the cloud, owned by userName. */
	public synchronized void addDevice(String sn, String userName) throws IOException {
		devices.setProperty(sn, userName);
		save(devices, "devices.properties");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, List<String>> p = parse(ex.getRequestURI().getRawQuery());
			byte[] body = read(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				p.putAll(parse(new String(body, "UTF-8")));
			}
			String token = ex.getRequestHeaders().getFirst("token");
			if (path.equals("/auth/applay")) {
				bind(ex, one(p, "sn"), one(p, "phoneId"));
			} else if (path.equals("/auth/applayQuery")) {
				bindQuery(ex, one(p, "sn"), one(p, "phoneId"));
			} else if (path.equals("/auth/applayCancel")) {
				unbind(ex, token, p.get("sn"));
			} else if (path.equals("/auth/initCustomerUser")) {
				firstPassword(ex, one(p, "userName"), one(p, "password"));
			} else if (path.equals("/auth/login")) {
				login(ex, one(p, "userName"), one(p, "password"));
			} else if (path.equals("/OssFile/UploadFile")) {
				upload(ex, token, one(p, "fileName"), body);
			} else if (path.equals("/OssFile/WriteLog")) {
				writeLog(ex, token, one(p, "fileName"), one(p, "size"), one(p, "time"));
			} else if (path.equals("/ossfile/QueryList")) {
				queryList(ex, token, p);
			} else if (path.equals("/ossfile/DownloadFile")) {
				download(ex, token, one(p, "fileName"));
			} else if (path.equals("/report/upload")) {
				report(ex, token, body);
			} else if (path.startsWith("/report/")) {
				serveFile(ex, new File(new File(data, "reports"), safe(path.substring(8)) + ".json"),
						"application/json; charset=utf-8");
			} else if (path.equals("/update/check")) {
				updateCheck(ex, one(p, "version"));
			} else if (path.equals("/update/filedown")) {
				serveFile(ex, apk, "application/vnd.android.package-archive");
			} else {
				send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			ex.close();
		}
	}

	// ---- account and binding

	private synchronized void bind(HttpExchange ex, String sn, String phoneId) throws IOException {
		String user = sn == null || sn.length() != 16 ? null : devices.getProperty(sn);
		if (user == null) {
			reply(ex, status(203, "unknown SN"));
			return;
		}
		bound.setProperty(sn, phoneId == null ? "" : phoneId);
		save(bound, "bound.properties");
		Map<String, Object> u = new LinkedHashMap<String, Object>();
		u.put("userName", user);
		u.put("userstate", passwords.getProperty(user) != null ? 0 : 1);
		Map<String, Object> r = status(0, null);
		r.put("user", u);
		reply(ex, r);
	}

	private synchronized void bindQuery(HttpExchange ex, String sn, String phoneId) throws IOException {
		String phone = sn == null ? null : bound.getProperty(sn);
		reply(ex, phone != null && phone.equals(phoneId == null ? "" : phoneId) ? status(0, null)
				: status(1, "not bound"));
	}

	private synchronized void unbind(HttpExchange ex, String token, List<String> sns) throws IOException {
		String user = user(ex, token);
		if (user == null) {
			return;
		}
		int n = 0;
		if (sns != null) {
			for (String sn : sns) {
				if (user.equals(devices.getProperty(sn)) && bound.remove(sn) != null) {
					n++;
				}
			}
		}
		save(bound, "bound.properties");
		reply(ex, n > 0 ? status(0, null) : status(203, "no bound device of this user"));
	}

	private synchronized void firstPassword(HttpExchange ex, String user, String password) throws IOException {
		if (user == null || !devices.containsValue(user)) {
			reply(ex, status(202, "unknown user"));
		} else if (password == null || password.length() < 8) {
			reply(ex, status(400, "password too short"));
		} else if (passwords.getProperty(user) != null) {
			reply(ex, status(204, "password already set"));
		} else if (!hasBoundDevice(user)) {
			reply(ex, status(204, "no bound device"));
		} else {
			passwords.setProperty(user, password);
			save(passwords, "passwords.properties");
			signIn(ex, user);
		}
	}

	private synchronized void login(HttpExchange ex, String user, String password) throws IOException {
		if (user == null || !devices.containsValue(user)) {
			reply(ex, status(202, "unknown user"));
		} else if (passwords.getProperty(user) == null) {
			reply(ex, status(205, "no password set yet"));
		} else if (!passwords.getProperty(user).equals(password)) {
			reply(ex, status(201, "wrong password"));
		} else {
			signIn(ex, user);
		}
	}

	private void signIn(HttpExchange ex, String user) throws IOException {
		String token = hex();
		tokens.setProperty(token, user);
		save(tokens, "tokens.properties");
		ex.getResponseHeaders().set("token", token);
		ex.getResponseHeaders().set("apiKey", hex());
		ex.getResponseHeaders().set("secret", hex());
		reply(ex, status(0, null));
	}

	private boolean hasBoundDevice(String user) {
		for (String sn : bound.stringPropertyNames()) {
			if (user.equals(devices.getProperty(sn))) {
				return true;
			}
		}
		return false;
	}

	/** The token's user, or null after replying 211 / 212. */
	private synchronized String user(HttpExchange ex, String token) throws IOException {
		if (token == null || token.isEmpty()) {
			reply(ex, status(211, "not logged in"));
			return null;
		}
		String user = tokens.getProperty(token);
		if (user == null) {
			reply(ex, status(212, "token not valid"));
		}
		return user;
	}

	// ---- files

	private File folder(String user) {
		return new File(new File(data, "files"), safe(user));
	}

	private void upload(HttpExchange ex, String token, String name, byte[] body) throws IOException {
		String user = user(ex, token);
		if (user == null) {
			return;
		}
		if (name == null || !name.endsWith(".zip") || !name.equals(safe(name)) || body.length == 0) {
			reply(ex, status(400, "bad file"));
			return;
		}
		File file = new File(folder(user), name);
		synchronized (this) {
			if (file.exists()) {
				reply(ex, status(230, "file exists"));
				return;
			}
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), body);
		}
		reply(ex, status(0, null));
	}

	private void writeLog(HttpExchange ex, String token, String name, String size, String time)
			throws IOException {
		String user = user(ex, token);
		if (user == null) {
			return;
		}
		synchronized (this) {
			new File(data, "files").mkdirs();
			Writer w = new FileWriter(new File(new File(data, "files"), safe(user) + ".log"), true);
			try {
				w.write(time + "\t" + name + "\t" + size + "\n");
			} finally {
				w.close();
			}
		}
		reply(ex, status(0, null));
	}

	private void queryList(HttpExchange ex, String token, Map<String, List<String>> p) throws IOException {
		String user = user(ex, token);
		if (user == null) {
			return;
		}
		int pageIndex, pageSize;
		long begin = Long.MIN_VALUE, end = Long.MAX_VALUE;
		try {
			pageIndex = Math.max(1, Integer.parseInt(one(p, "pageIndex", "1")));
			pageSize = Math.max(1, Integer.parseInt(one(p, "pageSize", "10")));
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
			day.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			if (one(p, "beginTime") != null) {
				begin = day.parse(one(p, "beginTime")).getTime();
			}
			if (one(p, "endTime") != null) {
				end = day.parse(one(p, "endTime")).getTime() + 24L * 3600 * 1000;
			}
		} catch (NumberFormatException | ParseException e) {
			reply(ex, status(400, "bad query"));
			return;
		}
		String name = one(p, "fileName");
		List<File> found = new ArrayList<File>();
		File[] files = folder(user).listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (f.getName().endsWith(".zip") && f.lastModified() >= begin && f.lastModified() < end
					&& (name == null || f.getName().toLowerCase().contains(name.toLowerCase()))) {
				found.add(f);
			}
		}
		Collections.sort(found, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				int c = Long.compare(b.lastModified(), a.lastModified());
				return c != 0 ? c : a.getName().compareTo(b.getName());
			}
		});
		List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
		for (int i = (pageIndex - 1) * pageSize; i < found.size() && i < pageIndex * pageSize; i++) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("file_name", found.get(i).getName());
			item.put("time", found.get(i).lastModified());
			page.add(item);
		}
		Map<String, Object> r = status(0, null);
		r.put("total", found.size());
		r.put("data", page);
		reply(ex, r);
	}

	private void download(HttpExchange ex, String token, String name) throws IOException {
		String user = token == null ? null : tokens.getProperty(token);
		if (user == null) {
			send(ex, 401, "text/plain", "not logged in".getBytes("UTF-8"));
			return;
		}
		serveFile(ex, name == null ? null : new File(folder(user), safe(name)), "application/zip");
	}

	// ---- report and update

	private void report(HttpExchange ex, String token, byte[] body) throws IOException {
		String user = user(ex, token);
		if (user == null) {
			return;
		}
		if (body.length == 0) {
			reply(ex, status(400, "empty report"));
			return;
		}
		String id = hex();
		File file = new File(new File(data, "reports"), id + ".json");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body);
		Map<String, Object> r = status(0, null);
		r.put("reportrUrl", "http://" + ex.getRequestHeaders().getFirst("Host") + "/report/" + id);
		reply(ex, r);
	}

	private void updateCheck(HttpExchange ex, String version) throws IOException {
		String apkVersion = apk == null || !apk.isFile() ? null : versionOf(apk.getName());
		if (apkVersion == null || compare(apkVersion, version) <= 0) {
			reply(ex, status(1, "no update"));
			return;
		}
		Map<String, Object> r = status(0, null);
		r.put("version", apkVersion);
		r.put("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/update/filedown?filename="
				+ URLEncoder.encode(apk.getName(), "UTF-8"));
		r.put("filename", apk.getName());
		reply(ex, r);
	}

	/** The last dotted number in the name, e.g. "2.1.0" in "SIS-20_2.1.0.apk". */
	static String versionOf(String name) {
		Matcher m = Pattern.compile("\\d+(\\.\\d+)+").matcher(name);
		String v = null;
		while (m.find()) {
			v = m.group();
		}
		return v;
	}

	/** Compares dotted versions number by number; anything that is not a digit separates. */
	static int compare(String a, String b) {
		String[] x = a.replaceAll("^\\D+", "").split("\\D+");
		String[] y = b == null ? new String[0] : b.replaceAll("^\\D+", "").split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
			long v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (u != v) {
				return u < v ? -1 : 1;
			}
		}
		return 0;
	}

	// ---- helpers

	private Map<String, Object> status(int status, String error) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("status", status);
		if (error != null) {
			r.put("error", error);
		}
		return r;
	}

	private void reply(HttpExchange ex, Map<String, Object> json) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", gson.toJson(json).getBytes("UTF-8"));
	}

	private void serveFile(HttpExchange ex, File file, String type) throws IOException {
		if (file == null || !file.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, file.length());
		InputStream in = new FileInputStream(file);
		OutputStream out = ex.getResponseBody();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A single path element: no separators, not "." or "..". */
	private static String safe(String name) {
		String s = name.replace('/', '_').replace('\\', '_');
		return s.equals(".") || s.equals("..") ? "_" : s;
	}

	private String hex() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private static Map<String, List<String>> parse(String raw) throws IOException {
		Map<String, List<String>> p = new HashMap<String, List<String>>();
		if (raw == null || raw.isEmpty()) {
			return p;
		}
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
			String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
			if (!p.containsKey(k)) {
				p.put(k, new ArrayList<String>());
			}
			p.get(k).add(v);
		}
		return p;
	}

	private static String one(Map<String, List<String>> p, String key) {
		List<String> v = p.get(key);
		return v == null || v.isEmpty() || v.get(0).isEmpty() ? null : v.get(0);
	}

	private static String one(Map<String, List<String>> p, String key, String def) {
		String v = one(p, key);
		return v == null ? def : v;
	}

	private void load(Properties props, String name) throws IOException {
		File f = new File(data, name);
		if (f.isFile()) {
			InputStream in = new FileInputStream(f);
			try {
				props.load(new java.io.InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		}
	}

	private void save(Properties props, String name) throws IOException {
		OutputStream out = new FileOutputStream(new File(data, name));
		try {
			props.store(new java.io.OutputStreamWriter(out, "UTF-8"), null);
		} finally {
			out.close();
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
