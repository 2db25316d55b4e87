/*
 * Answers queries for Android's MediaStore authority from the files that are really on external
 * storage. Each call rescans: media walks the storage tree, skips every folder named Android,
 * keeps .jpg, .png and .mp4 files and sorts them by path. An item's id is its position in that
 * sorted list plus one. Because ids are positions, adding, deleting or renaming a file can shift
 * the ids of the files sorted after it. install must run before the code under test uses
 * MediaStore.
 */
package com.bravazo.sharedlibrary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Android's media provider as a test sees it (Robolectric has none): the photos and videos under
 * external storage (not in the apps' own Android folder), found on each query, with their index in
 * that list as MediaStore id.
 */
public class TestMediaStore extends ContentProvider
{
	/** Registers the provider under MediaStore's authority. */
	public static void install()
	{
		Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
	}

	private static List<File> media()
	{
		List<File> files = new ArrayList<>();
		walk(Environment.getExternalStorageDirectory(), files);
		// A null comparator sorts Files by their natural path order, which keeps ids stable
		// between scans while the files do not change.
		files.sort(null);
		return files;
	}

	private static void walk(File dir, List<File> files)
	{
		// listFiles gives null for a missing or unreadable folder, which is then treated as empty.
		File[] children = dir.listFiles();
		if (children != null)
			for (File child : children)
				if (child.isDirectory() && !child.getName().equals("Android"))
					walk(child, files);
				else if (kind(child) != null)
					files.add(child);
	}

	/**
	 * The values match the second path segment of the MediaStore URIs that query compares against
	 * ("images", "video"). The check ignores case, so "A.JPG" counts as an image; any other
	 * extension gives null.
	 */
	private static String kind(File file)
	{
		String name = file.getName().toLowerCase(Locale.ENGLISH);
		if (name.endsWith(".jpg") || name.endsWith(".png"))
			return "images";
		return name.endsWith(".mp4") ? "video" : null;
	}

	/** The file of a media URI ("…/images/media/3"), null when none. */
	private static File file(Uri uri)
	{
		List<File> files = media();
		// For example, "…/images/media/3" gives index 2. The index is taken over images and videos
		// together, the same numbering query uses. A last segment that is not a number throws
		// NumberFormatException.
		int index = Integer.parseInt(uri.getLastPathSegment()) - 1;
		return index >= 0 && index < files.size() ? files.get(index) : null;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// These are the columns returned when the caller asks for none.
		if (projection == null)
			projection = new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
					MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH };
		MatrixCursor cursor = new MatrixCursor(projection);
		List<File> files = media();
		String wanted = uri.getPathSegments().get(1);
		String id = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
		for (int i = 0; i < files.size(); i++)
		{
			File file = files.get(i);
			// Ids are shared between kinds, so a kind's ids can have gaps: with a.jpg, b.mp4 and
			// c.jpg, the image rows get ids 1 and 3.
			if (!wanted.equals(kind(file)) || (id != null && !id.equals(String.valueOf(i + 1))))
				continue;
			Object[] row = new Object[projection.length];
			for (int c = 0; c < projection.length; c++)
				switch (projection[c])
				{
					case MediaStore.MediaColumns._ID: row[c] = i + 1; break;
					case MediaStore.MediaColumns.DATA: row[c] = file.getPath(); break;
					case MediaStore.MediaColumns.DISPLAY_NAME: row[c] = file.getName(); break;
					case MediaStore.MediaColumns.SIZE: row[c] = file.length(); break;
					// DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds, both from the
					// file's modification time; any other column gets 0.
					case MediaStore.MediaColumns.DATE_TAKEN: row[c] = file.lastModified(); break;
					case MediaStore.MediaColumns.DATE_MODIFIED: row[c] = file.lastModified() / 1000; break;
					case MediaStore.MediaColumns.MIME_TYPE: row[c] = mime(file); break;
					// The parent folder relative to the storage root; File.toURI adds a slash to
					// an existing folder, so a photo in DCIM/Camera gives "DCIM/Camera/".
					case MediaStore.MediaColumns.RELATIVE_PATH: row[c] = Environment.getExternalStorageDirectory().toURI().relativize(file.getParentFile().toURI()).getPath(); break;
					default: row[c] = 0;
				}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		File file = file(uri);
		// Gives 1 only when the id names a file and that file was removed.
		return file != null && file.delete() ? 1 : 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		File file = file(uri);
		if (file == null)
			return 0;
		// A new DISPLAY_NAME renames the file; a new RELATIVE_PATH moves it to that folder.
		String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
		String folder = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
		// A new folder is relative to the storage root and is created if missing.
		File dir = folder == null ? file.getParentFile() : new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		// With neither a new name nor a new folder, nothing is moved and 0 is returned; a failed
		// rename also gives 0.
		return (name != null || folder != null) && file.renameTo(new File(dir, name == null ? file.getName() : name)) ? 1 : 0;
	}

	/** A new item: an empty file at its RELATIVE_PATH and DISPLAY_NAME under external storage. */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// The URI passed in is used only as the base for the new id.
		File file = new File(new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		file.getParentFile().mkdirs();
		try
		{
			file.createNewFile();
		}
		catch (java.io.IOException e)
		{
			return null;
		}
		// The id comes from a fresh scan; a name that scan does not keep (not .jpg, .png or .mp4,
		// or under an Android folder) gives indexOf -1 and so id 0.
		return android.content.ContentUris.withAppendedId(uri, media().indexOf(file) + 1);
	}

	@Override
	public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
	{
		File file = file(uri);
		if (file == null)
			throw new java.io.FileNotFoundException(uri.toString());
		return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri)
	{
		File file = file(uri);
		return file == null ? null : mime(file);
	}

	private static String mime(File file)
	{
		String name = file.getName().toLowerCase(Locale.ENGLISH);
		// Any name that is not .mp4 or .png is reported as JPEG.
		return name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png" : "image/jpeg";
	}
}
