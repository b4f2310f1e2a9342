/*
 * Shows one chapter of pictures a page at a time in a full-screen reader. The chapter comes as
 * JSON text in the launching intent; when none is given, it is fetched from the server with the
 * intent's id and bookId extras. Its files array fills picQueue, and its bid and cid name the
 * cache folder under /mnt/sdcard/kmh/. A page change updates currentIndex, then the page is read
 * from the cache or downloaded by a worker thread. The bitmap comes back to the main thread
 * through handler, tagged with its page index. isLoading is set by the workers and cleared by
 * handler, and it blocks tap paging while a download runs.
 */
package com.zalsato.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsato.R;
import com.zalsato.adapter.GroupAdapter;
import com.zalsato.utils.BitmapUtil;
import com.zalsato.utils.URLUtils;
import com.zalsato.utils.Utils;
import com.zalsato.widget.DragImageView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouchImageActivity extends BaseActivity {
	private DragImageView dragImageView; // 切换显示每一页图片
	/**
	 * Receives each finished page on the main thread. what is 1 when the loading prompt was shown
	 * and 0 otherwise; arg1 is the page index and obj is the bitmap, which may be null.
	 */
	private Handler handler;
	/**
	 * Any message hides the bars, so the delay that showOverlay passes alone decides when they go.
	 */
	private Handler hidehandler;

	private LinearLayout backpic; // 返回按钮
	private LinearLayout shibai; // 提示失败的布局
	private LinearLayout pagebtn;
	private LinearLayout bottomlayer;
	private LinearLayout rootview;
	private RelativeLayout toplayer;
	private TextView picpage;
	private ImageView portbtn;
	private ImageView commentbtn;
	/**
	 * Tracks whether the top and bottom bars are visible, so that a middle-third tap can toggle
	 * them.
	 */
	private boolean showOverlayer;

	/**
	 * The page last decoded or shown. fileExist, the paging methods and handler all overwrite it,
	 * and the crop button reads its size from it.
	 */
	private Bitmap bitmap; // 解析出来的每一张图
	/**
	 * Entries are kept as given: full URLs, paths starting with /pictures, or bare file names.
	 * Each kind is loaded by a different route.
	 */
	private LinkedList<String> picQueue = new LinkedList<String>(); // 每一页的资源路径集合
	private PopupWindow pw;
	private int currentIndex; // 当前页面,初始值.
	private JSONObject json; // 传递过来的一整章的漫画信息.
	/**
	 * Set only once the chapter text has parsed. The portrait button passes the chapter on to
	 * PicActivity only when this is non-empty.
	 */
	private String jsonstr;
	private String name; // 正在阅读的第几话.
	private String ep;
	private int totalcount; // 当前一话共有多少页.

	private int window_width, window_height;// 屏幕宽、高
	/**
	 * Stays 0 until the first layout pass measures it, and the layout listener keys on that.
	 */
	private int state_height; // 状态栏的高度

	private ViewTreeObserver viewTreeObserver;
	private String filename;
	/**
	 * The entry after the first page opened. Only the first loader prefetches it, and only when it
	 * is a bare file name. It stays null when that page is the last one.
	 */
	private String filename2;
	/**
	 * bid and cid come from the chapter JSON. cid, then bid, then "cache" name the folder: cid 7
	 * and bid 12 give /mnt/sdcard/kmh/712cache/.
	 */
	private String bid;
	private String cid;
	private View progressBar;
	/**
	 * Cache name of the page last opened through loadImage(int).
	 */
	String picpath = "";
	/**
	 * True while a loader thread runs. Taps in the outer thirds do not turn pages while it is set.
	 */
	private boolean isLoading = false;
    /**
     * Set only when the first page is missing from the cache. Once it is nonzero, the first loader
     * holds the prompt open and sends what 1.
     */
    private long startS;
	private boolean mOnScale = false;
    private boolean mPaused;
	private boolean mOnPagerScoll = false;
	private GestureDetector mGestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_picnew);

		picpage = (TextView) findViewById(R.id.picpage);
		toplayer = (RelativeLayout) findViewById(R.id.toplayer);
		bottomlayer = (LinearLayout) findViewById(R.id.bottomlayer);
		rootview = (LinearLayout) findViewById(R.id.rootview);
		backpic = (LinearLayout) findViewById(R.id.backpic);
		pagebtn = (LinearLayout) findViewById(R.id.pagebtn);
		// 获取windows即手机的宽、高的分辨率
		WindowManager manager = this.getWindowManager();
		// Raw display size. The height is reduced by the status bar once layout has run.
		window_width = manager.getDefaultDisplay().getWidth();
		window_height = manager.getDefaultDisplay().getHeight();

		// 提示加载失败的布局
		shibai = (LinearLayout) findViewById(R.id.fail);

		portbtn = (ImageView) findViewById(R.id.portbtn);
		commentbtn = (ImageView) findViewById(R.id.commentbtn);
		dragImageView = (DragImageView) findViewById(R.id.imageView);
		// A placeholder scaled to the screen shows until the first page arrives.
		Bitmap bmp = BitmapUtil.ReadBitmapById(this, R.drawable.none,
				window_width, window_height);
		dragImageView.setImageBitmap(bmp);
		dragImageView.setmActivity(this); // 启动init
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		 // The bundle is used without a null check, so the activity must be started with extras.
		 jsonstr = (String) bundle.get("json");
		currentIndex = bundle.getInt("currentIndex");
		name = bundle.getString("name");
		ep = bundle.getString("ep");

		// 图片加载完成后显示
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// arg1 is the page a load was for and obj the bitmap it read. A page the reader
				// has since left is not shown, but its load still ends the prompt and isLoading.
				if (msg.arg1 != currentIndex) {
					if (msg.what == 1) {
						Utils.hide(TouchImageActivity.this);
					}
					isLoading = false;
					return;
				}
				bitmap = (Bitmap) msg.obj;
				// what 1 comes from the first page's loader after the delayed prompt. It closes
				// the prompt and shows the page without a fade.
				if (msg.what == 1) {
					Utils.hide(TouchImageActivity.this);
					dragImageView.setImageBitmap(bitmap); // 这里加载进来的就是bitmap对象。
					dragImageView.setmActivity(TouchImageActivity.this); // 启动init
					progressBar.setVisibility(View.GONE);

				} else {
					if (dragImageView == null) {
						dragImageView.setImageBitmap(bitmap); // 这里加载进来的就是bitmap对象。
						dragImageView.setmActivity(TouchImageActivity.this); // 启动init
						progressBar.setVisibility(View.GONE);
					} else {
						// A failed download or decode arrives as null. A gray placeholder stands
						// in, and the spinner stops.
						if (bitmap == null) {
							progressBar.setVisibility(View.GONE);
							bitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.graypic);
							dragImageView.setImageBitmap(bitmap);
							dragImageView.setmActivity(TouchImageActivity.this);
							isLoading = false;
							return;
						} else {
							dragImageView.setImageBitmap(bitmap);
							dragImageView.setmActivity(TouchImageActivity.this);
							// Fades the new page in over 650 ms.
							FadeInBitmapDisplayer.animate(dragImageView, 650);
							progressBar.setVisibility(View.GONE);

						}
					}
				}
				isLoading= false;
			}
		};
		// A chapter handed in by the caller is used directly. Otherwise, load() asks the server
		// for it.
		if (jsonstr != null && !"".equals(jsonstr)) {

			try {

				json = new JSONObject(jsonstr);
				loadImage(json);

			} catch (JSONException e) {

				e.printStackTrace();
				// Not a chapter: the fail layout shows and the text is not handed on.
				jsonstr = null;
				shibai.setVisibility(View.VISIBLE);
			}
		} else {
			load();

		}


		// Created after the first load has started. Only showOverlay posts to it, and the first
		// load does not.
		hidehandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				hideOverlay();
			}
		};

		// DragImageView needs the usable screen area, which is known only after layout.
		viewTreeObserver = dragImageView.getViewTreeObserver();
		viewTreeObserver
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Keeps running until a nonzero status bar height is read. For example, a
						// 1920 px display with a 72 px bar gives the view 1848. If frame.top reads
						// 0, the check repeats on every layout.
						if (state_height == 0) {
							// 获取状况栏高度
							Rect frame = new Rect();
							TouchImageActivity.this.getWindow().getDecorView()
									.getWindowVisibleDisplayFrame(frame);
							state_height = frame.top;

							dragImageView.setScreen_H(window_height
									- state_height);
							dragImageView.setScreen_W(window_width);

						}

					}
				});


		// The bars start hidden.
		hideOverlay();

		backpic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		pagebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPageWindow(v);
			}
		});

		portbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Hands the parsed chapter and the current page to PicActivity, then closes this
				// reader.
				if (jsonstr != null && !"".equals(jsonstr)) {
					Intent intent = new Intent(TouchImageActivity.this,
							PicActivity.class);
					intent.putExtra("json", jsonstr);
					intent.putExtra("currentIndex", currentIndex);
					startActivity(intent);
					finish();
				}
			}
		});

		commentbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Crops the cached copy of the current page. For URL entries, the name is cut to
				// the last path segment, the same way downloads are named. Until the page has its
				// bitmap (or the chapter its pages) there is no picture to crop.
				if (bitmap == null) {
					return;
				}
				filename = picQueue.get(currentIndex);
				if (filename.startsWith("http")) {
					int index = filename.lastIndexOf("/");
					filename = filename.substring(index + 1);
				}

				// 取出保存在本地的当前页图片
				File temp = new File("/mnt/sdcard/kmh/" + cid + bid + "cache/"
						+ filename);
				// 用这张照片启动剪切
				startPhotoZoom(Uri.fromFile(temp));

			}

		});

	}

	/**
	 * Asks the system crop action to crop the given file. The output is one fifth of the current
	 * page on each side, so a 1000x1500 page gives 200x300. The data is returned under request
	 * code 120. bitmap must be non-null, which the crop button checks first.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("outputX", bitmap.getWidth() / 5);
		intent.putExtra("outputY", bitmap.getHeight() / 5);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 120);

	}

	/**
	 * Decodes a raw resource at full size as RGB_565, two bytes per pixel, with the purgeable and
	 * input-shareable flags set.
	 */
	public static Bitmap ReadBitmapById(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}

	/**
	 * Fills picQueue from the files array, labels the page, reads bid and cid, and starts one
	 * loader thread for currentIndex. currentIndex must lie within the array. If a key is missing,
	 * the JSONException is logged and the spinner stays visible.
	 */
	public void loadImage(JSONObject json) {
		try {	
			progressBar.setVisibility(View.VISIBLE);

			JSONArray jsonArray = json.getJSONArray("files");
			totalcount = jsonArray.length();

			for (int i = 0; i < jsonArray.length(); i++) {

				// Entries are appended to picQueue in the same order as the files array.
				picQueue.add(jsonArray.get(i).toString());

			}

			// For example, currentIndex 0 with 12 files shows "1 / 12".
			picpage.setText((currentIndex + 1) + " /" + " " + totalcount);

			// 加载当前看到的第几页图. The worker keeps its own page and name.
			final int page = currentIndex;
			final String filename = picQueue.get(currentIndex);

			// 记下下一页，用于预加载

			int index = (currentIndex + 1);

			if (picQueue.size() - 1 >= index) {

				filename2 = picQueue.get(index);

			}
			// bid and cid must be read before fileExist, because it builds the cache path from
			// them.
			bid = json.getString("bid");
			cid = json.getString("cid");

			// Only a page missing from the cache gets the loading prompt and the start time that
			// later holds the prompt open.
			if (fileExist(filename) == null) {
				Utils.show(this);
				 startS = System.currentTimeMillis();
			}

			new Thread() {
				private long endS;

				@Override
				public void run() {
					isLoading = true;
					Bitmap bitmap = null;

					// URL entries, and every entry when bid is "54", go through getHttpImage,
					// which returns the page. The other two routes only fill the cache, so the
					// page is then decoded from there.
					if (bid.equals("54") || filename.startsWith("http")) {
						// bid为54的情况以及网络图片的情况，走这里
						bitmap = getHttpImage(filename, bid, cid);

					} else {

						if (filename.startsWith("/pictures")) {

							getPicturesImage(filename, bid, cid);

							// getPicturesImage only writes a downloaded file to disk, so the
							// page is then read back from the cache by its last path segment.
							if (bitmap == null) {
								int index = filename.lastIndexOf("/");
								String name = filename.substring(index + 1);
								bitmap = BitmapFactory
										.decodeFile("/mnt/sdcard/kmh/" + cid
												+ bid + "cache/" + name, null);
							}

						} else {

							getImage(filename, bid, cid);

							// 预先加载下一页图片到本地.
							if (filename2 != null) {
								getImage(filename2, bid, cid);
							}
							bitmap = BitmapFactory.decodeFile(
									"/mnt/sdcard/kmh/" + cid + bid + "cache/"
											+ filename, null);

						}

					}

					// For example, a load that took 1200 ms sleeps twice, reaching 2200 and then
					// 3200, before it sends. The prompt therefore stays up about three seconds in
					// all.
					if (startS != 0) {
						endS = System.currentTimeMillis();
						long time = endS - startS;
						// 提示至少显示3秒
						while (time < 3000) {
							try {
								Thread.sleep(1000);
								time += 1000;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = page;
						msg.obj = bitmap;
						handler.sendMessage(msg);
					
					} else {

						// obtainMessage takes a Message from the pool. what is 0, arg1 is the page
						// this thread loaded, and obj is the bitmap or null.
						handler.obtainMessage(0, page, 0, bitmap).sendToTarget();
					}

				}

			}.start();

		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Asks the server for the chapter using the intent's id and bookId extras. The response body
	 * must be chapter JSON. Success hands it to loadImage, and failure shows the fail layout.
	 */
	public void load() {

		AsyncHttpClient httpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		params.put("id", getIntent().getStringExtra("id"));
		params.put("bookId", getIntent().getStringExtra("bookId"));

		String url = URLUtils.BASEURL + "/PicServlet.shtml";
		httpClient.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				progressBar.setVisibility(View.VISIBLE);
			};

			@Override
			public void onSuccess(String response) {

				try {
					json = new JSONObject(response);
					// jsonstr is set only after parsing succeeds, so the portrait button never
					// passes on unparsed text.
					jsonstr = response;
				} catch (JSONException e) {

					e.printStackTrace();
					// An answer that is not a chapter fails like a failed request.
					onFailure(e);
					return;
				}

				loadImage(json);
				shibai.setVisibility(View.GONE);
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				System.out.println("onFailure");
				shibai.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Decodes the cached copy of an entry into the shared bitmap and returns it, or null when the
	 * file is absent or does not decode. Only entries starting with "http:" are cut to their last
	 * segment; all other entries are looked up whole.
	 */
	private Bitmap fileExist(String filename) {

		if (filename != null && filename.startsWith("http:")) {
			int index = filename.lastIndexOf("/");
			String s = filename.substring(index + 1);
			bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/" + cid + bid
					+ "cache/" + s, null);
		} else {
			bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/" + cid + bid
					+ "cache/" + filename, null);
		}
		return bitmap;
	}

	/*
	 * 加载图片资源
	 */
	protected void getPicturesImage(String filename, String bid, String cid) {
		// Downloads an entry that starts with /pictures by trying three numbered mirror hosts in
		// turn and stopping at the first 200 reply. The file is cached under its last path
		// segment. Spaces are sent as %20 in the URL but kept in the cache name.
		String urlname = filename.replace(" ", "%20");
		int index = filename.lastIndexOf("/");
		String s = filename.substring(index + 1);
		// Runs on loader threads, so the cache check keeps to its own bitmap.
		Bitmap bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/" + cid + bid
				+ "cache/" + s, null);
		// Nothing is fetched when the cached copy already decodes.
		if (bitmap == null) {
			if (s.contains(" ")) {
				s = s.replace(" ", "%20");
			}
			HttpClient httpClient = new DefaultHttpClient();
			String url;
			for (int i = 4; i <= 6; i++) {
				url = "http://c" + i + ".mangafiles.com" + urlname;
				HttpGet httpget = new HttpGet(url);
				httpget.addHeader(
						"User-Agent",
						"Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.57 Safari/537.36");
				// The Referer names the page that currentIndex shows, plus one, even when a
				// different page is being fetched.
				httpget.addHeader("Referer",
						"http://www.imanhua.com/comic/" + bid + "/list_" + cid
								+ ".html?p=" + (currentIndex + 1));

				try {
					HttpResponse responce = httpClient.execute(httpget);
					int resStatu = responce.getStatusLine().getStatusCode();
					if (resStatu == HttpStatus.SC_OK) {
						HttpEntity entity = responce.getEntity();
						InputStream in = entity.getContent();
						s = s.replace("%20", " ");
						this.savePicToDisk(in, "/mnt/sdcard/kmh/" + cid
								+ bid + "cache/", s);
						break;
					}
				} catch (Exception e) {
					// A failed host is logged and the next one is tried. If all three fail, the
					// cache stays empty and the caller decodes null.
					e.printStackTrace();
					continue;
				}

			}

		}
	}

	/**
	 * Returns the cached page. Otherwise, it downloads the URL once, saves it and decodes the
	 * saved copy. It returns null if the request fails, the reply is not 200, or the file does not
	 * decode.
	 */
	protected Bitmap getHttpImage(String path, String bid, String cid) {

		// The cache name is the last segment as given, spaces and all, as the crop looks it up.
		int index = path.lastIndexOf("/");
		String filename = path.substring(index + 1);
		if (path.contains(" ")) {
			path = path.replace(" ", "%20");
		}
		// Runs on loader threads, so the page is returned rather than left in the shared field.
		Bitmap bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/" + cid + bid
				+ "cache/" + filename, null);
		if (bitmap == null) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(path);
			httpget.addHeader(
					"User-Agent",
					"Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.57 Safari/537.36");
			// A Referer built from bid and cid is sent only for URLs that contain this host
			// marker.
			if(path.contains("dmzj")){
				httpget.addHeader("Referer", "http://manhua.dmzj.com/"+bid+"/"+cid+".shtml");			
	
			}
			try {
				HttpResponse responce = httpClient.execute(httpget);

				int resStatu = responce.getStatusLine().getStatusCode();

				if (resStatu == HttpStatus.SC_OK) {

					HttpEntity entity = responce.getEntity();
					InputStream in = entity.getContent();
					this.savePicToDisk(in, "/mnt/sdcard/kmh/" + cid + bid
							+ "cache/", filename);

					// 从保存好的文件中读取图片
					bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/" + cid
							+ bid + "cache/" + filename, null);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return bitmap;
	}

	/*
	 * 保存图片到本地
	 */
	private Bitmap savePicToDisk(InputStream in, String dirPath, String filePath) {

		// Copies the stream into dirPath plus filePath and closes the stream in every case. Both
		// the directory and the file are checked by canonical path. A directory outside
		// /mnt/sdcard/kmh/, or a name such as ../x that resolves outside the directory, is refused
		// with a logged IOException, and nothing is written.
		try {

			File dir = new File(dirPath);
			if (!isInside(new File("/mnt/sdcard/kmh/"), dir)) {
				throw new IOException("Invalid directory: " + dirPath);
			}
			if (dir == null || !dir.exists()) {
				dir.mkdirs();
			}

			// 判断文件是否已经存在，不存在则创建文件
			String path = dirPath.concat(filePath);
			File file = new File(path);
			if (!isInside(dir, file)) {
				throw new IOException("Invalid file name: " + filePath);
			}
			if (file == null || !file.exists()) {
				file.createNewFile();
			}

			// 创建文件输出流对象
			try (FileOutputStream fos = new FileOutputStream(file)) {
				// Uses a 1 MiB buffer. Each pass writes only the len bytes that the read returned.
				byte[] buf = new byte[1024 * 1024];
				int len = 0;
				// 将下载的图片数据写入到手机sd卡中
				while ((len = in.read(buf)) != -1) {

					fos.write(buf, 0, len);

				}

				fos.flush();
			} catch (IOException e) {
				// A copy broken off midway leaves no truncated page in the cache.
				file.delete();
				throw e;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns true when target resolves strictly below base. The trailing separator stops
	 * /mnt/sdcard/kmh2 from matching the base /mnt/sdcard/kmh, and base itself does not count. An
	 * IOException from getCanonicalPath passes up to the caller.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	/**
	 * 加载图片资源，如果本地没有就加载网络的图片
	 */
	protected void getImage(String filename, String bid, String cid) {
		// Runs on loader threads, so the cache check keeps to its own bitmap; callers decode the
		// saved file themselves.
		Bitmap bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/" + cid + bid
				+ "cache/" + filename, null);
		// Bare file names are fetched from the bid/cid folder under Files/Images on three numbered
		// hosts. The first 200 reply wins.
		if (bitmap == null) {

			if (filename.contains(" ")) {
				filename = filename.replace(" ", "%20");
			}
			HttpClient httpClient = new DefaultHttpClient();
			String url;
			for (int i = 4; i <= 6; i++) {

				url = "http://c" + i + ".mangafiles.com/Files/Images/" + bid
						+ "/" + cid + "/" + filename;

				HttpGet httpget = new HttpGet(url);
				httpget.addHeader(
						"User-Agent",
						"Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.57 Safari/537.36");
				httpget.addHeader("Referer",
						"http://www.imanhua.com/comic/" + bid + "/list_" + cid
								+ ".html?p=" + (currentIndex + 1));
				try {
					HttpResponse responce = httpClient.execute(httpget);
					int resStatu = responce.getStatusLine().getStatusCode();
					if (resStatu == HttpStatus.SC_OK) {
						HttpEntity entity = responce.getEntity();
						InputStream in = entity.getContent();
						// The name is decoded back before saving, so the cache file keeps its
						// spaces and matches the cache check above.
						filename = filename.replace("%20", " ");
						this.savePicToDisk(in, "/mnt/sdcard/kmh/" + cid
								+ bid + "cache/", filename);

						break;
					}

				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
			}
		}
	}

	/**
	 * 切换图片资源，根据页码，进行加载，如果本地没有，就请求网络.
	 */
	public void loadImage(int index) {
		// Used by the volume keys and the page list. currentIndex is set first so that handler,
		// which drops results for other pages, accepts this one.
		currentIndex = index;
		// For example, index 4 with 12 pages shows "5 / 12".
		picpage.setText((index + 1) + " /" + " " + totalcount);
		progressBar.setVisibility(View.VISIBLE);
		// 加载该页的资源. The worker keeps its own name.
		final String filename = picQueue.get(index);
		if (filename != null && !filename.equals("")) {

			// picpath is the entry itself, cut to its last segment for URL entries.
			picpath = filename;
			// URL entries are cached under their last segment, so they are looked up that way.
			if (filename.startsWith("http")) {
				int indexx = filename.lastIndexOf("/");
				picpath = filename.substring(indexx + 1);
			}

			bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/" + cid + bid
					+ "cache/" + picpath, null);
			if (bitmap == null) {
				new Thread() {
					public void run() {
						isLoading = true;
						Bitmap bitmap = null;
						if (bid.equals("54") || filename.startsWith("http")) {
							bitmap = getHttpImage(filename, bid, cid);
						} else {
							if (filename.startsWith("/pictures")) {
								getPicturesImage(filename, bid, cid);

								// 尝试从缓存中读取。
								if (bitmap == null) {
									int index = filename.lastIndexOf("/");
									String name = filename.substring(index + 1);
									bitmap = BitmapFactory
											.decodeFile("/mnt/sdcard/kmh/"
													+ cid + bid + "cache/"
													+ name, null);

								}

							} else {

								getImage(filename, bid, cid);
								bitmap = BitmapFactory.decodeFile(
										"/mnt/sdcard/kmh/" + cid + bid
												+ "cache/" + filename, null);

							}

						}
						// index is this method's own parameter, so a later page change cannot
						// alter which page this result claims to be.
						handler.obtainMessage(0, index, 0, bitmap).sendToTarget();

					}

				}.start();
			} else {
				// A cached page is still posted through handler, so it is shown the same way as a
				// downloaded one.
				handler.obtainMessage(0, index, 0, bitmap).sendToTarget();
			}

		}

	}

	/**
	 * 按键的事件
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Volume keys turn pages and are consumed. At either end the index steps back and nothing
		// loads: on the last of 12 pages, index 11 becomes 12, which is not below 12, so it
		// returns to 11. All other keys go to the default handling.
		boolean r = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:

			currentIndex++;
			if (currentIndex >= picQueue.size()) { // 已经是最后一页，页码不变
				currentIndex--;
			} else {

				loadImage(currentIndex);
			}

			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			currentIndex--;
			if (currentIndex < 0) { // 已经是第一页，页码不变
				currentIndex++;
			} else {

				loadImage(currentIndex);
			}
			break;
		default:

			r = super.onKeyDown(keyCode, event);
			break;
		}

		return r;

	}

	/**
	 * 隐藏 标题 和底部
	 */
	private void hideOverlay() {

		showOverlayer = false;
		toplayer.setVisibility(View.GONE);
		bottomlayer.setVisibility(View.GONE);

	}

	/**
	 * 显示 标题 和底部
	 */
	private void showOverlay() {

		showOverlayer = true;
		toplayer.setVisibility(View.VISIBLE);
		bottomlayer.setVisibility(View.VISIBLE);
		// Each show posts its own hide 4000 ms later.
		hidehandler.sendEmptyMessageDelayed(0, 4000);

	}

	/**
	 * Steps one page back, unless the first page is showing. The label is written before the
	 * decrement, so it already shows the new page number: from index 3 ("4 / n") it shows "3 / n"
	 * and then moves to 2.
	 */
	protected void pre() {
		if (currentIndex > 0) {

			picpage.setText((currentIndex) + " /" + " " + totalcount);

			// The worker keeps its own page and name.
			final String filename = picQueue.get(--currentIndex);
			// Captured after the decrement, so the worker tags its result with the page it
			// actually loads.
			final int page = currentIndex;
			if (filename != null && !filename.equals("")) {
				bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/" + cid
						+ bid + "cache/" + filename, null);
				if (bitmap == null) {
					progressBar.setVisibility(View.VISIBLE);
					new Thread() {
						@Override
						public void run() {
							isLoading = true;
							Bitmap bitmap = null;
							if (bid.equals("54") || filename.startsWith("http")) {
								// bid为54的情况以及网络图片的情况，走这里。
								bitmap = getHttpImage(filename, bid, cid);

							} else {

								if (filename.startsWith("/pictures")) {

									getPicturesImage(filename, bid, cid);

									if (bitmap == null) {
										int index = filename.lastIndexOf("/");
										String name = filename
												.substring(index + 1);
										bitmap = BitmapFactory
												.decodeFile(
														"/mnt/sdcard/kmh/"
																+ cid + bid
																+ "cache/"
																+ name, null);
									}

								} else {

									getImage(filename, bid, cid);

									bitmap = BitmapFactory.decodeFile(
											"/mnt/sdcard/kmh/" + cid + bid
													+ "cache/" + filename, null);
								}
							}
							handler.obtainMessage(0, page, 0, bitmap).sendToTarget();
						}
					}.start();
				} else {
					handler.obtainMessage(0, page, 0, bitmap).sendToTarget();
				}
			}
		}
	}

	/**
	 * Steps one page forward, unless the last page is showing. From index 3 the label shows "5 /
	 * n" (3 + 2) before currentIndex moves to 4.
	 */
	private void next() {
		if (currentIndex < picQueue.size() - 1) {
			picpage.setText((currentIndex + 2) + " /" + " " + totalcount);
			// The worker keeps its own page and name.
			final String filename = picQueue.get(++currentIndex);
			final int page = currentIndex;

			if (filename != null && !filename.equals("")) {
				bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/" + cid
						+ bid + "cache/" + filename, null);
				if (bitmap == null) {
					progressBar.setVisibility(View.VISIBLE);
					new Thread() {
						public void run() {
							isLoading = true;
							Bitmap bitmap = null;
							if (bid.equals("54") || filename.startsWith("http")) {
								bitmap = getHttpImage(filename, bid, cid);
							} else {
								if (filename.startsWith("/pictures")) {
									getPicturesImage(filename, bid, cid);

									if (bitmap == null) {
										int index = filename.lastIndexOf("/");
										String name = filename
												.substring(index + 1);
										bitmap = BitmapFactory
												.decodeFile(
														"/mnt/sdcard/kmh/"
																+ cid + bid
																+ "cache/"
																+ name, null);
									}
								} else {
									getImage(filename, bid, cid);

									bitmap = BitmapFactory.decodeFile(
											"/mnt/sdcard/kmh/" + cid + bid
													+ "cache/" + filename, null);
								}
							}
							handler.obtainMessage(0, page, 0, bitmap).sendToTarget();
						}
					}.start();
				} else {
					handler.obtainMessage(0, page, 0, bitmap).sendToTarget();
				}
			}
		}
	}

	/**
	 * 根据点击位置翻页，或显示/隐藏标题和底部
	 * */
	public void onTouch(MotionEvent e) {
		// Splits the width into thirds. On a 1080 px screen, x below 360 goes back and x above 720
		// goes forward, unless a download is running. Any other tap, including an outer tap during
		// a download, toggles the bars.
		float x = e.getX();

		int left = window_width / 3;
		int right = window_width - window_width / 3;
		if (x < left && !isLoading) {
			pre();
		} else if (x > right && !isLoading) {
			next();
		} else {
			if (showOverlayer) {
				hideOverlay();
			} else {
				showOverlay();
			}
		}
	}

	/**
	 * The popup and its list are built on the first open, from the pages known then, and reused
	 * afterwards. Choosing a row loads that page and closes the popup.
	 */
	public void showPageWindow(View parent) {
		List<String> pages = new ArrayList<String>();
		for (int i = 0; i < picQueue.size(); i++) {
			pages.add(i + 1 + "");
		}

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		if (pw == null) {

			View view = ((LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.subject_list, null);
			ListView lvGroup = (ListView) view.findViewById(R.id.lvGroup);
			GroupAdapter adapter = new GroupAdapter(pages, this);
			lvGroup.setAdapter(adapter);
			lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					loadImage(position);
					pw.dismiss();
				}
			});

			int width = wm.getDefaultDisplay().getWidth();
			// The popup size depends on the exact display width: 320 gives 150x200, 480 gives
			// 200x300, and any other width gives 200x400.
			if (width == 320) {
				pw = new PopupWindow(view, 150, 200);
			} else if (width == 480) {
				pw = new PopupWindow(view, 200, 300);
			} else {
				pw = new PopupWindow(view, 200, 400);
			}

			}
		pw.setFocusable(true);
		pw.setOutsideTouchable(true);
		// A background drawable is set so that a touch outside the popup can dismiss it.
		pw.setBackgroundDrawable(new BitmapDrawable());
		// 算出显示的坐标

		int xpos = (parent.getWidth() / 2) - (pw.getWidth() / 2);
		Log.i("code", "wm.getDefaultDisplay().getWidth() :"
				+ (wm.getDefaultDisplay().getWidth() / 2));
		Log.i("code", "pw.getWidth() :" + (pw.getWidth() / 2));
		Log.i("code", xpos + "");

		pw.showAsDropDown(parent, xpos, 10);

	}

	/**
	 * Gesture callbacks for a GestureDetector. Scrolls and double taps are consumed without any
	 * action, and a confirmed single tap uses the same thirds as onTouch.
	 */
	public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			float x = e.getX();

			int left = window_width / 3;
			int right = window_width - window_width / 3;
			if (x < left && !isLoading) {
				pre();
			} else if (x > right && !isLoading) {
				next();
			} else {
				if (showOverlayer) {
					hideOverlay();
				} else {
					showOverlay();
				}
			}

			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {

			return true;
		}

	}

}
