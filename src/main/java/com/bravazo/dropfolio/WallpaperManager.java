package com.bravazo.dropfolio;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.tasks.SetWallpaperAsyncTask;

/**
 * Sets a photo as the device wallpaper (not android.app.WallpaperManager, which the task uses
 * underneath).
 */
public class WallpaperManager
{
	/**
	 * Shows a progress dialog and starts SetWallpaperAsyncTask for the full-size image. The activity
	 * must implement IProgress: the task calls its stopProgress when done, which should dismiss the
	 * returned dialog, so the caller keeps it as its progress dialog.
	 */
	public static MaterialDialog setWallpaper(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image)
	{
		MaterialDialog dialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.loading), true, false);
		String url = image.getURLForType(activity, "image");
		new SetWallpaperAsyncTask((IProgress) activity, bravazo, album, image, url).execute();
		return dialog;
	}
}
