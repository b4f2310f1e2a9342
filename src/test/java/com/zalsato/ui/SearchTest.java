/*
 * Tests SearchActivity's search box, paged results and saved-word history under Robolectric,
 * against the local backend. open() points the app at the backend and builds the activity. A
 * search starts from the search image or from Enter on the box, and results() waits until the
 * result grid has a new adapter with rows, is visible, and the history view is hidden. A result
 * list of ten rows is expected to carry a footer whose click appends the next page. Back is
 * expected to go from results to the history and then close; saved words are checked through
 * DatabaseHelper.querySearch().
 */
package com.zalsato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsato.R;
import com.zalsato.TestSupport;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.utils.URLUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * TypingInput replaces the InputMethodManager shadow for every test in this class, with isActive
 * fixed to true.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.TypingInput.class)
public class SearchTest {

	/** The input method serves the search box, as it does while the user types there. */
	@Implements(InputMethodManager.class)
	public static class TypingInput extends ShadowInputMethodManager {
		@Implementation
		protected boolean isActive() {
			return true;
		}
	}

	private static SearchActivity open() {
		// The tests rely on this setting URLUtils.BASEURL to the backend before the activity is
		// built; the book test builds its expected cover URL from that value.
		TestSupport.backend();
		return Robolectric.buildActivity(SearchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
	}

	private static ListView list(SearchActivity s, int id) {
		return (ListView) s.findViewById(id);
	}

	/** Rows shown, without footers. */
	private static int rows(ListView list) {
		// Once a footer is added the adapter counts it too: ten results plus a footer give 11, so
		// 10 is returned.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static View footer(ListView list) {
		// The footer is the last adapter position whenever the list has one.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private static TextView box(SearchActivity s) {
		return (TextView) s.findViewById(R.id.searchtext);
	}

	private static void click(SearchActivity s, String word) {
		box(s).setText(word);
		s.findViewById(R.id.search).performClick();
	}

	private static void enter(SearchActivity s, String word) {
		box(s).setText(word);
		// Enter is sent to the box itself, so the box's own key handling must start the search.
		box(s).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** Runs a search (all of these find something) and waits until its results replace the history. */
	private static int results(SearchActivity s, Runnable search) throws Exception {
		final ListView grid = list(s, R.id.gridview);
		// The adapter seen before the search is kept so the wait does not end on the old results;
		// each search is expected to install a new adapter.
		final ListAdapter before = grid.getAdapter();
		search.run();
		TestSupport.await(() -> grid.getAdapter() != before && rows(grid) > 0 && grid.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, s.findViewById(R.id.searchview).getVisibility());
		return rows(grid);
	}

	private static void more(SearchActivity s, int expected) throws Exception {
		final ListView grid = list(s, R.id.gridview);
		footer(grid).performClick();
		// Waits for the exact total: for example, 10 rows of page one plus 3 of page two give 13.
		TestSupport.await(() -> rows(grid) == expected);
	}

	@Test
	public void theSearchImageOrEnterListsPageOneAndTheWordJoinsTheHistoryOnce() throws Exception {
		SearchActivity s = open();
		// 少年 finds 3 books and 之 a full page of 10. Searching 之 twice, by Enter and then by the
		// image, must save it once. The history lists the newest word first.
		assertEquals(3, results(s, () -> click(s, "少年")));
		assertEquals(10, results(s, () -> enter(s, "之")));
		assertEquals(10, results(s, () -> click(s, "之")));
		assertEquals(Arrays.asList("之", "少年"), new DatabaseHelper(s).querySearch());
		ListView history = list(s, R.id.searchlist);
		assertEquals(2, rows(history));
		assertEquals("之", history.getAdapter().getItem(0));
	}

	@Test
	public void tenResultsOfferMoreWhichAppendsPageTwoAndAResultOpensItsBook() throws Exception {
		SearchActivity s = open();
		assertEquals(3, results(s, () -> click(s, "少年")));
		// Fewer than ten results give no footer, while a full page of ten gets one.
		assertEquals(0, list(s, R.id.gridview).getFooterViewsCount());
		assertEquals(10, results(s, () -> click(s, "之")));
		assertEquals(1, list(s, R.id.gridview).getFooterViewsCount());
		more(s, 13);

		// Position 12 is the last of the 13 rows. The opened book gets the list-style id "/21/",
		// its name and a cover URL built on URLUtils.BASEURL.
		list(s, R.id.gridview).performItemClick(null, 12, 0);
		Intent book = shadowOf(s).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), book.getComponent().getClassName());
		assertEquals("/21/", book.getStringExtra("id"));
		assertEquals("拳霸之路", book.getStringExtra("name"));
		assertEquals(URLUtils.BASEURL + "/img/c1.png", book.getStringExtra("image"));
	}

	@Test
	public void anEnteredWordPagesAndAFailedPageIsAskedForAgain() throws Exception {
		SearchActivity s = open();
		assertEquals(10, results(s, () -> enter(s, "之")));
		String url = URLUtils.BASEURL;
		// The page-two request under this path is expected to fail. The test waits for a newer
		// dialog to appear and then be dismissed.
		URLUtils.BASEURL = url + "/gone";
		Dialog before = ShadowDialog.getLatestDialog();
		footer(list(s, R.id.gridview)).performClick();
		TestSupport.await(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
		// After the base URL is restored, the footer still loads page two, so a failed page must
		// not count as loaded.
		URLUtils.BASEURL = url;
		more(s, 13);
	}

	@Test
	public void everyNewSearchAfterPagingAsksForPageOneAgain() throws Exception {
		SearchActivity s = open();
		// After paging to 13 rows, each way of searching must restart at page one: the image,
		// Enter and, after Back, a history tap.
		assertEquals(10, results(s, () -> click(s, "之")));
		more(s, 13);
		assertEquals(10, results(s, () -> enter(s, "之")));
		more(s, 13);
		assertEquals(10, results(s, () -> click(s, "之")));
		more(s, 13);
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(10, results(s, () -> list(s, R.id.searchlist).performItemClick(null, 0, 0)));
	}

	@Test
	public void theHistoryListsSavedWordsATapSearchesOneAndCleanEmptiesIt() throws Exception {
		TestSupport.backend();
		// The word is saved before the activity is built, so the history it shows at start already
		// holds it.
		new DatabaseHelper(RuntimeEnvironment.getApplication()).addSearch("少年");
		SearchActivity s = open();
		ListView history = list(s, R.id.searchlist);
		assertEquals(1, rows(history));
		assertEquals("少年", history.getAdapter().getItem(0));
		// The history's footer is visible while words are saved. Tapping a word searches it and
		// puts it back into the box.
		assertEquals(View.VISIBLE, footer(history).getVisibility());
		assertEquals(3, results(s, () -> history.performItemClick(null, 0, 0)));
		assertEquals("少年", box(s).getText().toString());

		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// After Back, the history footer clears the saved words. The list and the database must be
		// empty and the footer hidden, also in a newly opened activity.
		footer(history).performClick();
		assertEquals(0, rows(history));
		assertTrue(new DatabaseHelper(s).querySearch().isEmpty());
		assertEquals(View.GONE, footer(history).getVisibility());
		assertEquals(View.GONE, footer(list(open(), R.id.searchlist)).getVisibility());
	}

	@Test
	public void backFromResultsShowsTheHistoryEmptyAndBackOrTheBackButtonCloses() throws Exception {
		SearchActivity s = open();
		assertEquals(3, results(s, () -> click(s, "少年")));
		// The first Back swaps the results for the history and empties the box; only the second
		// Back finishes the activity.
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, s.findViewById(R.id.searchview).getVisibility());
		assertEquals(View.GONE, list(s, R.id.gridview).getVisibility());
		assertEquals("", box(s).getText().toString());
		assertEquals(View.VISIBLE, footer(list(s, R.id.searchlist)).getVisibility());
		assertFalse(s.isFinishing());
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(s.isFinishing());

		SearchActivity other = open();
		other.findViewById(R.id.backpic).performClick();
		assertTrue(other.isFinishing());
	}
}
