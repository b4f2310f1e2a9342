/*
 * Tests the rows of the settings tab under Robolectric. settings() builds MainActivity and checks
 * the fourth radio button to switch tabs. It then builds SettingActivity from the Intent behind
 * the current tab, so the screen starts as the tab host would start it. tap() checks a row's label
 * before clicking it and returns the Intent of any screen started, or null. Rows sit in three
 * lists (settinglist, settinglist2 and settinglist3), addressed by list id and position.
 */
package com.zalsato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.umeng.fb.FeedbackAgent;
import com.zalsato.R;
import com.zalsato.TestSupport;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.service.MainService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	/** The settings tab as MainActivity opens it. */
	private static SettingActivity settings() {
		TestSupport.backend();
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("json", (String) null)).setup().get();
		((RadioButton) main.findViewById(R.id.radio_button4)).setChecked(true);
		Intent tab = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		return Robolectric.buildActivity(SettingActivity.class, tab).setup().get();
	}

	/** Taps the row named name of a settings list; returns the screen it starts, if any. */
	private static Intent tap(SettingActivity settings, int listId, int position, String name) {
		ListView list = (ListView) settings.findViewById(listId);
		// The label is read from the adapter's own row view, so a row that moved fails the
		// assertion.
		TextView row = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvitemname);
		assertEquals(name, row.getText().toString());
		// The row view and its position serve as the view and the id of the click.
		list.performItemClick(row, position, position);
		return shadowOf(settings).getNextStartedActivity();
	}

	@Test
	public void downloadManagementOpensTheDownloadedBooks() {
		Intent next = tap(settings(), R.id.settinglist, 0, "下载管理");
		assertEquals(DownLoadBookActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void clearingCacheDeletesCachedFilesButKeepsStoredEpisodesAndIgnoresTapsWhileRunning()
			throws Exception {
		SettingActivity settings = settings();
		// The low 28 bits of nanoTime give a non-negative cid that is unlikely to repeat between
		// runs, keeping these files apart from earlier ones.
		int cid = (int) (System.nanoTime() & 0xfffffff), bid = 9;
		// A stored episode with this bid and cid. Its cache folder is named cid followed by bid,
		// so cid 1234 gives 12349cache.
		new DatabaseHelper(settings).addEpisode("/9/", "1", "901",
				"{\"bid\":" + bid + ",\"cid\":" + cid + ",\"files\":[]}");
		File stored = new File("/mnt/sdcard/kmh/" + cid + bid + "cache/1.png");
		File cached = new File("/mnt/sdcard/kmh/t" + cid + "cache/1.png");
		File loose = new File("/mnt/sdcard/kmh/t" + cid + ".png");
		for (File f : new File[] { stored, cached, loose }) {
			f.getParentFile().mkdirs();
			assertTrue(f.createNewFile());
		}

		// While isCleaning is set, the tap must be ignored: no toast is shown and the cached file
		// stays.
		MainService.isCleaning = true;
		tap(settings, R.id.settinglist, 1, "清空缓存");
		assertNull(ShadowToast.getLatestToast());
		MainService.isCleaning = false;
		assertTrue(cached.exists());

		// A real run shows 正在清理 and clears isCleaning when done. The stored episode's page must
		// survive, while the file in the t-prefixed folder and the loose file must be gone.
		tap(settings, R.id.settinglist, 1, "清空缓存");
		assertEquals("正在清理", ShadowToast.getTextOfLatestToast());
		TestSupport.await(() -> !MainService.isCleaning);
		assertTrue(stored.exists());
		assertFalse(cached.exists());
		assertFalse(loose.exists());
		stored.delete();
		stored.getParentFile().delete();
	}

	@Test
	public void feedbackOpensTheUmengFeedback() {
		int before = FeedbackAgent.started;
		// Feedback starts no activity through the settings screen; instead, FeedbackAgent.started
		// counts one more start.
		assertNull(tap(settings(), R.id.settinglist2, 0, "意见反馈"));
		assertEquals(before + 1, FeedbackAgent.started);
	}

	@Test
	public void disclaimerOpensAndGoesBack() {
		Intent next = tap(settings(), R.id.settinglist3, 0, "免责声明");
		assertEquals(NoResActivity.class.getName(), next.getComponent().getClassName());
		NoResActivity page = Robolectric.buildActivity(NoResActivity.class, next).setup().get();
		page.findViewById(R.id.backpic).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void aboutShowsNameAndVersionAndGoesBack() {
		Intent next = tap(settings(), R.id.settinglist3, 1, "关于");
		AboutActivity page = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
		// The name and the version are joined by a space.
		assertEquals("漫画大全 1.0", ((TextView) page.findViewById(R.id.content)).getText().toString());
		page.findViewById(R.id.backpic).performClick();
		assertTrue(page.isFinishing());
	}
}
