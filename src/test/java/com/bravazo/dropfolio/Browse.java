package com.bravazo.dropfolio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.bravazo.dropfolio.data.SnapImage;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** For the browsing tests: the screens opened as the user opens them, and what they list. */
final class Browse
{
	private Browse()
	{
	}

	/** The phone's shared storage, where the app keeps its photo cache, is there (Robolectric's is "removed"). */
	static void mountStorage()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException
	{
		StandInAccount.waitUntil(done);
	}

	/** The main screen started from the launcher, once it lists its albums. */
	static SelectAlbumActivity launch(Context context) throws InterruptedException
	{
		SelectAlbumActivity main = Robolectric.buildActivity(SelectAlbumActivity.class, StandInAccount.launcher(context)).setup().get();
		waitUntil(() -> main.getListAdapter() != null && main.getListAdapter().getCount() > 0);
		return main;
	}

	/** The titles of the items listed, in order. */
	static List<String> titles(AbsListView list)
	{
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			titles.add((String) ((SnapImage) adapter.getItem(i)).get("title"));
		return titles;
	}

	static int position(AbsListView list, String title)
	{
		return titles(list).indexOf(title);
	}

	/** Taps the item titled title; returns the screen it opens (not yet created). */
	static Intent tap(Activity screen, AbsListView list, String title)
	{
		int position = position(list, title);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(screen).getNextStartedActivity();
	}

	/** Opens the album titled title from the main screen; returns its thumbnails once listed. */
	static ThumbnailActivity openAlbum(SelectAlbumActivity main, String title) throws InterruptedException
	{
		return thumbnails(tap(main, main.getListView(), title));
	}

	static ThumbnailActivity thumbnails(Intent intent) throws InterruptedException
	{
		ThumbnailActivity album = Robolectric.buildActivity(ThumbnailActivity.class, intent).setup().get();
		waitUntil(() -> album.getGridView() != null && album.getGridView().getAdapter() != null);
		return album;
	}
}
