/*
 * Supplies shareable media for one SnapImage to ShareMediaProvider. grant works out a display
 * name, a MIME type and a size from the image's properties, then registers a new source holding
 * the image and its path. Later, open returns a stream: from the content resolver for local
 * images, or as a Dropbox download of the path after restoring the account and refreshing a
 * credential that is about to expire.
 */
package com.bravazo.dropfolio.tasks;

import android.content.Context;
import android.net.Uri;

import com.dropbox.core.DbxRequestConfig;
import com.bravazo.dropfolio.ShareMediaProvider;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;

class DfolioShareMediaSource implements ShareMediaProvider.MediaSource
{
	private final String path;
	private final SnapImage image;

	private DfolioShareMediaSource(String path, SnapImage image)
	{
		this.path = path;
		this.image = image;
	}

	static ShareMediaProvider.Grant grant(Context context, SnapImage image) throws UserException
	{
		String name = displayName(image);
		// This default is used when mimeTypeForName finds no type for the name.
		String defaultType = isVideo(image) ? "video/mp4" : "image/jpeg";
		String type = ShareMediaProvider.mimeTypeForName(name, defaultType);
		// A missing or unparsable size is -1 and falls back to the PROP_SIZE property, which can
		// also yield -1.
		long size = longValue(image.get("size"));
		if (size < 0)
			size = longValue(image.get(PhotoUtils.getPROP_SIZE()));
		return ShareMediaProvider.grant(context, name, type, size, new DfolioShareMediaSource((String)image.get("path"), image));
	}

	@Override
	public InputStream open(Context context) throws Exception
    {
		if (PhotoUtils.isLocalType(image.m_data))
		{
			String uri = PhotoUtils.uri(image.m_data);
			InputStream stream = context.getContentResolver().openInputStream(Uri.parse(uri));
			if (stream == null)
				throw new FileNotFoundException("Unable to open local share URI " + uri);
			return stream;
		}

		Account.restore(context);
		if (Account.mCredential != null && Account.mCredential.aboutToExpire())
			Account.mCredential.refresh(new DbxRequestConfig("dFolio/3"));
		return Account.getDropBoxClient().files().download(path).getInputStream();
	}

	private static String displayName(SnapImage image)
	{
		// Names are tried in order: name, the filename property, the last path segment, the id,
		// then "shared-media"; empty strings are skipped.
		String name = stringValue(image.get("name"));
		if (name == null)
			name = stringValue(image.get(PhotoUtils.getPROP_FILENAME()));
		if (name == null)
			name = basename(stringValue(image.get("path")));
		if (name == null)
			name = stringValue(image.get("id"));
		if (name == null)
			name = "shared-media";
		// For example, "clip" for a video becomes "clip.mp4", and "photo." has no extension by
		// this rule, so it becomes "photo..jpg".
		if (extension(name) == null)
			name += isVideo(image) ? ".mp4" : ".jpg";
		return name;
	}

	private static boolean isVideo(SnapImage image)
	{
		return "video".equals(image.get("type"));
	}

	private static long longValue(Object value)
	{
		if (value instanceof Number)
			return ((Number)value).longValue();
		if (value instanceof String)
		{
			try
			{
				return Long.parseLong((String)value);
			}
			catch (NumberFormatException ignored)
			{
			}
		}
		return -1;
	}

	private static String basename(String path)
	{
		if (path == null)
			return null;
		int slash = path.lastIndexOf('/');
		// A trailing slash returns the whole path: "/a/b.jpg" gives "b.jpg", but "/a/" gives
		// "/a/".
		return slash >= 0 && slash < path.length() - 1 ? path.substring(slash + 1) : path;
	}

	private static String stringValue(Object value)
	{
		if (value instanceof String && ((String)value).length() > 0)
			return (String)value;
		return null;
	}

	private static String extension(String name)
	{
		int dot = name.lastIndexOf('.');
		// Returns the lowercased text after the last dot, or null when there is no dot or the dot
		// ends the name.
		return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase(Locale.US) : null;
	}
}
