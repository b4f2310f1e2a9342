package com.zalsato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsato.R;
import com.zalsato.TestSupport;
import com.zalsato.adapter.FinishedAdapter;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.model.DownLoadBook;
import com.zalsato.model.Episode;
import com.zalsato.service.BaseDownLoadThread;
import com.zalsato.service.MainService;
import com.zalsato.utils.FileUtil;
import com.zalsato.utils.URLUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

/**
 * Book 24: episode 第1话 (link 2401) has pages p1 p2 p3, 第2话 (2402) has p3 p2. Queued as the
 * detail's download button does, newest first, so 2401 runs first on the single worker. A page is
 * fetched only when its cache file does not decode: a missing file decodes to null, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private static final String BOOK = "/24/", NAME = "密室推理录";
	private static final String DIR2 = "/mnt/sdcard/kmh/240124cache/", DIR3 = "/mnt/sdcard/kmh/240224cache/";
	private final Application app = RuntimeEnvironment.getApplication();
	private final DatabaseHelper dbh = new DatabaseHelper(app);
	private MainService service;
	private String base;
	private HttpServer server;
	private final CountDownLatch gate = new CountDownLatch(1);

	@Before
	public void setUp() {
		base = TestSupport.backend();
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		FileUtil.deleteDirectory(DIR2);
		FileUtil.deleteDirectory(DIR3);
		MainService.threadMap.clear();
		service = Robolectric.buildService(MainService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
				service.onBind(null));
	}

	/** Stops what a test left running, so the single worker is free for the next. */
	@After
	public void tearDown() throws Exception {
		gate.countDown();
		for (Object t : MainService.threadMap.values()) {
			((BaseDownLoadThread) t).stop();
		}
		TestSupport.await(() -> MainService.executor.getActiveCount() == 0 && MainService.executor.getQueue().isEmpty());
		if (server != null) {
			server.stop(0);
		}
	}

	/** The rows BookDetailActivity's download button writes for 第2话 and 第1话, and the list it hands the service. */
	private List<Episode> queue() throws Exception {
		List<Episode> eps = new ArrayList<Episode>();
		for (String[] e : new String[][] { { "2402", "第2话" }, { "2401", "第1话" } }) {
			Episode ep = new Episode();
			ep.setLink(e[0]);
			ep.setNum(e[1]);
			eps.add(ep);
			dbh.addEpisode(BOOK, e[1], e[0], "");
			dbh.addToDownLoad(BOOK, e[0], NAME, e[1], "");
		}
		dbh.addDownLoad(BOOK, get("/BookDetailServlet.shtml?id=24"));
		return eps;
	}

	/**
	 * Starts the download with BASEURL at a gate that passes requests on to the backend only once
	 * opened, so the first episode is held, running, before it has its page list.
	 */
	private void startHeld() throws Exception {
		hold();
		service.downLoadImage(BOOK, NAME, queue());
		TestSupport.await(() -> !thread("2401").getPause());
	}

	/** Points BASEURL at the gate. */
	private void hold() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			try {
				gate.await();
				byte[] out = get(ex.getRequestURI().getPath() + "?"
						+ new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next()).getBytes("UTF-8");
				ex.sendResponseHeaders(200, out.length);
				ex.getResponseBody().write(out);
			} catch (Exception e) {
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
		});
		server.start();
		URLUtils.BASEURL = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private String get(String path) throws Exception {
		return new Scanner(new URL(base + path).openStream(), "UTF-8").useDelimiter("\\A").next();
	}

	private static BaseDownLoadThread thread(String link) {
		return (BaseDownLoadThread) MainService.threadMap.get(link);
	}

	private DownLoadBook row(String link) {
		for (DownLoadBook b : dbh.queryDownLoadById(BOOK)) {
			if (b.getId().equals(link)) {
				return b;
			}
		}
		return null;
	}

	private boolean over(String link) {
		return row(link) != null && "true".equals(row(link).getIsOver());
	}

	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.pause)).getDrawable()).getCreatedFromResId();
	}

	private static String files(String dir) {
		String[] f = new File(dir).list();
		Arrays.sort(f);
		return Arrays.toString(f);
	}

	private List<String> actions() {
		List<String> out = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			out.add(i.getAction());
		}
		return out;
	}

	@Test
	public void serviceDownloadsEachEpisodeAndAPausedOneWaitsForPlay() throws Exception {
		startHeld();
		BaseDownLoadThread first = thread("2401");
		first.pause();
		gate.countDown();
		TestSupport.await(() -> "3".equals(row("2401").getTotalnum()));
		Thread.sleep(300);
		assertEquals("0", row("2401").getCurrentep());
		assertFalse(new File(DIR2).exists());
		assertTrue(thread("2402").getPause());

		first.play();
		TestSupport.await(() -> over("2401") && over("2402"));
		assertEquals("[p1.png, p2.png, p3.png]", files(DIR2));
		assertEquals("[p2.png, p3.png]", files(DIR3));
		assertEquals("3", row("2401").getCurrentep());
		assertEquals(2, dbh.queryEpisodes(BOOK).size());
		assertTrue(dbh.queryEpisode(BOOK, "第2话").contains("\"cid\":2402"));
		List<String> actions = actions();
		assertTrue(actions.indexOf("com.zalsato.startdownload") < actions.indexOf("com.test.intents.broadcast"));
		assertEquals("com.zalsato.downloadover", actions.get(actions.size() - 1));
	}

	@Test
	public void downloadedBooksListWithCoverOpenTheirManagerAndDeleteWithTheirFolders() throws Exception {
		service.downLoadImage(BOOK, NAME, queue());
		TestSupport.await(() -> over("2401") && over("2402"));
		DownLoadBookActivity books = Robolectric.buildActivity(DownLoadBookActivity.class).setup().get();
		ListView list = (ListView) books.findViewById(R.id.hitlist);
		View item = list.getChildAt(0);
		assertEquals(NAME, ((TextView) item.findViewById(R.id.kindlisttext)).getText().toString());
		ImageView cover = (ImageView) item.findViewById(R.id.mybookimage);
		TestSupport.await(() -> shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.graypic);

		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(books).getNextStartedActivity();
		assertEquals(DownLoadManagerNewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(BOOK, open.getStringExtra("id"));

		item.findViewById(R.id.delete).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertNull(dbh.queryDownLoad(BOOK));
		assertEquals("", dbh.queryEpisode(BOOK, "第1话"));
		assertFalse(new File(DIR2).exists() || new File(DIR3).exists());
	}

	@Test
	public void managerFollowsTheBroadcastsPausesDeletesAndOpensAFinishedEpisode() throws Exception {
		startHeld();
		DownLoadManagerNewActivity m = Robolectric.buildActivity(DownLoadManagerNewActivity.class,
				new Intent().putExtra("id", BOOK)).setup().get();
		ListView list = (ListView) m.findViewById(R.id.hitlist);
		View first = list.getChildAt(0), second = list.getChildAt(1);
		assertEquals("第1话", ((TextView) first.findViewById(R.id.downloadname)).getText().toString());
		assertEquals(R.drawable.download_comic_ing, icon(first));
		assertEquals(R.drawable.download_comic_pause, icon(second));

		shadowOf(list).performItemClick(0);
		assertEquals(R.drawable.download_comic_pause, icon(first));
		gate.countDown();
		TestSupport.await(() -> "3".equals(row("2401").getTotalnum()));

		// Deleting the paused episode stops it, so the one queued behind it runs.
		Button edit = (Button) m.findViewById(R.id.editbtn);
		edit.performClick();
		assertEquals("完成", edit.getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.delete).getVisibility());
		shadowOf(list).performItemClick(0);
		assertNull(row("2401"));
		TestSupport.await(() -> over("2402") && icon(second) == R.drawable.download_finished);
		assertEquals("2/2", ((TextView) second.findViewById(R.id.ep)).getText().toString());
		assertEquals(1, dbh.queryEpisodes(BOOK).size());

		edit.performClick();
		assertEquals(View.VISIBLE, second.findViewById(R.id.pause).getVisibility());
		shadowOf(list).performItemClick(0);
		Intent read = shadowOf(m).getNextStartedActivity();
		assertEquals(TouchImageActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(dbh.queryEpisode(BOOK, "第2话"), read.getStringExtra("json"));
	}

	@Test
	public void resumingWithoutALiveThreadGoesOnFromTheStoredPageAndMarksTheEpisodeOver() throws Exception {
		// As left by a run that ended after the first page of 第1话.
		queue();
		dbh.updateEpisode(BOOK, "2401", get("/PicServlet.shtml?id=2401&bookId=24"));
		dbh.updateToDownLoad("2401", "3");
		dbh.updateCurrentEp("2401", "1");
		DownLoadManagerNewActivity m = Robolectric.buildActivity(DownLoadManagerNewActivity.class,
				new Intent().putExtra("id", BOOK)).setup().get();
		ListView list = (ListView) m.findViewById(R.id.hitlist);
		assertEquals(R.drawable.download_comic_pause, icon(list.getChildAt(0)));

		shadowOf(list).performItemClick(0);
		assertEquals(R.drawable.download_comic_ing, icon(list.getChildAt(0)));
		TestSupport.await(() -> icon(list.getChildAt(0)) == R.drawable.download_finished);
		assertEquals("[p2.png, p3.png]", files(DIR2));
		assertTrue(over("2401"));
		assertEquals("第1话", dbh.queryEpisodes(BOOK).get(0).getNum());
	}

	@Test
	public void queueManagerFromItsIntentListsTheUnfinishedWithPausePlayAndDelete() throws Exception {
		// As left by a run that ended before either episode started: rows, but no threads.
		hold();
		queue();
		DownLoadManagerActivity m = Robolectric.buildActivity(DownLoadManagerActivity.class).setup().get();
		ListView list = (ListView) m.findViewById(R.id.hitlist), operate = (ListView) m.findViewById(R.id.operate);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, list.getChildCount());
		assertTrue(list.getWidth() > operate.getWidth() && operate.getRight() <= ((View) operate.getParent()).getWidth());
		assertEquals("第1话", ((TextView) list.getChildAt(0).findViewById(R.id.downloadname)).getText().toString());
		View first = operate.getChildAt(0), second = operate.getChildAt(1);
		assertEquals(View.VISIBLE, second.findViewById(R.id.play).getVisibility());

		second.findViewById(R.id.play).performClick();
		assertEquals(View.VISIBLE, second.findViewById(R.id.pause).getVisibility());
		TestSupport.await(() -> thread("2402") != null && !thread("2402").getPause());
		second.findViewById(R.id.pause).performClick();
		assertTrue(thread("2402").getPause());
		assertEquals(View.VISIBLE, second.findViewById(R.id.play).getVisibility());

		Button edit = (Button) m.findViewById(R.id.editbtn);
		edit.performClick();
		assertEquals(View.VISIBLE, first.findViewById(R.id.delete).getVisibility());
		first.findViewById(R.id.delete).performClick();
		assertNull(row("2401"));
		assertEquals(1, operate.getAdapter().getCount());
		TestSupport.await(() -> list.getChildCount() == 1);
		assertEquals("第2话", ((TextView) list.getChildAt(0).findViewById(R.id.downloadname)).getText().toString());

		gate.countDown();
		TestSupport.await(() -> "2".equals(row("2402").getTotalnum()));
		Thread.sleep(300);
		operate.getChildAt(0).findViewById(R.id.play).performClick();
		TestSupport.await(() -> over("2402") && icon(list.getChildAt(0)) == R.drawable.download_finished
				&& "2/2".equals(((TextView) list.getChildAt(0).findViewById(R.id.ep)).getText().toString()));
		assertEquals(1, dbh.queryEpisodes(BOOK).size());
	}

	@Test
	public void downloadedBookDetailShowsItsEpisodesAndOpensThemStoredOrFetched() throws Exception {
		service.downLoadImage(BOOK, NAME, queue());
		TestSupport.await(() -> over("2401") && over("2402"));
		dbh.addPreLook(NAME, "第2话", base + "/img/c4.png", BOOK, dbh.getWritableDatabase());
		String stored = dbh.queryEpisode(BOOK, "第2话");
		dbh.updateEpisode(BOOK, "2401", ""); // 第1话's page list is gone
		DownLoadBookDetailActivity d = Robolectric.buildActivity(DownLoadBookDetailActivity.class, new Intent()
				.putExtra("id", BOOK).putExtra("name", NAME).putExtra("json", dbh.queryDownLoad(BOOK))
				.putExtra("image", base + "/img/c4.png")).setup().get();
		assertEquals(NAME, ((TextView) d.findViewById(R.id.bookname)).getText().toString());
		ViewGroup grid = (ViewGroup) d.findViewById(R.id.episodelist);
		ViewGroup tiles = (ViewGroup) grid.getChildAt(0);
		assertEquals("第2话", ((TextView) ((ViewGroup) tiles.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals(R.drawable.corner_blue, shadowOf(tiles.getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.corner_white, shadowOf(tiles.getChildAt(1).getBackground()).getCreatedFromResId());

		TextView order = (TextView) d.findViewById(R.id.shengxu);
		order.performClick();
		assertEquals("降序", order.getText().toString());
		tiles = (ViewGroup) grid.getChildAt(0);
		assertEquals("第1话", ((TextView) ((ViewGroup) tiles.getChildAt(0)).getChildAt(0)).getText().toString());

		tiles.getChildAt(1).performClick();
		Intent port = shadowOf(d).getNextStartedActivity();
		assertEquals(PortPicActivity.class.getName(), port.getComponent().getClassName());
		assertEquals(stored, port.getStringExtra("json"));

		tiles.getChildAt(0).performClick();
		Intent[] read = new Intent[1];
		TestSupport.await(() -> (read[0] = shadowOf(d).getNextStartedActivity()) != null);
		assertEquals(TouchImageActivity.class.getName(), read[0].getComponent().getClassName());
		assertTrue(read[0].getStringExtra("json").contains("\"cid\":2401"));
		assertEquals(read[0].getStringExtra("json"), dbh.queryEpisode(BOOK, "第1话"));
		assertEquals(stored, dbh.queryEpisode(BOOK, "第2话"));
	}

	@Test
	public void failedFetchOfAnEpisodeTakesItsProgressDialogDown() throws Exception {
		queue();
		dbh.addEpisode(BOOK, "第3话", "2409", ""); // downloaded, its page list gone, and the backend has lost it
		dbh.updateEpisodeOver(BOOK, "第3话");
		DownLoadBookDetailActivity d = Robolectric.buildActivity(DownLoadBookDetailActivity.class, new Intent()
				.putExtra("id", BOOK).putExtra("name", NAME).putExtra("json", dbh.queryDownLoad(BOOK))
				.putExtra("image", base + "/img/c4.png")).setup().get();
		ViewGroup tiles = (ViewGroup) ((ViewGroup) d.findViewById(R.id.episodelist)).getChildAt(0);
		assertEquals("第3话", ((TextView) ((ViewGroup) tiles.getChildAt(0)).getChildAt(0)).getText().toString());
		tiles.getChildAt(0).performClick();
		TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void finishedRowRecycledForAnotherDownloadShowsAndFollowsThatOne() {
		List<DownLoadBook> books = new ArrayList<DownLoadBook>();
		for (String[] b : new String[][] { { "2401", "第1话", "3", "3" }, { "2402", "第2话", "1", "2" } }) {
			DownLoadBook book = new DownLoadBook();
			book.setId(b[0]);
			book.setName(NAME);
			book.setEp(b[1]);
			book.setCurrentep(b[2]);
			book.setTotalnum(b[3]);
			books.add(book);
		}
		FinishedAdapter a = new FinishedAdapter(app, books);
		View row = a.getView(0, null, null);
		assertSame(row, a.getView(1, row, null));
		SeekBar bar = (SeekBar) row.findViewById(R.id.seekbar);
		TextView ep = (TextView) row.findViewById(R.id.ep);
		assertEquals("1/2", ep.getText().toString());
		assertEquals(2, bar.getMax());
		assertEquals(1, bar.getProgress());
		a.changeItem("2401", NAME, "2", "3");
		assertEquals("1/2", ep.getText().toString());
		a.changeItem("2402", NAME, "2", "2");
		assertEquals("2/2", ep.getText().toString());
		assertEquals(2, bar.getProgress());
	}

	@Test
	public void managersLetGoOfTheirReceiversAndServiceWhenClosed() {
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		int bound = shadowOf(app).getBoundServiceConnections().size();
		Robolectric.buildActivity(DownLoadManagerNewActivity.class, new Intent().putExtra("id", BOOK)).setup().destroy();
		Robolectric.buildActivity(DownLoadManagerActivity.class).setup().destroy();
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
		assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
	}

	/**
	 * A plain file lies where 第1话's cache folder goes, so its pages cannot be written, and the
	 * backend does not know link 2499: neither is marked over, and each drops its ended thread. So
	 * does a resume whose list names a missing page, or whose stored list does not parse.
	 */
	@Test
	public void failedDownloadsAreNotMarkedOverAndDropTheirThread() throws Exception {
		File blocked = new File(DIR2.substring(0, DIR2.length() - 1));
		blocked.getParentFile().mkdirs();
		blocked.createNewFile();
		List<Episode> eps = queue();
		Episode unknown = new Episode();
		unknown.setLink("2499");
		unknown.setNum("第9话");
		eps.add(0, unknown);
		dbh.addToDownLoad(BOOK, "2499", NAME, "第9话", "");
		service.downLoadImage(BOOK, NAME, eps);
		TestSupport.await(() -> over("2402") && thread("2401") == null && thread("2499") == null);
		assertFalse(over("2401") || over("2499"));
		assertEquals(1, dbh.queryEpisodes(BOOK).size());

		blocked.delete();
		for (String json : new String[] { dbh.queryEpisode("2401").replace("p1.png", "p9.png"), "<html>" }) {
			service.downLoadStoppedImage(BOOK, "2401", "第1话", json, 0);
			TestSupport.await(() -> thread("2401") == null);
			assertFalse(over("2401"));
		}
	}

	/** A version 1 file has todownload without bookid, which the upgrade adds last. */
	@Test
	public void databaseUpgradesAVersionOneFileAndKeepsEachEpisodesOwnRow() throws Exception {
		SQLiteDatabase v1 = app.openOrCreateDatabase("acf.db", 0, null);
		v1.execSQL("create table todownload(ids integer primary key autoincrement,id varchar(50),name varchar(200),"
				+ "ep varchar(200),epnum varchar(50),currentep varchar(200),isover varchar(50),pause varchar(50))");
		v1.setVersion(1);
		v1.close();
		dbh.addToDownLoad(BOOK, "2401", NAME, "第1话", "");
		assertEquals("第1话", dbh.queryDownLoadById(BOOK).get(0).getEp());
		dbh.addRecipe(NAME, BOOK, dbh.getWritableDatabase());
		assertEquals(1, DatabaseUtils.queryNumEntries(dbh.getReadableDatabase(), "recipe"));

		// Queuing 第1话 again keeps 第2话's page list; a row with none is deleted with the rest.
		dbh.addEpisode(BOOK, "第1话", "2401", "a");
		dbh.addEpisode(BOOK, "第2话", "2402", "b");
		dbh.addEpisode(BOOK, "第1话", "2401", "");
		dbh.addEpisode(BOOK, "第3话", "2403", null);
		assertEquals("b", dbh.queryEpisode(BOOK, "第2话"));
		dbh.deleteDownLoad(BOOK);
		assertEquals("", dbh.queryEpisode(BOOK, "第2话"));
	}
}
