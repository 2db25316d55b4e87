package com.bravazo.dropfolio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import androidx.appcompat.view.ActionMode;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.data.SnapImage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * For the action tests: an album's thumbnails and its photos' gallery, opened as a user opens
 * them from the main screen of an account signed in to the Dropbox stand-in, and the menus,
 * sheets and dialogs a user taps there.
 */
final class ActionsFixture
{
	private ActionsFixture()
	{
	}

	/** The main screen launched, its album list loaded. */
	static SelectAlbumActivity main(String title) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The phone's storage, where the photo cache lives, is there (Robolectric's is "removed").
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SelectAlbumActivity main = Robolectric.buildActivity(SelectAlbumActivity.class, StandInAccount.launcher(app)).setup().get();
		StandInAccount.waitUntil(() -> position(main.getListView(), title) >= 0);
		return main;
	}

	/** The main screen's album list, tapped on title; the thumbnails it opens, loaded. */
	static ThumbnailActivity thumbnails(String title) throws Exception
	{
		SelectAlbumActivity main = main(title);
		AbsListView list = main.getListView();
		shadowOf(list).performItemClick(position(list, title));
		ThumbnailActivity thumbs = Robolectric.buildActivity(ThumbnailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		StandInAccount.waitUntil(() -> names(thumbs).size() > 0);
		return thumbs;
	}

	/** The row titled title in a list of albums, or -1. */
	static int position(AbsListView list, String title)
	{
		if (list.getAdapter() == null)
			return -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(((SnapImage) list.getAdapter().getItem(i)).get("title")))
				return i;
		return -1;
	}

	/** The names of the items the thumbnails show. */
	static List<String> names(ThumbnailActivity thumbs)
	{
		List<String> names = new ArrayList<>();
		GridView grid = thumbs.getGridView();
		if (grid != null && grid.getAdapter() != null)
			for (int i = 0; i < grid.getAdapter().getCount(); i++)
				names.add((String) ((SnapImage) grid.getAdapter().getItem(i)).get("name"));
		return names;
	}

	/** The gallery the thumbnails open on a tap of the photo named name. */
	static GalleryActivity gallery(ThumbnailActivity thumbs, String name) throws Exception
	{
		shadowOf(thumbs.getGridView()).performItemClick(names(thumbs).indexOf(name));
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(thumbs).getNextStartedActivity()).setup().get();
		StandInAccount.waitUntil(() -> gallery.getGallery() != null && gallery.getGallery().getSelectedItem() != null);
		return gallery;
	}

	/** Opens the screen's overflow sheet. */
	static Dialog sheet(Activity activity)
	{
		shadowOf(activity).clickMenuItem(R.id.overflow);
		return ShadowDialog.getLatestDialog();
	}

	/** Opens the screen's overflow sheet and taps the row id in it. */
	static void overflow(Activity activity, int id)
	{
		sheet(activity).findViewById(id).performClick();
	}

	/** Of the rows ids of the screen's overflow sheet, those shown. */
	static List<Integer> shown(Activity activity, Integer... ids)
	{
		Dialog sheet = sheet(activity);
		List<Integer> shown = new ArrayList<>();
		for (int id : ids)
			if (sheet.findViewById(id).getVisibility() == View.VISIBLE)
				shown.add(id);
		sheet.dismiss();
		return shown;
	}

	/** Multi-select from the thumbnails' sheet, with the items named ticked. */
	static ActionMode multiselect(ThumbnailActivity thumbs, String... names)
	{
		overflow(thumbs, R.id.action_multiselect);
		for (String name : names)
			shadowOf(thumbs.getGridView()).performItemClick(names(thumbs).indexOf(name));
		return ReflectionHelpers.getField(thumbs, "m_actionMode");
	}

	static MaterialDialog dialog()
	{
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps the positive button of the dialog shown. */
	static void confirm()
	{
		dialog().getActionButton(DialogAction.POSITIVE).performClick();
	}

	/** The started activity for result of screen, started as Android starts it. */
	static <T extends Activity> T next(Activity screen, Class<T> type)
	{
		Intent intent = shadowOf(screen).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands screen's result to the screen that started it, as Android does when it ends. */
	static void returnResult(Activity from, Activity to)
	{
		shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** The names in dir, sorted; none when it is missing. */
	static List<String> files(File dir)
	{
		String[] names = dir.list();
		if (names == null)
			return new ArrayList<>();
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	static byte[] bytes(File file)
	{
		try
		{
			return Files.readAllBytes(file.toPath());
		}
		catch (Exception e)
		{
			return new byte[0];
		}
	}

	/**
	 * Reads a shared stream. Robolectric's pipe is a file, so its reader may meet the end before
	 * the provider's thread has written everything: it reads on until expected bytes came or 10 s.
	 */
	static byte[] read(InputStream in, int expected) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		long end = System.currentTimeMillis() + 10000;
		while (out.size() < expected && System.currentTimeMillis() < end)
		{
			int read = in.read(buffer);
			if (read > 0)
				out.write(buffer, 0, read);
			else
				Thread.sleep(10);
		}
		in.close();
		return out.toByteArray();
	}
}
