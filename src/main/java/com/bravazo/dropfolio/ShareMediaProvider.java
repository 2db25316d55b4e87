package com.bravazo.dropfolio;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shares photos and videos with other apps without copying them first: each shared item gets a
 * content URI (a Grant), and its bytes stream from its MediaSource only when the receiving app
 * reads them.
 */
public class ShareMediaProvider extends ContentProvider
{
	/**
	 * Where a shared item's bytes come from; open runs on the provider's thread when the receiving
	 * app reads the item.
	 */
	public interface MediaSource
	{
		InputStream open(Context context) throws Exception;
	}

	/**
	 * One shared item: its content URI, name, MIME type and size.
	 */
	public static class Grant
	{
	}

	/**
	 * Registers an item to share; size is -1 when unknown.
	 */
	public static Grant grant(Context context, String name, String mimeType, long size, MediaSource source)
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	/**
	 * An ACTION_SEND intent for one item, with read permission on its URI.
	 */
	public static Intent buildSendIntent(Activity activity, Grant grant)
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	/**
	 * An ACTION_SEND_MULTIPLE intent for the items, with read permission on their URIs.
	 */
	public static Intent buildSendMultipleIntent(Activity activity, ArrayList<Grant> grants)
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	/**
	 * The MIME type for a file name's extension ("IMG_1.JPG" gives "image/jpeg"), or defaultType
	 * when the extension is missing or unknown.
	 */
	public static String mimeTypeForName(String name, String defaultType)
	{
		if (name == null)
			return defaultType;
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1)
			return defaultType;
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
		return type != null ? type : defaultType;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public String getType(Uri uri)
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("Read-only provider");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("Read-only provider");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("Read-only provider");
	}
}
