package com.zalsato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zalsato.R;
import com.zalsato.TestSupport;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.model.DownLoadBook;
import com.zalsato.service.MainService;
import com.zalsato.utils.FileUtil;
import com.zalsato.utils.URLUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

	/** The intent HomeActivity starts for its third book, 灵剑少年 ("/3/", four episodes). */
	private static Intent fromHome() throws Exception {
		TestSupport.backend();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		TestSupport.await(() -> grid.getAdapter() != null);
		grid.performItemClick(null, 2, 2);
		return shadowOf(home).getNextStartedActivity();
	}

	/** Starts the detail with a MainService to bind to. */
	private static BookDetailActivity build(Intent intent) {
		MainService service = Robolectric.buildService(MainService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(service, MainService.class), service.onBind(null));
		return Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
	}

	private static BookDetailActivity open(Intent intent) throws Exception {
		BookDetailActivity a = build(intent);
		TestSupport.await(() -> a.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		return a;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Tile i of a grid laid out in rows of R.string.epnum (4). */
	private static ViewGroup tile(View root, int i) {
		ViewGroup grid = (ViewGroup) root.findViewById(R.id.episodelist);
		return (ViewGroup) ((ViewGroup) grid.getChildAt(i / 4)).getChildAt(i % 4);
	}

	private static String num(View root, int i) {
		return ((TextView) tile(root, i).getChildAt(0)).getText().toString();
	}

	private static boolean blue(View root, int i) {
		return shadowOf(tile(root, i).getBackground()).getCreatedFromResId() == R.drawable.corner_blue;
	}

	@Test
	public void aFailedLoadReloadsAndTheBookShows() throws Exception {
		Intent intent = fromHome();
		assertEquals("/3/", intent.getStringExtra("id"));
		String url = URLUtils.BASEURL;
		URLUtils.BASEURL = url + "/gone";
		BookDetailActivity a = build(intent);
		View shibai = a.findViewById(R.id.shibai), content = a.findViewById(R.id.content);
		TestSupport.await(() -> shibai.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, content.getVisibility());

		URLUtils.BASEURL = url;
		a.findViewById(R.id.reload).performClick();
		TestSupport.await(() -> content.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, shibai.getVisibility());
		View w = a.getWindow().getDecorView();
		assertEquals("灵剑少年", text(w, R.id.bookname));
		assertEquals("久保森", text(w, R.id.bookauthor));
		assertEquals("连载中", text(w, R.id.bookstatus));
		assertEquals("2012-01-05", text(w, R.id.bookstart));
		assertEquals("2014-04-18", text(w, R.id.bookend));
		assertTrue(text(w, R.id.bookcontent).contains("会说话的剑"));
		assertEquals("第4话", num(w, 0));
		assertEquals("第1话", num(w, 3));
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.adLayout)).getChildCount());
		ImageView cover = (ImageView) a.findViewById(R.id.bookimage);
		TestSupport.await(() -> cover.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void shengxuReversesTheTiles() throws Exception {
		BookDetailActivity a = open(fromHome());
		View w = a.getWindow().getDecorView();
		a.findViewById(R.id.shengxu).performClick();
		assertEquals("降序", text(w, R.id.shengxu));
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.episodelist)).getChildCount());
		assertEquals("第1话", num(w, 0));
		assertEquals("第4话", num(w, 3));
		a.findViewById(R.id.shengxu).performClick();
		assertEquals("升序", text(w, R.id.shengxu));
		assertEquals("第4话", num(w, 0));
	}

	@Test
	public void shoucangCollectsTagsAndSavesTheCover() throws Exception {
		Intent intent = fromHome();
		File cover = FileUtil.getFengmianFile(intent.getStringExtra("image"));
		cover.delete();
		BookDetailActivity a = open(intent);
		ImageView image = (ImageView) a.findViewById(R.id.bookimage);
		TestSupport.await(() -> image.getDrawable() instanceof BitmapDrawable);
		a.findViewById(R.id.shoucang).performClick();
		assertEquals("已收藏", text(a.getWindow().getDecorView(), R.id.shoucang));
		assertEquals("/3/", new DatabaseHelper(a).queryCollect().get(0).getId());
		assertEquals("sk", JPushInterface.alias);
		assertTrue(JPushInterface.tags.contains("3"));
		assertTrue(cover.isFile());
		assertEquals("已收藏", text(open(intent).getWindow().getDecorView(), R.id.shoucang));
	}

	@Test
	public void startReadsTheFirstOrLastReadEpisodeAndTilesOpenTheirOwn() throws Exception {
		Intent intent = fromHome();
		BookDetailActivity a = open(intent);
		a.findViewById(R.id.start).performClick();
		TestSupport.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent read = shadowOf(a).getNextStartedActivity();
		assertEquals(TouchImageActivity.class.getName(), read.getComponent().getClassName());
		assertTrue(read.getStringExtra("json").contains("\"cid\":301"));

		BookDetailActivity b = open(intent);
		View w = b.getWindow().getDecorView();
		assertEquals("继续阅读", text(w, R.id.start));
		assertTrue(blue(w, 3));
		assertFalse(blue(w, 0));
		tile(w, 0).performClick();
		read = shadowOf(b).getNextStartedActivity();
		assertEquals(TouchImageActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("304", read.getStringExtra("id"));
		assertEquals("3", read.getStringExtra("bookId"));

		BookDetailActivity c = open(intent);
		c.findViewById(R.id.start).performClick();
		TestSupport.await(() -> shadowOf(c).peekNextStartedActivity() != null);
		assertTrue(shadowOf(c).getNextStartedActivity().getStringExtra("json").contains("\"cid\":304"));
	}

	@Test
	public void xiazaiChoosesEpisodesAndHandsThemToTheService() throws Exception {
		Intent intent = fromHome();
		DatabaseHelper dbh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		dbh.addDownLoad("/3/", "{}");
		dbh.addEpisode("/3/", "第2话", "302", "");
		dbh.updateEpisodeOver("/3/", "第2话");
		BookDetailActivity a = open(intent);
		TestSupport.network(ConnectivityManager.TYPE_MOBILE);
		a.findViewById(R.id.xiazai).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		View d = chooser.getWindow().getDecorView();
		assertTrue(blue(d, 2));
		for (int i : new int[] { 2, 0, 1, 1, 3 }) {
			tile(d, i).performClick();
		}
		assertTrue(blue(d, 0) && blue(d, 2) && blue(d, 3));
		assertFalse(blue(d, 1));

		d.findViewById(R.id.downloadbtn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(chooser.isShowing());
		HashSet<String> queued = new HashSet<String>();
		for (DownLoadBook b : dbh.queryDownLoadById("/3/")) {
			queued.add(b.getId() + b.getEp());
		}
		assertEquals(new HashSet<String>(Arrays.asList("304第4话", "301第1话")), queued);
		assertEquals("/3/", dbh.queryEpisodeId("301"));
		assertNotNull(dbh.queryDownLoad("/3/"));
		assertTrue(MainService.threadMap.containsKey("304") && MainService.threadMap.containsKey("301"));
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification("/3/", 1);
		assertEquals("正在下载灵剑少年", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(DownLoadBookActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The service's downloads run on; let them end before the next test.
		TestSupport.await(() -> MainService.executor.getActiveCount() == 0 && MainService.executor.getQueue().isEmpty());
	}

	@Test
	public void aFailedStartRequestClosesItsSpinner() throws Exception {
		BookDetailActivity a = open(fromHome());
		Dialog before = ShadowDialog.getLatestDialog();
		URLUtils.BASEURL += "/gone";
		a.findViewById(R.id.start).performClick();
		TestSupport.await(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void episodesOnceDownloadedAreNotQueuedAgain() throws Exception {
		BookDetailActivity a = open(fromHome());
		a.findViewById(R.id.xiazai).performClick();
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		tile(d, 0).performClick();
		d.findViewById(R.id.downloadbtn).performClick(); // on Wi-Fi it starts at once
		assertTrue(MainService.threadMap.containsKey("304"));
		TestSupport.await(() -> MainService.executor.getActiveCount() == 0 && MainService.executor.getQueue().isEmpty());
		long tasks = MainService.executor.getTaskCount();
		a.findViewById(R.id.xiazai).performClick();
		tile(d, 0).performClick(); // a downloaded tile stays marked and is not chosen again
		assertTrue(blue(d, 0));
		d.findViewById(R.id.downloadbtn).performClick();
		assertEquals(tasks, MainService.executor.getTaskCount());
	}

	@Test
	public void backpicAndBackClose() throws Exception {
		Intent intent = fromHome();
		BookDetailActivity a = open(intent);
		a.findViewById(R.id.backpic).performClick();
		assertTrue(a.isFinishing());
		BookDetailActivity b = open(intent);
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(b.isFinishing());
	}
}
