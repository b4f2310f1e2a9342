/*
 * Shows the detail of a downloaded book from the intent extras "id", "name", "json" and "image".
 * The book fields come from the JSON text, while the episodes come from the local database by id.
 * A grid of episode tiles is built, and the tile matching the episode that queryPreLook returns is
 * highlighted. Tapping a tile opens that episode's stored page JSON, or fetches it from
 * PicServlet, records it, and then opens a viewer. The order toggle reverses the episodes and
 * rebuilds the tiles. A separate dialog grid lets episodes be toggled into downEpisode, which
 * parseDownLoadJson writes into the book JSON.
 */
package com.zalsato.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsato.R;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.model.BookDetail;
import com.zalsato.model.Episode;
import com.zalsato.utils.ImageLoaderFactory;
import com.zalsato.utils.URLUtils;
import com.zalsato.widget.GridBoardLayout;
import com.zalsato.widget.MyProgressDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownLoadBookDetailActivity extends BaseActivity {

	private ImageView bookimage;
	private TextView bookname;
	private TextView bookauthor;
	private TextView bookstatus;
	private TextView bookstart;
	private TextView bookend;
	private TextView bookcontent;
	private TextView title;
	/**
	 * Order toggle label; its text alternates between two values on each tap.
	 */
	private TextView shengxu;
	private TextView listtext;
	private LinearLayout back;
	private String id;
	private String name;
	private String json;

	private JSONObject jsonDetail;
	private String image;
	private AnimationDrawable animationDrawable;
	private BookDetail rl = new BookDetail();
	private List<View> views = new ArrayList<View>();
	/**
	 * Episodes loaded from the database. The main grid, the order toggle and the download dialog
	 * all read this one list.
	 */
	List<Episode> list = new ArrayList<Episode>();
	private GridBoardLayout episode;
	/**
	 * Tiles per row, parsed from a string resource; Integer.valueOf throws if the resource is not
	 * a number.
	 */
	private Integer epcount;
	private Dialog dialog = null;
	private List<View> downloadViews = new ArrayList<View>();
	/**
	 * Episodes selected in the download dialog, kept in tap order.
	 */
	private List<Episode> downEpisode = new ArrayList<Episode>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_down_book_detail);
		bookimage = (ImageView) findViewById(R.id.bookimage);
		bookname = (TextView) findViewById(R.id.bookname);
		bookauthor = (TextView) findViewById(R.id.bookauthor);
		bookstatus = (TextView) findViewById(R.id.bookstatus);
		bookstart = (TextView) findViewById(R.id.bookstart);
		bookend = (TextView) findViewById(R.id.bookend);
		title = (TextView) findViewById(R.id.title);
		shengxu = (TextView) findViewById(R.id.shengxu);
		listtext = (TextView) findViewById(R.id.listtext);
		back = (LinearLayout) findViewById(R.id.backpic);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownLoadBookDetailActivity.this.finish();
			}
		});
		bookcontent = (TextView) findViewById(R.id.bookcontent);
		episode = (GridBoardLayout) findViewById(R.id.episodelist);
		epcount = Integer.valueOf(getResources().getString(R.string.epnum));

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		id = (String) bundle.get("id");
		name = bundle.getString("name");
		json = bundle.getString("json");
		image = bundle.getString("image");
		// If the json extra does not parse, jsonObject stays null. parseBookListJson then hits its
		// outer catch, so the book fields stay unset and the episode list stays empty.
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		parseBookListJson(jsonObject);

		ImageLoaderFactory.getImageSetter().showImageAsyn(bookimage, URLUtils.IMAGEHEADURL + rl.getImage(), 0);
		bookname.setText(rl.getName());
		bookcontent.setText("        " + rl.getContent());
		bookauthor.setText(rl.getAuthor());
		bookstatus.setText(rl.getStatus());
		bookstart.setText(rl.getStartTime());
		bookend.setText(rl.getEndTime());
		listtext.setText("漫画列表");

		// 10 is the gap in dip used in the tile-width formula.
		makeView(list, epcount, 10, views);
		episode.setView(views, epcount, 10);
		shengxu.setOnClickListener(new View.OnClickListener() {

			@Override
			@SuppressLint("ResourceAsColor")
			public void onClick(View v) {
				if (shengxu.getText().equals("升序"))
					shengxu.setText("降序");
				else
					shengxu.setText("升序");
				// Old tiles are detached from their row containers before the rebuild. Android
				// refuses to add a view that already has a parent, so setView would fail on reused
				// tiles otherwise.
				episode.removeAllViewsInLayout();
				Collections.reverse(list);
				for (int i = 0; i < views.size(); i++) {
					View view = views.get(i);
					ViewGroup p = (ViewGroup) view.getParent();
					if (p != null) {
						p.removeAllViewsInLayout();
					}
					episode.removeView(p);
				}
				views.clear();
				// makeView reads the highlighted episode from the database again on each rebuild.
				makeView(list, epcount, 10, views);
				episode.removeAllViews();
				episode.setView(views, epcount, 10);
			}
		});
		title.setText("漫画详情");
	}

	public void showPopupWindow() {
		dialog = new Dialog(this);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes only the search key; every other key goes on to the
				// dialog's default handling.
				return (keyCode == KeyEvent.KEYCODE_SEARCH);
			}
		});

		View view = this.getLayoutInflater().inflate(R.layout.downlist, null);
		GridBoardLayout gb = (GridBoardLayout) view.findViewById(R.id.episodelist);
		Button button = (Button) view.findViewById(R.id.downloadbtn);
		// The dialog grid uses 4 tiles per row and an 8 dip gap.
		makeDownLoadView(list, 4, 8, downloadViews);
		gb.setView(downloadViews, 4, 8);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);// 设置窗口显示方位
 		dialogWindow.setAttributes(lp);
		dialog.show();
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	public void makeView(List<Episode> list, int count, int dip, List<View> views) {
		DatabaseHelper dbh = new DatabaseHelper(this);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// The second element of the returned array is compared with each episode number, and the
		// matching tile is drawn blue with white text.
		final String epname = dbh.queryPreLook(name, db)[1];
		for (int i = 0; i < list.size(); i++) {
			final Episode ep = list.get(i);
			LinearLayout newpopu = new LinearLayout(this);
			newpopu.setOrientation(LinearLayout.VERTICAL);
			newpopu.setBackgroundResource(R.drawable.corner_white);
			TextView name = new TextView(this);
			name.setTextColor(getResources().getColor(R.color.textcolor));
			name.setText(list.get(i).getNum());
			name.setTextSize(15);
			name.setGravity(Gravity.CENTER);
			name.setTag(i);

			if (ep.getNum().equals(epname)) {
				newpopu.setBackgroundResource(R.drawable.corner_blue);
				name.setTextColor(Color.WHITE);
			}

			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Screen width minus count+1 gaps, split into count square tiles. For example, with
			// widthPixels 1080, density 3, count 4 and dip 10, the result is (1080 - 5*10*3) / 4 =
			// 930 / 4 = 232 px after integer division.
			int width = (int) (dm.widthPixels - (count + 1) * dip * dm.density) / count;
			newpopu.addView(name, new LinearLayout.LayoutParams(width, width));
			newpopu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final DatabaseHelper dbh = new DatabaseHelper(DownLoadBookDetailActivity.this);
					// Page JSON stored locally for this book id and episode number; null or empty
					// means the episode still has to be fetched.
					String json = dbh.queryEpisode(id, ep.getNum());
					if (json == null || json.equals("")) {
						AsyncHttpClient httpClient = new AsyncHttpClient();
						RequestParams params = new RequestParams();
						// The episode's link value is sent as the "id" parameter.
						params.put("id", ep.getLink());
						httpClient.get(URLUtils.BASEURL + "/PicServlet.shtml", params, new AsyncHttpResponseHandler() {

							@Override
							public void onStart() {
								MyProgressDialog.show(DownLoadBookDetailActivity.this, true, true);
							}

							@Override
							public void onSuccess(String response) {
								Intent intent = new Intent(DownLoadBookDetailActivity.this, TouchImageActivity.class);
								intent.putExtra("json", response);
								SQLiteDatabase db = dbh.getWritableDatabase();
								// Before the viewer opens, the episode is recorded through
								// addPreLook and the response is stored on its episode row.
								dbh.addPreLook(DownLoadBookDetailActivity.this.name, ep.getNum(), image, id, db);
								dbh.updateEpisode(id, ep.getLink(), response);
								MyProgressDialog.hideDialog();
								intent.putExtra("name", DownLoadBookDetailActivity.this.name);
								intent.putExtra("ep", ep.getNum());
								startActivity(intent);
							}

							@Override
							public void onFinish() {
								MyProgressDialog.hideDialog();
							}

						});
					} else {
						// A stored copy skips the network request and the addPreLook record, and
						// opens PortPicActivity instead of TouchImageActivity.
						Intent intent = new Intent(DownLoadBookDetailActivity.this, PortPicActivity.class);
						intent.putExtra("json", json);
						intent.putExtra("name", DownLoadBookDetailActivity.this.name);
						intent.putExtra("ep", ep.getNum());
						startActivity(intent);
					}
				}
			});
			views.add(newpopu);
		}
	}

	public void makeDownLoadView(List<Episode> list, int count, int dip, List<View> views) {

		for (int i = 0; i < list.size(); i++) {

			final Episode ep = list.get(i);
			final LinearLayout newpopu = new LinearLayout(this);
			newpopu.setOrientation(LinearLayout.VERTICAL);
			newpopu.setBackgroundResource(R.drawable.corner_white);
			final TextView name = new TextView(this);
			name.setTextColor(getResources().getColor(R.color.textcolor));
			name.setText(list.get(i).getNum());
			name.setTextSize(15);
			name.setGravity(Gravity.CENTER);
			name.setTag(i);
			name.setPadding(5, 2, 5, 2);

			DisplayMetrics dm = getResources().getDisplayMetrics();
			int width = (int) (dm.widthPixels - (count + 1) * dip * dm.density) / count;
			newpopu.addView(name, new LinearLayout.LayoutParams(width, width));
			newpopu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Membership in downEpisode decides the toggle. An unselected tile starts an
					// endless 50 ms shake between -5 and +5 px, turns blue and is added. A second
					// tap stops the shake, restores the white style and removes the episode.
					if (!downEpisode.contains(ep)) {
						TranslateAnimation shakeAnimation = new TranslateAnimation(-5, 5, 0, 0);
						shakeAnimation.setDuration(50);
						shakeAnimation.setRepeatCount(Animation.INFINITE);
						shakeAnimation.setRepeatMode(Animation.REVERSE);
						newpopu.startAnimation(shakeAnimation);
						newpopu.setBackgroundResource(R.drawable.corner_blue);
						name.setTextColor(Color.WHITE);
						downEpisode.add(ep);
					} else {
						newpopu.clearAnimation();
						newpopu.setBackgroundResource(R.drawable.corner_white);
						name.setTextColor(getResources().getColor(R.color.textcolor));
						downEpisode.remove(ep);
					}
				}
			});
			views.add(newpopu);
		}
	}

	private void parseBookListJson(JSONObject jsonObject) {
		try {
			try {
				rl.setImage(jsonObject.getString("image"));
				rl.setName(jsonObject.getString("name"));
				rl.setContent(jsonObject.getString("content"));
				rl.setAuthor(jsonObject.getString("author"));
				rl.setStatus(jsonObject.getString("status"));
				rl.setStartTime(jsonObject.getString("startTime"));
				rl.setEndTime(jsonObject.getString("endTime"));

				DatabaseHelper dbh = new DatabaseHelper(this);
				// Episodes are taken from the database by book id, not from the JSON, and are
				// copied into list in query order.
				List<Episode> eps = dbh.queryEpisodes(id);
				for (int i = 0; i < eps.size(); i++) {
					Episode ep = eps.get(i);
					list.add(ep);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A missing JSON key skips the database query but still reaches this line, so the book
			// gets an empty episode list.
			rl.setEpisodes(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the book JSON with its "episodes" array replaced by the selected episodes, each
	 * given as {link, num}, in tap order. If "episodes" is missing, the lookup throws before the
	 * loop, and an empty array is written instead.
	 */
	private String parseDownLoadJson(JSONObject jsonObject) {
		BookDetail rl = new BookDetail();
		JSONArray jsonArrayDownLoad = new JSONArray();
		try {
			try {
				rl.setImage(jsonObject.getString("image"));
				rl.setName(jsonObject.getString("name"));
				rl.setContent(jsonObject.getString("content"));
				rl.setAuthor(jsonObject.getString("author"));
				rl.setStatus(jsonObject.getString("status"));
				rl.setStartTime(jsonObject.getString("startTime"));
				rl.setEndTime(jsonObject.getString("endTime"));
				jsonObject.getJSONArray("episodes");
				for (int i = 0; i < downEpisode.size(); i++) {
					Episode ep = downEpisode.get(i);
					JSONObject object = new JSONObject();
					object.put("link", ep.getLink());
					object.put("num", ep.getNum());
					jsonArrayDownLoad.put(object);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		jsonObject.remove("episodes");
		try {
			jsonObject.put("episodes", jsonArrayDownLoad);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return jsonObject.toString();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back cancels any open dialog and finishes the activity; the event is still passed on to
		// the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (dialog != null)
				dialog.cancel();
			this.finish();
		}
		return super.dispatchKeyEvent(event);
	}

	private void showNotification(String name) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// 定制Notification
		int icon = R.drawable.ic_launcher; // 图标
		CharSequence tickerText = "正在下载..."; // 提醒文字
		long when = System.currentTimeMillis(); // 时间
		Notification notification = new Notification(icon, tickerText, when);
		Context context = getApplicationContext(); // 上下文
		CharSequence contentTitle = "正在下载" + name; // 通知栏标题
		CharSequence contentText = ""; // 通知栏内容
		Intent notificationIntent = new Intent(this, KindActivity.class); // 点击该通知后要跳转的Activity
		// Tapping the notification opens KindActivity; the request code and flags are both 0.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		// 用mNotificationManager的notify方法通知用户生成标题栏消息通知
		mNotificationManager.notify(1, notification);

	}
}
