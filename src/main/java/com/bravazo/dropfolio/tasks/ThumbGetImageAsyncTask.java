/*
 * Loads an image thumbnail into an ImageView, putting the loading work in a
 * CommonGetImageAsyncTask and adding a placeholder and downscaling around it. The constructor must
 * run on the main thread to change the view, where it clears the view, shows a placeholder and
 * reveals the video marker. doInBackground and onPostExecute call the shared task's methods, and
 * the bitmap is resized on newer platforms in between.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.ViewHolder;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.BitmapUtils;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

public class ThumbGetImageAsyncTask extends ThumbBaseAsyncTask<Object, Void, Bitmap>
{
	private CommonGetImageAsyncTask m_task = null;
	private boolean		mRounded = false;

	public ThumbGetImageAsyncTask(Activity activity, Bravazo bravazo, ImageView view, SnapAlbum album, SnapImage image, String imageUrl, int size, boolean rounded)
	{
		// View changes are made only on the main thread; when constructed on another thread the
		// view is left as it is.
		if (view != null && Looper.myLooper() == Looper.getMainLooper()) 
		{
			view.setImageBitmap(null);
			mRounded = rounded;
			view.setVisibility(View.VISIBLE);
			if (mRounded)
				view.setImageResource(R.drawable.rounded_thumbnail);
			else
				if (SDKHelper.isTV(activity))
				{
					// The shade is picked from view.hashCode() % 3; a negative hash code gives a
					// negative remainder that matches no case, and the view stays cleared.
					switch (view.hashCode() % 3)
					{
						case 0: view.setImageDrawable(new ColorDrawable(0xFF000000)); break;
						case 1: view.setImageDrawable(new ColorDrawable(0xFF131313)); break;
						case 2: view.setImageDrawable(new ColorDrawable(0xFF1F1F1F)); break;
					}
				}
				else
				{
					switch (view.hashCode() % 3)
					{
						case 0: view.setImageDrawable(new ColorDrawable(0xFF000000)); break;
						case 1: view.setImageDrawable(new ColorDrawable(0xFF0D0D0D)); break;
						case 2: view.setImageDrawable(new ColorDrawable(0xFF0A0A0A)); break;
					}
				}
		}

		m_task = new CommonGetImageAsyncTask(this, activity, bravazo, view, album, image, imageUrl, size);

		if (view != null && Looper.myLooper() == Looper.getMainLooper()) 
		{
			// image is dereferenced here, so it must be non-null whenever a view is given on the
			// main thread.
			Object type = image.get("type");
			if ("video".equals(type))
			{
				ViewHolder holder = (ViewHolder)view.getTag();
				if (holder != null && holder.m_video != null)
					holder.m_video.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected Bitmap doInBackground(Object ... params)
	{
		Bitmap bm = m_task.doInBackground(params);
		// On API 26 and above the bitmap is scaled to the view's larger side; a view not laid out
		// yet measures 0, so the bitmap is returned unscaled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && m_task.m_view != null)
		{
			int size = Math.max(m_task.m_view.getWidth(), m_task.m_view.getHeight());
			if (size > 0)
			{
				return BitmapUtils.resizeBitmap(bm, size);
			}
		}
		return bm;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		m_task.onPostExecute(bitmap);
	}
}
