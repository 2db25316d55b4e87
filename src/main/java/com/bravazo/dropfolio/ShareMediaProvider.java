package com.bravazo.dropfolio;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.bravazo.dropfolio.operations.Bravazo;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shares photos and videos with other apps without copying them first: each shared item gets a
 * content URI (a Grant), and its bytes stream from its MediaSource only when the receiving app
 * reads them.
 */
public class ShareMediaProvider extends ContentProvider
{
	/** As declared in the manifest. */
	public static final String AUTHORITY = "com.bravazo.dropfolio.share";

	/** The grants of this process by token, the first segment of their URIs. */
	private static final Map<String, Grant> sGrants = new ConcurrentHashMap<String, Grant>();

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
		public final Uri uri;
		public final String name;
		public final String mimeType;
		public final long size;
		final MediaSource source;

		Grant(Uri uri, String name, String mimeType, long size, MediaSource source)
		{
			this.uri = uri;
			this.name = name;
			this.mimeType = mimeType;
			this.size = size;
			this.source = source;
		}
	}

	/**
	 * Registers an item to share; size is -1 when unknown. The URI is
	 * content://AUTHORITY/token/name, the token unguessable; it stays valid while the process lives.
	 */
	public static Grant grant(Context context, String name, String mimeType, long size, MediaSource source)
	{
		String token = UUID.randomUUID().toString();
		Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(token).appendPath(name).build();
		Grant grant = new Grant(uri, name, mimeType, size, source);
		sGrants.put(token, grant);
		return grant;
	}

	/**
	 * An ACTION_SEND intent for one item, with read permission on its URI.
	 */
	public static Intent buildSendIntent(Activity activity, Grant grant)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(grant.mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, grant.uri);
		// The clip carries the URI permission through the chooser to the chosen app.
		intent.setClipData(new ClipData(grant.name, new String[] { grant.mimeType }, new ClipData.Item(grant.uri)));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	/**
	 * An ACTION_SEND_MULTIPLE intent for the items, with read permission on their URIs. Its type
	 * is the items' common type ("image/jpeg"), else their common kind ("image/*"), else any.
	 */
	public static Intent buildSendMultipleIntent(Activity activity, ArrayList<Grant> grants)
	{
		ArrayList<Uri> uris = new ArrayList<Uri>(grants.size());
		List<String> types = new ArrayList<String>();
		String type = null;
		for (Grant grant : grants)
		{
			uris.add(grant.uri);
			if (!types.contains(grant.mimeType))
				types.add(grant.mimeType);
			type = type == null ? grant.mimeType : commonType(type, grant.mimeType);
		}
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType(type != null ? type : "*/*");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		if (!grants.isEmpty())
		{
			ClipData clip = new ClipData(grants.get(0).name, types.toArray(new String[types.size()]), new ClipData.Item(grants.get(0).uri));
			for (int i = 1; i < grants.size(); ++i)
				clip.addItem(new ClipData.Item(grants.get(i).uri));
			intent.setClipData(clip);
		}
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	private static String commonType(String a, String b)
	{
		if (a.equals(b))
			return a;
		int slashA = a.indexOf('/');
		int slashB = b.indexOf('/');
		if (slashA > 0 && slashA == slashB && a.regionMatches(0, b, 0, slashA))
			return a.substring(0, slashA) + "/*";
		return "*/*";
	}

	private static Grant find(Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		return segments.isEmpty() ? null : sGrants.get(segments.get(0));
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

	/**
	 * The item's display name and size (OpenableColumns), the size null when unknown.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Grant grant = find(uri);
		if (grant == null)
			return null;
		if (projection == null)
			projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (String column : projection)
		{
			if (OpenableColumns.DISPLAY_NAME.equals(column))
			{
				columns.add(column);
				values.add(grant.name);
			}
			else if (OpenableColumns.SIZE.equals(column))
			{
				columns.add(column);
				values.add(grant.size >= 0 ? grant.size : null);
			}
		}
		MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[columns.size()]), 1);
		cursor.addRow(values.toArray());
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		Grant grant = find(uri);
		return grant != null ? grant.mimeType : null;
	}

	/**
	 * The read end of a pipe; a thread copies the item's bytes from its MediaSource into it. A
	 * failure closes the pipe with an error, which the reader sees as an IOException.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		final Grant grant = find(uri);
		if (grant == null)
			throw new FileNotFoundException("No shared item " + uri);
		if (!"r".equals(mode))
			throw new FileNotFoundException("Shared items are read-only: " + mode);
		final ParcelFileDescriptor[] pipe;
		try
		{
			pipe = ParcelFileDescriptor.createReliablePipe();
		}
		catch (IOException e)
		{
			throw new FileNotFoundException("Unable to open a pipe: " + e.getMessage());
		}
		final Context context = getContext();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				copy(context, grant, pipe[1]);
			}
		}, "ShareMediaProvider").start();
		return pipe[0];
	}

	private static void copy(Context context, Grant grant, ParcelFileDescriptor out)
	{
		InputStream in = null;
		try
		{
			in = grant.source.open(context);
			OutputStream os = new FileOutputStream(out.getFileDescriptor());
			byte[] buffer = new byte[65536];
			int read;
			while ((read = in.read(buffer)) != -1)
				os.write(buffer, 0, read);
			os.flush();
			out.close();
		}
		catch (Throwable t)
		{
			// Includes a reader that went away (broken pipe).
			Bravazo.log("ShareMediaProvider - unable to stream " + grant.name, t);
			try
			{
				out.closeWithError(String.valueOf(t.getMessage()));
			}
			catch (IOException ignore)
			{
			}
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ignore)
				{
				}
			}
		}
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
