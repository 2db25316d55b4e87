package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.adapters.ListItemAdapter;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.DropboxStandIn;

/**
 * J9, J32, J18 from the main screen: an album's thumbnails and sub-folders, multi-select, the
 * rating given in the gallery and the rating filter; then sort, layout, the empty folder, the
 * album's own search bar and a folder Dropbox can't list.
 */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailsScreenTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;

	@Before
	public void setUp() throws Exception
	{
		Browse.mountStorage();
		File root = StandInAccount.photos(folder.getRoot());
		// Beach: beach1.jpg (older, larger), beach2.jpg, and the sub-folder Sunset with one photo.
		File beach = new File(root, "Beach");
		new File(beach, "Sunset").mkdirs();
		// The copy is made before beach1.jpg is padded below, so sun.jpg keeps the unpadded file.
		Files.copy(new File(beach, "beach1.jpg").toPath(), new File(beach, "Sunset/sun.jpg").toPath());
		// 40000 zero bytes appended leave the image data first and make beach1.jpg the larger file
		// for the size sort.
		Files.write(new File(beach, "beach1.jpg").toPath(), new byte[40000], StandardOpenOption.APPEND);
		// 86400000 ms is one day back, making beach1.jpg the older photo, so newest-first puts
		// beach2.jpg ahead of it.
		new File(beach, "beach1.jpg").setLastModified(System.currentTimeMillis() - 86400000L);
		standIn = StandInAccount.start(root);
		StandInAccount.signIn(app);
	}

	@After
	public void tearDown()
	{
		StandInAccount.stop(standIn);
	}

	@Test
	public void anAlbumShowsItsThumbnailsAndItsSubFolderOpensInTurn() throws Exception
	{
		ThumbnailActivity beach = Browse.openAlbum(Browse.launch(app), "Beach");
		GridView grid = beach.getGridView();
		assertEquals("Beach", ((Toolbar) beach.findViewById(R.id.actionbar)).getTitle().toString());
		// Newest first, the sub-folder after the photos.
		assertEquals(Arrays.asList("beach2.jpg", "beach1.jpg", "Sunset"), Browse.titles(grid));
		// waitUntil returns without failing after its time limit, hence the assertion repeating
		// the same check.
		Browse.waitUntil(() -> shown(grid, 0) && shown(grid, 1));
		assertTrue(shown(grid, 0) && shown(grid, 1));

		// Tapping the Sunset cell starts another thumbnails screen, which Browse.thumbnails builds
		// from the started intent.
		ThumbnailActivity sunset = Browse.thumbnails(Browse.tap(beach, grid, "Sunset"));
		assertEquals(Arrays.asList("sun.jpg"), Browse.titles(sunset.getGridView()));
		assertEquals("Sunset", ((Toolbar) sunset.findViewById(R.id.actionbar)).getTitle().toString());
	}

	@Test
	public void aLongPressStartsMultiSelectAndSelectAllSelectsEveryItem() throws Exception
	{
		ThumbnailActivity beach = Browse.openAlbum(Browse.launch(app), "Beach");
		GridView grid = beach.getGridView();
		// Three cells: the two photos and the Sunset folder.
		Browse.waitUntil(() -> grid.getChildCount() == 3);
		// Child 1 is beach1.jpg in newest-first order; only its checkmark turns visible.
		grid.getChildAt(1).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The contextual bar is not reached by id; it is the first ActionBarContextView met
		// walking the window's views.
		ActionBarContextView bar = find(beach.getWindow().getDecorView(), ActionBarContextView.class);
		assertEquals("1 selected", bar.getTitle().toString());
		assertEquals(View.VISIBLE, checkmark(grid, 1).getVisibility());
		assertEquals(View.GONE, checkmark(grid, 0).getVisibility());

		// The action item is matched by its menu id; afterwards the selection counts all three
		// cells, the sub-folder included.
		for (ActionMenuItemView item : findAll(bar, ActionMenuItemView.class))
			if (item.getItemData().getItemId() == R.id.selectAll)
				item.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3 selected", bar.getTitle().toString());
		assertEquals(3, beach.getSelection().size());
	}

	@Test
	public void aRatingGivenInTheGalleryLeavesThatPhotoUnderTheRatingFilter() throws Exception
	{
		SelectAlbumActivity main = Browse.launch(app);
		Intent opened = Browse.tap(main, main.getListView(), "Beach");
		// The controller is kept so the screen can be stopped while the gallery covers it and
		// brought back afterwards.
		ActivityController<ThumbnailActivity> screen = Robolectric.buildActivity(ThumbnailActivity.class, opened).setup();
		ThumbnailActivity beach = screen.get();
		Browse.waitUntil(() -> beach.getGridView().getAdapter() != null);

		// In the gallery on beach1.jpg, a tap shows the stars; the fourth star is touched.
		Intent photo = Browse.tap(beach, beach.getGridView(), "beach1.jpg");
		screen.pause().stop();
		GalleryActivity gallery = GalleryScreenTest.gallery(photo);
		GalleryScreenTest.tap(gallery.getGallery());
		RatingBar stars = gallery.findViewById(R.id.ratingbar);
		assertEquals(View.VISIBLE, stars.getVisibility());
		// A touch near the bar's right end at half its height gives the rating 4 asserted next.
		GalleryScreenTest.touch(stars, stars.getWidth() * 0.95f, stars.getHeight() / 2f);
		assertEquals(4f, stars.getRating(), 0f);
		gallery.finish();
		// restart, start and resume replay a return from the gallery, so the screen picks up the
		// new rating.
		screen.restart().start().resume();

		beach.findViewById(R.id.ratingFilter).performClick();
		MaterialDialog filter = (MaterialDialog) ShadowDialog.getLatestDialog();
		ListView ratings = (ListView) filter.findViewById(R.id.filter);
		// Row 1 of the filter list leaves one photo, beach1.jpg, the only rated one.
		shadowOf(ratings).performItemClick(1);
		Browse.waitUntil(() -> beach.getGridView().getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("beach1.jpg"), Browse.titles(beach.getGridView()));
	}

	@Test
	public void thePlayKeyWhileAFolderIsStillLoadingIsIgnored() throws Exception
	{
		// Play comes as Sunset opens, before its listing (fetched only once it is opened) has come.
		ThumbnailActivity beach = Browse.openAlbum(Browse.launch(app), "Beach");
		// Only create runs, so the grid view does not exist yet, as the null check below shows.
		ActivityController<ThumbnailActivity> screen = Robolectric.buildActivity(ThumbnailActivity.class, Browse.tap(beach, beach.getGridView(), "Sunset")).create();
		ThumbnailActivity sunset = screen.get();
		assertNull(sunset.getGridView());
		sunset.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
		sunset.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
		// The rest of the lifecycle runs only after the play key, so the listing arrives after it.
		screen.start().postCreate(null).resume().visible();
		Browse.waitUntil(() -> sunset.getGridView() != null && sunset.getGridView().getAdapter() != null);
		assertEquals(Arrays.asList("sun.jpg"), Browse.titles(sunset.getGridView()));
		// The screen still open with its listing proves the early play key was dropped rather than
		// acted on.
		assertFalse(sunset.isFinishing());
	}

	@Test
	public void thumbnailsSortByNameAndSizeAndShowAsAList() throws Exception
	{
		ThumbnailActivity beach = Browse.openAlbum(Browse.launch(app), "Beach");
		GridView grid = beach.getGridView();
		sortBy(beach, R.id.sort_filename);
		// By name Sunset comes first, then beach1.jpg, then beach2.jpg.
		assertEquals(Arrays.asList("Sunset", "beach1.jpg", "beach2.jpg"), Browse.titles(grid));
		// The same sort again turns the whole list round.
		sortBy(beach, R.id.sort_filename);
		assertEquals(Arrays.asList("beach2.jpg", "beach1.jpg", "Sunset"), Browse.titles(grid));
		sortBy(beach, R.id.sort_filesize);
		// By size beach1.jpg, 40000 bytes larger than its drawn image, comes before beach2.jpg,
		// with Sunset first.
		assertEquals(Arrays.asList("Sunset", "beach1.jpg", "beach2.jpg"), Browse.titles(grid));

		beach.findViewById(R.id.layout_button).performClick();
		// The layout button swaps the adapter to ListItemAdapter with the sort order kept.
		Browse.waitUntil(() -> grid.getAdapter() instanceof ListItemAdapter);
		assertEquals(Arrays.asList("Sunset", "beach1.jpg", "beach2.jpg"), Browse.titles(grid));
		// The column count is read only after the main looper has applied the new layout.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, grid.getNumColumns());
	}

	@Test
	public void anEmptyFolderSaysSo() throws Exception
	{
		new File(folder.getRoot(), "Autumn").mkdirs();
		ThumbnailActivity autumn = Browse.openAlbum(Browse.launch(app), "Autumn");
		TextView empty = autumn.findViewById(R.id.emptyfolder);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("This folder is empty.", empty.getText().toString());
	}

	@Test
	public void aRatingNoPhotoHasSaysSoAndOffersTheFilterAgain() throws Exception
	{
		ThumbnailActivity beach = Browse.openAlbum(Browse.launch(app), "Beach");
		beach.findViewById(R.id.ratingFilter).performClick();
		// Row 4 of the filter list picks a rating no photo has.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.filter)).performItemClick(4);
		Browse.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.error_norating), ShadowToast.getTextOfLatestToast());
		// The refused filter is left at 0, its dialog stays open, and all three cells remain.
		assertEquals(0, beach.getRatingFilter());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, beach.getGridView().getAdapter().getCount());
	}

	@Test
	public void theSearchBarOfAnAlbumLooksOnlyInsideIt() throws Exception
	{
		ThumbnailActivity beach = Browse.openAlbum(Browse.launch(app), "Beach");
		shadowOf(beach).clickMenuItem(R.id.search);
		EditText field = beach.findViewById(R.id.searchField);
		// "1" matches beach1.jpg but neither beach2.jpg, sun.jpg nor Sunset.
		field.setText("1");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search result opens as a new thumbnails screen, built here from the intent it
		// started.
		ThumbnailActivity found = Browse.thumbnails(shadowOf(beach).getNextStartedActivity());
		assertEquals(Arrays.asList("beach1.jpg"), Browse.titles(found.getGridView()));
	}

	@Test
	public void aFolderDropboxCannotListSaysSoAndClosesOnOK() throws Exception
	{
		// An album's listing is kept once its cover has loaded; a sub-folder's, only once opened.
		SelectAlbumActivity main = Browse.launch(app);
		Browse.waitUntil(() -> GalleryScreenTest.cover(main, Browse.position(main.getListView(), "Beach")) != null);
		standIn.stop();
		// Nulling the field makes tearDown skip stopping it a second time while still resetting
		// the host.
		standIn = null;
		ThumbnailActivity beach = Browse.openAlbum(main, "Beach");
		ThumbnailActivity sunset = Robolectric.buildActivity(ThumbnailActivity.class, Browse.tap(beach, beach.getGridView(), "Sunset")).setup().get();
		Browse.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.getContentView().getText().toString().startsWith(app.getString(R.string.error_json)));
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		// OK on the error dialog ends the folder's screen.
		assertTrue(sunset.isFinishing());
	}

	/** The cell at position shows its thumbnail. */
	static boolean shown(GridView grid, int position)
	{
		// Grid children are numbered from the first visible position, so the adapter position is
		// converted; an off-screen cell gives null.
		View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
		// Each cell's tag is its ImageView, which is visible and holds a BitmapDrawable once the
		// thumbnail has loaded.
		ImageView image = cell == null ? null : (ImageView) cell.getTag();
		return image != null && image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable;
	}

	private static View checkmark(GridView grid, int child)
	{
		// Cell tag to ImageView, whose own tag is the ViewHolder holding the checkmark view.
		return ((ViewHolder) ((ImageView) grid.getChildAt(child).getTag()).getTag()).m_checkBox;
	}

	private static void sortBy(ThumbnailActivity screen, int row) throws InterruptedException
	{
		screen.findViewById(R.id.sort_button).performClick();
		BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
		// The item at position 1 is compared by reference, so the wait ends once a different
		// object sits there, or at waitUntil's time limit.
		Object before = screen.getGridView().getAdapter().getItem(1);
		sheet.findViewById(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Browse.waitUntil(() -> screen.getGridView().getAdapter().getItem(1) != before);
	}

	static <T extends View> T find(View view, Class<T> type)
	{
		// The first match in depth-first order, the given view itself first; null when nothing
		// matches.
		List<T> all = findAll(view, type);
		return all.isEmpty() ? null : all.get(0);
	}

	/**
	 * Collects the view itself when it matches, then recurses into each child of a ViewGroup in
	 * child order.
	 */
	static <T extends View> List<T> findAll(View view, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
		return found;
	}
}
