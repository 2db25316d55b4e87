/*
 * Builds the single-image and multi-image actions of a context menu. Each action either starts a
 * background task behind a progress dialog, launches MoveActivity for a move or copy, or asks for
 * confirmation before deleting. Each dialog-backed action first gets its dialog from
 * MyProgressDialog.show, then starts its task and returns the dialog to the caller. Deletes first
 * pick their title and message by whether the item is of a local type. They then show a yes/no
 * dialog or, for local items on Android 10 and later, go straight to the delete task. The delete
 * helpers cast the activity to IProgress, so callers of delete must pass an activity that
 * implements it.
 */
package com.bravazo.dropfolio;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.Window;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.tasks.DeleteAsyncTask;
import com.bravazo.dropfolio.tasks.DeletePhotosAsyncTask;
import com.bravazo.dropfolio.tasks.GetImageSaveAsyncTask;
import com.bravazo.dropfolio.tasks.GetImageSendAsyncTask;
import com.bravazo.dropfolio.tasks.GetImagesSaveAsyncTask;
import com.bravazo.dropfolio.tasks.GetImagesSendAsyncTask;
import com.bravazo.dropfolio.tasks.SendImageUrlTask;
import com.bravazo.dropfolio.tasks.ShowImageCommentsAsyncTask;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.util.List;

public class ImageContextMenu
{
	public static MaterialDialog showImageComments(Activity activity, Bravazo bravazo, SnapAlbum parent, SnapImage data)
	{

		final MaterialDialog dialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.loading), true, false);

		// The image's "id" entry identifies the image for the comments task; it is cast, so it
		// must hold a String or be null.
		String id = (String) data.get("id");

		ShowImageCommentsAsyncTask task = new ShowImageCommentsAsyncTask(activity, parent, data, bravazo, id);

		task.execute();

		return dialog;
	}

	public static MaterialDialog saveImage(Activity activity, Bravazo bravazo, SnapAlbum parent, SnapImage data)
	{
		final MaterialDialog dialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.savingtext), true, false);
		GetImageSaveAsyncTask task = new GetImageSaveAsyncTask(activity, bravazo, parent, data, "image");
		task.execute();

		return dialog;
	}

	public static MaterialDialog saveImages(Activity activity, Bravazo bravazo, SnapAlbum parent, List<SnapImage> data)
	{
		final MaterialDialog dialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.savingtext), true, false);
		// Unlike the single-image save, the multi-image task receives the progress dialog itself
		// along with the whole list.
		GetImagesSaveAsyncTask task = new GetImagesSaveAsyncTask(activity, bravazo, parent, data, dialog);
		task.execute();

		return dialog;
	}

	public static MaterialDialog sendImage(Activity activity, Bravazo bravazo, SnapAlbum parent, SnapImage data)
	{
		final MaterialDialog dialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.loading), true, false);
		GetImageSendAsyncTask task = new GetImageSendAsyncTask(activity, bravazo, parent, data, "image");
		task.execute();

		return dialog;
	}
	public static MaterialDialog sendImages(Activity activity, Bravazo bravazo, SnapAlbum parent, List<SnapImage> data)
	{
		final MaterialDialog dialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.loading), true, false);
		GetImagesSendAsyncTask task = new GetImagesSendAsyncTask(activity, bravazo, parent, data, "image");
		task.execute();

		return dialog;
	}

	public static MaterialDialog sendImageURL(Activity activity, Bravazo bravazo, SnapAlbum parent, SnapImage data)
	{
		// The menu_send text doubles as the dialog message, and only the image's "link" entry
		// reaches the task.
		String sending = activity.getResources().getString(R.string.menu_send);
		final MaterialDialog dialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), sending, true, false);
		SendImageUrlTask task = new SendImageUrlTask(activity, (String) data.get("link"));
		task.execute();

		return dialog;
	}

	/**
	 * Opens MoveActivity for a result under request code 204. The list travels as an Object[] in
	 * the "image" extra, which MoveActivity casts back element by element, and "album" names the
	 * source that MoveActivity leaves out of the destinations.
	 */
	public static void move(Activity activity, Bravazo bravazo, SnapAlbum parent, List<SnapImage> data)
	{
		Intent intent2 = new Intent();
		intent2.setClass(activity, MoveActivity.class);
		intent2.putExtra("account", bravazo.getAccount());
		intent2.putExtra("album", parent);
		intent2.putExtra("image", data.toArray());
		activity.startActivityForResult(intent2, 204);

	}

	/**
	 * Same launch as move, plus a "copy" extra set to true, which MoveActivity reads to relabel
	 * its screen and run MoveAsyncTask in copy mode.
	 */
	public static void copy(Activity activity, Bravazo bravazo, SnapAlbum parent, List<SnapImage> data)
	{
		Intent intent2 = new Intent();
		intent2.setClass(activity, MoveActivity.class);
		intent2.putExtra("account", bravazo.getAccount());
		intent2.putExtra("album", parent);
		intent2.putExtra("image", data.toArray());
		intent2.putExtra("copy", true);
		activity.startActivityForResult(intent2, 204);

	}

    /**
     * Overload that passes false for ignoreApps.
     */
    public static void delete(Activity activity, final Bravazo bravazo, final boolean checkOther, String basePath, SnapImage data)
    {
		delete(activity, bravazo, checkOther, basePath, false, data);
	}

	public static void delete(Activity activity, final Bravazo bravazo, final boolean checkOther, String basePath, boolean ignoreApps, SnapImage data)
	{
		// With no image, basePath serves as the id handed to the delete task.
		final String id = data != null ? (String)data.get("id") : basePath;

		int title = -1;
		int message = -1;
		// Local-type items use the shared library's delete strings; all others use the app's own
		// confirmation text.
		if (data != null && PhotoUtils.isLocalType(data.m_data)) {
			title = com.bravazo.sharedlibrary.R.string.action_delete;
			message = com.bravazo.sharedlibrary.R.string.delete_areyousure;
		}
		else {
			message = R.string.message_areyousure;
			title = R.string.menu_delete;
		}
		boolean usesAndroidDelete = usesAndroidDeleteConfirmation(data);
		if (!usesAndroidDelete) {
			// Shown only when usesAndroidDeleteConfirmation is false. The "#" in the message
			// becomes "1" because a single item is deleted, and only the yes button starts the
			// delete.
			final MaterialDialog builder = new MaterialDialog.Builder(activity)
					.title(title)
					.content(activity.getResources().getString(message).replace("#", "1"))
					.positiveText(R.string.dialog_yes)
					.onPositive(new MaterialDialog.SingleButtonCallback()
					{
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which)
						{
							startDelete(activity, bravazo, checkOther, id, data);
						}
					})
					.negativeText(R.string.dialog_no)
					.build();
			// The window exists once build() returns, so the rounded background is applied before
			// show().
			Window dwindow = builder.getWindow();
			dwindow.setBackgroundDrawableResource(R.drawable.dialog_corners);
			builder.show();
		}
		else {
			startDelete(activity, bravazo, checkOther, id, data);
		}
	}

	public static void deleteMultiple(Activity activity, final Bravazo bravazo, final List<SnapImage> data)
	{
		final String format = activity.getResources().getString(R.string.message_areyousure);
		// The "#" placeholder takes the item count, so three images give the message with "3". For
		// local items this text is replaced below by the shared-library message, which carries no
		// count.
		String message = format.replace("#", ""+data.size());
		int title = -1;
		// The type of the first image alone decides for the whole list; an empty list gets the
		// app's own title.
		if (data.size() > 0 && PhotoUtils.isLocalType(data.get(0).m_data)) {
			message = activity.getResources().getString(com.bravazo.sharedlibrary.R.string.delete_areyousure);
			title = com.bravazo.sharedlibrary.R.string.action_delete;
		}
		else {
			title = R.string.menu_delete;
		}
		boolean usesAndroidDelete = usesAndroidDeleteConfirmation(data);
		if (!usesAndroidDelete) {
			final MaterialDialog builder = new MaterialDialog.Builder(activity)
					.title(title)
					.content(message)
					.positiveText(R.string.dialog_yes)
					.onPositive(new MaterialDialog.SingleButtonCallback()
					{
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which)
						{
							startDeleteMultiple(activity, bravazo, data);
						}
					})
					.negativeText(R.string.dialog_no)
					.build();
			Window dwindow = builder.getWindow();
			dwindow.setBackgroundDrawableResource(R.drawable.dialog_corners);
			builder.show();
		}
		else {
			startDeleteMultiple(activity, bravazo, data);
		}

	}

	/**
	 * True only for a non-null local-type image on API level 29 (Q) or higher. In that case the
	 * delete methods skip their own yes/no dialog and start deleting directly.
	 */
	private static boolean usesAndroidDeleteConfirmation(SnapImage data) {
		boolean usesAndroidDelete = false;
		if (data != null && PhotoUtils.isLocalType(data.m_data)) {
			usesAndroidDelete = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
		}
		return usesAndroidDelete;
	}
	/**
	 * List variant of the same rule, applied to the first element only; an empty list yields
	 * false.
	 */
	private static boolean usesAndroidDeleteConfirmation(List<SnapImage> data) {
		boolean usesAndroidDelete = false;
		if (data.size() > 0 && PhotoUtils.isLocalType(data.get(0).m_data)) {
			usesAndroidDelete = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
		}
		return usesAndroidDelete;
	}

	/**
	 * Registers the deleting dialog with the activity through IProgress before starting the task,
	 * so the activity can dismiss it later with stopProgress. An activity that does not implement
	 * IProgress throws ClassCastException at the cast.
	 */
	private static void startDelete(Activity activity, Bravazo bravazo, boolean checkOther, String id, SnapImage data) {
		String string = activity.getResources().getString(R.string.deleting);
		MaterialDialog dialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), string, true, false);
		((IProgress)activity).setProgress(dialog);
		DeleteAsyncTask task = new DeleteAsyncTask(activity, bravazo, checkOther, id, data);
		task.execute();
	}

	/**
	 * Same as startDelete, but the dialog is also handed to the multi-photo task.
	 */
	private static void startDeleteMultiple(Activity activity, Bravazo bravazo, List<SnapImage> data) {
		String string = activity.getResources().getString(R.string.deleting);
		MaterialDialog dialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), string, true, false);
		((IProgress)activity).setProgress(dialog);
		DeletePhotosAsyncTask task = new DeletePhotosAsyncTask(activity, bravazo, data, dialog);
		task.execute();
	}



}
