/*
 * Drives the app's page readers and its page list under Robolectric against the HTTP backend whose
 * base URL TestSupport.backend() returns. Each test builds a reader from an Intent that holds one
 * of two things: an episode id and book id, so the reader asks for the episode itself, or the
 * episode JSON already in hand with a zero-based currentIndex. It then sends synthetic taps,
 * strokes, key presses, clicks and list picks. Pages are told apart by solid colours, so awaitPage
 * waits until the page label and the top-left pixel of the shown bitmap both match. cleanCache
 * runs before every test, so each test starts without this episode's cached pages.
 */
package com.zalsato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.zalsato.R;
import com.zalsato.TestSupport;
import com.zalsato.utils.URLUtils;
import com.zalsato.widget.SelfImageView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

/** The page readers on episode 1101 of book 11 (pages p1, p2, p3), cached in /mnt/sdcard/kmh/110111cache/. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/** Colours of the backend's pages p1..p3 and of the graypic placeholder. */
	private static final int P1 = 0xFFEEEEEE, P2 = 0xFF999999, P3 = 0xFF333333, GRAY = 0xFFBBBBBB;
	/**
	 * The folder name is the episode's cid 1101 followed by its bid 11; crop() expects the share
	 * picture under the same 110111 name.
	 */
	private static final String CACHE = "/mnt/sdcard/kmh/110111cache/";
	/**
	 * Set before each test from TestSupport.backend(). episode() and the hand-built file lists in
	 * the tests form page URLs from it, such as url + "/img/p1.png".
	 */
	private String url;

	@Before
	public void cleanCache() {
		url = TestSupport.backend();
		// A page that is not on disk decodes to null, as on a device.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Removes only plain files directly inside CACHE. listFiles gives null while the folder
		// does not exist yet, which the loop condition guards against.
		File[] files = new File(CACHE).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	/** The episode JSON as BookDetailActivity hands it to a reader. */
	private Intent episode(int currentIndex) throws Exception {
		// Fetches the backend's answer for episode 1101 of book 11. The \A delimiter matches only
		// at the start of input, so next() returns the whole body as one string. currentIndex is
		// zero-based: 0 opens on "1 / 3".
		try (Scanner s = new Scanner(new URL(url + "/PicServlet.shtml?id=1101&bookId=11").openStream(), "UTF-8")) {
			return new Intent().putExtra("json", s.useDelimiter("\\A").next()).putExtra("currentIndex", currentIndex);
		}
	}

	/**
	 * Colour of the top-left pixel of the shown bitmap. It is 0 when no drawable is shown, when
	 * the drawable is not a BitmapDrawable, or when it has no bitmap. Every page colour has alpha
	 * 0xFF, so 0 never matches a page.
	 */
	private static int shown(ImageView iv) {
		Bitmap b = iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
		return b == null ? 0 : b.getPixel(0, 0);
	}

	/**
	 * Both conditions must hold at once, so the wait cannot end on a label that has moved on while
	 * the previous picture is still shown, or the reverse.
	 */
	private static void awaitPage(ImageView iv, TextView label, String text, int colour) throws Exception {
		TestSupport.await(() -> text.equals(label.getText().toString()) && shown(iv) == colour);
	}

	/**
	 * Builds one event whose pointers have ids 0, 1, … in the order of xs, all at y = 100, with
	 * down time and event time both t. For example, event(t, ACTION_MOVE, 110, 210) gives two
	 * pointers at x 110 and x 210. The remaining obtain arguments set no meta or button state,
	 * precision 1, and zero device, edge, source and flags.
	 */
	private static MotionEvent event(long t, int action, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		return MotionEvent.obtain(t, t, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A finger from x0 to x1 (a tap when they are equal), starting at time t. */
	private static void stroke(View v, long t, float x0, float x1) {
		// Events are sent at t, t + 20 and t + 40 ms. A stroke from 300 to 100 sends DOWN at 300,
		// one MOVE at the midpoint 200 and UP at 100; a tap sends only DOWN and UP at one place.
		v.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, x0));
		if (x0 != x1) {
			v.dispatchTouchEvent(event(t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2));
		}
		v.dispatchTouchEvent(event(t + 40, MotionEvent.ACTION_UP, x1));
	}

	private static void key(Activity a, int code) {
		// Calls onKeyDown directly with a DOWN event only, so no key-up is sent and the view
		// hierarchy's key dispatch is bypassed.
		a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	private static ListView pageList(Activity a) {
		// The page-list pop-up is read from the activity's private field pw. Asserting that it is
		// showing makes a page button that opened nothing fail here.
		PopupWindow pw = ReflectionHelpers.getField(a, "pw");
		assertTrue(pw.isShowing());
		return (ListView) pw.getContentView().findViewById(R.id.lvGroup);
	}

	private static Bitmap crop(Activity a, String page) {
		// Tapping commentbtn must start the crop screen for a result with request code 120, on the
		// page's file in CACHE. The test answers RESULT_OK with an 8 × 12 bitmap under "data". It
		// then expects the reader to have written kmh/share/110111.png on external storage. The
		// bitmap is returned so callers can check by identity where it went.
		a.findViewById(R.id.commentbtn).performClick();
		ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(120, crop.requestCode);
		assertEquals(CACHE + page, crop.intent.getData().getPath());
		Bitmap part = Bitmap.createBitmap(8, 12, Bitmap.Config.ARGB_8888);
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", part));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "kmh/share/110111.png").isFile());
		return part;
	}

	private static Bitmap shared() {
		// The bitmap last handed to the Umeng social service for the "com.umeng.share" descriptor.
		// Tests compare it with assertSame, so it must be the very object the reader produced.
		return UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL).shared.bitmap;
	}

	private static void assertOpened(Activity a, Class<?> reader, int index) {
		// Turning to the other orientation must start the other reader class with the same episode
		// JSON, recognised by "cid":1101 in its text. It must also pass the page index now shown
		// and finish the current reader.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(reader.getName(), next.getComponent().getClassName());
		assertEquals(index, next.getIntExtra("currentIndex", -1));
		assertTrue(next.getStringExtra("json").contains("\"cid\":1101"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void touchReaderAsksTheEpisodeAndPagesByTapsKeysAndPageList() throws Exception {
		TouchImageActivity a = Robolectric.buildActivity(TouchImageActivity.class,
				new Intent().putExtra("id", "1101").putExtra("bookId", "11")).setup().get();
		ImageView page = (ImageView) a.findViewById(R.id.imageView);
		TextView label = (TextView) a.findViewById(R.id.picpage);
		awaitPage(page, label, "1 / 3", P1);
		// The first page is saved under its own file name in the episode's cache folder.
		assertTrue(new File(CACHE + "p1.png").isFile());

		// A tap at x 300 turns forward and one at x 10 turns back. One at x 160 shows the top and
		// bottom bars instead of turning.
		stroke(page, SystemClock.uptimeMillis(), 300, 300);
		awaitPage(page, label, "2 / 3", P2);
		stroke(page, SystemClock.uptimeMillis(), 10, 10);
		awaitPage(page, label, "1 / 3", P1);
		stroke(page, SystemClock.uptimeMillis(), 160, 160);
		assertEquals(View.VISIBLE, a.findViewById(R.id.toplayer).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.bottomlayer).getVisibility());
		// Advancing the main looper's clock by 4 s runs delayed work; the bars are expected to
		// have hidden themselves by then without another tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertEquals(View.GONE, a.findViewById(R.id.toplayer).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.bottomlayer).getVisibility());

		// Volume up on the first page and volume down on the last leave the page as it is; volume
		// down elsewhere turns forward.
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("1 / 3", label.getText().toString());
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		awaitPage(page, label, "2 / 3", P2);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		awaitPage(page, label, "3 / 3", P3);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("3 / 3", label.getText().toString());

		a.findViewById(R.id.pagebtn).performClick();
		ListView list = pageList(a);
		// One row per page, labelled one-based: the row at position 1 reads "2", and picking it
		// opens page 2.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("2", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.groupItem)).getText());
		list.performItemClick(null, 1, 1);
		awaitPage(page, label, "2 / 3", P2);

		a.findViewById(R.id.portbtn).performClick();
		// portbtn hands the episode to PicActivity at index 1, the zero-based index of page 2.
		assertOpened(a, PicActivity.class, 1);
	}

	@Test
	public void touchReaderShowsFailForAnUnknownEpisodeAndGraypicForAMissingPage() throws Exception {
		// The test expects no episode to be found for id 1199, so the fail view appears, and
		// backpic then closes the reader.
		TouchImageActivity a = Robolectric.buildActivity(TouchImageActivity.class,
				new Intent().putExtra("id", "1199").putExtra("bookId", "11")).setup().get();
		TestSupport.await(() -> a.findViewById(R.id.fail).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.backpic).performClick();
		assertTrue(a.isFinishing());

		// The second page points at gone.png, which the test expects the backend not to have.
		// Because cleanCache makes undecodable data give null, that page shows the GRAY
		// placeholder, and turning back still shows p1.
		String json = new JSONObject().put("bid", 11).put("cid", 1101)
				.put("files", new JSONArray().put(url + "/img/p1.png").put(url + "/img/gone.png")).toString();
		TouchImageActivity b = Robolectric.buildActivity(TouchImageActivity.class, new Intent().putExtra("json", json)).setup().get();
		ImageView page = (ImageView) b.findViewById(R.id.imageView);
		TextView label = (TextView) b.findViewById(R.id.picpage);
		awaitPage(page, label, "1 / 2", P1);
		stroke(page, SystemClock.uptimeMillis(), 300, 300);
		awaitPage(page, label, "2 / 2", GRAY);
		stroke(page, SystemClock.uptimeMillis(), 10, 10);
		awaitPage(page, label, "1 / 2", P1);
	}

	@Test
	public void picReaderFlingsSeeksTogglesCropsAndTurnsToLandscape() throws Exception {
		PicActivity a = Robolectric.buildActivity(PicActivity.class, episode(0)).setup().get();
		View sv = a.findViewById(R.id.scroll_view);
		// The page picture is the first child of imagell.
		ImageView page = (ImageView) ((ViewGroup) a.findViewById(R.id.imagell)).getChildAt(0);
		TextView label = (TextView) a.findViewById(R.id.picpage);
		awaitPage(page, label, "1 / 3", P1);

		// A leftward stroke (300 → 100) on the scroll view turns forward, and a rightward one (100
		// → 300) turns back.
		stroke(sv, SystemClock.uptimeMillis(), 300, 100);
		awaitPage(page, label, "2 / 3", P2);
		stroke(sv, SystemClock.uptimeMillis(), 100, 300);
		awaitPage(page, label, "1 / 3", P1);
		SeekBar seek = (SeekBar) a.findViewById(R.id.pic_seek);
		// The test invokes onStopTrackingTouch itself after setProgress, so the turn is expected
		// from that callback. Progress is zero-based, so 2 is page 3.
		seek.setProgress(2);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		awaitPage(page, label, "3 / 3", P3);

		// Taps at x 160 toggle the bottom bar: the first shows it and the second hides it.
		stroke(sv, SystemClock.uptimeMillis(), 160, 160);
		assertEquals(View.VISIBLE, a.findViewById(R.id.bottomlayer).getVisibility());
		stroke(sv, SystemClock.uptimeMillis(), 160, 160);
		assertEquals(View.GONE, a.findViewById(R.id.bottomlayer).getVisibility());

		// The cropped bitmap of page 3 must reach the share service as the same object. landbtn
		// then opens TouchImageActivity at index 2.
		assertSame(crop(a, "p3.png"), shared());
		a.findViewById(R.id.landbtn).performClick();
		assertOpened(a, TouchImageActivity.class, 2);
	}

	@Test
	public void portReaderSwipesKeysJumpsZoomsSharesCropsAndTurns() throws Exception {
		PortPicActivity a = Robolectric.buildActivity(PortPicActivity.class, episode(0)).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		// mListViews is the activity's private list of page views, indexed like the pager's items.
		List<View> pages = ReflectionHelpers.getField(a, "mListViews");
		TextView label = (TextView) a.findViewById(R.id.picpage);
		awaitPage((ImageView) pages.get(0), label, "1 / 3", P1);

		// A swipe from 300 to 20 moves the pager to page 2; volume down then moves it to page 3.
		stroke(pager, SystemClock.uptimeMillis(), 300, 20);
		awaitPage((ImageView) pages.get(1), label, "2 / 3", P2);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		awaitPage((ImageView) pages.get(2), label, "3 / 3", P3);
		// With page 3 shown, page 1's view is expected to hold no bitmap and draw nothing, while
		// the view itself stays in the list.
		assertFalse(((SelfImageView) pages.get(0)).isHasBitmap());
		assertEquals(0, shown((ImageView) pages.get(0)));
		// Volume down on the last page leaves the pager at item 2.
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(2, pager.getCurrentItem());

		// The brightness pop-up opened first must not take the page list's place.
		a.findViewById(R.id.light).performClick();
		assertTrue(ReflectionHelpers.<PopupWindow>getField(a, "lightPw").isShowing());
		a.findViewById(R.id.pagebtn).performClick();
		ListView list = pageList(a);
		assertEquals(3, list.getAdapter().getCount());
		// Picking row 0 jumps back to page 1, whose bitmap must load again after having been
		// dropped.
		list.performItemClick(null, 0, 0);
		SelfImageView first = (SelfImageView) pages.get(0);
		awaitPage(first, label, "1 / 3", P1);

		// Two taps 100 ms apart at the same spot form a double tap, which is expected to zoom page
		// 1 to its mMaxZoom.
		long t = SystemClock.uptimeMillis();
		stroke(pager, t, 160, 160);
		stroke(pager, t + 100, 160, 160);
		assertEquals(first.mMaxZoom, first.getScale(), 0.01f);
		// Starting a second later keeps the pinch from counting as a further tap.
		t += 1000;
		pager.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 60));
		// The second finger is pointer index 1, shifted into the action. The fingers start 200 px
		// apart (60 and 260) and end 100 px apart (110 and 210). That halves the span, so the
		// scale is expected to fall from mMaxZoom to mMaxZoom / 2.
		pager.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 260));
		pager.dispatchTouchEvent(event(t + 20, MotionEvent.ACTION_MOVE, 110, 210));
		pager.dispatchTouchEvent(event(t + 40, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 110, 210));
		pager.dispatchTouchEvent(event(t + 40, MotionEvent.ACTION_UP, 110));
		assertEquals(first.mMaxZoom / 2, first.getScale(), 0.01f);
		// Lets delayed main-thread work left by the gestures run before sharing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

		a.findViewById(R.id.sharebtn).performClick();
		// Share must hand over the exact bitmap page 1 displays.
		assertSame(first.mBitmapDisplayed.getBitmap(), shared());
		// crop() also checks that the crop screen gets p1.png, the page now shown.
		crop(a, "p1.png");
		a.findViewById(R.id.portbtn).performClick();
		assertOpened(a, PicActivity.class, 0);
	}

	@Test
	public void portReaderShowsFailWhenTheEpisodeCannotBeHadAndReloadAsksAgain() throws Exception {
		// Port 1 on the local host is expected to refuse the connection, so fetching the episode
		// fails and the fail view shows.
		URLUtils.BASEURL = "http://127.0.0.1:1";
		PortPicActivity a = Robolectric.buildActivity(PortPicActivity.class,
				new Intent().putExtra("id", "1101").putExtra("bookId", "11")).setup().get();
		TestSupport.await(() -> a.findViewById(R.id.fail).getVisibility() == View.VISIBLE);
		// The reload can only succeed if this call points URLUtils.BASEURL back at the backend,
		// which the test relies on.
		TestSupport.backend();
		a.findViewById(R.id.reload).performClick();
		// After reload the fail view must hide, and page 1 loads as on a first start.
		TestSupport.await(() -> a.findViewById(R.id.fail).getVisibility() == View.GONE);
		List<View> pages = ReflectionHelpers.getField(a, "mListViews");
		awaitPage((ImageView) pages.get(0), (TextView) a.findViewById(R.id.picpage), "1 / 3", P1);
	}

	@Test
	public void portReaderPutsEachLoadOnItsOwnPageAndFindsBareNamesByTheirOwnName() throws Exception {
		// Four entries: three full URLs and a bare file name with no host.
		String json = new JSONObject().put("bid", 11).put("cid", 1101).put("files", new JSONArray().put(url + "/img/p1.png")
				.put(url + "/img/p2.png").put(url + "/img/p3.png").put("p1.png")).toString();
		PortPicActivity a = Robolectric.buildActivity(PortPicActivity.class, new Intent().putExtra("json", json)).setup().get();
		List<View> pages = ReflectionHelpers.getField(a, "mListViews");
		TextView label = (TextView) a.findViewById(R.id.picpage);
		awaitPage((ImageView) pages.get(0), label, "1 / 4", P1);
		// Two pages asked for before either has arrived.
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		// Page 3 must show P3, and page 2 must still receive P2 in its own view, so neither load
		// landed on the other's page.
		awaitPage((ImageView) pages.get(2), label, "3 / 4", P3);
		TestSupport.await(() -> shown((ImageView) pages.get(1)) == P2);
		// A bare name, cached as p1.png by the first page.
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		awaitPage((ImageView) pages.get(3), label, "4 / 4", P1);
	}

	@Test
	public void readersShowFailForAnAnswerThatIsNotAnEpisodeAndHandItNotOn() throws Exception {
		// A servlet path and query appended to this base fall after the '?'. The request therefore
		// reaches /img/p1.png and gets picture bytes instead of episode JSON.
		URLUtils.BASEURL = url + "/img/p1.png?";
		for (Class<? extends Activity> reader : Arrays.asList(TouchImageActivity.class, PortPicActivity.class)) {
			// Each reader is tried twice: with an id and bookId it must fetch, and with a json
			// extra that is not JSON. Both must show fail, and portbtn must then start no other
			// reader.
			for (Intent in : new Intent[] { new Intent().putExtra("id", "1101").putExtra("bookId", "11"), new Intent().putExtra("json", "<html>") }) {
				Activity a = Robolectric.buildActivity(reader, in).setup().get();
				TestSupport.await(() -> a.findViewById(R.id.fail).getVisibility() == View.VISIBLE);
				a.findViewById(R.id.portbtn).performClick();
				assertNull(shadowOf(a).getNextStartedActivity());
			}
		}
	}

	@Test
	public void cropWaitsForThePageBitmap() throws Exception {
		// Clicked right after setup, without waiting for page 1, commentbtn must start nothing.
		PortPicActivity p = Robolectric.buildActivity(PortPicActivity.class, episode(0)).setup().get();
		p.findViewById(R.id.commentbtn).performClick();
		assertNull(shadowOf(p).getNextStartedActivityForResult());
		// An episode that failed to load has no page to crop.
		TouchImageActivity t = Robolectric.buildActivity(TouchImageActivity.class,
				new Intent().putExtra("id", "1199").putExtra("bookId", "11")).setup().get();
		TestSupport.await(() -> t.findViewById(R.id.fail).getVisibility() == View.VISIBLE);
		t.findViewById(R.id.commentbtn).performClick();
		assertNull(shadowOf(t).getNextStartedActivityForResult());

		String json = new JSONObject().put("bid", 11).put("cid", 1101)
				.put("files", new JSONArray().put(url + "/img/p1.png").put(url + "/img/gone.png")).toString();
		// Opened at index 1 on gone.png. Once the label reads "2 / 2" that page never gets a
		// bitmap, so commentbtn still starts nothing.
		PicActivity a = Robolectric.buildActivity(PicActivity.class,
				new Intent().putExtra("json", json).putExtra("currentIndex", 1)).setup().get();
		TestSupport.await(() -> "2 / 2".equals(((TextView) a.findViewById(R.id.picpage)).getText().toString()));
		a.findViewById(R.id.commentbtn).performClick();
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test
	public void picListRowsShowTheirOwnCachedPictureAlsoWhenReused() throws Exception {
		// The test expects PicActivity's list to look up bare names in /mnt/sdcard/kmh/cache/. So
		// p1 and p2 are copied there from the backend's image folder, which is relative to the
		// working directory.
		File dir = new File("/mnt/sdcard/kmh/cache/");
		dir.mkdirs();
		for (String page : new String[] { "p1.png", "p2.png" }) {
			Files.copy(new File("stubs/backend/img", page).toPath(), new File(dir, page).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		String json = new JSONObject().put("bid", 11).put("cid", 1101).put("files", new JSONArray().put("p1.png").put("p2.png")).toString();
		PicListActivity a = Robolectric.buildActivity(PicListActivity.class, new Intent().putExtra("json", json)).setup().get();
		ListView list = (ListView) a.findViewById(R.id.piclist);
		// Row 0 built fresh shows P1. Asking for row 1 with row 0's view must reuse that view and
		// replace its picture with P2.
		View row = list.getAdapter().getView(0, null, list);
		ImageView iv = (ImageView) row.findViewById(R.id.picimage);
		assertEquals(P1, shown(iv));
		assertSame(row, list.getAdapter().getView(1, row, list));
		assertEquals(P2, shown(iv));
	}

	@Test
	public void picListShowsOneRowPerPage() throws Exception {
		PicListActivity a = Robolectric.buildActivity(PicListActivity.class, episode(0)).setup().get();
		ListView list = (ListView) a.findViewById(R.id.piclist);
		assertEquals(3, list.getAdapter().getCount());
		// Items are the page URLs in episode order, and row views carry an ImageView for the
		// picture.
		assertEquals(url + "/img/p3.png", list.getAdapter().getItem(2));
		assertTrue(list.getAdapter().getView(0, null, list).findViewById(R.id.picimage) instanceof ImageView);
	}
}
