/*
 * Continues an interrupted episode download on a worker thread and reports to a Handler with the
 * same what codes as DownLoadThread: 4 start, 3 total, 2 progress and 1 end. run reuses the
 * page-list JSON it was given and asks the servlet for it only when that string is empty, storing
 * a fetched list in the database. It then saves pages from startIndex onward through getImage,
 * getHttpImage and savePicToDisk into a cache folder named from cid and bid. pause, play and stop
 * share this object's monitor with the page loop, which waits while paused and leaves once
 * stopped.
 */
package com.zalsato.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.zalsato.db.DatabaseHelper;
import com.zalsato.utils.HttpClient;
import com.zalsato.utils.URLUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resumes an episode from page index startIndex, using a stored page list when one is given.
 */
public class StopedDownLoadThread extends BaseDownLoadThread {
	boolean success = false;
	private JSONObject jsonObject;
	/**
	 * Stays true until run starts and clears it; pause() sets it again and the loop holds before
	 * its next page.
	 */
	public volatile boolean pause = true;
	/**
	 * Only stop clears this; afterwards the loop breaks and no what 1 message is sent.
	 */
	private volatile boolean isRunning = true;
	/**
	 * Zero-based index of the first file to fetch.
	 */
	private int startIndex = 0;
	private Handler handler;
	private HttpClient http = new HttpClient();
	private String link;
	private String id;
	private String epname;
	private Context context;
	/**
	 * The page list as JSON text; an empty string makes run fetch it, and getJSON overwrites it
	 * when its reply arrives.
	 */
	private String json;

	public StopedDownLoadThread(Context context, String id, String epname,
			String link, String json, int startIndex, Handler handler) {
		super();
		this.link = link;
		this.id = id;
		this.epname = epname;
		this.handler = handler;
		this.context = context;
		this.json = json;
		this.startIndex = startIndex;
	}

	@Override
	public void run() {
		this.pause = false;
		HashMap<String, String> params = new HashMap<String, String>();
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("epname", epname);
		// id is the link and comic the book id, as DownLoadThread sets them; name is not set.
		result.put("id", link);
		result.put("comic", id);
		params.put("id", link);
		params.put("bookId", id);
		Message message = new Message();
		message.obj = new HashMap<String, Object>(result);
		message.what = 4;
		// what 4 marks the start, sent before any page list is read.
		handler.sendMessage(message);
		try {
			// Only the empty string triggers the request; a stored list skips the network
			// entirely.
			if("".equals(json)){
				HttpResponse response = http.postParam(params, URLUtils.BASEURL
						+ "/PicServlet.shtml", "utf-8");
				int status = response.getStatusLine().getStatusCode();
				
				// There is no else branch: other statuses fall through to parsing with json
				// unchanged.
				if (status == HttpStatus.SC_OK) {
					json = EntityUtils.toString(response.getEntity());
					DatabaseHelper dbh = new DatabaseHelper(context);
					// The fetched list is saved against this book id and link before parsing.
					dbh.updateEpisode(id, link, json);
					
				}
			}
			JSONArray jsonArray = null;
			try {
				jsonObject = new JSONObject(json);
				// A missing files, bid or cid key throws and ends the run with result false.
				jsonArray = jsonObject.getJSONArray("files");
				Message totalnum = new Message();
				result.put("totalnum", jsonArray.length());
				totalnum.obj = new HashMap<String, Object>(result);
				totalnum.what = 3;
				handler.sendMessage(totalnum);
				// bid and cid are read as ints, so a value that cannot be read as an int throws
				// here; cid comes first in the cache path, so cid 7 and bid 12 give
				// /mnt/sdcard/kmh/712cache/.
				String bid = String.valueOf(jsonObject.getInt("bid"));
				String cid = String.valueOf(jsonObject.getInt("cid"));
				// With startIndex = 5, the download resumes at the sixth file and the next num
				// reported is 6.
				for (int i = startIndex; i < jsonArray.length(); i++) {
					// A startIndex at or past the list length skips the loop, so the run ends with
					// result true and no progress message.
					if (!isRunning) {
						break;
					}
					// The looped wait rechecks both flags after each wake-up; an interrupted wait
					// is caught below as result false.
					synchronized (this) {
						while (pause && isRunning) {
							wait();
						}
					}
					String filename = jsonArray.get(i).toString();
					System.out.println("get " + filename);
					// A page that cannot be saved throws out of the loop, so later pages are left
					// undone.
					getImage(filename, bid, cid, i);
					result.put("num", i + 1);
					Message message1 = new Message();
					message1.obj = new HashMap<String, Object>(result);
					message1.what = 2;
					handler.sendMessage(message1);
				}
				// Also set when stop broke the loop; the finally then sends nothing.
				result.put("result", true);
			} catch (Exception e) {
				result.put("result", false);
				e.printStackTrace();
			} finally {
				if (isRunning) {
					// Completion is sent with its result, also when there was no page list (a
					// failed fetch leaves json empty).
					Message message1 = new Message();
					message1.obj = new HashMap<String, Object>(result);
					message1.what = 1;
					handler.sendMessage(message1);
				}
			}

		} catch (Exception e) {
			result.put("result", false);
			e.printStackTrace();
			// The page list request failed, so this tells the handler that the download ended.
			if (isRunning) {
				Message message1 = new Message();
				message1.obj = new HashMap<String, Object>(result);
				message1.what = 1;
				handler.sendMessage(message1);
			}
		}

	}

	/**
	 * pageIndex is zero-based; the Referer page number is pageIndex + 1. A page not saved throws.
	 */
	protected void getImage(String filename, String bid, String cid, int pageIndex) throws IOException {
		// Names starting with http are whole URLs; others are fetched by name from the image
		// hosts.
		if (filename.startsWith("http")) {

			getHttpImage(filename, bid, cid);
		} else {
			// The request uses %20 for spaces while the cache file keeps real spaces, so "p 1.jpg"
			// is fetched as p%201.jpg and stored as p 1.jpg.
			if (filename.contains(" "))
				filename = filename.replace(" ", "%20");
			File existFile = new File("/mnt/sdcard/kmh/" + cid + bid + "cache/"
					+ filename.replace("%20", " "));
			// Existence alone counts as cached here; getHttpImage instead checks that the file
			// decodes.
			if (!existFile.exists()) {
				// One client is shared by the host attempts and shut down once they end.
				org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
				// Hosts c4 to c6 are requested in turn until one gives the page.
				boolean saved = false;
				for (int i = 4; i <= 6 && !saved; i++) {
					String url = "http://c" + i + ".mangafiles.com/Files/Images/"
							+ bid + "/" + cid + "/" + filename;
					if (url.contains(" "))
						url = url.replace(" ", "%20");
					HttpGet httpget = new HttpGet(url);
					// 设置user-agent
					httpget.addHeader(
							"User-Agent",
							"Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.57 Safari/537.36");
					httpget.addHeader("Referer", "http://www.imanhua.com/comic/"
							+ bid + "/list_" + cid + ".html?p=" + (pageIndex + 1));
					try {
						HttpResponse responce = httpClient.execute(httpget);
						int resStatu = responce.getStatusLine().getStatusCode();
						if (resStatu == HttpStatus.SC_OK) {
							InputStream in = responce.getEntity().getContent();
							// Turned back to spaces only after a 200, so the saved name matches
							// the existence check.
							filename = filename.replace("%20", " ");
							savePicToDisk(in, "/mnt/sdcard/kmh/"
									+ cid + bid + "cache/", filename);
							saved = true;
						}
					} catch (Exception e) {
						// The next host is tried.
					}
				}
				httpClient.getConnectionManager().shutdown();
				// Reached when every host failed; run catches this as result false.
				if (!saved)
					throw new IOException("page not saved: " + filename);
			}
		}
	}

	/**
	 * Uses the name after the last slash; a cached file that decodes as a bitmap is not fetched
	 * again. A page not saved throws.
	 */
	protected void getHttpImage(String path, String bid, String cid) throws IOException {
		// A path with no slash keeps its whole text, since lastIndexOf gives -1 and substring
		// starts at 0.
		String filename = path.substring(path.lastIndexOf("/") + 1);
		Bitmap bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/" + cid + bid
				+ "cache/" + filename);
		if (bitmap == null) {
			// Each call uses its own client, shut down in the finally even after a successful
			// return.
			org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(path);
			// 设置user-agent
			httpget.addHeader(
					"User-Agent",
					"Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.57 Safari/537.36");

			// 判断是否是动漫之家
			if (path.contains("dmzj"))
				httpget.addHeader("Referer", "http://manhua.dmzj.com/" + bid
						+ "/" + cid + ".shtml");
			try {
				HttpResponse responce = httpClient.execute(httpget);
				// Only 200 is saved; anything else reaches the throw below.
				if (responce.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream in = responce.getEntity().getContent();
					savePicToDisk(in, "/mnt/sdcard/kmh/"
							+ cid + bid + "cache/", filename);
					return;
				}
			} catch (Exception e) {
				// Falls through to the throw below.
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			throw new IOException("page not saved: " + path);
		}
	}

	/**
	 * Always returns null; a failed write throws. Both streams are closed on every path.
	 */
	private Bitmap savePicToDisk(InputStream in, String dirPath,
			String filePath) throws IOException {
		FileOutputStream fos = null;
		try {
			File dir = new File(dirPath);
			// 网络图片文件全路径
			String realPath = dirPath.concat(filePath);
			File file = new File(realPath);
			// Directory and file are compared by canonical path under /mnt/sdcard/kmh; a name that
			// escapes through ".." gets nothing written and null back.
			if (!isInside(new File("/mnt/sdcard/kmh"), dir)
					|| !isInside(dir, file)) {
				return null;
			}
			if (dir == null || !dir.exists()) {
				// A folder that cannot be created surfaces as an IOException when the file stream
				// opens.
				dir.mkdirs();
			}

			if (file == null || !file.exists()) {
				file.createNewFile();
			}

			fos = new FileOutputStream(file);

			// A 1 MiB buffer; the copy stops when read returns -1.
			byte[] b = new byte[1024 * 1024];
			int nRead = 0;

			while ((nRead = in.read(b)) != -1) {
				fos.write(b, 0, nRead);
			}
			fos.flush();
			fos.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			throw e1;
		} finally {
			try {
				if (fos != null)
					fos.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The trailing separator means a sibling such as /mnt/sdcard/kmhx is outside /mnt/sdcard/kmh,
	 * and a path is not inside itself.
	 */
	private static boolean isInside(File parent, File child) throws IOException {
		String parentPath = parent.getCanonicalPath();
		String childPath = child.getCanonicalPath();
		return childPath.startsWith(parentPath + File.separator);
	}

	@Override
	public void stop() {
		// The flag is set before notify, so a paused loop wakes and leaves instead of waiting
		// again.
		this.isRunning = false;
		synchronized (this) {
			notify();
		}
	}

	@Override
	public void pause() {
		// No notify: the loop only blocks before a page and reads this volatile flag there.
		this.pause = true;
		System.out.println("stopeddownloadthread:"+pause);
	}

	@Override
	public void play() {
		System.out.println("stopplay");
		this.pause = false;
		// Wakes the waiting run loop, which then sees pause false and goes on.
		synchronized (this) {
			notify();
		}
	}

	/*
	 * 一个获取数据的方法，这里通过回调来处理返回数据
	 */
	public void getJSON() {
		// Asks for the page list by link only and stores the reply in json when it arrives; the
		// call itself returns at once.
		AsyncHttpClient httpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("id", link);
		httpClient.get(URLUtils.BASEURL + "/PicServlet.shtml", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onSuccess(String response) {
						json = response;
					}
				});
	}

	@Override
	public boolean getPause() {
		return pause;
	}

	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}
}
