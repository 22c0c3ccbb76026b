/*
 * Each public call builds its request body on the caller's thread, then starts a thread that runs
 * open, exchange and one of deliver, queryList or download. open refuses to connect while the host
 * setting is missing, and it adds the stored token to each request. exchange turns a non-200 reply
 * into an IOException. For login calls it also copies the reply's token headers into resultHeader
 * and MyApplication, which later requests read. pageIndex is shared static state that the query
 * methods read for each page.
 */
package com.lanbera.http.function;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.example.http.OnDownloadListener;
import com.example.http.UrlCfg;
import com.google.gson.JsonParser;
import com.lanbera.http.bean.UpdateResult;
import com.lanbera.interfaces.CloudInterface;
import com.lanbera.interfaces.CloudResult;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.FileInfo;
import com.lanbera.sis_20.tool.Constants;
import com.lanbera.util.GsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 云端接口: the app's client for the cloud server, whose addresses come from UrlCfg.
 *
 * The server host is the setting "cloud.server" (a system property, read once); while it is not
 * set every request fails at once without going to the network. Requests are form posts (uploads
 * and the report send their body as is); after login the token goes in the "token" header.
 * Every call runs on a worker thread of its own and calls its callback on that thread, except
 * that query results reach CloudInterface on the main thread (it fills the list a ListView shows). A
 * CloudResult gets success(json) for a JSON reply, fail() when the server cannot be reached or
 * answers with an HTTP error, except() for any other fault.
 */
public class FunctionAchieve {

	private static final String SERVER_SETTING = "cloud.server";
	/**
	 * Read once when the class loads, so setting the property later has no effect. While it is
	 * null, open throws an IOException, which reaches callers as fail().
	 */
	private static final String mServerIp = System.getProperty(SERVER_SETTING);

	// 每页文件数
	private static final int PAGE_SIZE = 10;
	// 云端文件列表页码, 从1开始
	public static int pageIndex = 1;
	// 登录返回的 token, apiKey, secret
	public static String[] resultHeader = new String[3];
	// 已加载的云端文件名 (CloudHistoryFragment 的列表)
	public static ArrayList<String> downloadName = new ArrayList<String>();

	private static Context context;

	public static void setContext(Context c) {
		// Keeps the application context rather than the caller's, so a screen is not held by this
		// static field.
		context = c.getApplicationContext();
	}

	// 登录
	public static void login(String userName, String password, CloudResult result) {
		// The login flag set to true makes exchange store the token, apiKey and secret from the
		// reply headers.
		post(UrlCfg.getLoginUrl(mServerIp), true, result, "userName", userName, "password", password, "phoneId",
				Constants.getSerialNumber());
	}

	// 首次登录, 设置密码
	public static void initLogin(String userName, String password, CloudResult result) {
		post(UrlCfg.getInitLoginUrl(mServerIp), true, result, "userName", userName, "password", password,
				"phoneId", Constants.getSerialNumber());
	}

	// 绑定设备
	public static void bind(String sn, CloudResult result) {
		post(UrlCfg.getBindUrl(mServerIp), false, result, "sn", sn, "phoneId", Constants.getSerialNumber());
	}

	// 查询绑定
	public static void bindQuery(CloudResult result) {
		// With no bound device the empty string is still sent as "sn=", because form skips only
		// null values.
		String sn = MyApplication.sn.isEmpty() ? "" : MyApplication.sn.get(0);
		post(UrlCfg.getBindQueryUrl(mServerIp), false, result, "sn", sn, "phoneId", Constants.getSerialNumber());
	}

	// 解除绑定 (全部已绑定设备)
	public static void applayCancel(CloudResult result) {
		// One "sn" pair per bound device. For example, devices A and B give sn=A&sn=B&phoneId=...
		// in list order.
		ArrayList<String> params = new ArrayList<String>();
		for (String sn : MyApplication.sn) {
			params.add("sn");
			params.add(sn);
		}
		params.add("phoneId");
		params.add(Constants.getSerialNumber());
		post(UrlCfg.getApplayCancel(mServerIp), false, result, params.toArray(new String[params.size()]));
	}

	// 检查更新
	public static void appUpdate(String version, CloudResult result) {
		post(UrlCfg.getCheckUrl(mServerIp), false, result, "version", version);
	}

	// 下载安装包到 外部存储/dir/fileName
	public static void downLoadApk(final String url, String fileName, String dir, final OnDownloadListener listener) {
		// dir and fileName are joined with no separator, so dir must end with a slash.
		final File file = new File(Environment.getExternalStorageDirectory(), dir + fileName);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null body makes open send a GET, not a POST.
				download(url, null, file, listener);
			}
		}).start();
	}

	// 上传文件
	public static void uploadFile(final List<File> files, final CloudResult result) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String json = null;
				try {
					for (File file : files) {
						// Each file is sent whole as the body, and its encoded name goes in the
						// query string. read closes the file stream.
						json = exchange(UrlCfg.getUploadFilesUrl(mServerIp) + "?fileName=" + encode(file.getName()),
								read(new FileInputStream(file)), "application/zip", false);
						// Stops at the first reply whose status is not 0, so success receives that
						// reply's JSON. With an empty list json stays null and success(null) is
						// called.
						if (GsonUtil.fromJson(json, UpdateResult.class).getStatus() != 0) {
							break;
						}
					}
				} catch (IOException e) {
					// Covers a missing host setting, an HTTP error and an unreadable local file
					// alike.
					result.fail();
					return;
				} catch (Exception e) {
					result.except();
					return;
				}
				result.success(json);
			}
		}).start();
	}

	// 上传日志
	public static void writeLog(final File file) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Nothing is reported back, and any failure is only printed.
					exchange(UrlCfg.getWriteLogUrl(mServerIp), form("fileName", file.getName(), "size",
							String.valueOf(file.length()), "time", String.valueOf(System.currentTimeMillis())),
							FORM, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 查询全部文件
	public static void queryListDefault(CloudInterface cloudInterface) {
		// Reads the current pageIndex, so the caller moves pageIndex before asking for another
		// page.
		queryList(cloudInterface, "pageIndex", String.valueOf(pageIndex), "pageSize", String.valueOf(PAGE_SIZE));
	}

	// 按文件名查询
	public static void queryListFileName(String fileName, CloudInterface cloudInterface) {
		queryList(cloudInterface, "pageIndex", String.valueOf(pageIndex), "pageSize", String.valueOf(PAGE_SIZE),
				"fileName", fileName);
	}

	// 按上传日期查询 (yyyy-MM-dd, 含两端)
	public static void queryListTime(String beginTime, String endTime, CloudInterface cloudInterface) {
		queryList(cloudInterface, "pageIndex", String.valueOf(pageIndex), "pageSize", String.valueOf(PAGE_SIZE),
				"beginTime", beginTime, "endTime", endTime);
	}

	// 下载云端文件到 外部存储/MeterFiles/download/fileName
	public static void downloadFile(String fileName, final OnDownloadListener listener) {
		final byte[] body = form("fileName", fileName);
		// download creates the missing folders under the external storage root.
		final File file = new File(Environment.getExternalStorageDirectory(), "MeterFiles/download/" + fileName);
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(UrlCfg.getDownloadFileUrl(mServerIp), body, file, listener);
			}
		}).start();
	}

	// 上传报告
	public static void uploadReport(final String json, final CloudResult result) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The JSON text is posted as is, not as form fields.
				deliver(UrlCfg.getUploadReportUrl(mServerIp), bytes(json), "application/json", false, result);
			}
		}).start();
	}

	/** A QueryList reply. */
	static class FileList {
		/**
		 * Gson fills these from the reply keys "status" and "data".
		 */
		int status;
		List<FileInfo> data;
	}

	private static void queryList(final CloudInterface cloudInterface, String... params) {
		final byte[] body = form(params);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// names stays null on any exception, on a non-zero status or on missing data, so
				// setFileName receives null in those cases. An empty data array gives an empty
				// list.
				ArrayList<String> names = null;
				try {
					FileList list = GsonUtil.fromJson(exchange(UrlCfg.getQueryListUrl(mServerIp), body, FORM, false),
							FileList.class);
					if (list != null && list.status == 0 && list.data != null) {
						names = new ArrayList<String>();
						for (FileInfo info : list.data) {
							names.add(info.file_name);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final ArrayList<String> result = names;
				// Posting to the main looper lets CloudInterface change its list on the UI thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						cloudInterface.setFileName(result);
					}
				});
			}
		}).start();
	}

	private static final String FORM = "application/x-www-form-urlencoded";

	private static void post(final String url, final boolean login, final CloudResult result, String... params) {
		// Encoded before the thread starts, so the worker uses only this finished byte array.
		final byte[] body = form(params);
		new Thread(new Runnable() {
			@Override
			public void run() {
				deliver(url, body, FORM, login, result);
			}
		}).start();
	}

	private static void deliver(String url, byte[] body, String type, boolean login, CloudResult result) {
		String json;
		try {
			json = exchange(url, body, type, login);
			// Parsed only to check that the reply is a JSON object. Any other reply throws a
			// non-IO exception and ends in except().
			JsonParser.parseString(json).getAsJsonObject();
		} catch (IOException e) {
			result.fail();
			return;
		} catch (Exception e) {
			result.except();
			return;
		}
		result.success(json);
	}

	/** Posts body and returns the reply text; a login reply also sets the token, apiKey and secret. */
	private static String exchange(String url, byte[] body, String type, boolean login) throws IOException {
		HttpURLConnection conn = open(url, body, type);
		try {
			// Turning a non-200 code into an IOException makes callers treat it like an
			// unreachable server.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// Runs only when a token header is present. apiKey and secret may still be null.
			if (login && conn.getHeaderField("token") != null) {
				resultHeader = new String[] { conn.getHeaderField("token"), conn.getHeaderField("apiKey"),
						conn.getHeaderField("secret") };
				MyApplication.token = resultHeader[0];
				MyApplication.apiKey = resultHeader[1];
				MyApplication.secret = resultHeader[2];
			}
			// The reply is fully read before the finally block disconnects.
			return new String(read(conn.getInputStream()), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/** GET url (body null) or POST body, and writes the reply to file with progress. */
	private static void download(String url, byte[] body, File file, OnDownloadListener listener) {
		try {
			HttpURLConnection conn = open(url, body, FORM);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode());
				}
				// -1 when the server sends no length; then total > 0 fails and no progress is
				// reported.
				long total = conn.getContentLength();
				file.getParentFile().mkdirs();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					long done = 0;
					int n, progress = -1;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						done += n;
						// Reports only when the whole percent changes. For a 20000-byte file read
						// in full 8192-byte chunks this reports 40, 81 and then 100.
						if (total > 0 && done * 100 / total != progress) {
							progress = (int) (done * 100 / total);
							listener.onDownloading(progress);
						}
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A partly written file is removed before onDownloadFailed, so success is reported
			// only after all streams close.
			file.delete();
			listener.onDownloadFailed();
			return;
		}
		listener.onDownloadSuccess(file.getPath());
	}

	private static HttpURLConnection open(String url, byte[] body, String type) throws IOException {
		// Checked before any connection, so an unset host never touches the network.
		if (mServerIp == null) {
			throw new IOException(SERVER_SETTING + " is not set");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// A timeout throws SocketTimeoutException, an IOException, so it reaches callers as
		// fail().
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		// Once login has stored a token, every request carries it, including a later login.
		if (MyApplication.token != null) {
			conn.setRequestProperty("token", MyApplication.token);
		}
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", type);
			// Fixed-length mode sends Content-Length and streams the body without buffering it.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		return conn;
	}

	private static byte[] form(String... params) {
		StringBuilder sb = new StringBuilder();
		// Reads key/value pairs. A trailing key with no value is ignored, a null value drops its
		// whole pair, and keys are not encoded. For example, ("a","x y","b",null) gives "a=x+y".
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(params[i]).append('=').append(encode(params[i + 1]));
		}
		return bytes(sb.toString());
	}

	private static String encode(String s) {
		try {
			// Wraps the checked encoding exception so callers need not declare it.
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] bytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Closes the stream it is given, even when reading fails.
	 */
	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
