package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.operations.Bravazo;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import standin.DropboxStandIn;

/**
 * J6, J17, J31 from the launcher: the account's folders as albums (order, sort, layout, text
 * filter), search, hiding albums; then pull-to-refresh, the empty account, the album cache file
 * on the next start, and Dropbox out of reach.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumsScreenTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;

	@Before
	public void setUp() throws Exception
	{
		Browse.mountStorage();
		standIn = StandInAccount.start(StandInAccount.photos(folder.getRoot()));
		// Dates beach1.jpg back by 86,400,000 ms (one day); the search test expects beach2.jpg to
		// be listed before it.
		new File(folder.getRoot(), "Beach/beach1.jpg").setLastModified(System.currentTimeMillis() - 86400000L);
		StandInAccount.signIn(app);
	}

	@After
	public void tearDown()
	{
		StandInAccount.stop(standIn);
	}

	@Test
	public void albumsSortByNameShowAsAListAndFilterByText() throws Exception
	{
		SelectAlbumActivity main = Browse.launch(app);
		// The default order is not by name; after sort_name, the list below is alphabetical.
		assertEquals(Arrays.asList("Snow", "Garden", "Beach"), Browse.titles(main.getListView()));

		main.findViewById(R.id.sort_button).performClick();
		BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
		sheet.findViewById(R.id.sort_name).performClick();
		// The sheet's choice re-sorts later, so the test polls until "Beach" comes first.
		Browse.waitUntil(() -> Browse.titles(main.getListView()).get(0).equals("Beach"));
		assertEquals(Arrays.asList("Beach", "Garden", "Snow"), Browse.titles(main.getListView()));
		assertEquals(app.getString(R.string.name), ((TextView) main.findViewById(R.id.sort_title)).getText().toString());

		main.findViewById(R.id.layout_button).performClick();
		// Runs the main looper's pending work so the layout switch is applied before the column
		// count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((GridView) main.getListView()).getNumColumns());

		((TextView) main.findViewById(R.id.searchField)).setText("ar");
		// "ar" occurs only in "Garden", so "Snow" and "Beach" drop out.
		assertEquals(Arrays.asList("Garden"), Browse.titles(main.getListView()));
	}

	@Test
	public void searchFindsPhotosByNameAndNoMatchSaysSo() throws Exception
	{
		SelectAlbumActivity main = Browse.launch(app);
		shadowOf(main).clickMenuItem(R.id.search);
		assertEquals(View.VISIBLE, main.findViewById(R.id.search_layout).getVisibility());
		EditText field = main.findViewById(R.id.searchField);
		field.setText("beach");
		// Typing filters the albums shown; the keyboard's search key searches the account.
		assertEquals(Arrays.asList("Beach"), Browse.titles(main.getListView()));
		// The search key opens a results screen, unlike typing; matches include both photos and
		// the "Beach" folder itself.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ThumbnailActivity found = Browse.thumbnails(shadowOf(main).getNextStartedActivity());
		assertEquals(Arrays.asList("beach2.jpg", "beach1.jpg", "Beach"), Browse.titles(found.getGridView()));

		shadowOf(main).clickMenuItem(R.id.search);
		field.setText("zebra");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ThumbnailActivity none = Browse.thumbnails(shadowOf(main).getNextStartedActivity());
		// With no match, the results screen shows a search_empty dialog, and its positive button
		// finishes that screen.
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.search_empty), dialog.getContentView().getText().toString());
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		assertTrue(none.isFinishing());
	}

	@Test
	public void anAlbumHiddenFromItsScreenLeavesTheListUntilHiddenOnesAreShown() throws Exception
	{
		SelectAlbumActivity main = Browse.launch(app);
		ThumbnailActivity garden = Browse.openAlbum(main, "Garden");
		shadowOf(garden).clickMenuItem(R.id.overflow);
		((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.action_hideshow).performClick();
		garden.finish();
		// Hands garden's result code to main as Android would when garden ends, so main reloads
		// without the hidden album.
		shadowOf(main).receiveResult(garden.getIntent(), shadowOf(garden).getResultCode(), null);
		Browse.waitUntil(() -> Browse.titles(main.getListView()).size() == 2);
		assertEquals(Arrays.asList("Snow", "Beach"), Browse.titles(main.getListView()));

		// The overflow's "show hidden" brings it back, and unhiding it from its screen keeps it.
		shadowOf(main).clickMenuItem(R.id.overflow);
		((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.action_showhidden).performClick();
		Browse.waitUntil(() -> Browse.titles(main.getListView()).size() == 3);
		garden = Browse.openAlbum(main, "Garden");
		shadowOf(garden).clickMenuItem(R.id.overflow);
		((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.action_hideshow).performClick();
		garden.finish();
		// A fresh main screen shows that the unhide was stored, not just held by the old screen.
		SelectAlbumActivity again = Browse.launch(app);
		assertEquals(Arrays.asList("Snow", "Garden", "Beach"), Browse.titles(again.getListView()));
	}

	@Test
	public void pullingDownListsAFolderAddedSince() throws Exception
	{
		SelectAlbumActivity main = Browse.launch(app);
		new File(folder.getRoot(), "Autumn").mkdirs();
		SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefresh);
		// Drags from y 50 to y 650 in ten 60-px steps over 300 ms, far enough for the layout to
		// start refreshing.
		long t = SystemClock.uptimeMillis();
		touch(swipe, t, MotionEvent.ACTION_DOWN, 100, 50);
		for (int i = 1; i <= 10; i++)
			touch(swipe, t + 20 * i, MotionEvent.ACTION_MOVE, 100, 50 + 60 * i);
		touch(swipe, t + 300, MotionEvent.ACTION_UP, 100, 650);
		assertTrue(swipe.isRefreshing());
		// The spinner then slides into place; Robolectric draws no frames, so its slide-in
		// animation is ended here as the next frame would end it.
		Method end = View.class.getDeclaredMethod("onAnimationEnd");
		// onAnimationEnd is protected on View, so reflection must open it.
		end.setAccessible(true);
		for (int i = 0; i < swipe.getChildCount(); i++)
			if (swipe.getChildAt(i).getAnimation() != null)
				end.invoke(swipe.getChildAt(i));
		Browse.waitUntil(() -> Browse.titles(main.getListView()).contains("Autumn"));
		// The new folder appears last, after the three first listed.
		assertEquals(Arrays.asList("Snow", "Garden", "Beach", "Autumn"), Browse.titles(main.getListView()));
	}

	@Test
	public void anEmptyAccountSaysSo() throws Exception
	{
		// Photos are deleted before their folders because File.delete does not remove a folder
		// that still has files.
		for (File album : folder.getRoot().listFiles())
			for (File photo : album.listFiles())
				photo.delete();
		for (File album : folder.getRoot().listFiles())
			album.delete();
		// Built straight from the launcher intent; the test waits on the emptyfolder view becoming
		// visible.
		SelectAlbumActivity main = Robolectric.buildActivity(SelectAlbumActivity.class, StandInAccount.launcher(app)).setup().get();
		TextView empty = main.findViewById(R.id.emptyfolder);
		Browse.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(com.bravazo.sharedlibrary.R.string.error_empty_account), empty.getText().toString());
	}

	@Test
	public void theNextStartListsTheAlbumsFromTheCacheFile() throws Exception
	{
		Browse.launch(app);
		// The app starts again later, with Dropbox out of reach.
		standIn.stop();
		standIn = null;
		Bravazo.INSTANCE = null;
		SelectAlbumActivity main = Browse.launch(app);
		assertEquals(Arrays.asList("Snow", "Garden", "Beach"), Browse.titles(main.getListView()));
	}

	@Test
	public void aFirstStartWithDropboxOutOfReachSaysSo() throws Exception
	{
		standIn.stop();
		standIn = null;
		SelectAlbumActivity main = Robolectric.buildActivity(SelectAlbumActivity.class, StandInAccount.launcher(app)).setup().get();
		// The error dialog arrives after the failed load, so the test polls until a MaterialDialog
		// is showing.
		Browse.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.dialog_error), dialog.getTitleView().getText().toString());
		assertTrue(dialog.getContentView().getText().toString().startsWith(app.getString(R.string.error_json)));
		// No adapter is ever set, because no album list was loaded.
		assertNull(main.getListAdapter());
	}

	private static void touch(View view, long time, int action, float x, float y)
	{
		// Down time and event time are both time; recycle returns the event to MotionEvent's pool
		// after dispatch.
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
