/*
 * Tests KindActivity's category grid and BookListActivity's paged book list. rbmh() taps the first
 * kind and returns the intent it would start, so the list tests begin from the same extras the
 * grid sends. The list tests check the first page plus footer, a footer tap loading the next page,
 * opening a row, back, and the fail panel with reload. They also check that a failed next page is
 * asked for again by the next footer tap. Loads are asynchronous and are awaited by polling.
 * Failures come either from a dead port in URLUtils.BASEURL or from a bad path written into the
 * activity's private URL field.
 */
package com.zalsato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsato.R;
import com.zalsato.TestSupport;
import com.zalsato.utils.URLUtils;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KindTest {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The book list KindActivity opens for its first kind, 日本漫画 (rbmh, 12 books). */
	private static Intent rbmh() {
		KindActivity kinds = Robolectric.buildActivity(KindActivity.class).setup().get();
		GridView grid = (GridView) kinds.findViewById(R.id.gridview);
		// The click is only recorded by the activity shadow; the intent is returned rather than
		// launched.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		return shadowOf(kinds).getNextStartedActivity();
	}

	@Test
	public void kindsShowAsAGridAndAKindOpensItsBookList() {
		KindActivity kinds = Robolectric.buildActivity(KindActivity.class).setup().get();
		GridView grid = (GridView) kinds.findViewById(R.id.gridview);
		assertEquals(Integer.parseInt(kinds.getString(R.string.kindnum)), grid.getNumColumns());
		assertEquals(10, grid.getAdapter().getCount());
		View cell = grid.getChildAt(4);
		assertEquals("少年热血", text(cell, R.id.kindlisttext));
		// getCreatedFromResId shows that the cell image was set from the snrx drawable resource.
		assertEquals(R.drawable.snrx, shadowOf(((ImageView) cell.findViewById(R.id.kindlistimage))
				.getDrawable()).getCreatedFromResId());
		// Cell 4 must send its kind code as "type" and its label as "name".
		grid.performItemClick(cell, 4, 4);
		Intent list = shadowOf(kinds).getNextStartedActivity();
		assertEquals(BookListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("snrx", list.getStringExtra("type"));
		assertEquals("少年热血", list.getStringExtra("name"));
	}

	@Test
	public void theBookListPagesOnTheFooterAndRowsOpenTheirBooks() throws Exception {
		TestSupport.backend();
		BookListActivity books = Robolectric.buildActivity(BookListActivity.class, rbmh()).setup().get();
		final ListView list = (ListView) books.findViewById(R.id.booklist);
		TestSupport.await(() -> list.getAdapter() != null && list.getChildCount() > 0);
		assertEquals("日本漫画", text(books.findViewById(R.id.title), R.id.title));
		assertEquals(11, list.getAdapter().getCount()); // 10 books and the footer
		assertEquals("星海之冠", text(list.getChildAt(0), R.id.bookname));
		final ImageView cover = (ImageView) list.getChildAt(1).findViewById(R.id.booklistimage);
		// Only RGB is compared, and the wait ends once row 1's downloaded cover has replaced
		// whatever it showed first.
		TestSupport.await(() -> cover.getDrawable() instanceof BitmapDrawable
				&& (((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(0, 0) & 0xFFFFFF) == 0x5cb85c);

		// Position 10 is the footer after ten books; building its view through the adapter and
		// clicking it starts the next-page load.
		list.getAdapter().getView(10, null, list).performClick();
		// Page two adds two books, so the count goes from 11 to 13 with the footer still last, and
		// position 11 is the first book of page two.
		TestSupport.await(() -> list.getAdapter().getCount() == 13);
		View row = list.getAdapter().getView(11, null, list);
		assertEquals("时光之钥", text(row, R.id.bookname));
		list.performItemClick(row, 11, 11);
		Intent detail = shadowOf(books).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("/12/", detail.getStringExtra("id"));
		assertEquals("时光之钥", detail.getStringExtra("name"));
		assertEquals(URLUtils.BASEURL + "/img/c4.png", detail.getStringExtra("image"));

		// Tapping backpic must finish the screen.
		books.findViewById(R.id.backpic).performClick();
		assertTrue(books.isFinishing());
	}

	@Test
	public void aFailedLoadShowsTheFailPanelWhoseReloadLoadsAgain() throws Exception {
		String url = TestSupport.backend();
		// The same dead-port trick as in the home test makes the first list request fail.
		try (ServerSocket closed = new ServerSocket(0)) {
			URLUtils.BASEURL = "http://127.0.0.1:" + closed.getLocalPort();
		}
		BookListActivity books = Robolectric.buildActivity(BookListActivity.class, rbmh()).setup().get();
		final View list = books.findViewById(R.id.booklist), fail = books.findViewById(R.id.fail);
		TestSupport.await(() -> fail.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getVisibility());

		URLUtils.BASEURL = url;
		books.findViewById(R.id.reload).performClick();
		books.findViewById(R.id.reload).performClick(); // tapped twice, both succeed
		TestSupport.await(() -> list.getVisibility() == View.VISIBLE);
		// The sleep and idle let the response to the second tap reach the main looper too, so the
		// asserts show that two taps still give one footer and eleven entries.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, fail.getVisibility());
		assertEquals(1, ((ListView) list).getFooterViewsCount());
		assertEquals(11, ((ListView) list).getAdapter().getCount());
	}

	@Test
	public void aFailedNextPageIsAskedForAgainByTheNextTap() throws Exception {
		String url = TestSupport.backend();
		BookListActivity books = Robolectric.buildActivity(BookListActivity.class, rbmh()).setup().get();
		final ListView list = (ListView) books.findViewById(R.id.booklist);
		TestSupport.await(() -> list.getAdapter() != null);
		ReflectionHelpers.setField(books, "URL", url + "/gone/MhzjKindServlet.shtml"); // the server is unreachable
		// The dialog that already exists is kept so the wait can tell it apart from the one the
		// tap opens; the failed request is over once that new dialog is no longer showing.
		Dialog before = ShadowDialog.getLatestDialog();
		list.getAdapter().getView(10, null, list).performClick();
		TestSupport.await(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
		// The failed page added nothing, so the list still holds ten books plus the footer.
		assertEquals(11, list.getAdapter().getCount());

		// With the working servlet path back in the field, the same footer tap must now bring page
		// two.
		ReflectionHelpers.setField(books, "URL", url + "/MhzjKindServlet.shtml");
		list.getAdapter().getView(10, null, list).performClick();
		TestSupport.await(() -> list.getAdapter().getCount() == 13);
		assertEquals("时光之钥", text(list.getAdapter().getView(11, null, list), R.id.bookname));
	}
}
