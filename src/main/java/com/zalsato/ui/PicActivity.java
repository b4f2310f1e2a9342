/*
 * Shows a chapter one page at a time from a JSON list of file entries passed in the intent. Each
 * page is read from a cache folder built from cid and bid, or first fetched over HTTP on a worker
 * thread. Flings, the seek bar, pre() and next() all set currentIndex. Each then posts a cached
 * bitmap straight to the handler, or starts a thread that downloads, decodes and posts the bitmap
 * tagged with its page. A tap toggles the bottom bar, whose button crops the cached page with the
 * system crop intent, saves it as PNG and opens the share panel.
 */
package com.zalsato.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsato.R;
import com.zalsato.widget.MyProgressDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicActivity extends BaseActivity implements View.OnTouchListener,
		GestureDetector.OnGestureListener {

	private ImageView iv;
	private TextView picpage;
	private ScrollView sv;
	/**
	 * One entry per page, in the order of the JSON "files" array; an entry is either a bare file
	 * name or a full URL starting with "http".
	 */
	private LinkedList<String> picQueue = new LinkedList<String>();
	private JSONObject json;
	private GestureDetector gestureDetector;
	private int totalcount = 0;
	/**
	 * Zero-based; the label shows it plus one, so index 0 reads as page 1.
	 */
	private int currentIndex = 0;// 当前页
	private FrameLayout picView;
	private ImageView landbtn;
	private SeekBar seekBar;
	private LinearLayout imagell;
	/**
	 * bitmap is the page on screen, and the crop button and startPhotoZoom read it; photo holds
	 * the cropped result that sharing sends.
	 */
	private Bitmap bitmap, photo;
	private Handler handler;

	private String jsonstr;

	private boolean showOverlayer = false;
	private LinearLayout bottomlayer;
	private ImageView commentbtn;
	private String name;
	private String ep;
	private String filename, bid, cid;
	private File shareFile;

	final int RIGHT = 0;

	final int LEFT = 1;
	/**
	 * A fling counts as horizontal when x moves more than 100 px and y less than 100 px; with a
	 * minimum velocity of 0, any nonzero horizontal speed passes.
	 */
	private static final int FLING_MIN_DISTANCE = 100;
	private static final int FLING_MIN_VELOCITY = 0;
	/**
	 * Default decode options shared by every decodeFile call, so pages decode at full size.
	 */
	BitmapFactory.Options opts = new BitmapFactory.Options();

	/**
	 * Share controller; onActivityResult also hands results other than the crop to its login
	 * handlers.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService(
			"com.umeng.share", RequestType.SOCIAL);

	// 微信分享，添加微信平台
	String appID = "YOUR_WECHAT_APP_ID";
	String contentUrl = "http://app.mi.com/detail/62576";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic);
		init();
	}

	private void init() {
		picView = (FrameLayout) findViewById(R.id.picview);
		landbtn = (ImageView) findViewById(R.id.landbtn);
		picpage = (TextView) findViewById(R.id.picpage);
		gestureDetector = new GestureDetector(this);

		seekBar = (SeekBar) findViewById(R.id.pic_seek);

		bottomlayer = (LinearLayout) findViewById(R.id.bottomlayer);

		commentbtn = (ImageView) findViewById(R.id.commentbtn);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The extras must carry a "json" string holding "files", "bid" and "cid", plus the
		// starting page under "currentIndex".
		jsonstr = (String) bundle.get("json");
		currentIndex = bundle.getInt("currentIndex");
		name = bundle.getString("name");
		ep = bundle.getString("ep");
		// Runs on the main thread and shows the bitmap a load brought for its page (arg1 and
		// obj), then resets scroll and the page label. A page the reader has left is not shown.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.arg1 != currentIndex) {
					return;
				}
				bitmap = (Bitmap) msg.obj;
				iv.setImageBitmap(bitmap);
				sv.scrollTo(0, 0);
				picpage.setText((currentIndex + 1) + " /" + " "
						+ String.valueOf(totalcount));

				MyProgressDialog.hideDialog();
			};
		};
		try {
			json = new JSONObject(jsonstr);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// The handler sets this label again once the page's bitmap arrives.
		picpage.setText((currentIndex + 1) + " /" + " "
				+ String.valueOf(totalcount));
		sv = (ScrollView) findViewById(R.id.scroll_view);
		sv.setOnTouchListener(this);
		imagell = (LinearLayout) findViewById(R.id.imagell);

		// The page view is built in code and added at full width, with its height following the
		// bitmap, so the ScrollView can scroll tall pages.
		iv = new ImageView(this);

		if (bitmap != null)
			iv.setImageBitmap(bitmap);
		imagell.addView(iv, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		imagell.setTag("imagell");
		try {
			JSONArray jsonArray = json.getJSONArray("files");
			// totalcount is the denominator of the page label.
			totalcount = jsonArray.length();

			for (int i = 0; i < jsonArray.length(); i++) {
				picQueue.add(jsonArray.get(i).toString());

			}
			// Opens at the index passed in the intent extras. The worker keeps its own page and
			// name.
			final int page = currentIndex;
			final String filename = picQueue.get(currentIndex);
			bid = json.getString("bid");
			cid = json.getString("cid");
			new Thread() {
				public void run() {
					Bitmap bitmap;
					// Entries under bid "54" or starting with "http" go through getHttpImage,
					// which treats the entry as a URL and caches it under its last segment; other
					// entries are fetched by getImage and then decoded here from the cache.
					if (bid.equals("54") || filename.startsWith("http")) {

						bitmap = getHttpImage(filename, bid, cid);
					} else {
						getImage(filename, bid, cid);

						bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/"
								+ cid + bid + "cache/" + filename, opts);
					}

					// arg1 carries the page so the handler can drop the result if the reader has
					// moved on; obj is null when the download or decode failed.
					handler.obtainMessage(0, page, 0, bitmap).sendToTarget();
				};
			}.start();
		} catch (JSONException e) {

			e.printStackTrace();
		}

		// Progress runs from 0 to size-1, one step per page, so it maps directly to currentIndex.
		seekBar.setMax(picQueue.size() - 1);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// Only releasing the thumb loads a page; dragging just updates the label through
				// onProgressChanged.
				currentIndex = seekBar.getProgress();
				// The worker keeps its own page and name.
				final int page = currentIndex;
				final String filename = picQueue.get(currentIndex);
				if (filename == null || filename.equals("")) {
					return;
				}
				MyProgressDialog.show(PicActivity.this, true, true);
				// A cache hit is posted at once on the main thread; a miss starts a loader thread.
				bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/"
						+ cid + bid + "cache/" + filename, opts);
				if (bitmap == null) {
					new Thread() {
						public void run() {
							Bitmap bitmap;
							if (bid.equals("54") || filename.startsWith("http")) {

								bitmap = getHttpImage(filename, bid, cid);
							} else {
								getImage(filename, bid, cid);

								bitmap = BitmapFactory.decodeFile(
										"/mnt/sdcard/kmh/" + cid + bid
												+ "cache/" + filename, opts);
							}

							handler.obtainMessage(0, page, 0, bitmap).sendToTarget();
						};
					}.start();

				} else {
					handler.obtainMessage(0, page, 0, bitmap).sendToTarget();
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int pos, boolean arg2) {
				// Fires on drags and on the setProgress calls in pre and next, so the label
				// changes before the page loads.
				picpage.setText((pos + 1) + " /" + " "
						+ String.valueOf(totalcount));

			}
		});

		landbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Passes the same JSON and the current page so the next screen opens where the
				// reader is, then closes this one.
				Intent i = new Intent(PicActivity.this,
						TouchImageActivity.class);
				i.putExtra("json", jsonstr);
				i.putExtra("currentIndex", currentIndex);
				startActivity(i);
				finish();
			}
		});
		commentbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The crop reads the cached copy. URL entries are cut to their last segment,
				// matching the name getHttpImage saved them under. Until the page has its bitmap
				// there is no picture to crop.
				if (bitmap == null) {
					return;
				}
				filename = picQueue.get(currentIndex);
				if (filename.startsWith("http")) {
					int index = filename.lastIndexOf("/");
					filename = filename.substring(index + 1);
				}
				startPhotoZoom(Uri.fromFile(new File("/mnt/sdcard/kmh/" + cid + bid
						+ "cache/" + filename)));
			}
		});
		hideOverlay();
		MyProgressDialog.hideDialog();

	}

	/**
	 * Steps back one page, moving the seek bar with it, and loads the page the way the seek bar
	 * does; at page 0 it does nothing.
	 */
	protected void pre() {

		if (currentIndex > 0) {
			// Progress is only lowered while above 0, so it never goes negative.
			if (seekBar.getProgress() != 0) {
				seekBar.setProgress(seekBar.getProgress() - 1);
			}
			currentIndex--;
			// The worker keeps its own page and name.
			final int page = currentIndex;
			final String filename = picQueue.get(currentIndex);
			if (filename == null || filename.equals("")) {
				return;
			}
			MyProgressDialog.show(PicActivity.this, true, true);
			bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/"
					+ cid + bid + "cache/" + filename, opts);
			if (bitmap == null) {
				new Thread() {
					public void run() {
						Bitmap bitmap;
						if (bid.equals("54") || filename.startsWith("http")) {

							bitmap = getHttpImage(filename, bid, cid);
						} else {
							getImage(filename, bid, cid);

							bitmap = BitmapFactory.decodeFile(
									"/mnt/sdcard/kmh/" + cid + bid
											+ "cache/" + filename, opts);
						}

						handler.obtainMessage(0, page, 0, bitmap).sendToTarget();
					};
				}.start();

			} else {
				handler.obtainMessage(0, page, 0, bitmap).sendToTarget();
			}
		}
	}

	/**
	 * Steps forward one page unless already on the last; with 5 pages, index 3 moves to 4 and
	 * index 4 stays.
	 */
	private void next() {
		if (currentIndex < picQueue.size() - 1) {

			if (seekBar.getProgress() != picQueue.size()) {
				seekBar.setProgress(seekBar.getProgress() + 1);
			}

			currentIndex++;
			// The worker keeps its own page and name.
			final int page = currentIndex;
			final String filename = picQueue.get(currentIndex);
			if (filename == null || filename.equals("")) {
				return;
			}
			MyProgressDialog.show(PicActivity.this, true, true);
			bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/"
					+ cid + bid + "cache/" + filename, opts);
			if (bitmap == null) {
				new Thread() {
					public void run() {
						Bitmap bitmap;

						if (bid.equals("54") || filename.startsWith("http")) {

							bitmap = getHttpImage(filename, bid, cid);
						} else {
							getImage(filename, bid, cid);

							bitmap = BitmapFactory.decodeFile(
									"/mnt/sdcard/kmh/" + cid + bid
											+ "cache/" + filename, opts);
						}

						handler.obtainMessage(0, page, 0, bitmap).sendToTarget();
					};
				}.start();

			} else {
				handler.obtainMessage(0, page, 0, bitmap).sendToTarget();
			}
		}
	}

	/**
	 * showOverlayer mirrors the bar's visibility so onSingleTapUp can toggle it.
	 */
	private void hideOverlay() {
		showOverlayer = false;
		bottomlayer.setVisibility(View.GONE);
	}

	private void showOverlay() {
		showOverlayer = true;
		bottomlayer.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns the page for a URL entry. It tries the cache file named after the URL's last segment
	 * first; otherwise it sends a GET with a desktop browser User-Agent, saves the body to the
	 * cache and decodes it back. The result is null on a non-200 status, an exception or an
	 * undecodable file.
	 */
	protected Bitmap getHttpImage(String path, String bid, String cid) {
		int index = path.lastIndexOf("/");
		// The cache file name is the last path segment of the URL, spaces and all, as the crop
		// looks it up.
		String filename = path.substring(index + 1);
		if (path.contains(" ")) {
			path = path.replace(" ", "%20");
		}

		// Runs on loader threads, so the page is returned rather than left in the shared field.
		Bitmap bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/" + cid + bid
				+ "cache/" + filename, opts);
		if (bitmap == null) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(path);
			httpget.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1) "
					+ "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.57 Safari/537.36");
			// URLs containing that marker also get a Referer built from bid and cid; other URLs
			// send only the User-Agent.
			if (path.contains("dmzj")) {
				httpget.addHeader("Referer", "http://manhua.dmzj.com/" + bid
						+ "/" + cid + ".shtml");
			}
			try {
				HttpResponse responce = httpClient.execute(httpget);
				if (responce.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = responce.getEntity();
					InputStream in = entity.getContent();

					// savePicToDisk closes the stream and writes nothing when the path resolves
					// outside the cache root, in which case the decode below yields null.
					savePicToDisk(in, "/mnt/sdcard/kmh/" + cid + bid
							+ "cache/", filename);

					bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/"
							+ cid + bid + "cache/" + filename, opts);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * On a cache miss this only downloads and saves, so callers must decode the saved file
	 * themselves afterwards.
	 */
	protected void getImage(String filename, String bid, String cid) {

		Bitmap bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/" + cid + bid
				+ "cache/" + filename, opts);
		if (bitmap == null) {

			// The fetch URL is built from bid, cid and the entry name, with spaces encoded only
			// for the request.
			if (filename.contains(" ")) {
				filename = filename.replace(" ", "%20");
			}
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(
					"http://c5.mangafiles.com/Files/Images/" + bid + "/" + cid
							+ "/" + filename);
			httpget.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1) "
					+ "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.57 Safari/537.36");
			httpget.addHeader("Referer", "http://www.imanhua.com/comic/" + bid
					+ "/list_" + cid + ".html");
			try {
				HttpResponse responce = httpClient.execute(httpget);
				if (responce.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = responce.getEntity();
					InputStream in = entity.getContent();

					// Spaces are restored before saving so the cache name matches the path callers
					// decode.
					filename = filename.replace("%20", " ");

					savePicToDisk(in, "/mnt/sdcard/kmh/" + cid + bid
							+ "cache/", filename);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Decodes an in-memory image; an empty array returns null without a decode attempt.
	 */
	public Bitmap Bytes2Bimap(byte[] b) {

		if (b.length != 0) {

			return BitmapFactory.decodeByteArray(b, 0, b.length);

		} else {

			return null;

		}

	}

	/**
	 * Copies the stream into dirPath plus filePath, creating the directory and file as needed, and
	 * closes the stream in every case. It always returns null, so callers decode the file
	 * themselves.
	 */
	private Bitmap savePicToDisk(InputStream in, String dirPath, String filePath) {

		try {

			File dir = new File(dirPath);

			// dirPath must end with a separator, as every caller's path does, because the name is
			// appended by plain concatenation.
			String realPath = dirPath.concat(filePath);

			File file = new File(realPath);

			// Nothing is written unless the directory lies below /mnt/sdcard/kmh and the file lies
			// below that directory; a name containing "../" fails the second check.
			if (!isInside(new File("/mnt/sdcard/kmh"), dir)
					|| !isInside(dir, file)) {

				return null;

			}

			if (null == dir || !dir.exists()) {

				dir.mkdirs();

			}

			if (null == file || !file.exists()) {

				file.createNewFile();

			}

			try (FileOutputStream fos = new FileOutputStream(file)) {

				// Copies in 1 MiB chunks, writing only the len bytes each read returned.
				byte[] buf = new byte[1048576];

				int len = 0;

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
	 * Compares canonical paths, so ".." and symlinks are resolved first. The appended separator
	 * makes /mnt/sdcard/kmh2/x fail against the base /mnt/sdcard/kmh, and a base never counts as
	 * inside itself.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(basePath + File.separator);
	}

	@Override
	public boolean onDown(MotionEvent arg0) {

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A start x minus end x above 100 moves forward and the reverse moves back; for example,
		// start 400 and end 250 give 150 and call next().
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(e1.getY() - e2.getY()) < FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// Fling left

			next();

		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(e1.getY() - e2.getY()) < FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// Fling right

			pre();

		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {

		if (showOverlayer) {
			hideOverlay();
		} else {
			showOverlay();
		}

		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Every callback here returns false, so the detector does not consume the touch and the
		// ScrollView keeps its own scrolling.
		return gestureDetector.onTouchEvent(event);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 120 is the crop started by startPhotoZoom; any other code goes to the share
		// SDK's login handler registered for that code, if there is one.
		switch (requestCode) {

		case 120:
			if (data != null) {
				getImageToView(data);
			}
			break;
		default:
			UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
					requestCode);

			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
			break;

		}

	}

	/**
	 * Asks for a crop one fifth of the current page's size, so an 800x1200 page gives 160x240,
	 * returned inline as "data"; the caller has already checked that bitmap is not null.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// outputX outputY 是裁剪图片宽高

		intent.putExtra("outputX", bitmap.getWidth() / 5);
		intent.putExtra("outputY", bitmap.getHeight() / 5);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 120);
	}

	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			photo = extras.getParcelable("data");

			try {
				// The crop is written as PNG to share/<cid><bid>.png under external storage,
				// replacing any earlier crop for the same cid and bid, and the share panel opens
				// only after the write succeeds.
				String savePath = Environment.getExternalStorageDirectory()
						.getPath() + "/kmh/share/";
				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdirs();
				}
				shareFile = new File(savePath + cid + bid + ".png");
				if (!isInside(file, shareFile)) {
					return;
				}
				FileOutputStream out = new FileOutputStream(shareFile);
				photo.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				setShare();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 分享
	 */
	private void setShare() {
		// 设置分享内容
		mController.setShareMedia(new UMImage(PicActivity.this, photo));
		// 添加新浪
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		// 添加QQ,Qzone
		String appId = "YOUR_QQ_APP_ID";
		String appKey = "YOUR_QQ_APP_KEY";
		mController.getConfig().setSsoHandler(
				new QZoneSsoHandler(PicActivity.this, appId, appKey));
		mController.getConfig().supportQQPlatform(PicActivity.this, "YOUR_QQ_APP_ID",
				"YOUR_QQ_APP_KEY", "http://www.umeng.com/social");
		// 设置支持的SNS平台，这里面添加的平台支持按SNS直接进行分享
		mController.getConfig().setPlatforms(SHARE_MEDIA.SINA,
				SHARE_MEDIA.TENCENT, SHARE_MEDIA.QZONE, SHARE_MEDIA.QQ,
				SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE);
		// 设置分享平台的顺序
		mController.getConfig().setPlatformOrder(SHARE_MEDIA.SINA,
				SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
				SHARE_MEDIA.TENCENT);
		// Both chat platforms share appID and contentUrl and differ only in their titles.
		mController.getConfig().supportWXPlatform(PicActivity.this, appID, contentUrl)
				.setWXTitle("漫画大全很不错");
		mController
				.getConfig()
				.supportWXCirclePlatform(PicActivity.this, appID, contentUrl)
				.setCircleTitle("漫画大全还不错...");
		// 设置新浪回调地址
		mController.getConfig().setSinaCallbackUrl(
				"https://api.weibo.com/oauth2/default.html");
		// 打开分享
		mController.openShare(PicActivity.this, false);
	}
}
