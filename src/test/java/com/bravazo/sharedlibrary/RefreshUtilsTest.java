package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RefreshUtilsTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void backgroundRefreshIsDueOnceTheListIsOldEnough()
	{
		RefreshUtils.doingForegroundRefresh(context, "refreshAlbums");
		assertFalse(RefreshUtils.shouldBackgroundRefresh(context, "refreshAlbums", 20));

		age(61_000);
		assertTrue(RefreshUtils.shouldBackgroundRefresh(context, "refreshAlbums", 20));
		// A long list waits longer; a list never loaded is due at once.
		assertFalse(RefreshUtils.shouldBackgroundRefresh(context, "refreshAlbums", 5000));
		assertTrue(RefreshUtils.shouldBackgroundRefresh(context, "otherAlbum", 5000));
	}

	@Test
	public void foregroundRefreshWaitsForARunningBackgroundOne()
	{
		long paused = System.currentTimeMillis() - 1;
		RefreshUtils.doingBackgroundRefresh(context, "id:album");
		assertTrue(RefreshUtils.hasRefreshedSince(context, paused, "id:album"));
		assertFalse(RefreshUtils.shouldForegroundRefresh(context, "id:album", 12));
		// No list shown yet: always.
		assertTrue(RefreshUtils.shouldForegroundRefresh(context, "id:album", -1));
		// A background refresh that never stored its list is given up after a while.
		age(11_000);
		assertTrue(RefreshUtils.shouldForegroundRefresh(context, "id:album", 12));

		RefreshUtils.doingBackgroundRefresh(context, "refreshAlbums");
		RefreshUtils.doingForegroundRefresh(context, "refreshAlbums");
		assertTrue(RefreshUtils.shouldForegroundRefresh(context, "refreshAlbums", 12));
		assertFalse(RefreshUtils.hasRefreshedSince(context, System.currentTimeMillis(), "refreshAlbums"));
	}

	/** Moves every stored refresh time ms into the past (Robolectric doesn't move the wall clock). */
	private void age(long ms)
	{
		SharedPreferences times = context.getSharedPreferences("refresh_times", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = times.edit();
		for (Map.Entry<String, ?> entry : times.getAll().entrySet())
			editor.putLong(entry.getKey(), (Long) entry.getValue() - ms);
		editor.commit();
	}
}
